/*
 * Binds each row of a connected-devices cursor to the row layout: the description column fills one
 * text view and the stbid column fills the other.
 */
package com.teltafen.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.ResourceCursorAdapter;
import android.view.View;
import android.widget.TextView;

import com.teltafen.ui.R;

/**
 * The set-top boxes list: each row shows a box's name and its id.
 */
public class ConnectedDevicesCursorAdapter extends ResourceCursorAdapter {

    /**
     * The row layout and the cursor are handed to the superclass, which inflates the layout for
     * new rows and moves the cursor to each row before bindView.
     */
    public ConnectedDevicesCursorAdapter(Context context, int layout, Cursor c, int flags) {
        super(context, layout, c, flags);
    }

    /**
     * getColumnIndexOrThrow throws if the cursor has no description or stbid column.
     */
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ((TextView) view.findViewById(R.id.regTextView)).setText(cursor.getString(cursor.getColumnIndexOrThrow("description")));
        ((TextView) view.findViewById(R.id.deleteInfotextView)).setText(cursor.getString(cursor.getColumnIndexOrThrow("stbid")));
    }
}
