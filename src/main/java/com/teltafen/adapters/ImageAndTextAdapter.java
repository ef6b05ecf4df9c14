/*
 * Fills one row view per caption, putting the caption into a text view and the drawable named by
 * the icon at the same index into an image view. The captions and icons lists run in parallel by
 * position.
 */
package com.teltafen.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltafen.ui.R;

import java.util.ArrayList;

/**
 * Rows of a caption and its icon; the icons are drawable names. getItem() is the caption.
 */
public class ImageAndTextAdapter extends ArrayAdapter<String> {

    private final int layout;
    /**
     * Holds one drawable name per caption at the same index, so it must be at least as long as the
     * captions list or getView throws.
     */
    private final ArrayList<String> icons;

    public ImageAndTextAdapter(Context context, int layout, ArrayList<String> captions, ArrayList<String> icons) {
        super(context, layout, captions);
        this.layout = layout;
        this.icons = icons;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as is; only a missing one is inflated.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(layout, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.controlCaptionTxt)).setText(getItem(position));
        ((ImageView) convertView.findViewById(R.id.controlIconImg)).setImageResource(getContext().getResources()
                .getIdentifier(icons.get(position), "drawable", getContext().getPackageName()));
        return convertView;
    }
}
