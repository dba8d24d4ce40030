/*
 * An immutable status pair. isSuccess is false for -1 and for every code outside 200 to 299.
 */
package com.valtenor.sdk;

/**
 * Status of one HttpRequest: the HTTP code, or -1 when the request failed before a response.
 */
final class HttpResult {

    final int code;
    final String message;

    HttpResult(int code, String message) {
        this.code = code;
        this.message = message;
    }

    /**
     * Any 2xx code.
     */
    boolean isSuccess() {
        return code >= 200 && code < 300;
    }
}
