package com.valtenor.sdk;

/**
 * A user of the beacon API, with the teams cached for that user (see BCPersonApi).
 */
public class BCPerson extends BCPersonApi {

    private String userName;

    public BCPerson(String userName) {
        this.userName = userName;
    }

    public String getUserName() {
        return userName;
    }
}
