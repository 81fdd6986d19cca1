/*
 * Shows a row that wraps a nested RecyclerView of collections or folders. The row's behaviour
 * depends on two constructor flags. A refreshable row uses a CollectionAdapter, and its "create"
 * item is routed to the holder's FolderCreateListener. A non-refreshable row uses a
 * FolderListAdapter and stays invisible until a proxy state listener sees a non-empty load. Layout
 * type 4 selects the personal layout with a tip row, and any other value selects the favorites
 * layout. On each bind, the holder reads the one-shot item flags "_forceRefresh" and
 * "_scrollToTop" (clearing them after use) and the "_showTipRow" flag.
 */
package com.garralix.android.views.holders;

import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garralix.android.R;
import com.garralix.android.common.AppConstants;
import com.garralix.android.http.api.Failure;
import com.garralix.android.util.ErrorLogger;
import com.garralix.android.views.lists.BaseRecyclerAdapter;
import com.garralix.android.views.lists.CollectionAdapter;
import com.garralix.android.views.lists.FolderListAdapter;

import org.json.JSONObject;

public class CollectionsRowViewHolder extends BaseItemViewHolder {

    public RecyclerView recyclerView;

    public BaseRecyclerAdapter adapter;
    public View tipRow;
    public TextView secondaryText;
    public TextView featuredTitle;
    public HorizontalScrollView featuredScroll;
    public LinearLayout featuredContainer;
    private final boolean isRefreshable;
    private final int layoutType;
    private FolderCreateListener folderListener;
    private final long itemId;

