package com.valtenor.sdk;

/**
 * Another form of component access (see SdkCore): the beacon cache, and the account manager.
 */
final class ValteNor {

    static final class Holder {
        static final ValteNor instance = new ValteNor();
    }

    private final BCAccountManager accountManager = new BCAccountManager();

    CacheManager.BeaconCache getBeaconCache() {
        return CacheManager.Holder.INSTANCE.getBeaconCache();
    }

    BCAccountManager getAccountManager() {
        return accountManager;
    }
}
