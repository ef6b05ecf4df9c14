/*
 * Shows category rows by copying the cursor columns named in from into the views whose ids are in
 * to, entry by entry.
 */
package com.teltafen.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;

/**
 * The movie categories list: each row shows a category's description.
 */
public class CustomCategoriesListAdapter extends SimpleCursorAdapter {

    public CustomCategoriesListAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
        // A flags value of 0 sets neither auto-requery nor a content observer.
        super(context, layout, c, from, to, 0);
    }
}
