/*
 * Binds a list of History entries to rows that show each channel's current program, its number and
 * name, its logo and how far the program has run. For every row, getView opens a ChannelDataSource
 * and reads the first row of the channel's current-title cursor. It then builds the labels,
 * requests the logo by URL with Picasso and sets a progress bar from the program's start and end
 * times. The first row gets its label as HTML, with a Now Playing prefix when the constructor's
 * flag is set. Any error while binding is logged, and the possibly partly filled row is still
 * returned.
 */
package com.teltafen.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.teltafen.database.ChannelDataSource;
import com.teltafen.model.History;
import com.teltafen.tvepg.config.Config;
import com.teltafen.ui.R;
import com.teltafen.utils.SessionManager;

import java.util.ArrayList;

public class HistoryListAdapter extends BaseAdapter {
	ArrayList<History>  mChannelItems = new ArrayList<History>();
	Context context;
	/**
	 * Only consulted for position 0, where true adds the Now Playing prefix to that row's channel
	 * label.
	 */
	boolean nowPlayingChannel;
	/**
	 * Appended as the bcod query value of each logo URL.
	 */
	String uuid;

	public HistoryListAdapter(Context ctx, ArrayList<History> aChannels, boolean nowPlayingChannel, String uuid) {
		this.mChannelItems = aChannels;
		this.context = ctx;
		this.nowPlayingChannel = nowPlayingChannel;
		this.uuid = uuid;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the list shows no rows.
		return mChannelItems == null? 0 : mChannelItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mChannelItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		System.out.println("** HISTORY List Adapter View : " + convertView);

		try {
			if(convertView == null){
				LayoutInflater mInflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView =  mInflater.inflate(R.layout.history_channels_listview_row, null);
			}

			// Defaults used when the cursor finds no current program for the channel, in which
			// case the title shows N/A.
			String currentProgramTitle = "N/A";
			long totalProgramLength = 0;
			long startTime = 0;
			long endTime = 0;
			ProgressBar progressBar;

			System.out.println("HISTORY bindView " + position);
			TextView title = (TextView) convertView.findViewById(R.id.titleprogTxtView);
			TextView channelLabel = (TextView) convertView.findViewById(R.id.description);
			ImageView mImageView = (ImageView) convertView.findViewById(R.id.imageViewCloses);

			ChannelDataSource dataSource = new ChannelDataSource(context);
			dataSource.open();  
			Cursor channelCurrentTitleCursor = dataSource.fetchChannelCurrentTitleData(mChannelItems.get(position).getChannelNumber());
			int count = channelCurrentTitleCursor.getCount();
			if (count > 0) {
				channelCurrentTitleCursor.moveToFirst();
				// Columns 3, 4 and 5 are read as the program title, start time and end time; the
				// progress arithmetic below compares the times with System.currentTimeMillis, so
				// they are taken as milliseconds.
				currentProgramTitle = channelCurrentTitleCursor.getString(3);
				startTime = channelCurrentTitleCursor.getLong(4);
				endTime = channelCurrentTitleCursor.getLong(5);
				totalProgramLength = endTime - startTime;
				System.out.println("Current Program: " + currentProgramTitle + " St: " + startTime + " end: " + endTime);	
			}

			if (position == 0) {
				if (nowPlayingChannel) {
					String label = "<font color='#97c6f4'>Now Playing: </font>" + mChannelItems.get(position).getChannelNumber() + " " + mChannelItems.get(position).getChanelName();
					title.setText(currentProgramTitle);
					channelLabel.setText(Html.fromHtml(label), TextView.BufferType.SPANNABLE);
				} else {
					String label = mChannelItems.get(position).getChannelNumber() + " " + mChannelItems.get(position).getChanelName();
					title.setText(currentProgramTitle);
					channelLabel.setText(Html.fromHtml(label), TextView.BufferType.SPANNABLE);
				}
			} else {
				System.out.println("*** bindView #1: " + currentProgramTitle + " - " + mChannelItems.get(position).getChannelNumber());
				title.setText(currentProgramTitle);
				channelLabel.setText(mChannelItems.get(position).getChannelNumber()+" " + mChannelItems.get(position).getChanelName());
			}
			SessionManager session = new SessionManager(context);
			String ipAddress = session.getIpAddress();
			String channelImageURL;
			/** Config supplies the URL prefix for the channel logo request */
			Config mConfig = Config.getInstance(); // grab hold of Config singleton

			if (mImageView != null) {
				// The logo URL is the configured prefix, then the session's IP address, a fixed
				// logos path and the channel number as a PNG name, with uuid as the query value.
				channelImageURL = mConfig.getUrlPrefix()+ipAddress+"/assets/iPhone/images/logos/"+mChannelItems.get(position).getChannelNumber()+".png?bcod="+uuid;		
				System.out.println("**** Channel Image URL " + channelImageURL);
				/** Load the channel logo with Picasso */
				Picasso.with(context).load(channelImageURL).into(mImageView);
			}

			channelCurrentTitleCursor.close();

			// Adding drawable programmatically
			Drawable drawable = ResourcesCompat.getDrawable(context.getResources(), R.drawable.custom_progressbar, null);
			// Elapsed share of the program in percent: with start 1000, end 5000 and now 2000,
			// (2000 - 1000) / 4000 * 100 gives 25, and intValue drops any fraction.
			Double progressPercentage = ((double) (System.currentTimeMillis() - startTime) / totalProgramLength * 100.0d);
			System.out.println("CHANNEL ADAPTER Percent  #2% " + progressPercentage.intValue());
			progressBar= (ProgressBar) convertView.findViewById(R.id.historyProgramProgressBar);
			progressBar.setProgressDrawable(drawable);
			progressBar.setMax(100);

			progressBar.setProgress(progressPercentage.intValue());
			progressBar.setSecondaryProgress(progressPercentage.intValue());
			return convertView;
		} catch (Resources.NotFoundException e) {
			Log.e("*** History NotFoundException ", e.getMessage());
		} catch (Throwable t) {
			Log.e("*** History Throwable ", t.getMessage());
		}
		return convertView;
	}

}
