/*
 * A full-span loading row that can delay its own appearance. With a positive delay, it starts
 * invisible and is shown only when a posted runnable fires, so a load that ends first never shows.
 * With zero or a negative delay, it shows at once.
 */
package com.garralix.android.views.holders;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.garralix.android.R;
import com.garralix.android.util.ViewUtils;

public class LoadingViewHolder extends RecyclerView.ViewHolder {
    protected long delayMillis;

    public static LoadingViewHolder create(ViewGroup parent, long delayMillis) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_loading, parent, false);
        return new LoadingViewHolder(view, delayMillis);
    }

    public LoadingViewHolder(View layout, long delayMillis) {
        super(layout);
        ViewUtils.setStaggeredFullSpan(layout);
        this.delayMillis = delayMillis;
        if (this.delayMillis > 0) {
            layout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Each call first cancels any pending show. With a 300 ms delay, calling true then false after
     * 200 ms removes the runnable and the row stays invisible. An already visible row posts
     * nothing new.
     */
    public void setLoading(boolean isLoading) {
        if (delayMillis > 0) {
            itemView.removeCallbacks(showRunnable);
        }

        if (isLoading) {
            if (delayMillis > 0) {
                if (itemView.getVisibility() != View.VISIBLE) {
                    itemView.postDelayed(showRunnable, delayMillis);
                }
            } else {
                itemView.setVisibility(View.VISIBLE);
            }
        } else {
            itemView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Makes the row visible once the delay posted by setLoading has elapsed, unless a later call
     * removed it first.
     */
    Runnable showRunnable = new Runnable() {
        @Override
        public void run() {
            itemView.setVisibility(View.VISIBLE);
        }
    };
}
