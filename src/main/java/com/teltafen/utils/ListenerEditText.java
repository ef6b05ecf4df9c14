/*
 * Edit field that passes each key event seen before the input method to one optional listener,
 * without consuming it.
 */
package com.teltafen.utils;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.KeyEvent;

public class ListenerEditText extends AppCompatEditText {
    //keycode for backbutton,hardware keyboard changes.

    public interface KeyImeChange {
        public void onKeyIme(int keyCode, KeyEvent event);
    }
    private KeyImeChange keyImeChangeListener;
    /**
     * A later call replaces the listener; passing null stops the reports.
     */
    public void setKeyImeChangeListener(KeyImeChange listener){
        keyImeChangeListener = listener;
    }
    public ListenerEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyImeChangeListener != null){
            keyImeChangeListener.onKeyIme(keyCode, event);
        }
        // False leaves the event to the input method and normal handling, so a back press still
        // closes the keyboard.
        return false;
    }
}
