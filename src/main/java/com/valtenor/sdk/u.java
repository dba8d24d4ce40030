package com.valtenor.sdk;

import java.util.Date;
import java.util.List;

/**
 * Tool-made names used by BCAppApi only, which reaches u.a.a through a null cast, so a is static;
 * u's methods are those it calls on the beacon cache (u.a.a.a()) and the site cache (u.a.a.b()).
 * Nothing in the app runs them: they compile, and do nothing.
 */
final class u {

    static final class a {

        static final a a = new a();

        u a() {
            return null;
        }

        u b() {
            return null;
        }
    }

    void a(List<BCBeacon> beacons, String siteID, boolean complete) {
    }

    void a(List<BCSite> sites, boolean complete) {
    }

    Date a() {
        return null;
    }

    Date b() {
        return null;
    }

    List<BCSite> c() {
        return null;
    }

    boolean d() {
        return true;
    }

    List<BCBeacon> j() {
        return null;
    }

    boolean k() {
        return true;
    }
}
