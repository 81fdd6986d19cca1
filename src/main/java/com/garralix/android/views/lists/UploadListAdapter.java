/*
 * Shows the uploads returned by the secure upload list endpoint as a grid of 4:3 tiles, three
 * columns on phones and five on tablets, each tile an image with a clickable overlay on top.
 * setupRecyclerView works out the column count, gutter spacing and tile pixel size before the base
 * setup. createLayoutManager, createDecoration and createItemViewHolder then read those fields.
 * Each UploadViewHolder sends touches on its overlay through a GestureDetector: a confirmed tap
 * runs the click listener set in bind, a long press starts a drag and reports the item with its
 * drawable, and lifting the finger afterwards reports onItemClicked.
 */
package com.garralix.android.views.lists;

import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.garralix.android.R;
import com.garralix.android.common.ResourceUtils;
import com.garralix.android.common.ScreenUtils;
import com.garralix.android.http.api.Api;
import com.garralix.android.http.api.ApiCall;
import com.garralix.android.util.DeviceUtils;
import com.garralix.android.util.ErrorLogger;
import com.garralix.android.util.ViewUtils;
import com.garralix.android.views.GridLayoutManagerWrapper;
import com.garralix.android.views.GridSpacingItemDecoration;
import com.garralix.android.views.components.CustomImageView;
import com.garralix.android.views.components.SquareFrameLayout;
import com.garralix.android.views.holders.BaseItemViewHolder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadListAdapter extends RemoteListAdapter {

	/**
	 * Callbacks for the drag gesture: onItemLongPressed fires when a long press begins and
	 * onItemClicked fires when the finger lifts after it. Plain taps go to the OnItemClickListener
	 * passed to bind instead.
	 */
	public static interface UploadActionListener {

		void onItemClicked(JSONObject item);

		void onItemLongPressed(JSONObject item, Drawable drawable);

	}

	private int columnCount;

	private ViewUtils.Size imageSize;

	private UploadActionListener listener;

	private int spacing;

	private int itemSpacing;

	private int screenWidth;

	public UploadListAdapter(RecyclerView recyclerView,
							 SwipeRefreshLayout swipeRefreshLayout) {

		super(recyclerView, swipeRefreshLayout, true);

	}

	@Override
	protected void setupRecyclerView() {

		screenWidth = ScreenUtils.getDisplayMetrics(recyclerView.getContext()).widthPixels;

		columnCount = DeviceUtils.isTablet(recyclerView.getContext()) ? 5 : 3;

		spacing = ResourceUtils.getDimensionPixelSize(R.dimen.spacing_inset_quarter);

		// One gutter per column plus one more; for example, a spacing of 4 with 3 columns gives 4
		// × 4 = 16 pixels.
		itemSpacing = spacing * (columnCount + 1);

		// Tile width is the screen width minus all gutters, shared among the columns, aligned up
		// at a 4:3 ratio. For example, (1080 - 16) / 3 = 354.
		imageSize = ViewUtils.getAlignedSizeUp((screenWidth
				- itemSpacing) / columnCount, 4f / 3f);

		// The fields above are set before super runs, so createLayoutManager and createDecoration
		// read the final values if the base setup calls them.
		super.setupRecyclerView();

	}

	@Override
	public RecyclerView.LayoutManager createLayoutManager() {

		return new GridLayoutManagerWrapper(recyclerView.getContext(),
				columnCount);

	}

	@Override
	public RecyclerView.ItemDecoration createDecoration() {

		return new GridSpacingItemDecoration(recyclerView.getContext(),
				spacing, columnCount, true);
	}

	@Override
	public BaseItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
		SquareFrameLayout layout = new SquareFrameLayout(parent.getContext());
		layout.setRatio(4f / 3f);
		layout.setBackgroundResource(R.color.lighter_gray);
		layout.setDefaultDimenSpec(0);

		// Every video option the view offers is turned off, so tiles show still previews only.
		final CustomImageView imageView = new CustomImageView(parent.getContext(), false);
		imageView.setVideoAutoPlayable(false);
		imageView.setAutoPrepareVideo(false);
		imageView.setAutoPlayVideo(false);

		layout.addView(
				imageView,
				new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT)
		);

		// The overlay covers the image and receives all touches, which gives the tile its touch
		// feedback and its gesture handling.
		final View overlay = new View(parent.getContext());
		overlay.setBackgroundResource(R.drawable.touch_feedback_solid);
		overlay.setClickable(true);
		overlay.setFocusable(true);

		layout.addView(overlay,
				new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT));

		return new UploadViewHolder(layout, imageView, overlay,
				imageSize.width, imageSize.height);

	}

	public void setListener(UploadActionListener listener) {

		this.listener = listener;

	}

	public void onRefresh() {
	}

	@Override
	public ApiCall createRequest() {

		return Api.getUncached("/api/secure/upload/list-by-user.json");

	}

	public void onVisibilityChanged(boolean visible) {
	}

	@Override
	public int getStatus() {
		return 1;
	}

	public class UploadViewHolder extends BaseItemViewHolder {

		CustomImageView image;

		View overlay;

		int imageWidth;

		int imageHeight;

		JSONObject item;

		/**
		 * Set on long press and cleared on each down and on the up that follows a drag. It tells
		 * handleTouch that an up ends a drag rather than a tap.
		 */
		boolean dragging;

		public UploadViewHolder(View itemView, final CustomImageView imageView,
				final View overlay, int imageWidth, int imageHeight) {

			super(itemView);

			this.image = imageView;
			this.overlay = overlay;
			this.imageWidth = imageWidth;
			this.imageHeight = imageHeight;

			final GestureDetector gesture = new GestureDetector(
					itemView.getContext(),
					new GestureDetector.SimpleOnGestureListener() {

						@Override
						public boolean onSingleTapConfirmed(MotionEvent e) {

							// Routes the tap through the OnClickListener that bind sets on the
							// overlay.
							overlay.callOnClick();

							return super.onSingleTapConfirmed(e);
						}

						@Override
						public boolean onDown(MotionEvent e) {

							// Returning true marks the down as handled, so the touch listener
							// returns true and the overlay keeps receiving the move and up events
							// of the gesture.
							dragging = false;

							return true;

						}

						@Override
						public void onLongPress(MotionEvent e) {

							dragging = true;

							// Stops the RecyclerView from taking over the gesture as a scroll
							// while the item is being dragged.
							outerAdapter().getRecyclerView()
									.requestDisallowInterceptTouchEvent(true);

							if (listener != null) {

								listener.onItemLongPressed(item,
										imageView.getDrawable());

							}

						}

					});

			overlay.setOnTouchListener((v, event) -> handleTouch(gesture, v, event));
		}

		private boolean handleTouch(GestureDetector gesture,
				View v,
				MotionEvent event) {

			// The detector sees every event first, including the up that ends a drag.
			boolean result = gesture.onTouchEvent(event);

			// releasing the finger after a long press ends the drag
			if (dragging
					&& event.getAction() == MotionEvent.ACTION_UP) {

				dragging = false;

				if (listener != null) {

					listener.onItemClicked(item);

				}

				// Hands the gesture back to the RecyclerView so it can scroll again.
				getRecyclerView().requestDisallowInterceptTouchEvent(false);

				return true;

			}

			return result;

		}

		final UploadListAdapter outerAdapter() {

			return UploadListAdapter.this;

		}

		@Override
		public void bind(final JSONObject json, final int position,
				final OnItemClickListener listener) {

			// Kept for the gesture callbacks, which report whichever item is bound at that moment.
			this.item = json;

			image.clearMedia();

			if (json.optBoolean("isVideo", false)) {

				JSONObject mediaObject = json.optJSONObject("mediaObject");

				// Without a mediaObject, one is built from thumbUrl, or else from the url of the
				// first previews entry, plus b64 and p. It is stored back into json so later binds
				// of the same item skip this step.
				if (mediaObject == null) {

					String previewUrl = json.optString("thumbUrl", null);

					if (previewUrl == null) {

						JSONArray previewArray = json.optJSONArray("previews");

						if (previewArray != null && previewArray.length() > 0) {

							JSONObject previewObj = previewArray.optJSONObject(0);

							if (previewObj != null) {
								previewUrl = previewObj.optString("url");
							}

						}
					}

					try {
						mediaObject = new JSONObject();
						mediaObject.put("url", previewUrl);
						mediaObject.put("b64", json.optString("b64", null));
						mediaObject.put("p", json.optDouble("p", 1.3333333730697632));

						json.put("mediaObject", mediaObject);

					} catch (JSONException je) {
						ErrorLogger.log(je);
					}
				}

				image.loadJsonSized(mediaObject, imageWidth, imageHeight)
						.clearLoadCallback();

				image.getPlayIcon().setVisibility(View.VISIBLE);

			} else {

				image.loadJsonSized(json, imageWidth, imageHeight)
						.clearLoadCallback();

				image.getPlayIcon().setVisibility(View.GONE);

			}

			// Set again on each bind so that a tap reports the current json and position.
			this.overlay.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					if (listener != null) {

						listener.onItemClick(json, position,
								UploadViewHolder.this);

					}

				}
			});

		}

	}

}
