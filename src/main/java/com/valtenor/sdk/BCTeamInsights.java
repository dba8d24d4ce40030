package com.valtenor.sdk;

/**
 * A team's insights, as loaded for a team.
 */
public class BCTeamInsights {
}
