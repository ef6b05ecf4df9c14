/*
 * Binds rows of a recording history cursor and leaves the texts to the from/to mapping of
 * SimpleCursorAdapter, changing only the layout by position. The first row shows the
 * textViewChannel label and pushes the description 140 pixels right to make room for it. Every
 * other row hides the label and uses 5-pixel padding.
 */
package com.teltafen.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.teltafen.ui.R;
import com.teltafen.utils.SessionManager;

public class CustomHistoryRecordingListAdapter extends SimpleCursorAdapter {

    private Context mContext, appContext;
    private final LayoutInflater inflater;
    private Cursor cr;
    private int layout;
    private SessionManager session;


    public CustomHistoryRecordingListAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
        super(context, layout, c, from, to);
        this.layout = layout;
        this.mContext = context;
        this.inflater = LayoutInflater.from(context);
        cr = c;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return inflater.inflate(this.layout, null);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        super.bindView(view, context, cursor);

        final int position = cursor.getPosition();

        TextView textViewchannel;
        TextView descriptionView; // Represents the description text view
        TextView titleView; // Represents the category text view


        textViewchannel = (TextView) view
                .findViewById(R.id.textViewChannel);

        descriptionView = (TextView) view
                .findViewById(R.id.description);
        titleView = (TextView) view
                .findViewById(R.id.titleprogTxtView);


        // Both branches set visibility and padding because rows are recycled: a view first bound
        // at position 0 may later show another position. GONE also removes the label's space from
        // the layout.
        if (position != 0) {

            textViewchannel.setVisibility(View.GONE);
            descriptionView.setPadding(5,5,5,0);

        } else {
            textViewchannel.setVisibility(View.VISIBLE);
            descriptionView.setPadding(140,5,5,0);
        }


    }

}
