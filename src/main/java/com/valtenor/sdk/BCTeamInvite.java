package com.valtenor.sdk;

/**
 * An invitation to join a team.
 */
public class BCTeamInvite {
}
