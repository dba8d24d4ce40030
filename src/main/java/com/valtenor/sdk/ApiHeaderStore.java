/*
 * Builds the authorization headers that outgoing HTTP requests carry and hands them to new
 * requests. setCredentials and updateToken both wait on the token write lock, then pass a string
 * to setAuthorization. setAuthorization Base64-encodes that string behind a "ValteNor " prefix and
 * stores it, with an API version header, in one map. createRequest gives each HttpRequest that
 * same map, guarded by the request lock pair. The map is only created on the first authorization,
 * so a request made before then has null headers.
 */
package com.valtenor.sdk;

import android.util.Base64;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

class ApiHeaderStore {

    private final ReentrantReadWriteLock tokenRwLock = new ReentrantReadWriteLock();
    private final Lock tokenReadLock  = tokenRwLock.readLock();
    private final Lock tokenWriteLock = tokenRwLock.writeLock();

    private final ReentrantReadWriteLock headersRwLock = new ReentrantReadWriteLock();
    private final Lock headersReadLock  = headersRwLock.readLock();
    private final Lock headersWriteLock = headersRwLock.writeLock();

    private final ReentrantReadWriteLock requestRwLock = new ReentrantReadWriteLock();
    private final Lock requestReadLock  = requestRwLock.readLock();
    private final Lock requestWriteLock = requestRwLock.writeLock();

    // mutable
    private String             authToken;
    private Map<String,String> headers; // request params

    /**
     * Locking and at once unlocking the token write lock makes the caller block until no other
     * thread holds that lock pair.
     */
    private void waitForTokenWrite(String msg) {

        tokenWriteLock.lock();
        tokenWriteLock.unlock();
    }

    /**
     * Reads under the headers read lock, which pairs with the write lock taken in setToken, so a
     * read never overlaps a write.
     */
    public final String getToken() {

        headersReadLock.lock();
        try {
            return authToken;
        } finally {
            headersReadLock.unlock();
        }
    }


    public final void setToken(String token) {

        headersWriteLock.lock();
        try {
            authToken = token;
        } finally {
            headersWriteLock.unlock();
        }
    }


    public final HttpRequest createRequest()
    {
        requestReadLock.lock();
        try {

            HttpRequest request = new HttpRequest();
            // The request shares this map rather than a copy, so later setAuthorization or
            // clearHeaders calls change the headers of requests already created.
            request.headers = headers;
            return request;

        } finally {
            requestReadLock.unlock();
        }
    }


    public final void updateToken(String token) {

        waitForTokenWrite(token);

        // The token is encoded as given, so the header becomes "ValteNor " plus the Base64 of the
        // token.
        String accountId = token;

        String authStr = accountId;

        setAuthorization(authStr);
    }

    public final void setCredentials( String accountId, String apiToken, String appId ) {

        waitForTokenWrite(accountId);
        // For example ("acc", "tok", "app") gives "acc:tok:app"; a null part becomes "null".
        String authStr = String.format("%s:%s:%s", accountId, apiToken, appId);
        setAuthorization(authStr);
    }


    /**
     * Empties the shared map but keeps it, so the next setAuthorization reuses it; when no map
     * exists yet this does nothing.
     */
    public final void clearHeaders() {
        requestWriteLock.lock();
        try {
            if (headers != null) {
                headers.clear();
            }
        } finally {
            requestWriteLock.unlock();
        }
    }

    private void setAuthorization(String authStr) {

        requestWriteLock.lock();
        try {
            if (headers == null) {
                headers = new HashMap<String,String>();

            }

            // NO_WRAP keeps the value on one line. For example, "a:b:c" encodes to "YTpiOmM=",
            // giving "ValteNor YTpiOmM=".
            String  encodedAuthStr = Base64.encodeToString(authStr.getBytes(), Base64.NO_WRAP);

            String  encodedPrefixedAuthStr = String.format("ValteNor %s", encodedAuthStr);

            // put replaces any earlier Authorization value, so only the latest credentials are
            // sent.
            headers.put("Authorization",encodedPrefixedAuthStr);

            headers.put("X-Api-Version","2");

        } finally {
            requestWriteLock.unlock();
        }
    }
}
