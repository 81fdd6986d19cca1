/*
 * Holds the "my crafts" list header, inflated from its layout, and lets callers set the header's
 * title text.
 */
package com.garralix.android.views.holders;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garralix.android.R;

public class MyCraftsHeaderViewHolder extends RecyclerView.ViewHolder {
    private TextView titleView;
    public static MyCraftsHeaderViewHolder create(ViewGroup parent) {
        // Inflates with attachToRoot false, leaving the RecyclerView to attach the view.
        View container = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_my_crafts_header, parent, false);
        return new MyCraftsHeaderViewHolder(container);
    }

    public MyCraftsHeaderViewHolder(View itemView) {
        super(itemView);
        titleView = itemView.findViewById(R.id.text_view_title);
    }

    /**
     * The text is shown as given on the title view found once in the constructor.
     */
    public void setTitle(String text, int resId) {
        titleView.setText(text);
    }
}
