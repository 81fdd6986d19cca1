/*
 * Lays out up to three images from a JSON array in a grid inflated from the layout returned by
 * getLayout, which subclasses override together with initViews. initViews caches the image views,
 * dividers, bottom container and mask, turns off play icons and touch feedback, and adds a
 * full-size overlay last. setImages picks one of three arrangements by image count, shows or hides
 * the bottom row and dividers, and loads each image at a size derived from the grid width and
 * height. Click and long-click listeners are set on the overlay rather than on the grid.
 */
package com.garralix.android.views.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.garralix.android.R;

import org.json.JSONArray;

public class ImageViewGrid extends FrameLayout {

	/**
	 * Bottom container
	 */
	protected LinearLayout bottomContainer;

	/**
	 * Vertical divider view between image 2 and image 3
	 */
	protected View dividerVertical;

	/**
	 * Horizontal divider view between top and bottom images
	 */
	protected View dividerHorizontal;

	/**
	 * Image views
	 */
	protected CustomImageView imageView1;

	protected CustomImageView imageView2;

	protected CustomImageView imageView3;

	/**
	 * Mask view
	 */
	protected View mask;

	/**
	 * View needed to receive click / long click events
	 */
	protected View clickOverlay;

	public ImageViewGrid(Context context) {
		super(context);

		initViews();
	}

	public ImageViewGrid(Context context, AttributeSet attrs) {
		super(context, attrs);

		initViews();
	}

	public ImageViewGrid(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		initViews();
	}

	/**
	 * initViews calls this from the constructor, before a subclass's own field initializers run,
	 * so an override should return a constant.
	 */
	public int getLayout() {
		return R.layout.view_image_view_grid;
	}

	protected void initViews() {
		inflate(getContext(), getLayout(), this);

		bottomContainer = (LinearLayout) findViewById(R.id.grid_bottom_container);
		imageView1 = (CustomImageView) findViewById(R.id.image_view_one);
		imageView2 = (CustomImageView) findViewById(R.id.image_view_two);
		imageView3 = (CustomImageView) findViewById(R.id.image_view_three);

		imageView1.setPlayIconVisible(false);
		imageView2.setPlayIconVisible(false);
		imageView3.setPlayIconVisible(false);

		imageView1.removeTouchFeedback();
		imageView2.removeTouchFeedback();
		imageView3.removeTouchFeedback();

		dividerVertical = findViewById(R.id.divider_vertical);
		dividerHorizontal = findViewById(R.id.divider_horizontal);
		mask = findViewById(R.id.mask);

		// Added last with FrameLayout's default match-parent params, so it covers the grid and is
		// first to receive touches; it stays non-clickable until a listener is set.
		clickOverlay = new View(getContext());
		clickOverlay.setClickable(false);
		clickOverlay.setFocusable(false);

		addView(clickOverlay);
	}

	/**
	 * Displays the given images in a 3 image grid
	 * @param images    Images array to be displayed
	 * @param width     Width of the grid
	 * @param height    Height of the grid
	 */
	public void setImages(JSONArray images, int width, int height) {
		setImages(images, width, height, false);
	}

	/**
	 * Displays the given images in a 3 image grid
	 * @param images      Images array to be displayed
	 * @param width       Width of the grid
	 * @param height      Height of the grid
	 */
	public void setImages(JSONArray images, int width, int height, boolean cropToSquare) {
		// A null or empty array returns before touching any view, so the previous images and
		// visibility remain.
		if (images == null) return;

		final int numImages = images.length();
		if (numImages <= 0) return;

		// Zero sizes become 1 so no image is asked to load at size zero.
		if (width == 0) width = 1;
		if (height == 0) height = 1;

		// For a 300 by 200 grid: one image loads at 300 by 200, two at 300 by 100 each, and with
		// three the top is 300 by 100 and each bottom image 150 by 100.
		final int halfWidth = width / 2;
		final int halfHeight = height / 2;

		if (numImages == 1) {
			bottomContainer.setVisibility(View.GONE);
			dividerHorizontal.setVisibility(View.GONE);

			imageView1
					.loadJsonSized(
							images.optJSONObject(0),
							width,
							height
					)
					.loadWithCallbackOptions(null, cropToSquare);
		} else if (numImages == 2) {
			bottomContainer.setVisibility(View.VISIBLE);
			// With two images, image two fills the bottom row alone.
			imageView3.setVisibility(View.GONE);
			dividerVertical.setVisibility(View.GONE);
			dividerHorizontal.setVisibility(View.VISIBLE);

			imageView1
					.loadJsonSized(images.optJSONObject(0), width, halfHeight)
					.loadWithCallbackOptions(null, cropToSquare);
			imageView2
					.loadJsonSized(images.optJSONObject(1), width, halfHeight)
					.loadWithCallbackOptions(null, cropToSquare);
		} else if (numImages >= 3) {
			// Entries past the third are ignored.
			bottomContainer.setVisibility(View.VISIBLE);
			imageView3.setVisibility(View.VISIBLE);
			dividerVertical.setVisibility(View.VISIBLE);
			dividerHorizontal.setVisibility(View.VISIBLE);
			imageView1
					.loadJsonSized(images.optJSONObject(0), width, halfHeight)
					.loadWithCallbackOptions(null, cropToSquare);
			imageView2
					.loadJsonSized(images.optJSONObject(1), halfWidth, halfHeight)
					.loadWithCallbackOptions(null, cropToSquare);
			imageView3
					.loadJsonSized(images.optJSONObject(2), halfWidth, halfHeight)
					.loadWithCallbackOptions(null, cropToSquare);
		}
	}

	@Override
	public void setOnClickListener(OnClickListener l) {
		// The listener goes to the overlay; passing null makes the overlay non-clickable so
		// touches reach the views beneath.
		clickOverlay.setClickable((l != null));
		clickOverlay.setOnClickListener(l);
	}

	@Override
	public void setOnLongClickListener(OnLongClickListener l) {
		clickOverlay.setClickable((l != null));
		clickOverlay.setOnLongClickListener(l);
	}

	public void setMask(int resId) {
		mask.setBackgroundResource(resId);
	}

	public void reloadImages() {
		imageView1.clearMedia();
		imageView2.clearMedia();
		imageView3.clearMedia();
	}

	public void clearBackgrounds() {
		// Resource 0 removes the background, here from the grid and from all three image views.
		setBackgroundResource(0);
		imageView1.setBackgroundResource(0);
		imageView2.setBackgroundResource(0);
		imageView3.setBackgroundResource(0);
	}
}
