/*
 * Shows top search queries as a grid of square cells, each with a title, a grayscale and a colour
 * image, and an icon that is faded in for queries that are followed or pending. The base
 * constructor calls setupRecyclerView during super(...), so configureLayout builds the grid
 * manager, the spacing decoration and the cell size there, before createLayoutManager and
 * createDecoration return them. The adapter is built with no SwipeRefreshLayout and with loading
 * turned off. Rows appear through showRefreshing, which fills the list once from
 * CraftApplication's cached objects, or through whatever uses createRequest, which asks for up to
 * 96 queries.
 */
package com.garralix.android.views.lists;

import android.animation.AnimatorSet;
import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garralix.android.CraftApplication;
import com.garralix.android.R;
import com.garralix.android.common.ScreenUtils;
import com.garralix.android.common.ResourceUtils;
import com.garralix.android.common.i18n.LocaleInfo;
import com.garralix.android.http.api.Api;
import com.garralix.android.http.api.ApiCall;
import com.garralix.android.util.DeviceUtils;
import com.garralix.android.util.ErrorLogger;
import com.garralix.android.util.FollowManager;
import com.garralix.android.util.AppFlags;
import com.garralix.android.util.RelatedQueryUtils;
import com.garralix.android.util.SessionManager;
import com.garralix.android.util.ViewAnimations;
import com.garralix.android.views.GridLayoutManagerWrapper;
import com.garralix.android.views.GridSpacingItemDecoration;
import com.garralix.android.views.components.CustomImageView;
import com.garralix.android.views.holders.BaseItemViewHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class TopQueriesAdapter extends RemoteListAdapter {

    int insetSpacing;
    String sourceTag;
    private int spacing;
    LocaleInfo locale;
    public static final List<JSONObject> cachedItems = new ArrayList<JSONObject>();
    GridLayoutManagerWrapper layoutManager;
    GridSpacingItemDecoration spacingDecoration;
    /**
     * Passed to each holder, which uses it as both the width and the height of the cell.
     */
    int cellWidth;
    int fullWidth;
    int containerWidth;
    boolean compact;

    /**
     * configureLayout has already run inside super(...), before these assignments. It depends only
     * on the context, and compact is first read later, in createItemViewHolder.
     */
    public TopQueriesAdapter(RecyclerView rv, String sourceTag, boolean compact) {
        super(rv, null, false);
        this.sourceTag = sourceTag;
        this.locale = LocaleInfo.getDefault();
        this.compact = compact;
    }
    /**
     * This initializer runs after super(...) returns, so the flag starts false.
     */
    boolean started = false;

    /**
     * Only the first call reads the cache. Later calls do nothing, even when that first read found
     * no cached rows.
     */
    public void showRefreshing() {
        if (!started) {
            started = true;
            loadCachedTopQueries();
        }
    }

    /**
     * With an empty list and hasMore set, getItemCount returns 1, so only the footer loader shows.
     * The empty list from Collections cannot be changed, so clearItems or addItemIfRoom would
     * throw until setItems replaces it.
     */
    public void onRefresh() {
        setItems(Collections.<JSONObject>emptyList());
        hasMore = true;
        hasError = false;
        notifyDataSetChanged();
    }

    /**
     * A null or empty cache changes nothing. Cached rows are shown as a finished list with no
     * footer, because hasMore is cleared.
     */
    public void loadCachedTopQueries() {
        ArrayList<JSONObject> fromCache = CraftApplication.requireInstance().getJsonObjects();
        if (fromCache != null && fromCache.size() > 0) {
            setItems(fromCache);
            hasError = false;
            hasMore = false;
            notifyDataSetChanged();
        }
    }

    @Override
    protected void setupRecyclerView() {
        configureLayout();
        super.setupRecyclerView();
    }

    @Override
    public RecyclerView.LayoutManager createLayoutManager() {
        // Returns the one instance that configureLayout built, not a new one.
        return layoutManager;
    }

    @Override
    public RecyclerView.ItemDecoration createDecoration() {
        // Because the same object comes back each time, the repeated calls in setupDecoration all
        // see one decoration, and it is added once.
        return spacingDecoration;
    }

    @Override
    public ApiCall createRequest() {
        return Api.getUncached("/api/search/top-queries.json", "size", 96);
    }

    @Override
    public BaseItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        // Every view type gets the same square holder.
        return CategoryViewHolder.create(parent, cellWidth, compact);
    }

    /**
     * Uses 5 columns on tablets and 3 otherwise, and splits the screen width so that columns + 1
     * gaps fit. For example, with a 1080 px screen and 24 px spacing on 3 columns, the cell width
     * is (1080 - 96) / 3 = 328. Integer division drops any remainder.
     */
    public void configureLayout() {
        int columns;
        if (DeviceUtils.isTablet(getContext2())) {
            columns = 5;
        } else {
            columns = 3;
        }
        spacing = ResourceUtils.getDimensionPixelSize(R.dimen.spacing_inset_eights);
        insetSpacing = ResourceUtils.getDimensionPixelOffset(R.dimen.spacing_inset_eights);
        containerWidth = ScreenUtils.getScreenWidth(getContext2());
        cellWidth = (containerWidth - (spacing * (columns + 1))) / columns;
        fullWidth = containerWidth;
        Context context = getContext2();
        layoutManager = new GridLayoutManagerWrapper(context, columns);
        Context context2 = getContext2();
        // This local copy shadows the field and holds the same value.
        int spacing = this.spacing;
        spacingDecoration = new GridSpacingItemDecoration(context2, spacing, spacing, columns, true);
    }

    @Override
    public int getStatus() {
        // Differs from the base value of 1, so isLoadingStateFour stays false.
        return 2;
    }

    public static class CategoryViewHolder extends BaseItemViewHolder {

        View container;
        int cardSize;
        CustomImageView imageView;
        TextView titleView;
        CustomImageView colorImageView;
        LocaleInfo locale;
        View iconView;
        View touchFeedbackView;
        private final boolean compact;
        String configValue;
        AnimatorSet animator;

        public static CategoryViewHolder create(ViewGroup parent, int cardSize, boolean compact) {
            final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            final View itemView = inflater.inflate(R.layout.list_item_category_square, parent, false);
            final CategoryViewHolder holder = new CategoryViewHolder(itemView, cardSize, compact);
            return holder;
        }

        /**
         * Sets saturation 0 on imageView only, so it draws in grayscale while colorImageView keeps
         * its colours. Setting both layout sizes to cardSize makes each cell a square.
         */
        public CategoryViewHolder(View itemView, int cardSize, boolean compact) {
            super(itemView);
            this.compact = compact;
            // Read once per holder and used in bind to build each row's query key.
            this.configValue = CraftApplication.requireInstance().getConfigValue();
            this.container = itemView.findViewById(R.id.main_container);
            this.cardSize = cardSize;
            this.imageView = (CustomImageView) itemView.findViewById(R.id.image_view);
            ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0);

            ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
            imageView.getImageView().setColorFilter(filter);

            this.colorImageView = (CustomImageView) itemView.findViewById(R.id.color_image_view);
            this.titleView = (TextView) itemView.findViewById(R.id.text_view_title);
            this.iconView = itemView.findViewById(R.id.icon_text_view);
            imageView.setPriorityImmediate(true);

            touchFeedbackView = itemView.findViewById(R.id.touch_feedback_view);
            itemView.getLayoutParams().height = cardSize;
            itemView.getLayoutParams().width = cardSize;
        }

        /**
         * Any running fade is cancelled first, so two animations do not fight over the same alpha
         * values. Visible fades the icon in and the grayscale image out, and false does the
         * reverse.
         */
        public void animateVisibility(boolean visible) {
            if (animator != null && animator.isRunning()) {
                animator.cancel();
            }
            if (visible == true) {
                animator = ViewAnimations.animateAlphaPairs(animator, null,
                        iconView, 1.0f,
                        imageView, 0.0f
                );
            } else {
                animator = ViewAnimations.animateAlphaPairs(animator, null,
                        iconView, 0.0f,
                        imageView, 1.0f
                );
            }
            animator.start();
        }

        @Override
        public void bind(final JSONObject item, final int position, final OnItemClickListener listener) {
            imageView.clearMedia();
            colorImageView.clearMedia();

            String queryKey = RelatedQueryUtils.getOrCreateRelatedQueryIdFor(item, configValue);
            boolean isPending = SessionManager.getInstance().hasPendingFollowQuery(queryKey);
            boolean isFollowing = FollowManager.isFollowing("search_query", queryKey);
            // Being followed is treated like being pending, so either one selects the icon state.
            if (isPending || isFollowing) {
                isPending = true;
            }

            try {
                titleView.setText(item.optString("label"));
                if (locale == null) {
                    locale = LocaleInfo.getDefault();
                }

                JSONObject media = RelatedQueryUtils.getOrCreateMedia(locale, item);
                // The same media is loaded into both image views at 800 by 800. Only the grayscale
                // one is faded against the icon.
                imageView.loadJsonSized(media, 800, 800).clearLoadCallback();
                colorImageView.loadJsonSized(media, 800, 800).clearLoadCallback();
                if (isPending) {
                    iconView.setAlpha(1.0f);
                    imageView.setAlpha(0.0f);
                } else {
                    iconView.setAlpha(0.0f);
                    imageView.setAlpha(1.0f);
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            // Set outside the try, so a row whose content failed to bind still responds to clicks.
            // The item and position are those captured at bind time.
            touchFeedbackView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onItemClick(item, position, CategoryViewHolder.this);
                    }
                }
            });
            // With the debug flag on, the first three positions animate to the icon state,
            // whatever their follow state.
            if (AppFlags.debugEnabled && position < 3) {
                animateVisibility(AppFlags.debugEnabled);
            }
        }
    }


}
