/*
 * Shows captured media as one horizontal strip whose first cell, at adapter position 0, is an
 * action button, followed by media thumbnails, so item index i sits at adapter position i + 1. The
 * base-class loading hooks do nothing here. Callers fill the list through addItem, removeItem,
 * updateItem and clear, and each shifts indices by that offset of one when notifying. Thumbnail
 * size is derived once from the RecyclerView's layout height and shared by every cell. Clicks on
 * both kinds of cell go to the HorizontalMediaCallback set with setActionListener.
 */
package com.garralix.android.views.lists;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garralix.android.R;
import com.garralix.android.common.ResourceUtils;
import com.garralix.android.util.ViewUtils;
import com.garralix.android.views.EdgeSpacingItemDecoration;
import com.garralix.android.views.callbacks.FinishCallback;
import com.garralix.android.views.components.CustomImageView;
import com.garralix.android.views.components.ModalContainerView;

import java.util.ArrayList;

public class HorizontalMediaAdapter extends MediaGridAdapter {

    /**
     * The action cell reads this at click time, but media holders copy it when they are created,
     * so it must be set before holders are built for media clicks to reach it.
     */
    HorizontalMediaCallback listener;
    /**
     * Filled on the first call to getThumbSize and never recomputed afterwards.
     */
    ViewUtils.Size thumbSize;
    /**
     * When non-null, it replaces the base class action background resource.
     */
    Integer actionBackgroundResOverride;

    public interface HorizontalMediaCallback {
        void onMediaClick(HorizontalMediaViewHolder holder, ModalContainerView.MediaItem item);
        void onActionClick(View button);
    }

    public HorizontalMediaAdapter(RecyclerView recyclerView) {
        super(recyclerView);
    }

    /**
     * The captured media form a single horizontal row.
     */
    @Override
    public RecyclerView.LayoutManager createLayoutManager() {
        return new LinearLayoutManager(recyclerView.getContext(), LinearLayoutManager.HORIZONTAL, false);
    }

    @Override
    public RecyclerView.ItemDecoration createItemDecoration() {
        return new EdgeSpacingItemDecoration(
                ResourceUtils.getDimensionPixelSize(R.dimen.spacing_inset_half), 0);
    }

    /**
     * Does nothing, so calls to clearItems leave the strip's items in place; clear below is the
     * way to empty it.
     */
    @Override
    public void clearItems() {

    }

    public void clear() {
        items = new ArrayList<>();
        notifyDataSetChanged();
    }

    /**
     * Does nothing and never invokes the callback; items only arrive through addItem.
     */
    @Override
    public void loadItems(boolean clear, FinishCallback<Void> callback) {

    }

    /**
     * For example, three items give four rows, with the action cell at 0 and the items at 1 to 3,
     * while an empty list gives zero rows.
     */
    @Override
    public int getItemCount() {
        // the action cell at position 0 is only shown when there are items
        return items.size() > 0 ? items.size() + 1 : items.size();
    }

    /**
     * Every position except 0 is a media item, matching the offset used in onBindViewHolder.
     */
    @Override
    public int getItemViewType(int position) {
        if (position == 0)
            return headerViewType;
        else
            return itemViewType;
    }

    /**
     * Reads listener when clicked, so a callback set after binding still receives action clicks.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (listener != null)
                listener.onActionClick(v);
        }
    };

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        if (position == 0) {
            ((MediaGridAdapter.ActionViewHolder) viewHolder).bindAction(bottomTintValue, iconPaperPlane, clickListener);
        } else {
            // Subtracts one to skip the action cell, so position 1 maps to items.get(0).
            Object item = items.get(position - 1);
            ((MediaGridAdapter.MediaItemViewHolder) viewHolder).bind(item);
        }
    }

    @Override
    public int getDimenSpec() {
        return 1;
    }

    @Override
    public boolean isFullWidth() {
        return true;
    }

    @Override
    public boolean hasHeader() {
        return false;
    }

    @Override
    public int getMediaBackgroundRes() {
        return R.color.modal_horizontal_list_thumb_bg_color;
    }


    /**
     * Root, image and touch-feedback views are all set to the cell size so every thumbnail fills
     * the same slot; the touch-feedback view is passed to the holder as its overlay, which is the
     * view that receives media clicks.
     */
    @Override
    public MediaGridAdapter.MediaItemViewHolder createMediaViewHolder(ViewGroup viewGroup, MediaGridAdapter.ItemClickListener listener, int cellWidth, int cellHeight, int spec, int span) {
        FrameLayout view = (FrameLayout) LayoutInflater.from(viewGroup.getContext()).inflate(
                R.layout.horizontal_list_media_view, viewGroup, false);
        view.getLayoutParams().width = cellWidth;
        view.getLayoutParams().height = cellHeight;
        CustomImageView imageView = (CustomImageView) view.findViewById(R.id.image_view);
        imageView.getLayoutParams().width = cellWidth;
        imageView.getLayoutParams().height = cellHeight;
        View loadingOverlay = view.findViewById(R.id.loading_overlay_container);
        View touchFeedbackView = view.findViewById(R.id.touch_feedback_view);
        touchFeedbackView.getLayoutParams().width = cellWidth;
        touchFeedbackView.getLayoutParams().height = cellHeight;
        return new HorizontalMediaViewHolder(view, imageView, touchFeedbackView, loadingOverlay, listener, this.listener, cellWidth, cellHeight);
    }

    public static class HorizontalMediaViewHolder extends MediaGridAdapter.MediaItemViewHolder {

