package com.valtenor.sdk;

import java.util.Date;
import java.util.List;

/**
 * Where visits are handed for posting to the server. The beacon API of this build has no route
 * for visits, so nothing is sent; the visits stay in the VisitStore.
 */
class VisitUploader {

    public void upload(BCBeaconVisit visit) {
    }

    public void upload(List<BCBeaconVisit> visits) {
    }

    public void upload(Date since) {
    }
}
