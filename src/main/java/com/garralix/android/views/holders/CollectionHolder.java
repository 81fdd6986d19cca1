/*
 * Binds a collection JSON object to a card: a cover image grid, an optional avatar grid built from
 * the access list, a title that falls back to a localized untitled string, and an item-count
 * subtitle. The constructor looks up every view once and keeps the image size that is later passed
 * to the cover grid. bind reloads the cover grid, then calls setCoverMedias and setAccessList,
 * which subclasses override to change how those parts are shown. The vertical grid and bookmark
 * icon are null-checked because some layouts do not provide them.
 */
package com.garralix.android.views.holders;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import com.garralix.android.R;
import com.garralix.android.common.LocalizedStrings;
import com.garralix.android.common.ScreenUtils;
import com.garralix.android.views.lists.BaseRecyclerAdapter;
import com.garralix.android.views.components.ImageViewGrid;
import com.garralix.android.views.components.ImageViewVerticalGrid;
import com.garralix.android.views.components.SquareFrameLayout;

import org.json.JSONArray;
import org.json.JSONObject;

public class CollectionHolder extends BaseItemViewHolder {

    /**
     * Pixel size passed to the cover grid's setImages. Subclasses also read it when they split the
     * width across several grids.
     */
    int imageWidth;
    int imageHeight;
    protected ImageViewGrid coverGrid;
    protected ImageViewVerticalGrid verticalCoverGrid;

    protected TextView titleText;
    protected TextView subtitleText;

    protected View imageContainer;
    protected AppCompatImageView bookmarkIcon;

    public CollectionHolder(View itemView, boolean showBookmark, int imageWidth, int imageHeight) {

        super(itemView);

        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;

        coverGrid = (ImageViewGrid) itemView.findViewById(R.id.image_view);
        verticalCoverGrid = (ImageViewVerticalGrid) itemView.findViewById(R.id.image_view_vertical_grid);
        if(verticalCoverGrid != null) {
            // 40dp is converted to pixels for the current screen density before it is used as the
            // avatar grid's corner radius.
            verticalCoverGrid.setCornerRadius(ScreenUtils.dpToPx(itemView.getContext(), 40));
        }
        titleText = (TextView) itemView.findViewById(R.id.title_text_view);
        subtitleText = (TextView) itemView.findViewById(R.id.subtitle_text_view);

        imageContainer = itemView.findViewById(R.id.image_view_container);

        // The gray card background is applied only when the layout uses a SquareFrameLayout as the
        // image container. Other container types keep their own background.
        if (imageContainer instanceof SquareFrameLayout) {
            imageContainer.setBackgroundResource(R.color.collection_card_bg_gray);
        }

        bookmarkIcon = (AppCompatImageView) itemView.findViewById(R.id.icon_text_view_bookmark);
        if (bookmarkIcon != null) {
            bookmarkIcon.setVisibility(showBookmark ? View.VISIBLE : View.GONE);
        }

    }

    /**
     * A null or empty array makes the grid INVISIBLE rather than GONE, so the card keeps the space
     * the grid takes up.
     */
    public void setCoverMedias(JSONArray coverMedias) {

        // bind cover media
        if (coverMedias == null || (coverMedias != null && coverMedias.length() <= 0)) {
            coverGrid.setVisibility(View.INVISIBLE);
        } else {
            coverGrid.setVisibility(View.VISIBLE);

            coverGrid.setImages(coverMedias, imageWidth, imageHeight);
        }
    }

    public void setAccessList(JSONArray accessList) {

        // The avatar grid appears only for more than one entry. Layouts without the grid skip
        // this method.
        if (verticalCoverGrid == null) {
            return;
        }
        if(accessList != null && accessList.length() > 1) {
            verticalCoverGrid.setVisibility(View.VISIBLE);

            // The grid's own layout-param width and height are passed as the avatar size, so the
            // layout decides how big the avatars are.
            verticalCoverGrid.setAvatars(accessList, verticalCoverGrid.getLayoutParams().width, verticalCoverGrid.getLayoutParams().height);
        }
        else {
            verticalCoverGrid.setVisibility(View.GONE);
        }
    }

    @Override
    public void bind(final JSONObject item, final int position, final BaseRecyclerAdapter.OnItemClickListener listener) {

        // The grid is reloaded before new media is set, so a recycled holder does not keep images
        // from its previous item.
        coverGrid.reloadImages();
        setCoverMedias(item.optJSONArray("coverMedias"));
        setAccessList(item.optJSONArray("accessList"));
        String title = item.optString("name");
        if (TextUtils.isEmpty(title)) {
            title = LocalizedStrings.getString(R.string.untitled);
        }
        titleText.setText(title);

        // The subtitle uses the singular string only for exactly one id. For example, 3 ids give
        // n_items with 3, and a missing array gives n_items with 0.
        JSONArray craftItemRootIds = item.optJSONArray("craftItemRootIds");
        if (craftItemRootIds != null) {
            subtitleText.setText(craftItemRootIds.length() == 1 ?
                    LocalizedStrings.getString(R.string.one_item) :
                    LocalizedStrings.getString(R.string.n_items, craftItemRootIds.length()));
        } else {
            subtitleText.setText(LocalizedStrings.getString(R.string.n_items, 0));
        }

        // A new listener is set on every bind and replaces the previous one. It captures the item
        // and position from this bind, and a null listener makes taps do nothing.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClick(item, position, CollectionHolder.this);
                }
            }
        });
    }

}
