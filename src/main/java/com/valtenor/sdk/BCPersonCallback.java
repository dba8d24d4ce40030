/*
 * One success method per team operation result, and onDidFailWithError for any failure.
 */
package com.valtenor.sdk;

import java.util.List;

/**
 * Results of BCPersonApi team requests.
 */
public interface BCPersonCallback {
    void onDidLoadTeams(List<BCTeam> teams);
    void onDidCreateTeam(BCTeam team);
    void onDidDeleteTeam();
    void onDidFailWithError(BCError error);
}