        private final HorizontalMediaCallback listener;
        ModalContainerView.MediaItem item;
        View loadingOverlay;
        public HorizontalMediaViewHolder(View mainView, CustomImageView imageView, View overlay, View loadingOverlay,
                                         MediaGridAdapter.ItemClickListener listener, HorizontalMediaCallback actionListener, int cellWidth, int cellHeight) {
            super(mainView, imageView, overlay, listener, cellWidth, cellHeight);
            this.loadingOverlay = loadingOverlay;
            this.listener = actionListener;
            // Automatic video preparation and playback are switched off for these thumbnails.
            imageView.setVideoAutoPlayable(false);
            imageView.setAutoPrepareVideo(false);
            imageView.setAutoPlayVideo(false);
        }

        @Override
        public void bind(Object o) {
            // Clearing first stops a recycled holder from showing the previous item's media;
            // objects that are not a MediaItem are left blank.
            imageView.clearMedia();
            if (o instanceof ModalContainerView.MediaItem) {
                item = (ModalContainerView.MediaItem)o;
                // Branches are tried in order and only the first match loads: an item with
                // hasBitmap and metadata always takes this one even if it is saving or has a file,
                // and an item without metadata loads only when it has a file and hasBitmap is set.
                if (item.hasBitmap && item.metadata != null) {
                    imageView.loadJsonWithLayout(
                            item.metadata, item.hasBitmap, false).applyCircleCrop().applyCenterCrop().clearLoadCallback();

                } else if (item.saving && item.metadata != null) {
                    imageView.loadJson(item.metadata);
                } else if ((item.metadata != null) && !item.hasBitmap) {
                    imageView.loadJsonOption(item.metadata, true)
                            .setPreviewMedia(item.metadata).loadWithCallbackFull(null, item.hasBitmap, true);
                } else if (item.file != null && item.hasBitmap) {
                    imageView.loadImageSizedOptions(
                            "file://" + item.file, -1, -1, item.hasBitmap)
                            .setLocalSize(imageView.getLayoutParams().width,
                            imageView.getLayoutParams().height)
                            .applyCircleCrop()
                            .applyCenterCrop().clearLoadCallback();
                }

                // The loading overlay follows saving and the play icon follows hasBitmap, and both
                // are set on every bind so recycled holders don't keep stale visibility.
                if (item.saving) {
                    loadingOverlay.setVisibility(View.VISIBLE);
                } else {
                    loadingOverlay.setVisibility(View.GONE);
                }

                if (item.hasBitmap) {
                    imageView.getPlayIcon().setVisibility(View.VISIBLE);
                } else {
                    imageView.getPlayIcon().setVisibility(View.GONE);
                }

                overlay.setOnClickListener(view -> onClick(item, view));
            }

        }

        private void onClick(ModalContainerView.MediaItem item, View view) {
            // Forwards a media click only when the item has both metadata and a file and a
            // callback was given at creation.
            if (item.metadata != null && item.file != null && listener != null) {
                listener.onMediaClick(this, item);
            }
        }

    }

    /**
     * New entries go to the front of the list, which is adapter position 1 because the action cell
     * holds position 0.
     */
    public void addItem(ModalContainerView.MediaItem entry) {
        items.add(0, entry);
        notifyItemInserted(1);
    }

    /**
     * Index 0 triggers a full refresh; any other index is shifted by one for the action cell, so
     * index 2 is removed at adapter position 3. Lookup goes through equals, and an entry not in
     * the list is ignored.
     */
    public void removeItem(ModalContainerView.MediaItem entry) {
        int index = items.indexOf(entry);
        if (index != -1) {
            items.remove(index);
            if (index == 0)
                notifyDataSetChanged();
            else
                notifyItemRemoved(index + 1);
        }
    }

    /**
     * Leaves the list unchanged and only asks the row holding the entry to rebind, using the same
     * index-to-position mapping as removeItem.
     */
    public void updateItem(ModalContainerView.MediaItem entry) {
        int index = items.indexOf(entry);
        if (index != -1) {
            if (index == 0)
                notifyDataSetChanged();
            else
                notifyItemChanged(index + 1);
        }
    }

    public void setActionListener(HorizontalMediaCallback listener) {
        this.listener = listener;
    }

    /**
     * Both cell dimensions come from the cached thumbnail size, so they stay fixed after the first
     * call.
     */
    @Override
    public int getCellHeight() {
        return getThumbSize(recyclerView.getContext()).height;
    }

    @Override
    public int getCellWidth() {
        return getThumbSize(recyclerView.getContext()).width;
    }

    /**
     * Width is the layout height times four thirds, rounded, so a height of 90 pixels gives a 120
     * by 90 thumbnail. The height must be an explicit pixel value, because MATCH_PARENT and
     * WRAP_CONTENT are negative constants, and the context argument is not used.
     */
    @Override
    public ViewUtils.Size getThumbSize(Context context) {
        // thumbnails take the list height with a 4:3 aspect ratio
        if(thumbSize == null)
            thumbSize = new ViewUtils.Size(
                    Math.round( getRecyclerView().getLayoutParams().height *
                            1.3333334F),
                    getRecyclerView().getLayoutParams().height);

        return thumbSize;
    }

    /**
     * Uses the override when one is set, otherwise the base class resource.
     */
    @Override
    public int getActionBackgroundRes() {
        return actionBackgroundResOverride != null ? actionBackgroundResOverride : super.getActionBackgroundRes();
    }

}
