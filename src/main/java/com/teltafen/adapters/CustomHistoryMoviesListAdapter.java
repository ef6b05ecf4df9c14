/*
 * Binds rows of a movie history cursor to list items showing the movie title and a poster loaded
 * from the server. bindView puts the title column in the description view and blanks the title
 * view. It builds the poster URL from the session IP and the extra1, extra2 and img columns, with
 * movie10_1 as the default drawable.
 */
package com.teltafen.adapters;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.teltafen.database.SQLiteHelper;
import com.teltafen.tvepg.config.Config;
import com.teltafen.ui.R;
import com.teltafen.utils.SessionManager;

public class CustomHistoryMoviesListAdapter extends SimpleCursorAdapter {

    private SQLiteHelper dbHelper;
    private Context mContext, appContext;
    private final LayoutInflater inflater;
    private Cursor cr;
    private int layout;

    private SessionManager session;

    public CustomHistoryMoviesListAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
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
        TextView titleView; // Represents the category text view
        ImageView imageView; // Shows the Logos onn the List


        descriptionView = (TextView) view
                .findViewById(R.id.description);
        titleView = (TextView) view
                .findViewById(R.id.titleprogTxtView);

        imageView = (ImageView) view
                .findViewById(R.id.imageViewCloses);

        // Extract properties from cursor
        int colTitle = cursor
                .getColumnIndexOrThrow("title");

        descriptionView.setText(cursor.getString(colTitle));

        int colimgurl = cursor.getColumnIndexOrThrow("img");

        String imgUrl = cursor.getString(colimgurl);


        // extra1 and extra2 become two directory levels of the path under /vodImages/.
        int colExtra1 = cursor.getColumnIndexOrThrow("extra1");

        String extra1 = cursor.getString(colExtra1);

        int colExtra2 = cursor.getColumnIndexOrThrow("extra2");

        String extra2 = cursor.getString(colExtra2);

        int colChanName = cursor.getColumnIndexOrThrow("channame");

        String chanName = cursor.getString(colChanName);

        String selectQuery = "SELECT * FROM MOVIES WHERE ID = ?;";

        dbHelper = SQLiteHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        Cursor category = db.rawQuery(selectQuery, new String[]{String.valueOf(chanName)});
        category.moveToFirst();
        category.close();

        // A single space replaces whatever the from/to mapping or a recycled row left in the title
        // view.
        titleView.setText(" ");

        session = new SessionManager(context);
        String ip = session.getIpAddress();
        if (imageView != null) {
            // The URL is the prefix, the ip, /vodImages/, extra1, a slash, extra2, a slash and
            // img. UrlImageViewHelper shows the movie10_1 drawable in place of the poster while it
            // loads or if it cannot be loaded.
            UrlImageViewHelper.setUrlDrawable(imageView, Config.getInstance().getUrlPrefix() + ip + "/vodImages/" + extra1 + "/" + extra2 + "/" + imgUrl, R.drawable.movie10_1);
        }



    }


}
