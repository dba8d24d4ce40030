/*
 * Key and value have no setters, so only deserialization fills them; either may be null.
 */
package com.valtenor.sdk;

/**
 * One key/value pair attached to a site or beacon, read from the beacon API's JSON.
 */
public class BCCustomValue {

    private String key;
    private String value;

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
