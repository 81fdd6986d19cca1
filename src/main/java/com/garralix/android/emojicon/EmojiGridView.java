/*
 * Lays out the emojis as a grid of cells 48dp high and at least 48dp wide, each a centred TextView
 * that draws the emoji as plain text. The adapter is protected and can swap in a new list through
 * setEmojis, so a subclass can refill the grid after it is built. Clicks look up the item by
 * position in that same adapter, so they see whatever list is showing at that moment.
 */
package com.garralix.android.emojicon;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.garralix.android.emojicon.model.EmojiItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A page of the emoji picker: a grid of emojis. A tap hands the emoji to the provider's callback
 * and then to the click handler, which keeps it as a recent one.
 */
public class EmojiGridView extends GridView {

    public interface EmojiCallback {
        void onEmojiSelected(EmojiItem emoji);
    }

    /**
     * Column width and row height in dp. The constructor turns this into pixels once, using the
     * display density; at density 2.0 it becomes 96 px.
     */
    private static final int CELL_SIZE_DP = 48;
    /**
     * Given in sp, so the emoji size follows the user's font scale.
     */
    private static final int EMOJI_SIZE_SP = 28;

    protected final EmojiAdapter adapter;
    private final EmojiClickHandler clickHandler;
    private final EmojiProvider provider;

    public EmojiGridView(Context context, EmojiItem[] emojis, EmojiClickHandler clickHandler, EmojiProvider provider) {
        super(context);
        this.clickHandler = clickHandler;
        this.provider = provider;

        // The cast truncates: at density 1.3, 48 × 1.3 = 62.4 becomes 62 px.
        int cellSize = (int) (CELL_SIZE_DP * getResources().getDisplayMetrics().density);
        setColumnWidth(cellSize);
        // AUTO_FIT fits as many columns of cellSize as the width allows, and STRETCH_COLUMN_WIDTH
        // widens them to fill the rest.
        setNumColumns(AUTO_FIT);
        setStretchMode(STRETCH_COLUMN_WIDTH);
        setGravity(Gravity.CENTER);

        // A null array gives an empty grid. Arrays.asList wraps the given array without copying
        // it.
        adapter = new EmojiAdapter(emojis != null ? Arrays.asList(emojis) : new ArrayList<EmojiItem>(), cellSize);
        setAdapter(adapter);
        setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onEmojiClicked(adapter.getItem(position));
            }
        });
    }

    protected void onEmojiClicked(EmojiItem emoji) {
        // The provider is asked on every click, so a callback set after construction is still
        // used. A null provider or callback skips this step.
        EmojiCallback callback = provider != null ? provider.getCallback() : null;
        if (callback != null) {
            callback.onEmojiSelected(emoji);
        }
        // Runs after the callback, so the pick is recorded as recent even when there is no
        // callback.
        if (clickHandler != null) {
            clickHandler.addRecentEmoji(getContext(), emoji);
        }
    }

    protected static class EmojiAdapter extends BaseAdapter {
        private List<EmojiItem> emojis;
        private final int cellSize;

        EmojiAdapter(List<EmojiItem> emojis, int cellSize) {
            this.emojis = emojis;
            this.cellSize = cellSize;
        }

        /**
         * The list is kept, not copied. Notifying makes the grid redraw with the new items.
         */
        void setEmojis(List<EmojiItem> emojis) {
            this.emojis = emojis;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return emojis.size();
        }

        @Override
        public EmojiItem getItem(int position) {
            return emojis.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled views already carry the size and layout set below; only new views need that
            // setup.
            TextView view = (TextView) convertView;
            if (view == null) {
                view = new TextView(parent.getContext());
                view.setGravity(Gravity.CENTER);
                view.setTextSize(TypedValue.COMPLEX_UNIT_SP, EMOJI_SIZE_SP);
                view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, cellSize));
            }
            view.setText(getItem(position).getEmoji());
            return view;
        }
    }
}
