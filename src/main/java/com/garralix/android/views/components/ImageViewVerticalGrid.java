/*
 * Renders the inherited image grid with rounded corners by drawing it into an offscreen bitmap,
 * erasing the corner areas with a cached alpha mask, and then copying the result to the screen
 * canvas. The mask is rebuilt when the canvas size changes or when setCornerRadius clears it.
 * setAvatars turns photo objects into objects holding only the user's avatar URL and lays them out
 * in columns sized from the given width and height.
 */
package com.garralix.android.views.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.garralix.android.R;
import com.garralix.android.util.ErrorLogger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Image grid whose drawn content is clipped to rounded corners
 */
public class ImageViewVerticalGrid extends ImageViewGrid {

	//Corner radius size in pixels
	private float cornerRadius = 0;

	private Bitmap maskBitmap;

	/**
	 * Actual paint for drawing masks
	 */
	private Paint maskPaint;

	/**
	 * Base paint for drawing edited bitmap
	 */
	private Paint bitmapPaint;

	public ImageViewVerticalGrid(Context context) {
		super(context);
	}

	public ImageViewVerticalGrid(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ImageViewVerticalGrid(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public int getLayout() {
		return R.layout.view_image_view_vertical_grid;
	}

	@Override
	public void draw(Canvas canvas) {
		// A fresh bitmap is created on every draw, so the mask erases only this view's pixels and
		// not whatever is already on the screen canvas.
		final Bitmap workingBitmap = Bitmap.createBitmap(
				canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);

		final Canvas workingCanvas = new Canvas(workingBitmap);
		super.draw(workingCanvas);

		// The mask is built from the current size and cornerRadius, and rebuilt when either
		// changes.
		if (maskBitmap == null || maskBitmap.getWidth() != canvas.getWidth()
				|| maskBitmap.getHeight() != canvas.getHeight()) {
			maskBitmap = createMask(canvas.getWidth(), canvas.getHeight());
		}
		// maskPaint uses CLEAR, so the working pixels are erased where the mask is opaque, which
		// is only the corners.
		workingCanvas.drawBitmap(maskBitmap, 0, 0, maskPaint);

		canvas.drawBitmap(workingBitmap, 0, 0, bitmapPaint);
	}

	@Override
	protected void initViews() {
		super.initViews();

		bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

		maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

		// ViewGroups skip their own drawing by default and call dispatchDraw directly; this makes
		// the framework call the draw override above.
		setWillNotDraw(false);
	}

	/**
	 * Dropping the mask makes the next draw rebuild it with the new radius; nothing here forces a
	 * redraw.
	 */
	public void setCornerRadius(int cornerRadius) {
		this.cornerRadius = cornerRadius;
		maskBitmap = null;
	}

	/**
	 * Fills the mask opaque, then clears a rounded rectangle covering the whole area, leaving only
	 * the parts outside the corner curves opaque. A radius of 0 clears everything, so nothing is
	 * clipped.
	 */
	private Bitmap createMask(int width, int height) {
		final Bitmap mask = Bitmap.createBitmap(width, height, Bitmap.Config.ALPHA_8);
		final Canvas canvas = new Canvas(mask);

		final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		paint.setColor(Color.WHITE);
		canvas.drawRect(0, 0, width, height, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

		//Drawing rounded corners mask
		canvas.drawRoundRect(new RectF(0, 0, width, height), cornerRadius, cornerRadius, paint);
		return mask;
	}

	/**
	 * photos must not be null. A photo without a "user" object throws inside the try, is logged
	 * and skipped; a missing avatarUrl becomes an empty string.
	 */
	public void setAvatars(JSONArray photos, int width, int height) {
		JSONArray urls = new JSONArray();

		//build avatar urls array
		for (int i = 0, len = photos.length(); i < len; ++i) {
			JSONObject photo = photos.optJSONObject(i);
			if (photo == null)
				continue;

			try {
				JSONObject user = photo.optJSONObject("user");
				JSONObject avatarJson = new JSONObject();
				avatarJson.putOpt("url", user.optString("avatarUrl"));
				urls.put(avatarJson);
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
		}

		final int numImages = urls.length();
		// If no avatar could be built, the previous images stay as they were.
		if (numImages <= 0) return;

		if (width == 0) width = 1;
		if (height == 0) height = 1;

		// For a 200 by 120 grid: one avatar loads at 200 by 120, two at 100 by 120 each, and with
		// three the first is 100 by 120 and the other two 100 by 60.
		final int halfWidth = width / 2;
		final int halfHeight = height / 2;

		if (numImages == 1) {
			bottomContainer.setVisibility(View.GONE);
			dividerHorizontal.setVisibility(View.GONE);

			imageView1
					.loadJsonSized(urls.optJSONObject(0), width, height)
					.clearLoadCallback();
		} else if (numImages == 2) {
			bottomContainer.setVisibility(View.VISIBLE);
			imageView3.setVisibility(View.GONE);
			dividerVertical.setVisibility(View.GONE);
			dividerHorizontal.setVisibility(View.VISIBLE);

			imageView1
					.loadJsonSized(urls.optJSONObject(0), halfWidth, height)
					.clearLoadCallback();
			imageView2
					.loadJsonSized(urls.optJSONObject(1), halfWidth, height)
					.clearLoadCallback();
		} else if (numImages >= 3) {
			bottomContainer.setVisibility(View.VISIBLE);
			imageView3.setVisibility(View.VISIBLE);
			dividerVertical.setVisibility(View.VISIBLE);
			dividerHorizontal.setVisibility(View.VISIBLE);
			imageView1
					.loadJsonSized(urls.optJSONObject(0), halfWidth, height)
					.clearLoadCallback();
			imageView2
					.loadJsonSized(urls.optJSONObject(1), halfWidth, halfHeight)
					.clearLoadCallback();
			imageView3
					.loadJsonSized(urls.optJSONObject(2), halfWidth, halfHeight)
					.clearLoadCallback();
		}
	}
}
