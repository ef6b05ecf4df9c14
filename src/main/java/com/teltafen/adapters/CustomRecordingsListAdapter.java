package com.teltafen.adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.teltafen.ui.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Custom list adapter that shows recordings with their title, time range,
 * description and thumbnail.
 */
public class CustomRecordingsListAdapter extends SimpleAdapter {
	private LayoutInflater inflater = null;

	/** Date and time string formatter */
	private DateTimeFormatter dtfShortTime = DateTimeFormat.forPattern("h:mm aa");
	private DateTimeFormatter dtDateTime = DateTimeFormat.forPattern("MM/dd h:mm aa");
	private Context mContext;
	private List<? extends Map<String, ?>> mData;

	public CustomRecordingsListAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
	    mContext = context;
	    mData = data;
	    inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}


	@Override
	 public View getView(int position, View convertView, ViewGroup parent) {
		 if (convertView == null) {
			 convertView = inflater.inflate(R.layout.recordings_listview_item, null);
		 }
		 
		 // Each item must be a HashMap of strings with the keys title, descr, image, start and
		 // end. Any other map type fails this cast.
		 HashMap<String, String> record = (HashMap<String, String>) getItem(position);

		 String title = record.get("title");
		 String subTitle = record.get("descr");
		 String thumbnail = record.get("image");
		 // Both times are epoch milliseconds kept as strings.
		 String startTime = record.get("start");	//startTime is in milliseconds
		 String endTime = record.get("end");	//endTime is in milliseconds

		 // title and time range
		 TextView textViewTime = (TextView) convertView.findViewById(R.id.textViewTime);

		 // description
		 TextView tuneTxt = (TextView) convertView.findViewById(R.id.tuneTxt);

		 tuneTxt.setText(subTitle);
		 // With no start time, the row shows only the title. Otherwise it shows the title, five
		 // spaces, the start as month/day and 12-hour time, a dash, and the end as 12-hour time.
		 // The end must then parse as a number, because new Long throws NumberFormatException on
		 // null or non-digit text.
		 String buildDate = (startTime == null || startTime.isEmpty()
				 ? title
				 : title +"     " + dtDateTime.print(new Long(startTime)) + " - " + dtfShortTime.print(new Long(endTime))
				 );

		 textViewTime.setText(buildDate);

		 // thumbnail image
		 ImageView recordingsImgView = (ImageView) convertView.findViewById(R.id.recordingImgView);

		 // Both branches set the image, so a recycled row never keeps the previous recording's
		 // thumbnail.
		 if (thumbnail == null || thumbnail.isEmpty()) {
			 recordingsImgView.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.video));
		 } else {
			 // Load the image from its URL with UrlImageViewHelper
			 UrlImageViewHelper.setUrlDrawable(recordingsImgView, thumbnail);
		 }

		 return convertView;
	}

	 // The rows are the list this adapter holds now, the one updateData gave last
	 @Override
	 public int getCount() {
		 return mData.size();
	 }

	 @Override
	 public Object getItem(int position) {
		 return mData.get(position);
	 }

	 // Replace the adapter's data and refresh the list
	 public void updateData(List<? extends Map<String, ?>> data) {
		 // Stores the new list and tells the attached list to redraw its rows.
		 mData = data;
		 notifyDataSetChanged();
	 }
}