    public static CollectionsRowViewHolder create(ViewGroup parent, long userId, boolean isRefreshable, int layoutType, BaseRecyclerAdapter.ListStateListener stateListener) {
        // Only layoutType 4 inflates the personal layout, and the same check later decides whether
        // the tip row views exist, so both places must agree.
        View itemView = (layoutType == 4 ?
                LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_personal_collections_row, parent, false) :
                LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_favorites_collections_row, parent, false));
        CollectionsRowViewHolder holder = new CollectionsRowViewHolder(itemView, userId, isRefreshable, layoutType, stateListener);
        return holder;
    }

    public CollectionsRowViewHolder(View itemView, long userId, boolean isRefreshable, int layoutType, BaseRecyclerAdapter.ListStateListener listener) {
        super(itemView);

        this.itemId = userId;
        this.isRefreshable = isRefreshable;
        this.layoutType = layoutType;

        recyclerView = itemView.findViewById(R.id.recycler_view);
        if (isRefreshable) {
            // The item listener calls notifyCreateFolder rather than capturing folderListener, so
            // a listener set after construction through setFolderListener is still reached at
            // click time.
            CollectionAdapter adapter = new CollectionAdapter(recyclerView, null, layoutType, isRefreshable, AppConstants.SCALE_THRESHOLD, false, listener);
            adapter.setItemListener(() -> notifyCreateFolder());
            this.adapter = adapter;
        } else {
            // INVISIBLE keeps the row's space in layout while hiding it until the proxy below
            // reports a non-empty state.
            itemView.setVisibility(View.INVISIBLE);
            // Forwards every callback to the caller's listener when there is one, and shows the
            // row once a load reports it is not empty.
            BaseRecyclerAdapter.ListStateListener stateListenerProxy = new BaseRecyclerAdapter.ListStateListener() {
                boolean first = true;

                @Override
                public void onEmptyChanged(boolean refreshing) {
                    // Only a false argument changes visibility, and it always sets VISIBLE, so
                    // once shown the row is never hidden again by this proxy.
                    if (!refreshing) {
                        itemView.setVisibility(refreshing ? View.INVISIBLE : View.VISIBLE);
                    }
                    first = false;
                    // The caller's listener may be null, and every callback checks for that before
                    // forwarding.
                    if (listener != null) {
                        listener.onEmptyChanged(refreshing);
                    }
                }

                @Override
                public void onLoadStart() {
                    if (listener != null) {
                        listener.onLoadStart();
                    }
                }

                @Override
                public void onLoadFailure(Failure failure) {
                    if (listener != null) {
                        listener.onLoadFailure(failure);
                    }
                }
            };
            // The adapter reports its state through the proxy, so the row's visibility follows the
            // adapter's load results.
            adapter = new FolderListAdapter(recyclerView, null, userId, layoutType, true, AppConstants.SCALE_THRESHOLD, stateListenerProxy);
            // Posting runs refresh(false) on a later pass of the view's message queue, after this
            // constructor has returned and the adapter field is set.
            recyclerView.post(() -> stopRefresh());
        }
        // Turning off nested scrolling leaves scroll handling to the enclosing scrolling parent
        // instead of this inner list.
        recyclerView.setNestedScrollingEnabled(false);
        // The tip row and secondary text exist only in the personal layout, so for other layout
        // types these fields stay null and bind guards on layoutType before touching them.
        if (layoutType == 4) {
            tipRow = itemView.findViewById(R.id.tip_row_view);
            secondaryText = itemView.findViewById(R.id.text_view_second);
            // The underline and anti-alias flags are OR-ed into the existing paint flags, so flags
            // already set on the view are kept.
            secondaryText.setPaintFlags(secondaryText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
            tipRow.setOnClickListener(v -> onTipClicked(v));
        }

        featuredTitle = itemView.findViewById(R.id.text_view_featured_in_title);
        featuredScroll = itemView.findViewById(R.id.featured_in_scroll_container);
        featuredContainer = itemView.findViewById(R.id.featured_in_container);

        // The featured section starts hidden, and nothing in this holder makes it visible.
        featuredScroll.setVisibility(View.GONE);
        featuredTitle.setVisibility(View.GONE);
    }

    /**
     * Does nothing when no folder listener has been set.
     */
    private void notifyCreateFolder() {
        if (folderListener != null) {
            folderListener.onCreateNewFolderClick();
        }
    }

    private void stopRefresh() {
        adapter.refresh(false);
    }

    private void onTipClicked(View view) {
        if (folderListener != null) {
            folderListener.onCreateNewFolderClick();
        }
    }

    @Override
    public void bind(JSONObject item, int position, BaseRecyclerAdapter.OnItemClickListener listener) {
        try {
            // Only refreshable rows honour "_forceRefresh". Setting the flag back to false
            // consumes it, so rebinding the same item object does not refresh again. A failing put
            // is logged instead of aborting the bind.
            if (isRefreshable && item.optBoolean("_forceRefresh", false)) {
                // Posting defers the refresh and scroll until after the current bind and layout
                // pass.
                itemView.post(() -> scrollToTopIfRequested(item));
                item.put("_forceRefresh", false);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
        if (layoutType == 4) {
            // A true "_showTipRow" replaces the inner list with the tip row. A missing key counts
            // as false.
            boolean showTip = item.optBoolean("_showTipRow", false);
            if (showTip) {
                tipRow.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
            } else {
                tipRow.setVisibility(View.GONE);
                recyclerView.setVisibility(showTip ? View.GONE : View.VISIBLE);
            }
        }

        // The adapter's click listener is replaced on every bind, so clicks go to the listener of
        // the most recent bind.
        this.adapter.setOnItemClickListener(listener);
    }

    /**
     * Refreshes without the refreshing state, then scrolls only when "_scrollToTop" is set,
     * clearing that flag so the scroll happens once per request.
     */
    private void scrollToTopIfRequested(JSONObject item) {
        adapter.refresh(false);
        if (item.optBoolean("_scrollToTop", false)) {
            // The smooth scroll to position 0 is delayed 150 ms after the refresh call instead of
            // running immediately.
            recyclerView.postDelayed(() -> scrollToTop(), 150);
            try {
                item.put("_scrollToTop", false);
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }
    }

    private void scrollToTop() {
        recyclerView.smoothScrollToPosition(0);
    }

    public void setFolderListener(FolderCreateListener folderListener) {
        this.folderListener = folderListener;
    }

    public interface FolderCreateListener {
        void onCreateNewFolderClick();
    }
}
