/*
 * Holds the custom permission names of the au.com.privonix package as string constants, grouped
 * under a nested permission class.
 */
package au.com.privonix;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="au.com.privonix.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE="au.com.privonix.permission.MAPS_RECEIVE";
        public static final String UA_DATA="au.com.privonix.permission.UA_DATA";
    }
}
