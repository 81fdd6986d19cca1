/*
 * Lists the search queries from a static flag array as plain text rows with dividers between them.
 * A tap hands the row's JSON object, its position and the holder to the adapter's click listener.
 * The rows are built in code, without a layout resource.
 */
package com.garralix.android.views.lists;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.garralix.android.R;
import com.garralix.android.common.ResourceUtils;
import com.garralix.android.util.ErrorLogger;
import com.garralix.android.util.AppFlags;
import com.garralix.android.views.DividerItemDecoration;
import com.garralix.android.views.holders.BaseItemViewHolder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Shows AppFlags.topQueries directly with no request; each query becomes a JSON object holding only
 * "description".
 */
public class TopQueryAdapter extends BaseRecyclerAdapter {
    public TopQueryAdapter(RecyclerView recyclerView, SwipeRefreshLayout swipeRefresh) {
        super(recyclerView, swipeRefresh);
    }

    public void loadTopQueries() {
        List<JSONObject> items = new ArrayList<>();
        // Keeps the array's order. An empty array gives an empty list, and a failed put logs the
        // error and skips only that entry.
        for (String item : AppFlags.topQueries) {
            try {
                JSONObject obj = new JSONObject();
                obj.put("description", item);
                items.add(obj);
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }
        setItems(items);
    }

    @Override
    public void refresh() {
        super.refresh();
        loadTopQueries();
        // Set after super.refresh() and the load, so the list never pages, whatever init set before.
        this.hasMore = false;
    }

    @Override
    public RecyclerView.ItemDecoration createDecoration() {
        // A new divider decoration is built each time this is called.
        return new DividerItemDecoration(getContext2());
    }

    @Override
    public void reload() {
        super.reload();
    }

    @Override
    public BaseItemViewHolder createItemViewHolder(ViewGroup viewGroup, int viewType) {
        return TopQueryViewHolder.create(viewGroup);
    }

    public static class TopQueryViewHolder extends BaseItemViewHolder {
        TextView label;

        /**
         * Builds the row in code: a label cut to three lines with a trailing ellipsis, wrapped in
         * a FrameLayout padded by the inset on all four sides.
         */
        public static TopQueryViewHolder create(ViewGroup parent) {
            FrameLayout frameLayout = new FrameLayout(parent.getContext());
            TextView label = new TextView(parent.getContext());
            label.setMaxLines(3);
            label.setEllipsize(TextUtils.TruncateAt.END);
            frameLayout.addView(label);
            int pad = ResourceUtils.getDimensionPixelSize(R.dimen.spacing_inset);
            frameLayout.setPadding(pad, pad, pad, pad);
            return new TopQueryViewHolder(frameLayout);
        }

        public TopQueryViewHolder(View rootView) {
            super(rootView);
            // Relies on the label being child 0 of a FrameLayout, which holds only for views made
            // by create.
            this.label = (TextView) ((FrameLayout) rootView).getChildAt(0);
        }

        @Override
        public void bind(final JSONObject object, final int position, final BaseRecyclerAdapter.OnItemClickListener listener) {
            this.label.setText(object.optString("description"));
            // The listener is replaced on each bind so a recycled row reports its current object
            // and position. A null listener makes taps do nothing.
            this.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onItemClick(object, position, TopQueryViewHolder.this);
                    }
                }
            });
        }
    }
}
