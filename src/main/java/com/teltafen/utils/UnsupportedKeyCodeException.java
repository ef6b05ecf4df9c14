/*
 * Thrown by AndroidToLinuxKeyCode.convert, with the unmapped value in its message.
 */
package com.teltafen.utils;

/**
 * A key that has no Linux input key code.
 */
public class UnsupportedKeyCodeException extends Exception {

    public UnsupportedKeyCodeException(int keyCode) {
        super("No Linux key code for " + keyCode);
    }
}
