/*
 * Shows a horizontal row of story thumbnails whose items are handed in by callers through
 * `addItems`. The list is emptied on construction and on each refresh. Items whose "type" is
 * "_storiesPlaceholder" get row type 7 and a placeholder layout; all others render as round cover
 * images. A story's background shows whether it has been opened, which is read from the shared
 * `SessionManager`. Tapping a story records it as opened before notifying the listener, then
 * switches the background to the selected look on a later UI pass. The two background drawables
 * are static, loaded lazily and shared by every holder.
 */
package com.garralix.android.views.lists;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.garralix.android.R;
import com.garralix.android.common.ResourceUtils;
import com.garralix.android.util.SessionManager;
import com.garralix.android.views.EdgeSpacingItemDecoration;
import com.garralix.android.views.LinearLayoutManagerWrapper;
import com.garralix.android.views.components.CustomImageView;
import com.garralix.android.views.holders.BaseItemViewHolder;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeTopStoriesAdapter extends BaseRecyclerAdapter {

    /**
     * These are static, so one instance of each drawable is shared by all holders and adapters.
     */
    static Drawable selectedBackground;
    static Drawable defaultBackground;

    public HomeTopStoriesAdapter(RecyclerView recyclerView) {
        super(recyclerView, null, false);
        // The inherited flags start false: there is nothing more to page in and no error state.
        hasMore = false;
        hasError = false;
        resetItems();
    }

    @Override
    public BaseItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        // Row type 7 is the placeholder type returned by `getRowType`; both places must change
        // together.
        if (viewType == 7) {
            return PlaceholderViewHolder.createPlaceholderViewHolder(parent);
        }
        return StoryViewHolder.createStoryViewHolder(parent);
    }

    @Override
    public void refresh(boolean refreshing) {
        // Items are cleared before the superclass refresh, so stale stories are not shown
        // alongside the refreshed state.
        resetItems();
        super.refresh(refreshing);
    }

    public void resetItems() {
        getItems().clear();
        // This calls `notifyDataSetChanged` directly, unlike `addItems`, which posts it.
        notifyDataSetChanged();
    }

    /**
     * The method is synchronized, so concurrent calls append one after another. The notify is
     * posted through the RecyclerView so it runs on its UI thread. Items are appended and never
     * deduplicated.
     */
    public synchronized void addItems(List<JSONObject> arguments) {
        getItems().addAll(arguments);
        recyclerView.post(this::notifyDataSetChanged);
    }

    public static class PlaceholderViewHolder extends BaseItemViewHolder {

        private final View touchView;

        public static PlaceholderViewHolder createPlaceholderViewHolder(ViewGroup parent) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_home_top_stories_placeholder, parent, false);
            return new PlaceholderViewHolder(itemView);
        }

        public PlaceholderViewHolder(View holderView) {
            super(holderView);
            touchView = holderView.findViewById(R.id.touch_feedback_view);
        }

        @Override
        public void bind(JSONObject object, int position, OnItemClickListener itemClickListener) {
            PlaceholderViewHolder holder = this;
            // The listener is rebound on every bind, so the tap reports this holder's current
            // object and position.
            touchView.setOnClickListener(v -> holder.notifyPlaceholderClick(itemClickListener, object, position, v));
        }

        private void notifyPlaceholderClick(OnItemClickListener itemClickListener, JSONObject object, int position, View view) {
            if (itemClickListener != null) {
                itemClickListener.onItemClick(object, position, this);
            }
        }
    }

    @Override
    public int getRowType(int position) {
        // The size check avoids indexing an empty list. A missing "type" gives an empty string,
        // which falls through to the superclass row type. The cast expects every item to be a
        // JSONObject.
        if (getItems() != null && getItems().size() > 0 && "_storiesPlaceholder".equals(((JSONObject) getItems().get(position)).optString("type"))) {
            return 7;
        }
        return super.getRowType(position);
    }

    public static class StoryViewHolder extends BaseItemViewHolder {

        private final View mainLayout;
        private final CustomImageView imageView;
        private final int imageSize;
        private final int imageSizeCached;
        /**
         * This is null until the first bind, so that bind always sets a background.
         */
        Boolean selected;

        private final View touchView;

        public static StoryViewHolder createStoryViewHolder(ViewGroup parent) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_home_top_stories_image, parent, false);
            return new StoryViewHolder(itemView);
        }

        public static Drawable getSelectedBackground() {
            // The drawable is loaded on first use and then reused.
            if (selectedBackground == null) {
                selectedBackground = ResourceUtils.getDrawable(R.drawable.home_top_stories_circle_bg_selected);
            }
            return selectedBackground;
        }

        public static Drawable getDefaultBackground() {
            if (defaultBackground == null) {
                defaultBackground = ResourceUtils.getDrawable(R.drawable.home_top_stories_circle_bg);
            }
            return defaultBackground;
        }

        public StoryViewHolder(View holderView) {
            super(holderView);
            mainLayout = holderView.findViewById(R.id.main_layout);
            imageView = (CustomImageView) holderView.findViewById(R.id.image_view);
            imageView.removeTouchFeedback();
            imageSize = ResourceUtils.getDimensionPixelSize(R.dimen.home_top_stories_image_size);
            // It holds the same value as `imageSize`; both are passed to `buildImageUrl`.
            imageSizeCached = imageSize;
            touchView = holderView.findViewById(R.id.touch_feedback_view);
        }

        public void setSelected(boolean selected) {
            if (selected) {
                mainLayout.setBackgroundDrawable(getSelectedBackground());
            } else {
                mainLayout.setBackgroundDrawable(getDefaultBackground());
            }
            this.selected = selected;
        }

        @Override
        public void bind(final JSONObject object, int position, OnItemClickListener itemClickListener) {
            // Clears the previous story's image before a recycled holder loads the new one.
            imageView.clearMedia();
            JSONObject coverMedia = object.optJSONObject("coverMedia");
            // For videos the image is `thumbUrl`, falling back to the first preview's "url"; for
            // images it is "url". Without `coverMedia` the URL stays null, nothing loads, and the
            // cleared view stays empty.
            String imageUrl = null;
            if (coverMedia != null) {
                if (coverMedia.optBoolean("isVideo")) {
                    imageUrl = coverMedia.optString("thumbUrl", null);
                    if (imageUrl == null) {
                        JSONArray previews = coverMedia.optJSONArray("previews");
                        if (previews != null && previews.length() > 0) {
                            imageUrl = previews.optJSONObject(0).optString("url", null);
                        }
                    }
                } else {
                    imageUrl = coverMedia.optString("url", null);
                }
            }
            if (imageUrl != null) {
                // The URL is rebuilt for the fixed thumbnail size taken from resources.
                String newUrl = CustomImageView.buildImageUrl(imageUrl, imageSize, imageSizeCached, 0);
                imageView.loadImageSized(newUrl, -1, -1).clearLoadCallback();
            }

            boolean opened = SessionManager.getInstance().isStoryOpened(object.optLong("id"));
            // The background changes only when the opened state differs from what this holder last
            // showed, so repeated binds do not reset the drawable.
            if (selected == null || !selected.equals(opened)) {
                setSelected(opened);
            }

            StoryViewHolder holder = this;
            touchView.setOnClickListener(v -> holder.notifyStoryClick(itemClickListener, object, position, v));
        }

        private void notifyStoryClick(OnItemClickListener itemClickListener, JSONObject object, int position, View view) {
            if (itemClickListener != null) {
                // The story is recorded as opened before the listener runs, so any rebind the
                // listener triggers already sees it opened. This happens only when a listener is
                // set.
                SessionManager.getInstance().addOpenedStoryId(object.optLong("id"));

                itemClickListener.onItemClick(object, position, this);
                StoryViewHolder holder = this;
                // Posting moves the background change to a later pass on the UI thread, after the
                // click handling returns.
                imageView.post(() -> {
                    holder.markSelected();
                });
            }
        }

        private void markSelected() {
            setSelected(true);
        }
    }

    @Override
    public RecyclerView.LayoutManager createLayoutManager() {
        // Orientation 0 is `RecyclerView.HORIZONTAL`, not reversed.
        return new LinearLayoutManagerWrapper(getContext2(), 0, false);
    }

    @Override
    public RecyclerView.ItemDecoration createDecoration() {
        return new EdgeSpacingItemDecoration(ResourceUtils.getDimensionPixelOffset(R.dimen.home_top_stories_items_spacing), 0);
    }
}
