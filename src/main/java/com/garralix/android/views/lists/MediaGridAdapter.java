/*
 * Shows a grid of media from `FileUtils.listImagesAsync`. While `hasHeader` returns true, the grid
 * starts with two action cells, one for gallery and one for cloud. The constructor wires the
 * RecyclerView with decoration, layout manager and this adapter, and hooks an optional
 * SwipeRefreshLayout to clear and reload. Positions 0 and 1 map to action holders and later
 * positions shift down by two into `items`. Items can be Strings or JSONObjects. The media holder
 * picks how to load each one and reports taps with its URL, video flag, ratio and remote flag to
 * the ItemClickListener. `loadItems` appends results asynchronously, and a request counter keeps
 * results only from the latest load. Subclasses can override `hasHeader`, the background and
 * feedback resources, and the dimension spec.
 */
package com.garralix.android.views.lists;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.garralix.android.R;
import com.garralix.android.common.LocalizedStrings;
import com.garralix.android.common.ResourceUtils;
import com.garralix.android.common.ScreenUtils;
import com.garralix.android.util.FileUtils;
import com.garralix.android.util.ViewUtils;
import com.garralix.android.views.GridLayoutManagerWrapper;
import com.garralix.android.views.GridSpacingItemDecoration;
import com.garralix.android.views.callbacks.FinishCallback;
import com.garralix.android.views.components.CustomImageView;
import com.garralix.android.views.components.IconTextView;
import com.garralix.android.views.components.SquareFrameLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MediaGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    int headerCount = 2;
    int spanCount;
    int screenWidth;
    private final int spacing;
    int totalSpacing;
    protected RecyclerView recyclerView;
    protected Integer topTint;
    protected Integer bottomTint;
    protected Integer topTintValue;
    protected Integer bottomTintValue;


    /**
     * These are the view types returned by `getItemViewType` and checked in `onCreateViewHolder`.
     */
    int headerViewType = 0;
    int itemViewType = 1;
    ViewUtils.Size sizes;
    int cellWidth;
    int cellHeight;
    boolean refreshOnLoad;


    protected static String iconImage = LocalizedStrings.getString(R.string.icon_image);
    protected static String iconCloud = LocalizedStrings.getString(R.string.icon_cloud);
    protected static String iconPaperPlane = LocalizedStrings.getString(R.string.icon_paper_plane);


    protected List<Object> items = new ArrayList<>();
    protected ItemClickListener itemClickListener;
    protected ActionListener actionListener;
    /**
     * Incremented by each `loadItems` call; a callback whose id no longer matches is dropped.
     */
    int loadRequestId = 0;

    public MediaGridAdapter(RecyclerView recyclerView) {
        this(recyclerView, null);
    }

    public MediaGridAdapter(RecyclerView recyclerView, SwipeRefreshLayout swipeRefreshLayout) {
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Items are cleared before reloading, because `loadItems` appends rather than
                    // replaces.
                    clearItems();
                    loadItems(true, v -> onLoaded(v));
                    swipeRefreshLayout.setRefreshing(true);
                    // The spinner is hidden after a fixed two seconds, whether or not the load has
                    // finished.
                    recyclerView.postDelayed(() -> stopRefreshing(swipeRefreshLayout), 2000);
                }

                private void onLoaded(Void v) {
                    notifyDataSetChanged();
                }

                private void stopRefreshing(SwipeRefreshLayout swipeRefreshLayout) {
                    swipeRefreshLayout.setRefreshing(false);
                }
            });
        }
        this.recyclerView = recyclerView;

        // The screen width and total spacing are kept, but the cell size below comes from
        // `getHorizontalListSize` instead.
        screenWidth = ScreenUtils.getDisplayMetrics(recyclerView.getContext()).widthPixels;
        spanCount = ViewUtils.getColumnCount(recyclerView.getContext());
        spacing = ResourceUtils.getDimensionPixelSize(R.dimen.spacing_inset_quarter);
        totalSpacing = spacing * (spanCount + 1);

        sizes = ViewUtils.getHorizontalListSize(recyclerView.getContext(), spanCount);
        cellWidth = getCellWidth();
        cellHeight = getCellHeight();
        // The decoration and layout manager are attached before the adapter.
        recyclerView.addItemDecoration(createItemDecoration());
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(createLayoutManager());
        recyclerView.setAdapter(this);

        // Starts empty and notifies, so until a load finishes only the two action cells are shown.
        clearItems();
    }

    public RecyclerView.ItemDecoration createItemDecoration() {
        return new GridSpacingItemDecoration(recyclerView.getContext(), spacing, spanCount, true);
    }

    public int getCellWidth() {
        // Returns the height of `sizes`; `getCellHeight` returns its width.
        return sizes.height;
    }

    public int getCellHeight() {
        return sizes.width;
    }

    /**
     * Size of one media cell.
     */
    public ViewUtils.Size getThumbSize(Context context) {
        return sizes;
    }

    /**
     * Whether the list fills the whole width; the grid does not.
     */
    public boolean isFullWidth() {
        return false;
    }

    public RecyclerView.LayoutManager createLayoutManager() {
        return new GridLayoutManagerWrapper(recyclerView.getContext(), spanCount);
    }

    public void loadItems(boolean refresh, FinishCallback<Void> callback) {
        // `refreshOnLoad` forces a forced refresh whatever the caller passes.
        boolean forceRefresh = refresh;
        if (refreshOnLoad) {
            forceRefresh = true;
        }
        // Pre-increment gives the first load id 1. If a second load starts before the first
        // returns, the counter becomes 2 and the first load's results are dropped.
        int requestId = ++loadRequestId;
        FileUtils.listImagesAsync(recyclerView.getContext(), forceRefresh, new FileUtils.ListCallback() {
            @Override
            public void onListReady(List<String> list) {
                // A newer load has started since this one; drop its results
                if (requestId != loadRequestId) {
                    return;
                }
                // Results are appended to existing items, and nothing is notified here; the
                // callback is expected to refresh the view.
                items.addAll(list);
                if (callback != null) {
                    callback.onFinish(null);
                }
            }
        });
    }

    public void clearItems() {
        items.clear();
        notifyDataSetChanged();
    }

    public void setRefreshOnLoad(boolean refreshOnLoad) {
        this.refreshOnLoad = refreshOnLoad;
    }

    public void setItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    protected static class ActionViewHolder extends RecyclerView.ViewHolder {

        /**
         * Static and shared by all action holders; 0 means the colour has not been loaded yet, so
         * a colour that resolves to 0 is looked up again each time.
         */
        static int cachedBlue;
        private IconTextView icon;
        private View button;
        private TextView label;
        boolean blueApplied;

        public ActionViewHolder(View itemView, View button, IconTextView icon) {
            super(itemView);
            this.icon = icon;
            this.button = button;
            label = itemView.findViewById(R.id.text_view);
        }

        public void bindAction(Integer color, String iconImage, View.OnClickListener clickListener) {

            boolean isPaperPlane = iconPaperPlane.equals(iconImage);
            // An explicit colour wins for both icon and label. With no colour, only the
            // paper-plane icon is turned light blue, once per holder. Any other icon keeps
            // whatever colour it already had.
            if (color != null) {
                icon.setTextColor(color);
                if (label != null) {
                    label.setTextColor(color);
                }
            } else if (isPaperPlane && !blueApplied) {
                if (cachedBlue == 0) {
                    cachedBlue = ResourceUtils.getColor(R.color.light_blue);
                }
                icon.setTextColor(cachedBlue);
                if (label != null) {
                    label.setTextColor(cachedBlue);
                }
                // Always true in this branch, which stops the blue from being applied again on
                // later binds.
                blueApplied = isPaperPlane;
            }

            icon.setText(iconImage);
            button.setOnClickListener(clickListener);

            // The label is optional; when the layout has no `text_view`, only the icon is updated.
            if (label != null) {
                // The name is qualified because the `iconImage` parameter hides the static field.
                if (MediaGridAdapter.iconImage.equals(iconImage)) {
                    label.setText(R.string.gallery);
                } else if (iconCloud.equals(iconImage)) {
                    label.setText("Snapnest");
                } else if (isPaperPlane) {
                    label.setText(R.string.upload);
                }
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == headerViewType) {
            return createActionViewHolder(parent);
        }
        // Width and height are passed as `cellHeight` and `cellWidth`. Since those return
        // `sizes.width` and `sizes.height`, the holder ends up with `sizes.width` as width and
        // `sizes.height` as height.
        return createMediaViewHolder(parent, itemClickListener, cellHeight, cellWidth, getDimenSpec(), getMediaBackgroundRes());
    }

    public ActionViewHolder createActionViewHolder(ViewGroup parent) {
        SquareFrameLayout holderView = new SquareFrameLayout(parent.getContext());
        holderView.setBackgroundResource(getActionBackgroundRes());
        // 1.3333334f is 4/3 as a float, the same ratio as the media cells.
        holderView.setRatio(1.3333334f);

        IconTextView iconTextView = new IconTextView(parent.getContext());
        // The 48 dp icon size is converted to pixels, because the text size is set in pixel units.
        iconTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtils.dpToPx(parent.getContext(), 48));
        iconTextView.setTextColor(ResourceUtils.getColor(R.color.medium_light_gray));
        holderView.addView(iconTextView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));

        // The overlay is added last so it covers the icon and catches taps. It is passed to the
        // holder as the click target.
        View touchView = new View(parent.getContext());
        touchView.setBackgroundResource(getTouchFeedbackRes());
        touchView.setClickable(true);
        touchView.setFocusable(true);
        holderView.addView(touchView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));

        return new ActionViewHolder(holderView, touchView, iconTextView);
    }

    public interface ActionListener {

        void onCloudClick();

        void onGalleryClick();
    }

    public interface ItemClickListener {

        void onItemClick(View imageView, String imageUrl, boolean isVideo, String posterUrl, float ratio, boolean isRemote, Drawable drawable);
    }

    protected static class MediaItemViewHolder extends RecyclerView.ViewHolder {

        public CustomImageView imageView;
        public View overlay;
        Object item;
        public ItemClickListener clickListener;
        public int width;
        public int height;

        public MediaItemViewHolder(View itemView, CustomImageView imageView, View overlay, ItemClickListener clickListener, int width, int height) {
            super(itemView);
            this.imageView = imageView;
            // The play icon is enabled here, and each bind then shows it only for videos.
            imageView.setPlayIconVisible(true);
            imageView.getPlayIcon();
            this.overlay = overlay;
            this.clickListener = clickListener;
            this.width = width;
            this.height = height;
        }

        public void bind(Object item) {
            this.item = item;
            // A recycled holder may still show the previous item, so its media is cleared first.
            imageView.clearMedia();

            boolean isVideo = false;
            float ratio = -1;
            String url;
            boolean isRemote = false;

            // A String item is used as a path or URL and loaded directly. The ratio stays -1 and
            // the item is not marked remote.
            if (item instanceof String) {
                String itemStr = (String) item;
                url = itemStr;
                isVideo = CustomImageView.isVideoUrl(itemStr);

                loadImage(itemStr);

            } else if (item instanceof JSONObject) {
                JSONObject json = (JSONObject) item;
                url = json.optString("url");
                isVideo = CustomImageView.isVideoUrl(url);
                // The preview is "thumbUrl", falling back to the first entry of "previews".
                String previewUrl = json.optString("thumbUrl", null);
                if (previewUrl == null) {
                    JSONArray previews = json.optJSONArray("previews");
                    if (previews != null && previews.length() > 0) {
                        JSONObject preview = previews.optJSONObject(0);
                        if (preview != null) {
                            previewUrl = preview.optString("url");
                        }
                    }
                }

                // Videos load from their own URL. Images use the preview URL when one exists and
                // otherwise load from the whole JSON object.
                if (isVideo) {
                    loadImage(url);
                } else if (previewUrl != null) {
                    imageView.loadUriSizedOptions(Uri.parse(previewUrl), width, height, isVideo)
                            .setLocalSize(width, height).applyCircleCrop().applyCenterCrop().clearLoadCallback();
                } else {
                    imageView.loadJsonSizedOptions(json, width, height, isVideo)
                            .setLocalSize(width, height).applyCircleCrop().applyCenterCrop().clearLoadCallback();
                }

                // JSON items always report a 4:3 ratio and are marked remote.
                ratio = 1.3333334f;
                isRemote = true;

            } else {
                // Any other item type loads nothing, but a tap still reports an empty URL.
                url = "";
            }

            if (isVideo) {
                imageView.getPlayIcon().setVisibility(View.VISIBLE);
            } else {
                imageView.getPlayIcon().setVisibility(View.GONE);
            }

            MediaItemViewHolder holder = this;
            // The same URL is passed as both the image URL and the poster URL of the click
            // callback.
            final String originalVideoUrl = url;
            final boolean videoFlagFinal = isVideo;
            final float ratioFinal = ratio;
            final boolean remoteFinal = isRemote;

            // The handler is replaced on every bind, so the tap reports what this holder currently
            // shows.
            overlay.setOnClickListener(v -> holder.notifyItemClick(originalVideoUrl, videoFlagFinal, originalVideoUrl, ratioFinal, remoteFinal, v));
        }

        private void notifyItemClick(String imageUrl, boolean isVideo, String endUrl, float ratio, boolean isRemote, View view) {
            if (clickListener != null) {
                // The listener receives the whole cell view, not the image view, along with the
                // drawable shown at the moment of the tap.
                clickListener.onItemClick(itemView, imageUrl, isVideo, endUrl, ratio, isRemote, imageView.getDrawable());
            }
        }

        private void loadImage(String urlOrPath) {
            // The target size for the load comes from `setLocalSize` with the holder's width and
            // height.
            imageView
                    .loadImageSizedOptions(urlOrPath, -1, -1, true)
                    .setLocalSize(width, height)
                    .applyCircleCrop()
                    .applyCenterCrop()
                    .clearLoadCallback();
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The literal 2 must match the two action cells handled in `onBindViewHolder` and
        // `getItemCount`.
        if (hasHeader() && position < 2) {
            return headerViewType;
        }
        return itemViewType;
    }

    public int getDimenSpec() {
        return 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // With a header, the first two positions hold the gallery and cloud actions
        int offset = hasHeader() ? 1 : 0;
        // With a header, every position other than 0 and 1 is media and shifts down by two, so
        // position 5 binds `items[3]`.
        if (offset == 0 || (position != 0 && position != offset)) {
            if (offset != 0) {
                position -= 2;
            }
            MediaItemViewHolder imageHolder = (MediaItemViewHolder) holder;
            imageHolder.bind(items.get(position));
        } else if (position == 0) {
            ActionViewHolder actionHolder = (ActionViewHolder) holder;
            // Both action cells use `bottomTintValue`, which is null until `setTints` is given a
            // bottom tint.
            actionHolder.bindAction(bottomTintValue, iconImage, galleryClickListener);
        } else if (position == offset) {
            ActionViewHolder actionHolder = (ActionViewHolder) holder;
            // The cloud cell uses `uploadClickListener`, which calls `onCloudClick`.
            actionHolder.bindAction(bottomTintValue, iconCloud, uploadClickListener);
        }
    }

    public boolean hasHeader() {
        return true;
    }

    /**
     * `actionListener` is read when the tap happens, so a listener set after binding still
     * receives clicks. With no listener, taps do nothing.
     */
    View.OnClickListener galleryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (actionListener != null) {
                actionListener.onGalleryClick();
            }
        }
    };

    View.OnClickListener uploadClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (actionListener != null) {
                actionListener.onCloudClick();
            }
        }
    };

    @Override
    public int getItemCount() {
        // The header adds two rows, so an empty list still shows the two action cells.
        int headerCount = hasHeader() ? 2 : 0;
        return items.size() + headerCount;
    }

    public int getMediaBackgroundRes() {
        return R.color.lighter_gray;
    }

    public int getActionBackgroundRes() {
        return R.color.lighter_gray;
    }

    public int getTouchFeedbackRes() {
        return R.drawable.touch_feedback_image_view;
    }

    public MediaItemViewHolder createMediaViewHolder(ViewGroup parent, ItemClickListener clickListener, int width, int height, int dimenSpec, int backgroundRes) {
        SquareFrameLayout holderView = new SquareFrameLayout(parent.getContext());
        holderView.setBackgroundResource(backgroundRes);
        holderView.setRatio(1.3333334f);

        CustomImageView imageView = new CustomImageView(parent.getContext(), false);
        // Grid cells never auto-prepare or auto-play video; they only show a play icon.
        imageView.setVideoAutoPlayable(false);
        imageView.setAutoPrepareVideo(false);
        imageView.setAutoPlayVideo(false);
        imageView.setLocalSize(width, height);

        holderView.addView(imageView, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                )
        );

        // The overlay is added on top of the image so taps reach it; `bind` sets its click
        // handler.
        View touchView = new View(parent.getContext());
        touchView.setBackgroundResource(R.drawable.touch_feedback_solid);
        touchView.setClickable(true);
        touchView.setFocusable(true);
        holderView.addView(touchView, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                )
        );

        return new MediaItemViewHolder(holderView, imageView, touchView, clickListener, width, height);
    }

    public void setActionListener(ActionListener actionListener) {
        this.actionListener = actionListener;
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    /**
     * Colour resource ids are resolved to colour values right away. A null argument keeps the
     * previously resolved value. Nothing is notified, so changes appear on the next bind.
     */
    public void setTints(Integer topTint, Integer bottomTint) {
        this.topTint = topTint;
        if (topTint != null) {
            topTintValue = ResourceUtils.getColor(topTint);
        }
        this.bottomTint = bottomTint;
        if (bottomTint != null) {
            bottomTintValue = ResourceUtils.getColor(bottomTint);
        }
    }
}
