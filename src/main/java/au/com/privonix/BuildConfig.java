package au.com.privonix;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
