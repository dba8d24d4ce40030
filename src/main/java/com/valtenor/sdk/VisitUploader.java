/*
 * Three upload overloads: one visit, a list of visits, or every visit since a given date.
 */
package com.valtenor.sdk;

import java.util.Date;
import java.util.List;

/**
 * Where visits are handed for posting to the server, for visit tracking, which nothing in the app
 * runs: it compiles, and sends nothing.
 */
class VisitUploader {

    public void upload(BCBeaconVisit visit) {
    }

    public void upload(List<BCBeaconVisit> visits) {
    }

    public void upload(Date since) {
    }
}
