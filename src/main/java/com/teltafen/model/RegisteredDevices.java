/*
 * Mutable bean with two string fields. The setters fill them, the getters read them, and neither
 * checks nor changes the values.
 */
package com.teltafen.model;

/**
 * One of the account's registered devices, as the registration server lists them.
 */
public class RegisteredDevices {

    private String name;
    private String p;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getP() {
        return p;
    }

    public void setP(String p) {
        this.p = p;
    }
}
