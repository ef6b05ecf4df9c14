/*
 * Binds rows of a recordings history cursor to list items showing a title and a channel logo.
 * bindView lets SimpleCursorAdapter fill its from/to mapping, then sets the title column into the
 * description view. The logo file name is the row's img value, and the URL also carries the
 * session's IP and a uuid read from VideoController.
 */
package com.teltafen.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.teltafen.tvepg.config.Config;
import com.teltafen.ui.R;
import com.teltafen.ui.VideoController;
import com.teltafen.utils.SessionManager;

public class CustomHistoryRecordingsListAdapter extends SimpleCursorAdapter {

    private Context mContext, appContext;
    private final LayoutInflater inflater;
    private Cursor cr;
    private int layout;
    /**
     * Copied from VideoController.uuid when the adapter is constructed, so later changes to that
     * static field are not seen by this adapter.
     */
    private String uuid = VideoController.uuid;
    private SessionManager session;

    public CustomHistoryRecordingsListAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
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

        TextView descriptionView; // Represents the description text view
        ImageView imageView; // Shows the Logos onn the List


        descriptionView = (TextView) view
                .findViewById(R.id.description);

        imageView = (ImageView) view
                .findViewById(R.id.imageViewCloses);

        // Extract properties from cursor
        int colTitle = cursor
                .getColumnIndexOrThrow("title");

        // Set after super.bindView, so this title wins over any value the from/to mapping wrote
        // into the same view.
        descriptionView.setText(cursor.getString(colTitle));


        int colimgurl = cursor.getColumnIndexOrThrow("img");

        String imgUrl = cursor.getString(colimgurl);


        // A SessionManager is created on each bind and asked for the IP, so every bound row uses
        // the address it returns at that moment.
        session = new SessionManager(context);
        String ip = session.getIpAddress();
        if (imageView != null) {
            // Shape: prefix + ip + "/assets/iPhone/images/logos/" + img + ".png?bcod=" + uuid.
            String url = Config.getInstance().getUrlPrefix() + ip + "/assets/iPhone/images/logos/" + imgUrl + ".png?bcod=" + uuid;
            // Logs the full URL for each bound row before UrlImageViewHelper loads it into
            // imageView.
            Log.d("Channel Image URL", "Channel Image URL" + url);
            UrlImageViewHelper.setUrlDrawable(imageView, url);
        }


    }

}
