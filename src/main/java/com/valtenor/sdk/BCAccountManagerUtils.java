/*
 * Static helpers shared by the SDK classes: an empty-string test, a connectivity check, and one
 * UTC date pattern that formatDate and parseDate both use, so text written by one is read back by
 * the other.
 */
package com.valtenor.sdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * String, network and date helpers.
 */
final class BCAccountManagerUtils {

    /**
     * Dates travel as UTC ISO 8601 text, for example "2015-03-01T09:30:00Z".
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    /**
     * Both null and "" count as empty; whitespace does not.
     */
    public static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }

    public static boolean isNetworkAvailable(Context context) {
        // A missing connectivity service and no active network both report no network.
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    /**
     * The beacon's login exchange transform. Its rule is not known to this build, so the value is
     * returned unchanged; the GATT commands that use it are not run by the app.
     */
    public static long waterToMilk(long water) {
        return water;
    }

    public static String formatDate(Date date) {
        // SimpleDateFormat is not thread-safe, so a new one per call lets threads share this
        // method; Locale.US keeps the digits ASCII whatever the device locale.
        SimpleDateFormat formatter = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        // The Z in the pattern is a literal, not a zone, so the formatter must be set to UTC for
        // the text to be right.
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        return formatter.format(date);
    }

    /**
     * The reverse of formatDate; null for text it cannot read.
     */
    static Date parseDate(String text) {
        SimpleDateFormat formatter = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            // Parses from the start of the text, so characters after the Z are ignored.
            return formatter.parse(text);
        } catch (ParseException e) {
            return null;
        }
    }
}
