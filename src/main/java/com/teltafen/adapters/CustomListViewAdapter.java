/*
 * Shows a list of Channel objects, one inflated row per item, with the channel name in the row's
 * description text and its URL in the title text. getView inflates a row only when the list passes
 * no recycled view, and caches that row's child views in a ViewHolder stored as the view tag, so
 * recycled rows skip the lookups.
 */
package com.teltafen.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltafen.model.Channel;
import com.teltafen.ui.R;

import java.util.List;

/**
 * This custom adapter is used to display a list of channels with their name and URL.
 */
public class CustomListViewAdapter extends ArrayAdapter<Channel> {
	/**
	 * Kept so getView can obtain the layout inflater.
	 */
	Context context;
 
    public CustomListViewAdapter(Context context, int resourceId,
            List<Channel> items) {
        super(context, resourceId, items);
        this.context = context;
    }
 
    /*private view holder class*/
    private class ViewHolder {
        ImageView imageView;
        TextView txtTitle;
        TextView txtDesc;
    }
 
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        Channel rowItem = getItem(position);
        LayoutInflater mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A null convertView means no recycled row is available; otherwise the tag set below
        // already holds the holder for that row.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.channels_listview_item, null);
            holder = new ViewHolder();
            holder.txtDesc = (TextView) convertView.findViewById(R.id.description);
            holder.txtTitle = (TextView) convertView.findViewById(R.id.categoryTxtView);
            holder.imageView = (ImageView) convertView.findViewById(R.id.movieImgView);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
 
        holder.txtDesc.setText(rowItem.getName());
        holder.txtTitle.setText(rowItem.getUrl());
 
        return convertView;
    }
}
