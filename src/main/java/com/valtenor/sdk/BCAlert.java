package com.valtenor.sdk;

/**
 * A team alert, as loaded for a team.
 */
public class BCAlert {
}
