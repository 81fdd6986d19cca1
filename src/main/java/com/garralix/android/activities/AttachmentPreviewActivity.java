/*
 * Shows a preview screen for an attachment JSON object, with a header image, title, text, an
 * optional open button and a horizontal strip of extra images. Callers use open, which sends
 * Google Play links to IntentLauncher.openUrl and uses startPreview if that fails or for any other
 * URL. startPreview packs the attachment and the type string into the intent, and onCreate reads
 * them back. onCreate also sizes the header image from the screen width and posts
 * loadImagesRunnable to fill the strip, and onDestroy removes that post if it is still pending.
 * Tapping a thumbnail opens a modal preview, and the back button closes that modal before it
 * leaves the screen.
 */
package com.garralix.android.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.garralix.android.R;
import com.garralix.android.common.LocalizedStrings;
import com.garralix.android.common.ResourceUtils;
import com.garralix.android.common.ScreenUtils;
import com.garralix.android.util.AppTextUtils;
import com.garralix.android.util.CraftDataStore;
import com.garralix.android.util.ErrorLogger;
import com.garralix.android.util.IntentLauncher;
import com.garralix.android.util.ToastUtils;
import com.garralix.android.util.ViewUtils;
import com.garralix.android.views.components.CustomImageView;
import com.garralix.android.views.components.HorizontalImageListView;
import com.garralix.android.views.components.ModalContainerView;

import org.json.JSONArray;
import org.json.JSONObject;

public class AttachmentPreviewActivity extends BaseActivity {

	private JSONObject attachment;
	private String itemId;
	private String url;
	private JSONArray images;

	private TextView titleView;
	private TextView textView;
	private Button openButton;
	private ModalContainerView modalContainer;
	private HorizontalImageListView imageList;
	private CustomImageView imageView;

	private int contentWidth;
	private int contentHeight;
	private int spacing;

	private int imageCount;
	private String type;
	private ViewUtils.Size previewConfig;

	/**
	 * If launching the Play link throws, the error is logged and the in-app preview opens instead,
	 * so the tap still shows a screen.
	 */
	public static void open(Context activity, JSONObject attachment, String type) {
		String url = attachment.optString("url", null);
		if(AppTextUtils.isGooglePlayLink(url)) {
			try {
				IntentLauncher.openUrl(activity, url);
			}
			catch(Exception e) {
				ErrorLogger.log(e);
				startPreview(activity, attachment, type);
			}
		}
		else {
			startPreview(activity, attachment, type);
		}
	}

	public static void startPreview(Context activity, JSONObject attachment, String type) {
		Intent intent = new Intent(activity, AttachmentPreviewActivity.class);
		CraftDataStore.putAttachmentInIntent(intent, attachment);
		intent.putExtra("type", type);
		activity.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_attachment_preview);

		attachment = CraftDataStore.getAttachmentFromIntent(getIntent(), savedInstanceState);

