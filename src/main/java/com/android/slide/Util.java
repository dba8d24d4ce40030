/*
 * isValidVersion returns true on every call, whatever the state.
 */
package com.android.slide;

public class Util {
    private static String expiration_date = "2018-02-20";

    public static boolean isValidVersion() {
        return true;
    }
}
