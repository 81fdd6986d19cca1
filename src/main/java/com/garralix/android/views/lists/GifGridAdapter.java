/*
 * Shows a grid of muted, looping animated clips fetched from an uncached list endpoint, in five
 * columns on tablets and three otherwise. Cell sizes come from the screen width minus the gaps
 * between columns and are stored in fields that the holder factory reads. `initSizes` runs both
 * from `setupRecyclerView` and from the first `createLayoutManager` call, so those fields are
 * filled whichever of the two runs first. The layout manager and decoration are built once and
 * reused. Each cell is a 4:3 frame with the clip under a clickable overlay that forwards taps to
 * the item click listener.
 */
package com.garralix.android.views.lists;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.garralix.android.R;
import com.garralix.android.common.ResourceUtils;
import com.garralix.android.common.ScreenUtils;
import com.garralix.android.http.api.Api;
import com.garralix.android.http.api.ApiCall;
import com.garralix.android.util.DeviceUtils;
import com.garralix.android.views.GridSpacingItemDecoration;
import com.garralix.android.views.SmoothScrollGridLayoutManager;
import com.garralix.android.views.components.CustomImageView;
import com.garralix.android.views.components.SquareFrameLayout;
import com.garralix.android.views.holders.BaseItemViewHolder;

import org.json.JSONObject;

public class GifGridAdapter extends RemoteListAdapter {
    private int screenWidth;
    private int cellHeight;
    private int columns;
    private int spacing;
    private int cellWidth;
    private int totalSpacing;
    GridSpacingItemDecoration decoration;
    SmoothScrollGridLayoutManager layoutManager;

    public GifGridAdapter(RecyclerView recyclerView) {
        super(recyclerView, null, false);
        refresh();
    }

    @Override
    protected void setupRecyclerView() {
        // Sizes are filled before the superclass setup, so anything it builds from columns,
        // spacing or cell sizes sees real values instead of zero.
        initSizes();
        super.setupRecyclerView();
    }

    private void initSizes() {
        screenWidth = ScreenUtils.getDisplayMetrics(recyclerView.getContext()).widthPixels;
        columns = DeviceUtils.isTablet(recyclerView.getContext()) ? 5 : 3;
        spacing = ResourceUtils.getDimensionPixelSize(R.dimen.spacing_inset_eights);
        // There is one gap between each pair of columns and one at each edge, so three columns
        // take four gaps; with 8 px spacing that is 32 px.
        totalSpacing = spacing * (columns + 1);
        cellWidth = computeCellWidth();
        cellHeight = computeCellHeight();
    }

    public int computeCellHeight() {
        // Height is three quarters of the width. It recomputes the width rather than reading
        // `cellWidth`: a 349 px width gives 261.75, which rounds to 262.
        return Math.round(computeCellWidth() / (4f / 3f));
    }

    public int computeCellWidth() {
        // Integer division drops the remainder. With a 1080 px screen, three columns and 32 px of
        // total spacing, 1048 / 3 gives 349 and one pixel is lost. `totalSpacing` must be set
        // first, or the gaps count as zero.
        return (screenWidth - totalSpacing) / columns;
    }

    @Override
    public BaseItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        // Every holder gets the same cached cell size, so the sizes must be initialised before the
        // first holder is created.
        return createGifViewHolder(
                parent, cellWidth, cellHeight, 0, R.color.lighter_gray
        );
    }

    @Override
    public RecyclerView.LayoutManager createLayoutManager() {
        // Built only once, so later calls return the same manager with the column count fixed at
        // its first call. `initSizes` runs here in case this is called before `setupRecyclerView`.
        if (layoutManager == null) {
            initSizes();
            layoutManager = new SmoothScrollGridLayoutManager(getContext2(), columns);
            layoutManager.setItemPrefetchEnabled(true);
            layoutManager.setInitialPrefetchItemCount(5);
            layoutManager.setSpanCount(columns);
            layoutManager.setSpanSizeLookup(createSpanSizeLookup(layoutManager));
        }
        return layoutManager;
    }

    @Override
    public RecyclerView.ItemDecoration createDecoration() {
        // The decoration is cached, and its spacing and column count are those seen on the first
        // call.
        if (decoration == null) {
            decoration = new GridSpacingItemDecoration(getContext2(), spacing, columns, true);
        }
        return decoration;
    }

    @Override
    public ApiCall createRequest() {
        return Api.getUncached("/api/video/list-gifs.json");
    }

    @Override
    public boolean shouldShowFooter() {
        return false;
    }

    @Override
    public int getStatus() {
        return 2;
    }

    protected static class GifViewHolder extends BaseItemViewHolder {

        private CustomImageView imageView;
        private View overlay;
        private int width;
        private int height;

        public GifViewHolder(View itemView, CustomImageView imageView, View overlay, int width, int height) {
            super(itemView);
            this.imageView = imageView;
            this.overlay = overlay;
            this.width = width;
            this.height = height;
        }

        @Override
        public void bind(final JSONObject object, int position, OnItemClickListener itemClickListener) {
            // A recycled holder may still show the previous item's clip, so it is cleared before
            // the new one loads.
            imageView.clearMedia();
            imageView.loadJsonSized(object, width, height).clearLoadCallback();
            imageView.play();
            GifViewHolder holder = this;
            // The listener is replaced on every bind, so a tap reports the object and position
            // this holder currently shows.
            overlay.setOnClickListener(v -> holder.notifyGifClick(itemClickListener, object, position, v));
        }

        private void notifyGifClick(OnItemClickListener itemClickListener, JSONObject object, int position, View view) {
            // With no listener, taps are ignored.
            if (itemClickListener != null) {
                itemClickListener.onItemClick(object, position, this);
            }
        }
    }

    public GifViewHolder createGifViewHolder(ViewGroup parent, int width, int height, int dimenSpec, int bgRes) {
        SquareFrameLayout holderView = new SquareFrameLayout(parent.getContext());
        // The 4:3 ratio matches the height derived in `computeCellHeight`.
        holderView.setRatio(4f / 3f);
        holderView.setBackgroundResource(bgRes);
        holderView.setDefaultDimenSpec(dimenSpec);

        CustomImageView imageView = new CustomImageView(parent.getContext(), false);
        // Forces video playback so the clips animate; they loop muted and show no sound toggle.
        imageView.setForceVideoView(true);
        imageView.setMute(true);
        imageView.setVideoLoop(true);
        imageView.setShowToggleSoundButton(false);
        holderView.addView(imageView, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                )
        );

        // Added after the image so it sits on top and receives taps; `bind` attaches the click
        // handler to this view.
        View touchView = new View(parent.getContext());
        touchView.setBackgroundResource(R.drawable.touch_feedback_solid);
        touchView.setClickable(true);
        touchView.setFocusable(true);
        holderView.addView(touchView, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                )
        );

        return new GifViewHolder(holderView, imageView, touchView, width, height);
    }

}