		// With no attachment the activity shows a toast and finishes before any view is set up,
		// which is why onDestroy checks imageList for null.
		if(attachment == null) {
			ToastUtils.showToastRes(getApplicationContext(), R.string.item_not_found);
			finish();
		}
		else {
			if(getIntent() != null) {
				this.type = getIntent().getStringExtra("type");
			}

			setupToolbar((Toolbar)findViewById(R.id.toolbar), LocalizedStrings.getString(R.string.preview), true);

			itemId = attachment.optString("id", "");

			modalContainer = (ModalContainerView)findViewById(R.id.modal_container_view);
			previewConfig = ViewUtils.getImageSizeForOrientation(this, modalContainer.getPadding());
			modalContainer.setupModalCameraPreview(previewConfig.height);

			imageView = (CustomImageView)findViewById(R.id.image_view);
			imageView.setBackgroundResource(R.color.image_placeholder_background);

			titleView = (TextView)findViewById(R.id.title_view);
			textView = (TextView)findViewById(R.id.text_view);

			spacing = ResourceUtils.getDimensionPixelSize(R.dimen.spacing_inset);
			// The content box is the screen width minus the inset on each side, with a 4:3 height;
			// for example, 1080 px wide with 48 px spacing gives 984 x 738.
			contentWidth = ScreenUtils.getDisplayMetrics(this).widthPixels - 2 * spacing;
			contentHeight = Math.round(contentWidth / 1.3333334f);

			// Image List

			imageList = (HorizontalImageListView)findViewById(R.id.horizontal_image_list);
			imageList.setThumbsPerRow(3);
			// Left padding with clipToPadding off lines the first thumbnail up with the content
			// inset while scrolled thumbnails still draw over the padding.
			imageList.getHorizontalScrollView().setClipToPadding(false);
			imageList.getHorizontalScrollView().setPadding(spacing, 0, 0, 0);

			// Reuses the existing params so the other layout rules are kept and only the height
			// changes.
			ViewGroup.LayoutParams lp = imageView.getLayoutParams();
			lp.height = contentHeight;
			imageView.setLayoutParams(lp);

			this.url = attachment.optString("url");
			// The text falls back to "description", then to an empty string, when "text" is
			// absent.
			textView.setText(attachment.optString("text", attachment.optString("description", "")));
			titleView.setText(attachment.optString("title"));

			String imageUrl = null;
			JSONObject attachmentArtifact = attachment.optJSONObject("externalLink");

			// The image source is externalLink.media.url with a fixed suffix appended; top-level
			// "imageUrl" is used only if that is empty, and nothing loads if both are empty.
			if(attachmentArtifact != null) {
				JSONObject media = attachmentArtifact.optJSONObject("media");
				if(media != null && !TextUtils.isEmpty(media.optString("url"))) {
					imageUrl = media.optString("url") + "=s1500=h1127";
				}
			}

			// The fallback to "imageUrl" applies only when there is no externalLink media url.
			if(TextUtils.isEmpty(imageUrl)) {
				imageUrl = attachment.optString("imageUrl", "");
			}

			if(!TextUtils.isEmpty(imageUrl)) {
				loadImage(imageUrl);
			}

			openButton = (Button)findViewById(R.id.btn_open);
			// Only the "link" type gets the open button; a successful launch closes the preview,
			// while a failure is only logged and the screen stays open.
			if("link".equals(type)) {
				openButton.setVisibility(View.VISIBLE);
				openButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						try {
							IntentLauncher.openLink(getSelf(), url);
							finish();
						}
						catch(Exception e) {
							ErrorLogger.log(e);
						}
					}
				});
			}
			else {
				openButton.setVisibility(View.GONE);
			}

			images = attachment.optJSONArray("images");

			// The strip is hidden when "images" is missing or empty.
			if(images != null) {
				imageCount = images.length();

				if(imageCount > 0) {
					imageList.setVisibility(View.VISIBLE);
					// The thumbnail list is filled later from the view's queue, not inline, and
					// onDestroy cancels the post if the activity goes away first.
					imageList.post(loadImagesRunnable);

					imageList.setOnItemClickListener(new HorizontalImageListView.OnItemClickListener() {
						@Override
						public void onItemClick(JSONObject image, CustomImageView imageView, final int position) {
							// Show modal image preview
							modalContainer.setPreviewImageWithSize(image, previewConfig.width, previewConfig.height, imageView.getDrawable());

							modalContainer.showWithListeners(imageView, null, new ModalContainerView.PreviewListener() {
								@Override
								public void onPreviewHidden() {

								}

								@Override
								public void onPreviewAnimationEnd(CustomImageView imageView) {

								}
							}, null, new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									modalContainer.hidePreview((ModalContainerView.PreviewListener)null);
								}
							});
						}
					});
				}
				else {
					imageList.setVisibility(View.GONE);
				}
			}
			else {
				imageList.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onBackPressed() {
		if(modalContainer.isOpen()) {
			modalContainer.hidePreview((ModalContainerView.PreviewListener)null);
		}
		else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onDestroy() {
		if(imageList != null) imageList.removeCallbacks(loadImagesRunnable);
		super.onDestroy();
	}

	/**
	 * Copies each image's "src" into "url", changing the objects in the attachment's own images
	 * array, before handing them to the list. A non-object entry makes put throw, so the error is
	 * logged and no thumbnails are set.
	 */
	private Runnable loadImagesRunnable = new Runnable() {

		@Override
		public void run() {
			try {
				JSONArray thumbnailsFormatted = new JSONArray();

				for(int i = 0; i < imageCount; i++) {
					JSONObject thumbnailObject = images.optJSONObject(i);
					thumbnailObject.put("url", thumbnailObject.optString("src"));
					thumbnailsFormatted.put(thumbnailObject);
				}
				imageList.setImages(thumbnailsFormatted, true);
			}
			catch(Exception e) {
				ErrorLogger.log(e);
			}
		}
	};

	/**
	 * Center-crops the image into the contentWidth x contentHeight box computed in onCreate, so it
	 * must not be called before those sizes exist.
	 */
	public void loadImage(String imageUrl) {
		if(!TextUtils.isEmpty(imageUrl)) {
			imageView.loadImage(imageUrl)
					.setLocalSize(contentWidth, contentHeight)
					.applyCenterCrop()
					.clearLoadCallback();
		}
	}
}
