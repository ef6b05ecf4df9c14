/*
 * Binds rows of a channel history cursor to list items showing a channel logo, the channel number
 * and name, the title of the program that channel is airing now, and a progress bar for it. For
 * each row, bindView queries ChannelDataSource by the row's channel number and takes the title,
 * start and endc values from the first result. Once layout has run, it sizes the blue_view ribbon
 * to the elapsed share of the red_view ribbon. The row at position 0 is labelled as now playing.
 * Logo URLs combine the session IP, the row's img value and a uuid taken from VideoController.
 */
package com.teltafen.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.teltafen.database.ChannelDataSource;
import com.teltafen.tvepg.config.Config;
import com.teltafen.ui.R;
import com.teltafen.ui.VideoController;
import com.teltafen.utils.SessionManager;

public class CustomHistoryChannelListAdapter extends SimpleCursorAdapter {


    private Context mContext, appContext;
    private final LayoutInflater inflater;
    private Cursor cr;
    private int layout;
    private int width = 0;
    /**
     * Read from VideoController.uuid once, when the adapter is constructed; later changes to that
     * field are not seen here.
     */
    private String uuid = VideoController.uuid;
    private SessionManager session;


    public CustomHistoryChannelListAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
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
        // The superclass first fills the views named in the from/to mapping, and the texts set
        // below are applied after it.
        super.bindView(view, context, cursor);

        final int position = cursor.getPosition();

        TextView descriptionView; // Represents the description text view
        TextView titleView; // Represents the category text view
        ImageView imageView; // Shows the Logos onn the List
        final View red_ribbon = view.findViewById(R.id.red_view);
        final View blue_ribbon = view.findViewById(R.id.blue_view);
        descriptionView = (TextView) view
                .findViewById(R.id.description);
        titleView = (TextView) view
                .findViewById(R.id.titleprogTxtView);

        imageView = (ImageView) view
                .findViewById(R.id.imageViewCloses);

        // Extract properties from cursor
        int colChanNum = cursor
                .getColumnIndexOrThrow("channumb");

        int colChanName = cursor
                .getColumnIndexOrThrow("channame");

        // A data source is opened on every bind. currentProgram is closed at the end of this method.
        ChannelDataSource current_programs = new ChannelDataSource(context);
        current_programs.open();
        Cursor currentProgram = current_programs.fetchHistoryChannelCurrentTitleData(cursor.getString(colChanNum));


        int cnt = currentProgram.getCount();
        // moveToFirst returns false on an empty result. The title lookup below then throws and is
        // caught, which leaves newProgramTitle null.
        currentProgram.moveToFirst();
        Log.d("NUMBER OF RECS","NUMBER OF RECORDS --> " + cnt);
        String newProgramTitle = null;
        final double percent;
        try {

            int    colProgramTitle = currentProgram
                    .getColumnIndexOrThrow("title");
            newProgramTitle = currentProgram.getString(colProgramTitle);
            Log.d("newProgramTitle","newProgramTitle --> " +newProgramTitle );
        } catch (Throwable t) {
            t.printStackTrace();

        }

        // The row at position 0 gets a red "Now Playing:" prefix, rendered through Html.fromHtml
        // as a spannable. Every other row shows the number and name as plain text.
        if (position == 0) {
            String  activeChannelString= "<font color='red'>Now Playing: </font>" + cursor.getString(colChanNum)  + " " + cursor.getString(colChanName);

            titleView.setText(newProgramTitle);
            descriptionView.setText(Html.fromHtml(activeChannelString),TextView.BufferType.SPANNABLE);

        }else{
            titleView.setText(newProgramTitle);
            descriptionView.setText(cursor.getString(colChanNum) + " "
                    + cursor.getString(colChanName));
        }




        // img comes from the history cursor, not the program cursor, and names the logo file.
        int colimgurl = cursor.getColumnIndexOrThrow("img");
        String imgUrl = cursor.getString(colimgurl);

        int colStartTime = currentProgram.getColumnIndexOrThrow("start");

        int colendTime = currentProgram.getColumnIndexOrThrow("endc");
        // A channel with nothing on air now, or a program without times, shows no progress. A
        // non-numeric start or endc value still throws out of bindView.
        final boolean timed = cnt > 0 && currentProgram.getString(colStartTime) != null && currentProgram.getString(colendTime) != null;
        long startTime = timed ? Long.parseLong(currentProgram.getString(colStartTime)) : 0;
        long endTime = timed ? Long.parseLong(currentProgram.getString(colendTime)) : 0;

        long rightNowTime = System.currentTimeMillis();

        // Example: start 1000, endc 5000 and now 2000 give done 1000, total 4000 and percent 0.25,
        // so a 400-pixel red ribbon gets a 100-pixel blue one. When timed is false, percent is 0
        // and the bar stays empty.
        double done = rightNowTime - startTime;
        double total = endTime - startTime;

        percent = timed ? done / total : 0; // get a value from 0 to 1
        // The listener removes itself on its first call, then writes the width and calls
        // setLayoutParams so blue_ribbon is laid out again with it.
        red_ribbon.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
//                codes are only run once
                red_ribbon.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                red_ribbon.measure(0, 0);
                width = red_ribbon.getWidth();

                int amountToBeFilled = (int) (width * percent);
                ViewGroup.LayoutParams layoutParams = blue_ribbon.getLayoutParams();
                layoutParams.width = amountToBeFilled;
                blue_ribbon.setLayoutParams(layoutParams);

            }
        });

        // width still holds the value written by an earlier listener call, or 0 before any,
        // because this row's listener has not run yet.
        Log.d("CHANNEL ADAPTER", "Percent% " + (int) (percent * 100) + " Red-> " + width + " Blue-> " + (int) (width * percent));

        // A new SessionManager is created on every bind to read the IP address.
        session = new SessionManager(context);
        String ip = session.getIpAddress();
        if(imageView != null) {
            String url = Config.getInstance().getUrlPrefix() + ip + "/assets/iPhone/images/logos/" + imgUrl + ".png?bcod=" + uuid;
            Log.d("Channel Image URL", "Channel Image URL" + url);
            UrlImageViewHelper.setUrlDrawable(imageView, url);
        }

        currentProgram.close();

    }

}
