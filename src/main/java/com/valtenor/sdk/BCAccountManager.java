package com.valtenor.sdk;

/**
 * The account signed in with the SDK settings' credentials.
 */
public class BCAccountManager {

    /**
     * Other names for BCAccountManagerUtils.isEmpty.
     */
    static final class StringHelper {

        static boolean isNullOrEmpty(String value) {
            return BCAccountManagerUtils.isEmpty(value);
        }

        static boolean isEmpty(String value) {
            return BCAccountManagerUtils.isEmpty(value);
        }
    }

    private BCPerson loggedInPerson;

    /**
     * The person for the user name in the SDK settings, or null when none is set. The same person
     * is returned while the user name stays the same, so its cached teams are kept.
     */
    public synchronized BCPerson getLoggedInPerson() {
        String userName = SdkCore.SdkComponents.context.getSettings().getUserName();
        if (BCAccountManagerUtils.isEmpty(userName)) {
            return null;
        }
        if (loggedInPerson == null || !userName.equals(loggedInPerson.getUserName())) {
            loggedInPerson = new BCPerson(userName);
        }
        return loggedInPerson;
    }
}
