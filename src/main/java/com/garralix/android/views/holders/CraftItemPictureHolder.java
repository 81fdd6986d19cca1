/*
 * Shows a craft item's cover image in a 4:3 container and forwards taps to the list's listener.
 * The image size is computed once per holder from the grid item width. Each bind clears the old
 * media and then loads the cover at that size. On a tap, a loaded image's drawable is stored in
 * CraftItemFragment.placeholderDrawable before the listener runs, so the next screen can use it as
 * a placeholder.
 */
package com.garralix.android.views.holders;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garralix.android.R;
import com.garralix.android.fragments.CraftItemFragment;
import com.garralix.android.util.ViewUtils;
import com.garralix.android.views.lists.BaseRecyclerAdapter;
import com.garralix.android.views.components.CustomImageView;
import com.garralix.android.views.components.SquareFrameLayout;

import org.json.JSONObject;

/**
 * Used to display a CraftItem 4:3 image only
 */
public class CraftItemPictureHolder extends BaseItemViewHolder {

    private final SquareFrameLayout imageContainer;
    private final CustomImageView image;
    private final ViewUtils.Size imageSize;

    public static CraftItemPictureHolder create(ViewGroup parent, int width){

        // Create a new view
        View card = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_craft_item_picture_card, parent, false);

        return new CraftItemPictureHolder(card, width);

    }

    public CraftItemPictureHolder(View itemView, int thumbWidth) {

        super(itemView);

        imageContainer = itemView.findViewById(R.id.image_view_container);
        image = (CustomImageView) itemView.findViewById(R.id.image_view);
        image.removeTouchFeedback();
        // The image is marked for immediate loading priority.
        image.setPriorityImmediate(true);

        // The request size comes from the grid item width at a 4:3 ratio, rounded up by
        // getAlignedSizeUp. The container is given the same ratio so the loaded image matches it.
        imageSize = ViewUtils.getAlignedSizeUp(ViewUtils.getGridItemWidth(itemView.getContext()), 4f / 3f);
        imageContainer.setRatio(4f / 3f);
    }

    @Override
    public void bind(final org.json.JSONObject item, final int position, final BaseRecyclerAdapter.OnItemClickListener listener) {

        image.clearMedia();

        JSONObject cover = item.optJSONObject("coverMedia");
        if (cover != null) {
            image.loadJsonSized(cover, imageSize.width, imageSize.height).clearLoadCallback();
        }

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The drawable is stored only after the image has finished loading and has a
                // drawable, so a partly loaded image is never used as the placeholder.
                if (image.isLoaded() && image.getDrawable() != null) {
                    CraftItemFragment.placeholderDrawable =  image.getDrawable();
                }

                if (listener != null) {
                    listener.onItemClick(item, position, CraftItemPictureHolder.this);
                }
            }
        });
    }

}
