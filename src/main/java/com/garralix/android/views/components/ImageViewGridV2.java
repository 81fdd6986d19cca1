package com.garralix.android.views.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.garralix.android.R;
import com.garralix.android.common.ResourceUtils;
import com.garralix.android.util.AndroidVersions;
import com.garralix.android.util.ViewUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Four image grid: images 1 and 4 take 70% of the available height,
 * images 2 and 3 take 30%, each one column wide.
 */
public class ImageViewGridV2 extends ImageViewGrid {

	/**
	 * Image views
	 */
	private CustomImageView imageView4;
	/**
	 * Order matters: indexes 0 and 3 get the main height, 1 and 2 the side height.
	 */
	private CustomImageView[] imageViews;

	private int dividerSpacing;

	private int cornerRadius;

	/**
	 * Sizes are applied once, on the first measure with a positive size. Later size changes do not
	 * resize the images.
	 */
	boolean measured = false;

	public ImageViewGridV2(Context context) {
		super(context);
	}

	public ImageViewGridV2(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ImageViewGridV2(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void initViews() {
		super.initViews();

		dividerSpacing = ResourceUtils.getDimensionPixelOffset(R.dimen.image_grid_divider_v2_spacing);
		cornerRadius = ResourceUtils.getDimensionPixelOffset(R.dimen.collection_image_placeholder_corner_radius);
		imageView4 = (CustomImageView) findViewById(R.id.image_view_four);
		imageView4.removeTouchFeedback();

		imageViews = new CustomImageView[]{imageView1, imageView2, imageView3, imageView4};
		// setClipToOutline needs API 21, so clipping and center crop are applied only on those
		// versions.
		if (AndroidVersions.lollipopOrLater) {
			for (CustomImageView imageView : imageViews) {
				imageView.setClipToOutline(true);
				imageView.getImageView().setScaleType(ImageView.ScaleType.CENTER_CROP);
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int w = MeasureSpec.getSize(widthMeasureSpec);
		int h = MeasureSpec.getSize(heightMeasureSpec);

		if(!measured && w > 0 && h > 0) {

			// Example: w=300, h=210, dividerSpacing=10 gives columns of 145, main height
			// round(200*0.7)=140 and side height 60.
			final int columnWidth = (w - dividerSpacing) / 2;

			final int mainImageViewHeight =Math.round((h-dividerSpacing) * 0.7f);
			final int sideImageViewHeight = Math.round((h-dividerSpacing)  * 0.3f);

			// set image view width/height
			for (int i = 0; i < 4; i++) {
				setViewSize(imageViews[i], columnWidth,
						(i != 0 && i != 3) ? sideImageViewHeight : mainImageViewHeight);
			}

			measured = true;
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			invalidate();
		}
	}

	public void setViewSize(CustomImageView view, int width, int height) {
		// The existing layout params are modified in place.
		view.getLayoutParams().width = width;
		view.getLayoutParams().height = height;
	}

	@Override
	public int getLayout() {
		return R.layout.view_image_view_grid_v2;
	}

	/**
	 * Displays the given images in a 4 image grid
	 * @param images    Images array to be displayed
	 * @param width     Width of the grid
	 * @param height    Height of the grid
	 */
	@Override
	public void setImages(JSONArray images, int width, int height) {
		setImages(images, width, height, false);
	}

	/**
	 * Displays the given images in a 4 image grid
	 * @param images      Images array to be displayed
	 * @param width       Width of the grid
	 * @param height      Height of the grid
	 */
	@Override
	public void setImages(JSONArray images, int width, int height, boolean cropToSquare) {
		if (images == null) return;

		final int numImages = images.length();
		if (numImages <= 0) return;

		// height is not used. Every image is loaded as an imageSize square derived from the column
		// width.
		if (width == 0) width = 1;

		final int sideWidth = (width - dividerSpacing) / 2;
		final int imageSize = ViewUtils.getAlignedSizeUp(sideWidth, 4.0f/3.0f).width;

		// At most four images are shown. Views past the count, and views whose entry is null, keep
		// whatever they showed before.
		final int count = numImages > 4 ? 4 : numImages;
		for (int i = 0; i < count; i++) {
			JSONObject photo = images.optJSONObject(i);
			if (photo != null) {
				imageViews[i].loadJsonSized(photo, imageSize, imageSize).
						setRoundCornersRadius((float) cornerRadius).loadWithCallbackOptions(null, cropToSquare);
			}
		}
	}

	@Override
	public void reloadImages() {
		super.reloadImages();

		imageView4.clearMedia();
	}

	@Override
	public void clearBackgrounds() {
		imageView1.setBackgroundResource(0);
		imageView2.setBackgroundResource(0);
		imageView3.setBackgroundResource(0);
		imageView4.setBackgroundResource(0);
	}
}
