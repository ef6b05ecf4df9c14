/*
 * Callbacks through which the servers show messages to the user.
 */
package com.teltafen.controller;

/**
 * What the remote-control servers need from the activity that hosts them. Both are called off the
 * UI thread.
 */
public interface Icontroller {

    void showPopup(String message);

    void notifyUser(String message);
}
