/*
 * Full-screen viewer for a single image or a swipeable gallery of images and videos. The static
 * start methods pack URL, ratio, size, a loaded flag and, for galleries, a JSON array and start
 * position into the intent. onCreate attaches a vertical swipe-to-dismiss, then builds either a
 * ZoomAwareViewPager backed by MediaPagerAdapter or one CustomImageView. Touches feed a double-tap
 * detector and a pinch detector; they move currentImageView directly or through three springs
 * (translation X, scale X, scale Y). Any zoom above 1 locks the swipe-to-dismiss. Video pages play
 * through player delegates taken in turn from a pool of three, which onDestroy releases.
 */
package com.garralix.android.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.app.SharedElementCallback;
import androidx.core.view.GestureDetectorCompat;
import androidx.core.view.MotionEventCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.garralix.android.R;
import com.garralix.android.common.LocalizedStrings;
import com.garralix.android.common.ScreenUtils;
import com.garralix.android.util.AndroidVersions;
import com.garralix.android.util.ErrorLogger;
import com.garralix.android.util.InputMethodUtils;
import com.garralix.android.util.media.MediaCallback;
import com.garralix.android.views.components.CustomImageView;
import com.facebook.rebound.SimpleSpringListener;
import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringSystem;
import com.r0adkll.slidr.Slidr;
import com.r0adkll.slidr.model.SlidrConfig;
import com.r0adkll.slidr.model.SlidrInterface;
import com.r0adkll.slidr.model.SlidrPosition;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ImagePreviewActivity extends BaseActivity {
	public static final String IMAGE_URL = "ImagePreviewActivity.IMAGE_URL";
	public static final String IMAGE_RATIO = "ImagePreviewActivity.IMAGE_RATIO";
	public static final String CURRENT_POSITION = "ImagePreviewActivity.CURRENT_POSITION";
	public static final String IMAGES_ARRAY = "ImagePreviewActivity.IMAGES_ARRAY";
	public static final String IMAGE_W = "ImagePreviewActivity.IMAGE_W";
	public static final String IMAGE_H = "ImagePreviewActivity.IMAGE_H";
	/**
	 * When this is true on Lollipop and later, the single-image enter transition is held until the
	 * image request ends.
	 */
	public static final String IS_LOADED = "ImagePreviewActivity.IS_LOADED";

	ScaleGestureDetector scaleDetector;
	SlidrInterface slidrInterface;
	GestureDetectorCompat gestureDetector;
	private ViewGroup viewsContainer;
	private CustomImageView currentImageView;
	private CustomImageView lastImageView;
	private SpringSystem springSystem = SpringSystem.create();
	private Spring translationSpring;
	private Spring scaleXSpring;
	private Spring scaleYSpring;
	/**
	 * Current zoom factor, where 1 means unzoomed. Pinching clamps it to the range 1 to 2, and a
	 * double tap switches it between 1 and 1.5.
	 */
	private float zoomScale = 1f;
	private boolean isVideo;
	private int initialPosition = 0;
	/**
	 * Stays -1 when no CURRENT_POSITION is given. initialPosition keeps the start value so close
	 * and back can tell whether the user paged away.
	 */
	private int currentPosition = -1;
	float touchStartY = 0;
	float touchStartX = 0;
	float dragY = 0;
	float dragX = 0;
	boolean loaded = false;

	/**
	 * Translation X of the current view at ACTION_DOWN; horizontal drags are measured from it.
	 */
	float startTranslationX = 0;
	private int screenHeight;
	private int screenWidth;
	/**
	 * True while the swipe-to-dismiss is locked because of zoom or multi-touch, so unlock happens
	 * only when this flips back.
	 */
	boolean zoomLocked = false;

	public static void startWithSize(Activity activity, String url, int w, int h,
																	 ActivityOptionsCompat options, boolean loaded) {
		// Float division: 1200 by 800 gives a ratio of 1.5. An h of 0 yields Infinity or NaN
		// rather than an exception.
		float ratio = w / (float) h;
		startWithDimensions(activity, url, ratio, w, h, options, loaded);
	}

	public static void startWithRatio(Activity activity, String url, float ratio,
																		ActivityOptionsCompat options) {
		// Passing -1 for both sizes makes onCreate fall back to the screen width and a height
		// derived from the ratio.
		startWithDimensions(activity, url, ratio, -1, -1, options, false);
	}

	public static void startWithDimensions(Activity activity, String url, float ratio, int w, int h,
																				 ActivityOptionsCompat options, boolean loaded) {
		Intent intent = new Intent(activity, ImagePreviewActivity.class);
		intent.putExtra(IMAGE_URL, url);
		intent.putExtra(IMAGE_RATIO, ratio);
		intent.putExtra(ImagePreviewActivity.IMAGE_W, w);
		intent.putExtra(ImagePreviewActivity.IMAGE_H, h);
		intent.putExtra(ImagePreviewActivity.IS_LOADED, loaded);
		ActivityCompat.startActivity(
			activity, intent,
			options != null ? options.toBundle() : null);
	}

	public static void startGallery(Activity activity, String url, int currentPosition,
																	JSONArray images, float ratio, int w, int h,
																	ActivityOptionsCompat options, boolean loaded) {
		Intent intent = new Intent(activity, ImagePreviewActivity.class);
		intent.putExtra(IMAGE_URL, url);
		intent.putExtra(IMAGE_RATIO, ratio);
		intent.putExtra(ImagePreviewActivity.IMAGE_W, w);
		intent.putExtra(ImagePreviewActivity.IMAGE_H, h);
		intent.putExtra(IS_LOADED, loaded);
		intent.putExtra(CURRENT_POSITION, currentPosition);
		// A null array leaves IMAGES_ARRAY unset in practice, which sends onCreate down the
		// single-image path.
		intent.putExtra(IMAGES_ARRAY, images != null ? images.toString() : null);
		ActivityCompat.startActivity(
			activity, intent,
			options != null ? options.toBundle() : null);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_preview);
		// Vertical swipes close the screen while a black scrim fades from 0.8 alpha to 0.
		// edge(false) lets the swipe start anywhere, not only at a screen edge.
		SlidrConfig config = new SlidrConfig.Builder()
			.position(SlidrPosition.VERTICAL)
			.sensitivity(0.3f)
			.scrimColor(Color.BLACK)
			.scrimStartAlpha(0.8f)
			.scrimEndAlpha(0f)
			.velocityThreshold(2400)
			.distanceThreshold(.25f)
			.edge(false)
			.build();
		slidrInterface = Slidr.attach(this, config);
		setFullscreen(true);
		transitionTime = getResources().getInteger(R.integer.activity_transition_time);
		directionContainer = findViewById(R.id.direction_media_container);
		directionDescription = (TextView) findViewById(R.id.direction_description_text_view);
		directionTitle = (TextView) findViewById(R.id.direction_title_text_view);
		countLabel = (TextView) findViewById(R.id.image_list_count);
		viewsContainer = (ViewGroup) findViewById(R.id.views_container);
		if (getIntent() != null) {
			currentPosition = getIntent().getIntExtra(CURRENT_POSITION, -1);
			initialPosition = currentPosition;
			String imagesString = getIntent().getStringExtra(IMAGES_ARRAY);
			if (imagesString != null) {
				try {
					// Any failure here is only logged. If parsing fails, imagesArray stays null
					// and the single-image path is used below.
					imagesArray = new JSONArray(imagesString);
					itemCount = imagesArray.length();
					directionContainer.setVisibility(View.VISIBLE);
					// currentImageView is still null at this point, so this call sets only isVideo
					// and the texts, not layout or playback.
					updateDirection(currentPosition);
					if (itemCount > 0) {
						countLabel.setVisibility(View.VISIBLE);
					}
				} catch (Exception e) {
					ErrorLogger.log(e);
				}
			}
		}
		// Used only on video pages, where a tap toggles play and pause instead of fullscreen.
		singleTapDetector = new GestureDetectorCompat(this, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				currentImageView.togglePlayPause();
				return true;
			}
		});
		gestureDetector = new GestureDetectorCompat(this, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				toggleFullscreen();
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				// Any zoom above 1, including a pinch to 1.8, goes back to 1; otherwise it zooms
				// to 1.5.
				zoomScale = zoomScale > 1f ? 1f : 1.5f;
				float targetX = 0;
				if (zoomScale > 1f) {
					// This moves the tapped point toward the centre. For screenWidth 1080 and a
					// tap at rawX 900, targetX is -(900-540) = -360. maxX is 1080*1.5/2 - 540 =
					// 270, so targetX is clamped to -270. (screenWidth)/2 is integer division.
					targetX = -(e.getRawX() - (screenWidth) / 2);
					float maxX = (screenWidth * zoomScale) / 2 - (screenWidth) / 2;
					if (targetX <= -maxX) {
						targetX = -maxX;
					} else if (targetX >= maxX) {
						targetX = maxX;
					}
				}
				// The springs animate toward these targets; their listeners write each step onto
				// whichever view is currentImageView at that moment.
				scaleXSpring.setEndValue(zoomScale);
				scaleYSpring.setEndValue(zoomScale);
				translationSpring.setEndValue(targetX);
				return true;
			}
		});

		// Each spring starts at rest at the identity value (translation 0, scale 1), so the first
		// animation does not jump.
		translationSpring = springSystem.createSpring();
		translationSpring.setCurrentValue(0.0).setAtRest();
		translationSpring.addListener(new SimpleSpringListener() {
			@Override
			public void onSpringUpdate(Spring spring) {
				currentImageView.setTranslationX((float) spring.getCurrentValue());
			}
		});
		scaleXSpring = springSystem.createSpring();
		scaleXSpring.setCurrentValue(1.0).setAtRest();
		scaleXSpring.addListener(new SimpleSpringListener() {
			@Override
			public void onSpringUpdate(Spring spring) {
				currentImageView.setScaleX((float) spring.getCurrentValue());
			}
		});

		scaleYSpring = springSystem.createSpring();
		scaleYSpring.setCurrentValue(1.0).setAtRest();
		scaleYSpring.addListener(new SimpleSpringListener() {
			@Override
			public void onSpringUpdate(Spring spring) {
				currentImageView.setScaleY((float) spring.getCurrentValue());
			}
		});
		scaleDetector = new ScaleGestureDetector(this, new ScaleGestureDetector.OnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// Pinch scale accumulates multiplicatively and is clamped: 1.8 times 1.25 gives
				// 2.25, stored as 2. It is applied straight to the view and does not go through
				// the springs.
				zoomScale = zoomScale * detector.getScaleFactor();
				zoomScale = Math.max(1f, Math.min(zoomScale, 2f));
				currentImageView.setScaleX(zoomScale);
				currentImageView.setScaleY(zoomScale);

				return true;
			}

			@Override
			public void onScaleEnd(ScaleGestureDetector detector) {

			}

			@Override
			public boolean onScaleBegin(ScaleGestureDetector detector) {
				return true;
			}
		});
		screenHeight = ScreenUtils.getDisplayMetrics(this).heightPixels;
		screenWidth = ScreenUtils.getDisplayMetrics(this).widthPixels;

		findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The shared-element return transition is used only on the page the screen opened
				// with; after paging away it closes with a plain finish.
				if (AndroidVersions.hasLollipopSdk()
						&& currentPosition == initialPosition) {
					finishAfterTransition();
				} else {
					finish();
				}
			}
		});

		imageUrl = getIntent().getStringExtra(IMAGE_URL);
		imageRatio = getIntent().getFloatExtra(IMAGE_RATIO, -1);
		imageW = getIntent().getIntExtra(IMAGE_W, -1);
		imageH = getIntent().getIntExtra(IMAGE_H, -1);
		loaded = getIntent().getBooleanExtra(IS_LOADED, false);
		int h = imageRatio != -1 ? Math.round(ScreenUtils.getDisplayMetrics(this).widthPixels / imageRatio) : -1;
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, h, Gravity.CENTER);
		int w = screenWidth;
		// For screen width 1080 and ratio 1.5 this gives 720. These sizes become the image size
		// when the caller gave -1 and the view size used for page loads.
		h = Math.round(w / imageRatio);
		if (imageW == -1 || imageH == -1) {
			imageW = w;
			imageH = h;
		}
		viewWidth = w;
		viewHeight = h;
		// The gallery path needs a parsed, non-empty array; otherwise one CustomImageView is
		// shown.
		if (imagesArray != null && itemCount > 0) {
			viewPager = new ZoomAwareViewPager(this);
			viewsContainer.addView(viewPager);
			MediaPagerAdapter adapter = new MediaPagerAdapter(imagesArray);
			// Keeps three pages on each side of the current one alive.
			viewPager.setOffscreenPageLimit(3);
			viewPager.setAdapter(adapter);
			viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageSelected(int position) {
					// A playing video is paused before switching pages. The new page's view is
					// found through the Integer position tag set in instantiateItem.
					if (currentImageView != null && isVideo) {
						releaseImage(currentImageView);
					}
					currentImageView = viewPager.findViewWithTag(position);
					currentPosition = position;
					// Runs again now that currentImageView is set, so a video page starts playing
					// and gets its own layout height.
					updateDirection(position);

				}

				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

				}

				@Override
				public void onPageScrollStateChanged(int state) {

				}
			});
			// Page 0 is already the default. ZoomAwareViewPager never animates this jump.
			if (currentPosition > 0) {
				viewPager.setCurrentItem(currentPosition, false);
			}
		} else {
			currentImageView = new CustomImageView(this);
			currentImageView.setShowDownloadProgress(true);
			if (AndroidVersions.hasLollipopSdk() && imageRatio != -1) {
				// Only a known ratio gets the transition name, so the shared-element match happens
				// only then.
				currentImageView.setTransitionName(LocalizedStrings.getString(R.string.transition_direction_preview));
			}
			viewsContainer.addView(currentImageView);
			if (AndroidVersions.hasLollipopSdk()) {
				// When loaded is true, the enter transition is postponed before the image request and started when the
				// request ends, whether it succeeds or fails.
				if (loaded) {
					supportPostponeEnterTransition();
				}
				// The first load uses the caller's size. loaded is checked again in both callbacks
				// so the postponed transition is resumed exactly when it was postponed.
				currentImageView.loadImageSized(imageUrl, imageW, imageH).self()
					.loadWithCallback(new CustomImageView.LoadCallback() {
						@Override
						public void onLoaded() {

							if (loaded) {
								supportStartPostponedEnterTransition();
							}
						}

						@Override
						public void onFailed() {
							if (loaded) {
								supportStartPostponedEnterTransition();
							}
						}
					});
				setEnterSharedElementCallback(new SharedElementCallback() {
					@Override
					public void onSharedElementEnd(List<String> names, List<View> sharedElements, List<View> sharedElementSnapshots) {
						super.onSharedElementEnd(names, sharedElements, sharedElementSnapshots);
						// Here clearing the flag triggers no further load, unlike the callback in
						// loadImage.
						if (transitionPending) {
							transitionPending = false;
						}
					}
				});
			} else {
				loadFullImage();
			}
		}
		findViewById(R.id.main_layout).requestLayout();
		InputMethodUtils.hideKeyboard(this);
	}

	private void loadFullImage() {
		// Loads imageUrl at the view width with height 0 and clears the load callback. loadImage
		// uses this after its sized first load.
		currentImageView.loadImageSized(imageUrl, viewWidth, 0).self().clearLoadCallback();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		try {
			// Both detectors see every event before the lock state and drag tracking are updated
			// below.
			gestureDetector.onTouchEvent(event);
			scaleDetector.onTouchEvent(event);
			final int action = MotionEventCompat.getActionMasked(event);
			// Two or more pointers always lock the swipe-to-dismiss so a pinch is not read as a
			// dismiss swipe. A single pointer unlocks it only once zoom is back at 1.
			if (event.getPointerCount() > 1) {
				zoomLocked = true;
				slidrInterface.lock();
			} else if (zoomScale > 1f && !zoomLocked) {
				zoomLocked = true;
				slidrInterface.lock();
			} else if (zoomScale <= 1f && zoomLocked) {
				zoomLocked = false;
				slidrInterface.unlock();
			}
			if (action == MotionEvent.ACTION_DOWN) {
				touchStartY = event.getRawY();
				touchStartX = event.getRawX();
				startTranslationX = currentImageView.getTranslationX();
			} else if (action == MotionEvent.ACTION_MOVE) {
				if (!scaleDetector.isInProgress()) {
					dragY = (event.getRawY() - touchStartY);
				}
				if (zoomScale > 1 && !scaleDetector.isInProgress()) {
					float currentX = startTranslationX;
					dragX = (event.getRawX() - touchStartX);
					// The pan is clamped to half of the extra width. For screenWidth 1080 at zoom
					// 2, maxX is 2160/2 - 540 = 540, so a +700 drag from 0 stops at 540.
					float maxDragX = screenWidth * zoomScale;
					currentX += dragX;
					// keep the zoomed image within the screen horizontally
					float maxX = maxDragX / 2
						- screenWidth / 2;
					if (currentX <= -maxX) {
						currentX = -maxX;
					} else if (currentX >= maxX) {
						currentX = maxX;
					}
					currentImageView.setTranslationX(currentX);
				}
			} else if (action == MotionEvent.ACTION_UP) {
				// When unzoomed, lifting the finger snaps translation back to 0 directly, not
				// through the spring.
				if (zoomScale <= 1) {
					currentImageView.setTranslationX(0);
				}
			}
		} catch (Throwable e) {
			ErrorLogger.log(e);
		}
		return true;
	}

	@Override
	protected void onDestroy() {
		// Drops pending main-thread runnables, then the current image request, then every pooled
		// player delegate.
		handler.removeCallbacksAndMessages(null);
		if (currentImageView != null) {
			currentImageView.clearRequest();
		}
		if (imageViewPool != null) {
			for (CustomImageView.PlayerDelegate imageView : imageViewPool) {
				imageView.release();
			}
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// After paging away, back uses a plain finish so no return transition runs toward a
		// different image.
		if (AndroidVersions.hasLollipopSdk() && currentPosition != initialPosition) {
			finish();
		} else {
			super.onBackPressed();
		}

	}

	private GestureDetectorCompat singleTapDetector;

	/**
	 * ViewPager that switches pages without animation and hands each touch to the activity's zoom
	 * and pan handling first.
	 */
	public class ZoomAwareViewPager extends ViewPager {

		public ZoomAwareViewPager(Context context) {
			super(context);
		}

		@Override
		public void setCurrentItem(int item, boolean smoothScroll) {
			super.setCurrentItem(item, false);
		}

		@Override
		public void setCurrentItem(int item) {
			this.setCurrentItem(item, false);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			try {
				// On image pages the pager skips its own paging while a pinch is in progress or
				// the image is zoomed. Video pages use only the play/pause tap detector.
				if (!isVideo) {
					ImagePreviewActivity.this.onTouchEvent(event);
					if (scaleDetector.isInProgress() || zoomScale > 1f) {
						return true;
					}
				} else {
					singleTapDetector.onTouchEvent(event);
				}
				// Paging is allowed only at zoom 1. An unhandled event returns false.
				if (zoomScale <= 1) {
					boolean b = super.onTouchEvent(event);
					if (b) {
						return b;
					}
				}
				return false;
			} catch (Exception e) {
				// If the custom handling throws, the pager's own handling is tried. If that also
				// throws, the event is reported unhandled.
				ErrorLogger.log(e);
				try {
					return super.onTouchEvent(event);
				} catch (Exception ex) {
					ErrorLogger.log(ex);
					return false;
				}
			}

		}

		@Override
		public boolean onInterceptTouchEvent(MotionEvent event) {
			return super.onInterceptTouchEvent(event);
		}
	}

	/**
	 * One page per array entry. Each page is a FrameLayout wrapping a CustomImageView tagged with
	 * its position, and the FrameLayout itself is the page key.
	 */
	private class MediaPagerAdapter extends PagerAdapter {
		private JSONArray items;
		private int count = 0;

		public MediaPagerAdapter(JSONArray array) {
			items = array;
			count = array.length();

		}

		@Override
		public int getCount() {
			return count;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view.equals(object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ViewPager pager = (ViewPager) container;
			FrameLayout dirView = new FrameLayout(pager.getContext());
			CustomImageView imageView = new CustomImageView(pager.getContext());
			imageView.setShowDownloadProgress(true);
			dirView.addView(imageView);
			imageView.setVideoLoop(true);
			imageView.setTag(position);
			pager.addView(dirView, 0);
			// The first page created at the start position becomes currentImageView and loads the
			// intent's URL to match the opening transition. Every other page loads its entry's
			// "media" JSON at the view size.
			if (currentImageView == null && position == currentPosition) {
				currentImageView = imageView;
				loadImage(currentImageView);
			} else {
				JSONObject mediaObject = items.optJSONObject(position);
				if (mediaObject != null) {
					imageView.loadJsonSized(mediaObject.optJSONObject("media"), viewWidth, viewHeight)
						.clearLoadCallback();
				}
			}
			return dirView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}

	/**
	 * Next pool slot to hand out, cycling 0, 1, 2, 0.
	 */
	private int poolIndex;
	private CustomImageView.PlayerDelegate[] imageViewPool;

	/**
	 * On Lollipop and later this first loads at the caller's size, then reloads at the view width
	 * once that load succeeds. The shared-element callback also reloads once, the first time
	 * transitionPending clears.
	 */
	private void loadImage(final CustomImageView imageView) {
		if (AndroidVersions.hasLollipopSdk()) {
			imageView.loadImageSized(imageUrl, imageW, imageH).self()
				.loadWithCallback(new CustomImageView.LoadCallback() {
				@Override
				public void onLoaded() {
					imageView.loadImageSized(imageUrl, viewWidth, 0).self().clearLoadCallback();
				}

				@Override
				public void onFailed() {
				}

			});
			setEnterSharedElementCallback(new SharedElementCallback() {
				@Override
				public void onSharedElementEnd(List<String> names, List<View> sharedElements, List<View> sharedElementSnapshots) {
					super.onSharedElementEnd(names, sharedElements, sharedElementSnapshots);
					if (transitionPending) {
						transitionPending = false;
						imageView.loadImageSized(imageUrl, viewWidth, 0).self().clearLoadCallback();
					}
				}
			});

		} else {
			loadFullImage();
		}
	}

	private void updateDirection(int position) {
		// Reads the entry at position. media.isVideo sets video mode, and a missing "media" means
		// not a video.
		JSONObject directionObject = imagesArray.optJSONObject(position);
		JSONObject mediaObject = directionObject.optJSONObject("media");
		if (mediaObject != null) {
			isVideo = mediaObject.optBoolean("isVideo", false);
			if (currentImageView != null && isVideo) {
				showImage(currentImageView);
			}
		} else {
			isVideo = false;
		}
		if (currentImageView != null) {
			if (isVideo) {
				// Video pages get height screenWidth divided by the entry's "p" ratio, or by
				// 1.3333334 when it is missing or 0. For example, 1080 / 1.3333334 ≈ 810. Image
				// pages fill the container.
				float ratio = (float) directionObject.optDouble("p", 0);
				if (ratio == 0) {
					ratio = 1.3333334f;
				}
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1,
					Math.round(screenWidth / ratio),
					Gravity.CENTER);
				currentImageView.setLayoutParams(params);
			} else {
				currentImageView.setLayoutParams(fullLayoutParams);
			}
		}
		directionDescription.setText(directionObject.optString("description"));
		int directionNumber = directionObject.optInt("directionNumber", -1);
		// The title shows only when "directionNumber" is present; otherwise it is hidden and
		// emptied.
		if (directionNumber != -1) {
			directionTitle.setVisibility(View.VISIBLE);
			directionTitle.setText(LocalizedStrings.getString(R.string.direction_number, directionNumber));
		} else {
			directionTitle.setVisibility(View.GONE);
			directionTitle.setText("");
		}
		// position is 0-based and the label is 1-based: position 2 of 10 shows "3/10".
		countLabel.setText((position + 1) + "/" + itemCount);

	}

	// Hands out player delegates from a small shared pool
	private CustomImageView.PlayerDelegate acquireImageView() {
		// The pool is created lazily with three delegates on first use.
		if (imageViewPool == null) {
			imageViewPool = new CustomImageView.PlayerDelegate[]{
				new CustomImageView.PlayerDelegate(this),
				new CustomImageView.PlayerDelegate(this),
				new CustomImageView.PlayerDelegate(this)
			};
		}

		// Delegates are handed out round robin, so calls 1 to 4 return slots 0, 1, 2, 0. A fourth
		// video view therefore shares the first delegate.
		CustomImageView.PlayerDelegate view = imageViewPool[poolIndex];
		poolIndex++;
		if (poolIndex == imageViewPool.length) {
			poolIndex = 0;
		}
		return view;
	}

	public void showImage(CustomImageView customImageView) {
		// Showing the same view again reattaches its existing delegate's listener instead of
		// taking a new delegate. A different view, or one without a delegate, gets the next pool
		// slot.
		if (customImageView.equals(lastImageView)) {
			if (customImageView.getCustomImageViewDelegate() != null) {
				customImageView.attachDelegateListener();
			} else {
				customImageView.setCustomImageViewDelegate(acquireImageView());
			}
		} else {
			lastImageView = customImageView;
			customImageView.setCustomImageViewDelegate(acquireImageView());
		}
		// Each call marks the view unprepared before asking it to play.
		customImageView.setIsPrepared(false);
		customImageView.play();
	}

	public void releaseImage(CustomImageView customImageView) {
		// Detaches the player's render callback and pauses playback. A view without a delegate is
		// left unchanged.
		if (customImageView.getCustomImageViewDelegate() != null) {
			customImageView.getCustomImageViewDelegate().getOrCreatePlayer().setRenderCallback((MediaCallback) null);
			customImageView.pausePlayback();
		}
	}

	/**
	 * Main-thread handler; onDestroy removes all of its callbacks.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());

	private Runnable finishRunnable = new Runnable() {
		@Override
		public void run() {
			finishTransition();
		}
	};
	private void finishTransition() {
	}

	private View directionContainer;
	private TextView directionDescription;
	private TextView directionTitle;
	private TextView countLabel;
	private JSONArray imagesArray;
	private int transitionTime = 0;
	private ZoomAwareViewPager viewPager;
	private int itemCount = 0;

	private int lastPosition = 0;
	private String imageUrl;
	private int imageW;
	private int imageH;
	private float imageRatio;
	private int viewWidth;
	private int viewHeight;
	/**
	 * True until the first shared-element end callback, which loadImage uses to trigger one
	 * full-size reload.
	 */
	boolean transitionPending = true;
	/**
	 * Match-parent, centred layout given to non-video pages by updateDirection.
	 */
	private FrameLayout.LayoutParams fullLayoutParams = new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER);

}
