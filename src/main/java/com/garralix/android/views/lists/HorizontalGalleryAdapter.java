/*
 * Adapts the media grid to a single horizontal strip: a horizontal LinearLayoutManager, half-inset
 * edge spacing, and view holders built in code. createActionViewHolder builds the placeholder
 * action cell and createMediaViewHolder builds image cells, each with a clickable overlay on top.
 * Cell sizes come from two measurements that are cached on first use, so later size changes keep
 * the first values.
 */
package com.garralix.android.views.lists;

import android.content.Context;
import android.view.Gravity;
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
import com.garralix.android.views.components.CustomImageView;
import com.garralix.android.views.components.IconTextView;

public class HorizontalGalleryAdapter extends MediaGridAdapter {
  ViewUtils.Size cellSize;
  ViewUtils.Size cachedItemSize;

  public HorizontalGalleryAdapter(RecyclerView recyclerView) {
    super(recyclerView, null);
    // bottomTintValue is inherited from MediaGridAdapter and is set here to the strip's icon text
    // colour.
    bottomTintValue = ResourceUtils.getColor(R.color.camera_horizontal_gallery_icon_text);
  }

  @Override
  public RecyclerView.LayoutManager createLayoutManager() {
    return new LinearLayoutManager(recyclerView.getContext(), LinearLayoutManager.HORIZONTAL, false);
  }

  @Override
  public RecyclerView.ItemDecoration createItemDecoration() {
    return new EdgeSpacingItemDecoration(ResourceUtils.getDimensionPixelSize(R.dimen.spacing_inset_half), 0);
  }

  public ViewUtils.Size getCellSize(Context context) {
    // Computed once from the first context passed in and reused afterwards.
    if (cellSize == null) {
      cellSize = obtainGallerySize(context);
    }
    return cellSize;
  }

  @Override
  public int getCellWidth() {
    // The reported width comes from the item size's height, and the reported height from its
    // width.
    return getCachedItemSize().height;
  }

  @Override
  public int getCellHeight() {
    return getCachedItemSize().width;
  }

  @Override
  public int getMediaBackgroundRes() {
    return R.color.modal_horizontal_list_thumb_bg_color;
  }

  @Override
  public int getActionBackgroundRes() {
    return R.color.camera_horizontal_gallery_icon_button;
  }

  @Override
  public void setTints(Integer textColor, Integer bgTextColor) {
    super.setTints(textColor, bgTextColor);
  }

  @Override
  public ActionViewHolder createActionViewHolder(ViewGroup parent) {
    int width = getCellSize(parent.getContext()).width;
    int height = getCellSize(parent.getContext()).height;

    FrameLayout actionContainer = new FrameLayout(parent.getContext());
    actionContainer.setBackgroundResource(getActionBackgroundRes());

    View placeHolderContainer = LayoutInflater.from(parent.getContext()).inflate(
        R.layout.view_gallery_horizontal_placeholder, null);

    IconTextView placeholderTextView = (IconTextView)
        placeHolderContainer.findViewById(R.id.icon_text_view);

    // isSquareCell is true here, so the placeholder is height × height and centered; a subclass
    // that returns false gets the full cell width.
    actionContainer.addView(placeHolderContainer,
        new FrameLayout.LayoutParams(isSquareCell() ? height : width, height, Gravity.CENTER));

    View touchOverlay = new View(parent.getContext());
    touchOverlay.setBackgroundResource(getTouchFeedbackRes());
    touchOverlay.setClickable(true);
    touchOverlay.setFocusable(true);
    // Added after the placeholder, so it sits on top and gets touches first; it matches the
    // placeholder's size.
    actionContainer.addView(touchOverlay,
        new FrameLayout.LayoutParams(isSquareCell() ? height : width, height));

    return new ActionViewHolder(actionContainer, touchOverlay, placeholderTextView);
  }

  @Override public MediaItemViewHolder createMediaViewHolder(ViewGroup parent,
      ItemClickListener listener, int position, int width, int height, int backgroundRes) {
    int containerWidth = getCellSize(parent.getContext()).width;
    int containerHeight = getCellSize(parent.getContext()).height;

    FrameLayout itemContainer = new FrameLayout(parent.getContext());
    itemContainer.setBackgroundResource(backgroundRes);

    // Image and overlay both take the cached gallery cell size, and the width argument is
    // forwarded to the holder.
    CustomImageView imageView = new CustomImageView(parent.getContext(), false);
    imageView.setVideoAutoPlayable(false);
    itemContainer.addView(imageView,
        new FrameLayout.LayoutParams(containerWidth, containerHeight));

    View touchOverlay = new View(parent.getContext());
    touchOverlay.setBackgroundResource(R.drawable.touch_feedback_solid);
    touchOverlay.setClickable(true);
    touchOverlay.setFocusable(true);
    itemContainer.addView(touchOverlay,
        new FrameLayout.LayoutParams(containerWidth, containerHeight));

    return new MediaItemViewHolder(itemContainer, imageView, touchOverlay, listener, position,
        width);
  }

  public static ViewUtils.Size obtainGallerySize(Context context) {
    return ViewUtils.getGallerySize(context);
  }

  public ViewUtils.Size getCachedItemSize() {
    if (cachedItemSize == null) {
      // Measured once from the RecyclerView's context, then reused by getCellWidth and
      // getCellHeight.
      cachedItemSize = ViewUtils.getHorizontalListItemSize(recyclerView.getContext());
    }
    return cachedItemSize;
  }

  @Override public int getDimenSpec() { return 1; }

  @Override public boolean hasHeader() { return true; }

  /**
   * Public and non-final, so a subclass can switch action cells to the full cell width.
   */
  public boolean isSquareCell() {
    return true;
  }
}
