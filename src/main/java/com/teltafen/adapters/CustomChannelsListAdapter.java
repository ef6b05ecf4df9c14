/*
 * Binds rows of a channel cursor to list items that show a channel logo, the channel id and name,
 * a program title and a progress bar for that program. newView inflates the layout given to the
 * constructor. bindView reads the name, title, id, start and end columns and works out how much of
 * the program has elapsed. It then sizes the blue_view ribbon to that share of the red_view
 * ribbon's width and loads the logo from a URL built from the session IP, the channel id and the
 * uuid. setSelectedIndex marks one cursor position, whose texts get the active_channel color.
 */
package com.teltafen.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.teltafen.tvepg.config.Config;
import com.teltafen.ui.R;
import com.teltafen.utils.SessionManager;

/**
 * This is the custom list adapter for the channel list
 */
public class CustomChannelsListAdapter extends CursorAdapter {

    private Context mContext, appContext;
    private final LayoutInflater inflater;
    private Cursor cr;
    /**
     * selectedIndex is a cursor position compared in bindView. It starts at 0, so the first row is
     * highlighted until setSelectedIndex is called.
     */
    private int layout, selectedIndex;
    private String uuid;
    /**
     * width is shared by every row: each bind and each layout listener overwrites it with the red
     * ribbon width it last read.
     */
    private int width = 0, selectedColor = Color.parseColor("#1b1b1b");
    private SessionManager session;

    /**
     * Only context and cursor go to CursorAdapter. layout is inflated by newView, and uuid is
     * appended to each logo URL as the bcod query value.
     */
    public CustomChannelsListAdapter(Context context, int layout, Cursor c, String[] from, int[] to, String uuid) {
        super(context, c);
        this.layout = layout;
        mContext = context;
        inflater = LayoutInflater.from(context);
        cr = c;
        this.uuid = uuid;
    }

    /**
     * Stores the position and notifies observers, so visible rows are rebound and the highlight
     * moves to the new row.
     */
    public void setSelectedIndex(int index) {
        selectedIndex = index;
        notifyDataSetChanged();
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(this.layout, parent, false);

        return v;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        try {

            TextView descriptionView; // Represents the description text view
            TextView categoryView; // Represents the category text view

            ImageView imageView; // Shows the Logos onn the List

            final View red_ribbon = view.findViewById(R.id.red_view);
            final View blue_ribbon = view.findViewById(R.id.blue_view);
            final double percent;

            descriptionView = (TextView) view
                    .findViewById(R.id.description);

            categoryView = (TextView) view
                    .findViewById(R.id.categoryTxtView);

            imageView = (ImageView) view
                    .findViewById(R.id.movieImgView);

            // Extract properties from cursor
            int colChanName = cursor
                    .getColumnIndexOrThrow("name");
            int colTitle = cursor
                    .getColumnIndexOrThrow("title");
            int colChanId = cursor.getColumnIndexOrThrow("id");
            int colStartTime = cursor.getColumnIndexOrThrow("start");
            int colEndTime = cursor.getColumnIndexOrThrow("end");

            // A null or non-numeric "start" value leaves startTime at 0.
            long startTime = 0;
            try {
                if (cursor.getString(colStartTime) != null) {
                    startTime = Long.parseLong(cursor.getString(colStartTime));
                    System.out.println("startTime_index  " + startTime);
                } else startTime = 0;
            } catch (Throwable t) {
                t.printStackTrace();

            }

            // As with startTime, a null or unparsable end value leaves endTime at 0.
            long endTime = 0;
            try {
                if (cursor.getString(colEndTime) != null) {
                    endTime = Long.parseLong(cursor.getString(colEndTime));
                    System.out.println("endTime_index  " + endTime);
                }
            } catch (Throwable t) {
                t.printStackTrace();

            }


            long rightNowTime = System.currentTimeMillis();

            // The times are compared with System.currentTimeMillis, so they are read as
            // milliseconds. Example: start 1000, end 3000 and now 1500 give done 500, total 2000
            // and percent 0.25, so a 400-pixel red ribbon gets a 100-pixel blue one. A time before
            // start gives a negative share, and a time after end gives a share above 1.
            double done = rightNowTime - startTime;
            double total = endTime - startTime;

            percent = done / total; // get a value from 0 to 1
            // The listener runs after the next layout pass, when red_ribbon has its real width. It
            // unregisters itself on its first call, so it sizes the bar only once per bind.
            red_ribbon.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    //ensure this code is only run once
                    red_ribbon.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    red_ribbon.measure(0, 0);
                    width = red_ribbon.getWidth();

                    int amountToBeFilled = (int) (width * percent);
                    ViewGroup.LayoutParams layoutParams = blue_ribbon.getLayoutParams();
                    layoutParams.width = amountToBeFilled;

                }
            });


            // This immediate pass uses the width the view has now. That is 0 for a row not yet
            // laid out and the previous width for a recycled one, which is why the listener above
            // repeats the sizing after layout.
            red_ribbon.measure(0, 0);
            width = red_ribbon.getWidth();
            int amountToBeFilled = (int) (width * percent);
            ViewGroup.LayoutParams layoutParams = blue_ribbon.getLayoutParams();
            layoutParams.width = amountToBeFilled;


            // The description shows the id column, a space and the channel name, so id 5 and name
            // News give "5 News".
            descriptionView.setText(cursor.getString(colChanId) + " "
                    + cursor.getString(colChanName));
            categoryView.setText(cursor.getString(colTitle));

            String imgUrl = cursor.getString(colChanId);


            session = new SessionManager(context);
            String ip = session.getIpAddress();
            if (imageView != null) {
                // The logo file name is the channel id, so the URL ends in the id followed by
                // .png?bcod= and the uuid.
                UrlImageViewHelper.setUrlDrawable(imageView, Config.getInstance().getUrlPrefix() + ip + "/assets/iPhone/images/logos/" + imgUrl + ".png?bcod=" + uuid);
            }

            // Only the row at selectedIndex gets the active_channel color on both texts.
            if (cursor.getPosition() == selectedIndex) {
                descriptionView.setTextColor(context.getResources().getColor(R.color.active_channel));
                categoryView.setTextColor(context.getResources().getColor(R.color.active_channel));
            } else {
                // you must set it's original color here,
                // otherwise you may get recycled caching color you set.
                descriptionView.setTextColor(Color.parseColor("#ffffff"));
                categoryView.setTextColor(Color.parseColor("#ffffff"));
            }


        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }
}
