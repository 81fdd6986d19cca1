/*
 * Shows a horizontal row of rounded thumbnails, built either from a JSON array of image objects or
 * from ready-made AvatarItem objects, inside a scroll container inflated from a layout. initViews
 * caches the inner LinearLayout and sets the default thumbnail size and item spacing. setImages
 * empties both the layout and the items list, then hands each non-null JSON object to addImage,
 * which loads the image, records an AvatarItem and wires a click callback. Each view's size is
 * read from thumbMediaSize when it is added, so size setters must be called before adding images.
 */
package com.garralix.android.views.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.garralix.android.R;
import com.garralix.android.common.ResourceUtils;
import com.garralix.android.util.ViewUtils;
import com.garralix.android.views.AvatarItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HorizontalImageListView extends FrameLayout {

	private HorizontalScrollView scrollView;

	private LinearLayout imageListLayout;

	private int itemMargin;

	private ViewUtils.Size thumbMediaSize;

	private OnItemClickListener onItemClickListener;

	private List<AvatarItem> items = new ArrayList<AvatarItem>();

	public HorizontalImageListView(Context context) {

		super(context);

		initViews();
	}

	public HorizontalImageListView(Context context, AttributeSet attrs) {

		super(context, attrs);

		initViews();
	}

	public HorizontalImageListView(Context context, AttributeSet attrs, int defStyle) {

		super(context, attrs, defStyle);

		initViews();
	}

	private void initViews() {
		inflate(getContext(), R.layout.view_horizontal_image_list, this);
		scrollView = (HorizontalScrollView) findViewById(R.id.scroll_container);
		// The last argument matches the thumbsPerRow value that setThumbsPerRow passes, so the
		// default thumbnail size is the one for three per row.
		thumbMediaSize = ViewUtils.getImageSize(getContext(), ResourceUtils.getDimensionPixelSize(R.dimen.spacing_inset), 3);
		itemMargin = ResourceUtils.getDimensionPixelSize(R.dimen.spacing_medium);
		imageListLayout = (LinearLayout) findViewById(R.id.image_list_layout);
	}

	/**
	 * Only recomputes the size used by later additions; views already in the row keep their layout
	 * params.
	 */
	public void setThumbsPerRow(int thumbsPerRow) {
		thumbMediaSize = ViewUtils.getImageSize(getContext(), ResourceUtils.getDimensionPixelSize(R.dimen.spacing_inset), thumbsPerRow);
	}

	public void setThumbMediaSize(ViewUtils.Size thumbMediaSize) {
		this.thumbMediaSize = thumbMediaSize;
	}
	public void setOnItemClickListener(OnItemClickListener listener) {
		this.onItemClickListener = listener;
	}

	/**
	 * A rightMargin of -1 means no margin; 16 would give margins of 0, 0, 16, 0. Width and height
	 * always come from the current thumbMediaSize.
	 */
	private LinearLayout.LayoutParams createItemLayoutParams(int rightMargin) {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(thumbMediaSize.width, thumbMediaSize.height);
		if (rightMargin != -1) {
			params.setMargins(0, 0, rightMargin, 0);
		}
		return params;
	}

	public void setImages(JSONArray images) {
		setImages(images, false);
	}

	public void setImages(JSONArray images, boolean fitSizes) {
		imageListLayout.removeAllViews();
		items.clear();
		// Clearing happens before these checks, so a null or empty array leaves an empty row.
		if (images == null) return;

		final int numImages = images.length();
		if (numImages == 0) return;

		JSONObject image;
		// Null entries are skipped: for an array of a, null, b, two views are added, with click
		// positions 0 and 1.
		for (int i = 0; i < numImages; i++) {
			image = images.optJSONObject(i);
			if (image == null) continue;

			addImage(image, i, numImages, fitSizes);
		}
	}

	public void addImage(final JSONObject json, final int i, int numImages,
								boolean fitSizes) {
		final int marginRight = (itemMargin);
		final CustomImageView imageView = new CustomImageView(getContext());
		imageView.applyRoundedCorners();

		final AvatarItem avatarItem = new AvatarItem(imageView, json);

		// With fitSizes the image is sized locally to the thumbnail and center-cropped; otherwise
		// the size is passed to the loader along with the JSON.
		if (fitSizes) {
			imageView.loadJson(json).setLocalSize(thumbMediaSize.width,
					thumbMediaSize.height).applyCenterCrop().clearLoadCallback();
		}
		else {
			imageView.loadJsonWithSize(json, thumbMediaSize).clearLoadCallback();
		}
		items.add(avatarItem);

		// Captured per item, so each click reports the index the item had in items when it was
		// added, not the array index i.
		final int positionInArray = items.size() - 1;

		imageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener is read at click time, so one set after the images are added still
				// receives clicks.
				if (onItemClickListener != null)
				{
					onItemClickListener.onItemClick(json, imageView, positionInArray);
				}
			}
		});
		imageListLayout.addView(imageView, imageListLayout.getChildCount(), createItemLayoutParams(marginRight));
	}

	/**
	 * Reuses each item's existing image view and removes its click listener, so items set here
	 * never reach onItemClickListener.
	 */
	public void setItems(List<AvatarItem> items) {
		imageListLayout.removeAllViews();
		this.items.clear();
		for (AvatarItem item : items) {
			this.items.add(item);
			CustomImageView imageView = item.imageView;
			final int index = 1;
			imageView.setOnClickListener(null);
			imageListLayout.addView(imageView, imageListLayout.getChildCount(), createItemLayoutParams(itemMargin));
		}
	}

	public interface OnItemClickListener {
		void onItemClick(JSONObject data, CustomImageView v, int position);
	}

	public HorizontalScrollView getHorizontalScrollView() {
		return scrollView;
	}
}
