package com.valtenor.sdk;

/**
 * A beacon region, as loaded for a team.
 */
public class BCBeaconRegion {
}
