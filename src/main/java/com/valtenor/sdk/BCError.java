/*
 * An immutable pair of code and message; only the code has a getter, so callers cannot read the
 * message.
 */
package com.valtenor.sdk;

/**
 * An error reported to callbacks: a code (0 means no error, negative codes come from the SDK,
 * positive ones are HTTP status codes) and a message.
 */
public class BCError {

    private final int code;
    private final String message;

    public BCError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }
}
