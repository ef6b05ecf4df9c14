/*
 * Starts a ProviderServer, brings the launcher activity through its lifecycle under Robolectric
 * and prints the visible text of its view tree. The server is stopped only after printing.
 */
package com.teltafen.ui;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import stubs.ProviderServer;

/**
 * The host's part for running the app under Robolectric (README: start): starts the provider
 * stand-in, opens the launcher,
 * drives its lifecycle and prints what the screen shows. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        ProviderServer provider = new ProviderServer().start();
        Activity activity = Robolectric.buildActivity(MainTVActivity.class).setup().get();
        // Running the main looper's queued tasks before printing means the dump includes work
        // posted during setup, not only what onCreate drew.
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        System.out.println("=== " + activity.getClass().getSimpleName() + " shows:");
        print(activity.getWindow().getDecorView(), "  ");
        provider.stop();
    }

    /**
     * An invisible view ends the walk for its whole subtree. TextView subclasses such as buttons
     * print their text, and other views print only when they have a content description. The
     * indent is passed on unchanged, so every line is indented the same regardless of depth.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            System.out.println(indent + view.getClass().getSimpleName() + " \"" + ((TextView) view).getText() + "\"");
        } else if (view.getContentDescription() != null) {
            System.out.println(indent + view.getClass().getSimpleName() + " [" + view.getContentDescription() + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
