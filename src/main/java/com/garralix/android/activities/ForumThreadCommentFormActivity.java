/*
 * Lets the user write a new forum thread comment or edit an existing one, with photos taken
 * through an in-app camera modal. Static launch helpers start it for a result from a fragment.
 * onCreate reads the thread id, the parent id and an optional existing comment, then wires the
 * toolbar, message field, thumbnail strip and camera. Captured pictures go through cameraListener
 * into addMedia, which shows a thumbnail, uploads the file on CraftApplication.singleExecutor and
 * stores the server JSON on an AvatarItem in mediaItems. Submitting posts the message and media
 * ids on the same executor, then finishes with the saved comment as the result and calls
 * BroadcastManagerHelper; whether `comment` is null chooses create or edit mode throughout.
 */
package com.garralix.android.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.garralix.android.CraftApplication;
import com.garralix.android.R;
import com.garralix.android.common.LocalizedStrings;
import com.garralix.android.common.ResourceUtils;
import com.garralix.android.http.ProgressListener2;
import com.garralix.android.http.api.Api;
import com.garralix.android.http.api.ApiResponse;
import com.garralix.android.services.ApiService;
import com.garralix.android.util.BroadcastManagerHelper;
import com.garralix.android.util.CraftDataStore;
import com.garralix.android.util.DialogUtils;
import com.garralix.android.util.ErrorLogger;
import com.garralix.android.util.InputMethodUtils;
import com.garralix.android.util.LoadingOverlay;
import com.garralix.android.util.PermissionUtils;
import com.garralix.android.util.SessionManager;
import com.garralix.android.util.ViewAnimations;
import com.garralix.android.util.ViewUtils;
import com.garralix.android.views.AvatarItem;
import com.garralix.android.views.callbacks.CameraStateListener;
import com.garralix.android.views.callbacks.FinishCallback;
import com.garralix.android.views.callbacks.PictureListener;
import com.garralix.android.views.components.CameraImagePlaceholderView;
import com.garralix.android.views.components.CustomCameraView;
import com.garralix.android.views.components.CustomImageView;
import com.garralix.android.views.components.IconTextView;
import com.garralix.android.views.components.ModalContainerView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ForumThreadCommentFormActivity extends BaseActivity {

	/**
	 * Milliseconds added to the smoothing delay for each upload progress update in addMedia.
	 */
	private static final int CERTAIN_PROGRESS_STEP_DELAY = 50;

	/**
	 * forumThreadId is -1 when the intent lacks it, which makes create mode finish at once.
	 * parentId 0 means no parent and is sent as null when creating. forumThreadCommentId only
	 * matters in edit mode.
	 */
	private long forumThreadId, parentId, forumThreadCommentId;
	/**
	 * Non-null means edit mode: it shows the delete icon, adds commentId to the save request and
	 * picks the update broadcast over the create broadcast.
	 */
	private JSONObject comment;

	private LoadingOverlay loadingIndicator;
	private ViewUtils.Size thumbnailSize;
	private View mainLayout;
	private TextInputEditText messageEditText;
	private IconTextView smileButton;
	private TextInputLayout messageContainer;
	private String requiredFieldError;
	private LinearLayout imageListContainer;
	private int thumbnailSpacing;
	private View rightToolbarIcon;
	/**
	 * One item per thumbnail, added before its upload finishes, so an item's data stays null until
	 * the server answers. Its size also counts toward hasUnsavedContent.
	 */
	private List<AvatarItem> mediaItems = new ArrayList<>();
	private CameraImagePlaceholderView mediaButton;
	private ModalContainerView modalContainer;
	private ViewUtils.Size previewSpec;
	private CustomCameraView cameraView;
	/**
	 * Delayed camera open used when the activity is launched with openCamera. It clears itself
	 * when it runs, so onStart does not post it again.
	 */
	private Runnable openCameraRunnable;

	/**
	 * Starts create mode with the default toolbar title and no automatic camera.
	 */
	public static void launch(Fragment fragment, long forumThreadId, long parentId) {
		launch(fragment, forumThreadId, parentId, null);
	}

	public static void launch(Fragment fragment, long forumThreadId, long parentId, String title) {
		launch(fragment, forumThreadId, parentId, title, false);
	}

	/**
	 * Does nothing when the fragment has no activity or that activity is finishing. Request code
	 * 1010 marks create mode in the fragment's onActivityResult.
	 */
	public static void launch(Fragment fragment, long forumThreadId, long parentId, String title, boolean openCamera) {
		if (fragment.getActivity() != null && !fragment.getActivity().isFinishing()) {
			Intent intent = new Intent(fragment.getContext(), ForumThreadCommentFormActivity.class);
			intent.putExtra("forumThreadId", forumThreadId);
			intent.putExtra("parentId", parentId);
			intent.putExtra("title", title);
			intent.putExtra("openCamera", openCamera);
			fragment.startActivityForResult(intent, 1010);
		}
	}

	/**
	 * Starts edit mode with the default toolbar title.
	 */
	public static void launchEdit(Fragment fragment, JSONObject comment, long forumThreadId, long parentId) {
		launchEdit(fragment, comment, forumThreadId, parentId, null);
	}

	/**
	 * Request code 1011 marks edit mode. The comment travels through CraftDataStore, and
	 * openCamera is not set, so onCreate reads it as false.
	 */
	public static void launchEdit(Fragment fragment, JSONObject comment, long forumThreadId, long parentId, String title) {
		if (fragment.getActivity() != null && !fragment.getActivity().isFinishing()) {
			Intent intent = new Intent(fragment.getContext(), ForumThreadCommentFormActivity.class);
			CraftDataStore.putForumThreadCommentInIntent(intent, comment);
			intent.putExtra("forumThreadId", forumThreadId);
			intent.putExtra("parentId", parentId);
			intent.putExtra("title", title);
			fragment.startActivityForResult(intent, 1011);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Any failure while filling the bundle is logged and swallowed, and super still runs
		// afterwards.
		try {
			if (forumThreadId > 0) {
				outState.putLong("forumThreadId", forumThreadId);
			}
			if (parentId > 0) {
				outState.putLong("parentId", parentId);
			}
			if (comment != null) {
				outState.putLong("forumThreadCommentId", forumThreadCommentId);
				outState.putString("forumThreadComment", comment.toString());
			}
		} catch (Exception e) {
			Log.e("craft", "error saving instance", e);
			ErrorLogger.log(e);
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_forum_thread_comment_form);

		String title = getIntent() != null ? getIntent().getStringExtra("title") : null;

		// A missing or empty title falls back to the add_new_discussion string.
		if (TextUtils.isEmpty(title)) {
			setupToolbar(findViewById(R.id.toolbar), R.string.add_new_discussion, false);
		} else {
			setupToolbar(findViewById(R.id.toolbar), title, false);
		}

		rightToolbarIcon = findViewById(R.id.toolbar_icon_right);
		// The icon is made visible only in edit mode. deleteComment in create mode just cancels.
		rightToolbarIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				deleteComment();
			}
		});
		mainLayout = findViewById(R.id.main_layout);
		loadingIndicator = new LoadingOverlay(this);
		messageEditText = findViewById(R.id.edit_text_message);
		smileButton = findViewById(R.id.smile_button);
		// Must run after messageEditText and smileButton are looked up, because both are handed to
		// the emoji popup.
		setupKeyboard(mainLayout);
		messageContainer = findViewById(R.id.edit_text_message_container);
		imageListContainer = findViewById(R.id.image_list_container);
		modalContainer = findViewById(R.id.modal_container_view);
		modalContainer.setToolbarHeight(ViewUtils.getActionBarHeight(this));
		// Preview size depends on orientation and modal padding. The same spec sizes the camera
		// preview and the media previews opened from thumbnails.
		previewSpec = ViewUtils.getImageSizeForOrientation(this, modalContainer.getPadding());
		cameraView = new CustomCameraView(this);
		cameraView.setMaxImageSize(1024);
		modalContainer.setupModalCameraPreview(previewSpec.height);
		cameraView.setCustomCameraViewListener(cameraListener);
		thumbnailSpacing = ResourceUtils.getDimensionPixelSize(R.dimen.spacing_medium);
		mediaButton = new CameraImagePlaceholderView(this);
		thumbnailSize = ViewUtils.getDefaultImageSize((Context) this, ResourceUtils.getDimensionPixelSize(R.dimen.spacing_inset));
		// The media button is added first with margin -1, meaning no margin. addThumbnail always
		// inserts before the last child, so the button stays at the end of the strip.
		imageListContainer.addView(mediaButton, thumbnailLayoutParams(-1));
		mediaButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Taps during a modal animation are ignored. With the keyboard open, the camera
				// opens only from the keyboard status callback; otherwise it opens at once.
				boolean isAnimationRunning = modalContainer.isAnimationRunning();
				if (isAnimationRunning) {
					return;
				}
				if (isKeyboardOpen()) {
					ForumThreadCommentFormActivity.this.requestKeyboardState(mediaButton, isAnimationRunning, new KeyboardStatusListener() {
						@Override
						public void onKeyboardStatusChanged(boolean open) {
							openCamera();
						}
					});
				} else {
					openCamera();
				}
			}
		});

		// Defaults are -1 for a missing thread id and 0 for a missing parent id. Both are read
		// from the intent only.
		comment = CraftDataStore.getForumThreadCommentFromIntent(getIntent(), savedInstanceState);
		forumThreadId = getIntent() != null ? getIntent().getLongExtra("forumThreadId", -1) : -1;
		parentId = getIntent() != null ? getIntent().getLongExtra("parentId", 0) : 0;

		// Edit mode pre-fills the message and rebuilds thumbnails from the comment's medias.
		// Create mode without a thread id calls finish(), but the rest of onCreate still runs.
		if (comment != null) {
			rightToolbarIcon.setVisibility(View.VISIBLE);
			forumThreadCommentId = comment.optLong("id");
			messageEditText.setText(comment.optString("message"));
			JSONArray medias = comment.optJSONArray("medias");
			if (medias != null && medias.length() > 0) {
				loadMedia(medias);
			}
		} else if (forumThreadId == -1) {
			finish();
		}

		requiredFieldError = LocalizedStrings.getString(R.string.validation_error_required_field);
		findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				validateAndSubmit();
			}
		});
		findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (hasUnsavedContent()) {
					confirmDiscard();
				} else {
					cancelAndFinish();
				}
			}
		});

		// Opens the camera 400 ms after launch, after hiding the keyboard and moving focus to the
		// main layout.
		if(getIntent() != null ? getIntent().getBooleanExtra("openCamera", false) : false){
			openCameraRunnable = new Runnable() {
				@Override
				public void run() {
					openCameraRunnable = null;
					InputMethodUtils.hideKeyboard(getSelf());
					mainLayout.requestFocus();
					openCamera();
				}
			};
			mainLayout.postDelayed(openCameraRunnable, 400);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// onStop removes the pending open, so it is posted again here. Removing first avoids a
		// double post; on the first start this also restarts the 400 ms wait set in onCreate.
		if (openCameraRunnable != null) {
			mainLayout.removeCallbacks(openCameraRunnable);
			mainLayout.postDelayed(openCameraRunnable, 400);
		}
	}

	/**
	 * Only an empty message blocks submission. Whitespace-only text passes, because
	 * TextUtils.isEmpty checks length only. Media is optional.
	 */
	private void validateAndSubmit() {
		boolean validated = true;
		if (TextUtils.isEmpty(messageEditText.getText().toString())) {
			messageContainer.setError(requiredFieldError);
			validated = false;
			messageEditText.requestFocus();
		} else {
			messageContainer.setError(null);
		}
		if (validated) {
			if (comment != null) {
				updateComment(messageEditText.getText().toString());
			} else {
				createComment(messageEditText.getText().toString());
			}
		}
	}

	private void updateComment(String message) {
		updateComment(message, true);
	}

	/**
	 * finishOnSave false is the silent save used after a media removal in edit mode: no loading
	 * overlay, no finish, but the update broadcast still fires.
	 */
	private void updateComment(String message, boolean finishOnSave) {
		if (finishOnSave) {
			loadingIndicator.show();
		}

		sendComment(message, finishOnSave);
	}

	private void createComment(String message) {
		loadingIndicator.show();

		sendComment(message, true);
	}

	/**
	 * Both modes post to the same create endpoint; edit mode adds commentId and sends parentId as
	 * is. Create sends null for a parentId of 0, so a top-level comment carries no parent.
	 * mediaIds is an empty string when no media is attached. mediaItems is read here on the
	 * executor thread.
	 */
	private void sendComment(String message, boolean finishOnSave) {
		CraftApplication.singleExecutor.submit(new Runnable() {
			@Override
			public void run() {
				final ApiResponse response;
				if (comment != null) {
					response = Api.post("/api/secure/forum/thread/comment/create.json",
							"threadId", forumThreadId,
							"commentId", forumThreadCommentId,
							"message", message,
							"mediaIds", mediaItems.size() > 0 ? AvatarItem.collectIds(mediaItems) : "",
							"parentId", parentId
					).execute();
				} else {
					response = Api.post("/api/secure/forum/thread/comment/create.json",
							"threadId", forumThreadId,
							"message", message,
							"mediaIds", mediaItems.size() > 0 ? AvatarItem.collectIds(mediaItems) : "",
							"parentId", parentId > 0 ? parentId : null
					).execute();
				}

				// parentId is copied into the server result before it is returned and broadcast.
				// If the result is null, put throws, the exception is only logged, and
				// onCommentSaved(null) shows the retry dialog in finishWithResult.
				if (response.getError() == null) {
					final JSONObject result = response.getResult();
					try {
						result.put("parentId", parentId);
					} catch (Exception e) {
						ErrorLogger.log(e);
					}
					// UI work is posted only while the activity is not finishing. The overlay
					// dismiss below runs after both success and error.
					if (!isFinishing()) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (finishOnSave) {
									onCommentSaved(result);
								}
								SessionManager.rememberCraftItemSubject(response.getResult());
								if (comment != null) {
									BroadcastManagerHelper.triggerCommentUpdate(getSelf(), forumThreadId, result);
								} else {
									BroadcastManagerHelper.triggerCommentCreate(getSelf(), forumThreadId, result);
								}
							}
						});
					}
				} else {
					if (!isFinishing()) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								DialogUtils.showRequestError(ForumThreadCommentFormActivity.this, response.getError());
							}
						});
					}
				}

				if (!isFinishing()) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							loadingIndicator.dismiss();
						}
					});
				}
			}
		});
	}

	/**
	 * Asks for camera permission first. Only when every permission is granted does the modal open
	 * from the media button, showing cameraView. The live preview starts when the opening
	 * animation ends; hiding the modal pauses the camera and hides its last image.
	 */
	public void openCamera() {
		PermissionUtils.requestCameraPermissions(getSelf(), new FinishCallback() {
			@Override
			public void onFinish(Object permission) {
				handleResult((PermissionUtils.PermissionResult) permission);
			}

			public void handleResult(PermissionUtils.PermissionResult result) {
				if (result.isAllGranted()) {
					modalContainer.setVisibility(View.VISIBLE);
					modalContainer.showWithListeners(mediaButton, cameraView, new ModalContainerView.PreviewListener() {
						@Override
						public void onPreviewHidden() {
							InputMethodUtils.hideKeyboard(getSelf().getWindow().getCurrentFocus());
							mainLayout.requestFocus();
							cameraView.hideImage();
							cameraView.onPause();
						}

						@Override
						public void onPreviewAnimationEnd(CustomImageView iv) {
							cameraView.startPreview(true);
						}
					}, null, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							hideModal();
						}
					});
				}
			}
		});
	}

	/**
	 * The modal becomes GONE only after the hide animation ends, so the animation stays visible.
	 */
	private void hideModal() {
		modalContainer.hidePreview(new ModalContainerView.PreviewListener() {
			@Override
			public void onPreviewHidden() {
			}

			@Override
			public void onPreviewAnimationEnd(CustomImageView iv) {
				modalContainer.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Used by the onPictureReady path, which passes no bitmap, with an upload scale of 2.
	 */
	private void addMedia(final File file, final Uri capturedImage, final Bitmap bitmap) {
		addMedia(file, capturedImage, bitmap, 2);
	}

	/**
	 * Closes the camera, shows a thumbnail from the bitmap, or else from the Uri at thumbnail
	 * size, and adds an item with no data yet. The thumbnail's click does nothing until the upload
	 * stores data on the item. onMainThread is true when a bitmap was given; then progress is
	 * applied at once instead of through the delayed handler.
	 */
	private void addMedia(final File file, final Uri capturedImage, final Bitmap bitmap, final int scale) {
		hideModal();
		final CustomImageView thumbnail = new CustomImageView(this);
		final boolean onMainThread = bitmap != null;
		if (bitmap != null) {
			thumbnail.setBitmap(bitmap);
		} else {
			thumbnail
					.loadUri(capturedImage)
					.setLocalSize(thumbnailSize.width, thumbnailSize.height)
					.clearLoadCallback();
		}
		final AvatarItem item = new AvatarItem(thumbnail);
		mediaItems.add(item);
		thumbnail.showProgress();
		thumbnail.setProgress(0);
		// Holds the delayed progress updates, which are cleared together once the upload returns.
		final Handler handler = new Handler(Looper.getMainLooper());
		addThumbnail(thumbnail);
		thumbnail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (item.data != null) {
					final View.OnClickListener deleteListener = createDeleteListener(thumbnail, item);
					final boolean isVideo = item.data.optBoolean("isVideo");
					modalContainer.setPreviewImageWithSize(item.data, previewSpec.width, previewSpec.height, thumbnail.getDrawable());
					modalContainer.showWithListeners(thumbnail, null, new ModalContainerView.PreviewListener() {
						@Override
						public void onPreviewHidden() {
							InputMethodUtils.hideKeyboard(getSelf().getWindow().getCurrentFocus());
						}

						@Override
						public void onPreviewAnimationEnd(CustomImageView iv) {
							if (isVideo) {
								iv.setVideoLoop(isVideo);
								iv.play();
							}
						}
					}, deleteListener, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							hideModal();
						}
					});
				}
			}
		});
		// Runs on the same executor as sendComment. The item's data is set only from a successful
		// response with a non-null result.
		CraftApplication.singleExecutor.submit(new Runnable() {
			@Override
			public void run() {
				try {
					ApiResponse response = Api.uploadFile(file, scale, new ProgressListener2() {
						int progressSteps = 0;
						long lastUpdateTime = 0;

						@Override
						public void onProgress(final int progress) {
							if (getSelf() != null) {
								getSelf().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										final long currentTime = System.currentTimeMillis();
										// progress updates are spread out by a growing step delay
										long maxDelay = progressSteps++ * CERTAIN_PROGRESS_STEP_DELAY;
										// With 50 ms per step, the third update (progressSteps 2)
										// gets a maxDelay of 100. If 30 ms passed since the last
										// update, the delay is 70 ms; if 150 ms passed, it goes
										// negative and becomes 0. The first update sees
										// lastUpdateTime 0, so its delay is always 0.
										long delay = maxDelay - (currentTime - lastUpdateTime);
										if (delay > maxDelay || delay < 0) {
											delay = 0;
										}
										lastUpdateTime = currentTime;
										if (!onMainThread) {
											handler.postDelayed(new Runnable() {
												@Override
												public void run() {
													thumbnail.setProgress(progress);
												}
											}, delay);
										} else {
											thumbnail.setProgress(progress);
										}
									}
								});
							}
						}
					}).execute();
					// On success the item takes the server JSON, which enables preview and delete.
					// The thumbnail then reloads from that JSON: full size for videos, thumbnail
					// size otherwise. A null result changes nothing but the progress below.
					if (response.getError() == null) {
						final JSONObject result = response.getResult();
						if (result != null) {
							item.setData(result);
							if (getSelf() != null) {
								getSelf().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if (result.optBoolean("isVideo", false)) {
											thumbnail
													.loadJson(result)
													.clearLoadCallback();
										} else {
											thumbnail
													.loadJsonSized(result, thumbnailSize.width, thumbnailSize.height)
													.clearLoadCallback();
										}
									}
								});
							}
						}
					} else if (getSelf() != null) {
						getSelf().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								DialogUtils.showRequestError(getSelf(), response.getError());
							}
						});
					}
					// Runs after success or an API error. An exception skips it and only shows the
					// exception's message, so the progress stays shown.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							handler.removeCallbacksAndMessages(null);
							thumbnail.hideProgress();
						}
					});
				} catch (final Exception e) {
					if (getSelf() != null) {
						getSelf().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								DialogUtils.showMessage(getSelf(), e.getLocalizedMessage());
							}
						});
					}
				}
			}
		});
	}

	/**
	 * Inserting at childCount - 1 puts each new thumbnail just before the media button. Each
	 * thumbnail gets a right margin of thumbnailSpacing.
	 */
	private void addThumbnail(CustomImageView thumbnail) {
		thumbnail.setLayoutParams(thumbnailLayoutParams(thumbnailSpacing));
		imageListContainer.addView(thumbnail, imageListContainer.getChildCount() - 1);
	}

	/**
	 * A margin of -1 means no margin at all. The media button uses this.
	 */
	private LinearLayout.LayoutParams thumbnailLayoutParams(int margin) {
		final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(thumbnailSize.width, thumbnailSize.height);
		if (margin != -1) {
			layoutParams.setMargins(0, 0, margin, 0);
		}
		return layoutParams;
	}

	/**
	 * Hides the preview first and asks for confirmation only after the hide animation ends. On
	 * confirm, the thumbnail's click is removed so it cannot reopen, deletion of item.id is
	 * started through ApiService, and the width shrinks to 0. Either animation callback then drops
	 * the item and its view; in edit mode the comment is saved again silently with the remaining
	 * media ids.
	 */
	private View.OnClickListener createDeleteListener(final CustomImageView thumbnail, final AvatarItem item) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				modalContainer.hidePreview(new ModalContainerView.PreviewListener() {
					@Override
					public void onPreviewHidden() {
					}

					@Override
					public void onPreviewAnimationEnd(CustomImageView iv) {
						DialogUtils.showConfirmDialogRes(getSelf(), R.string.delete_media_confirm_message, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								thumbnail.setOnClickListener(null);
								ApiService.startDeleteMedia(getSelf(), item.id);
								ViewAnimations.animateWidth(thumbnail, thumbnail.getWidth(), 0, new AnimatorListenerAdapter() {
									@Override
									public void onAnimationCancel(Animator animation) {
										removeThumbnail();
									}

									@Override
									public void onAnimationEnd(Animator animation) {
										removeThumbnail();
									}

									private void removeThumbnail() {
										mediaItems.remove(item);
										imageListContainer.removeView(thumbnail);
										if (comment != null) {
											updateComment(messageEditText.getText().toString(), false);
										}
									}
								});
							}
						});
					}
				});
			}
		};
	}

	@Override
	protected void onPause() {
		// Camera preview and playback are stopped only when the modal is open.
		final boolean isOpen = modalContainer.isOpen();
		if (isOpen) {
			cameraView.stopPreview(isOpen);
			cameraView.pausePlayback();
		}
		super.onPause();
	}

	@Override
	public void onImageSelected(File file) {
		// A picked image goes to the modal's crop only when the modal is open; otherwise it is
		// ignored.
		if (modalContainer.isOpen()) {
			modalContainer.loadCropImage(file);
		}
	}

	@Override
	public void onImagePickCancelled() {
		// Resumes the camera preview after a cancelled pick, but only when the modal is still
		// open.
		final boolean isOpen = modalContainer.isOpen();
		if (isOpen) {
			cameraView.startPreview(isOpen);
		}
	}

	@Override
	public void onBackPressed() {
		// Back closes an open modal first. Only otherwise does it ask to discard unsaved content
		// or leave.
		if (modalContainer.isOpen()) {
			hideModal();
			return;
		}
		if (hasUnsavedContent()) {
			confirmDiscard();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * In edit mode the pre-filled message already counts, so leaving an edit with text present
	 * always asks for confirmation.
	 */
	private boolean hasUnsavedContent() {
		return !TextUtils.isEmpty(messageEditText.getText()) || mediaItems.size() > 0;
	}

	private void confirmDiscard() {
		DialogUtils.showConfirmDialogRes(this, R.string.are_you_sure, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				cancelAndFinish();
			}
		});
	}

	private void cancelAndFinish() {
		// Cancels with no result data.
		setResult(Activity.RESULT_CANCELED);
		finish();
	}

	/**
	 * Existing media items are built with their JSON already set, so their previews open at once
	 * without the null check used for new uploads. They are added in array order before the media
	 * button.
	 */
	private void loadMedia(JSONArray medias) {
		for (int i = 0, l = medias.length(); i < l; i++) {
			final JSONObject media = medias.optJSONObject(i);
			final CustomImageView thumbnail = new CustomImageView(this);
			thumbnail
					.loadJsonSized(media, thumbnailSize.width, thumbnailSize.height)
					.clearLoadCallback();
			final AvatarItem item = new AvatarItem(thumbnail, media);
			mediaItems.add(item);
			thumbnail.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final View.OnClickListener deleteListener = createDeleteListener(thumbnail, item);
					final boolean isVideo = item.data.optBoolean("isVideo");
					modalContainer.setPreviewImageWithSize(item.data, previewSpec.width, previewSpec.height, thumbnail.getDrawable());
					modalContainer.showWithListeners(thumbnail, null, new ModalContainerView.PreviewListener() {
						@Override
						public void onPreviewHidden() {
							InputMethodUtils.hideKeyboard(getSelf().getWindow().getCurrentFocus());
						}

						@Override
						public void onPreviewAnimationEnd(CustomImageView iv) {
							if (isVideo) {
								iv.setVideoLoop(isVideo);
								iv.play();
							}
						}
					}, deleteListener, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							hideModal();
						}
					});
				}
			});
			addThumbnail(thumbnail);
		}
	}

	/**
	 * In create mode this only cancels. In edit mode it confirms, then posts delete.json with
	 * commentId. An error goes through showError, which also dismisses the overlay. On success it
	 * finishes with isDeleted true; the delete broadcast still runs afterwards inside the same UI
	 * runnable.
	 */
	private void deleteComment() {
		if (comment != null) {
			DialogUtils.showConfirmDialogRes(this, R.string.are_you_sure_you_want_to_delete, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					loadingIndicator.show();
					CraftApplication.singleExecutor.submit(new Runnable() {
						@Override
						public void run() {
							try {
								final ApiResponse response = Api.post("/api/secure/forum/thread/comment/delete.json",
										"commentId", forumThreadCommentId).execute();
								if (response.getError() != null) {
									showError(response.getError().message);
								} else {
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											loadingIndicator.dismiss();
											finishWithResult(comment, true);
											BroadcastManagerHelper.triggerCommentDelete(getSelf(), forumThreadId, comment);
										}
									});
								}
							} catch (Exception e) {
								showError(e.getLocalizedMessage());
							}
						}
					});
				}
			});
		} else {
			cancelAndFinish();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Called again after the system dialog returns with every permission granted. openCamera
		// checks permissions again before showing the modal.
		if (PermissionUtils.allGranted(grantResults)) {
			openCamera();
		}
	}

	/**
	 * Two paths lead into addMedia. onPictureReady waits for the save task and passes no bitmap,
	 * so the upload scale is 2 and progress is smoothed. onPhotoSaved passes its bitmap and scale.
	 * Capture start and capture errors are ignored.
	 */
	private CustomCameraView.CaptureCallback cameraListener = new CustomCameraView.CaptureCallback() {
		@Override
		public void onCaptureStart() {
		}

		@Override
		public void onClose() {
			hideModal();
		}

		@Override
		public void onPictureReady(CustomCameraView.PictureCapture cap) {
			cap.addListener(new PictureListener() {
				@Override
				public void onPictureProcessed(CustomCameraView.PictureSaveTask saveTask, CustomCameraView.PictureBitmapTask bitmapTask, Throwable e) {
					// A processing error means nothing is added and the modal stays as it is.
					if (e == null) {
						saveTask.addListener(new CameraStateListener() {
							@Override
							public void onFinishSavingPictureBitmap(final File file,
							                                        final Uri capturedImage, final Bitmap bitmap,
							                                        boolean isVideo, final Exception eCrop, long sessionNr) {
								addMedia(file, capturedImage, null);
							}
						});
					}
				}
			});
		}

		@Override
		public void onPhotoSaved(File file, Uri uri, Bitmap bitmap, int w, int h, int scale) {
			addMedia(file, uri, bitmap, scale);
		}

		@Override
		public void onCaptureError(Exception e) {
		}
	};

	/**
	 * A successful save finishes with isDeleted false.
	 */
	private void onCommentSaved(JSONObject comment) {
		finishWithResult(comment, false);
	}

	/**
	 * Returns RESULT_OK with the comment, thread id, parent id and a deletion flag. A null comment
	 * finishes nothing and shows a retry dialog that runs validateAndSubmit again.
	 */
	private void finishWithResult(JSONObject comment, boolean isDeleted) {
		if (comment != null) {
			final Intent data = new Intent();
			CraftDataStore.putForumThreadCommentInIntent(data, comment);
			data.putExtra("forumThreadId", forumThreadId);
			data.putExtra("parentId", parentId);
			data.putExtra("isDeleted", isDeleted);
			setResult(Activity.RESULT_OK, data);
			finish();
		} else {
			DialogUtils.showRetryDialogRes(this, R.string.unknown_api_error, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					validateAndSubmit();
				}
			});
		}
	}

	/**
	 * Safe to call from the executor thread: it posts to the UI thread, dismisses the overlay and
	 * shows the message, unless the activity is finishing.
	 */
	private void showError(final String message) {
		if (!isFinishing()) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					loadingIndicator.dismiss();
					DialogUtils.showMessage(getSelf(), message);
				}
			});
		}
	}

	/**
	 * Binds the emoji popup to the smile button and message field inside the given root.
	 */
	private void setupKeyboard(View root) {
		ViewUtils.createEmojiPopup(getSelf(), root, smileButton, messageEditText);
	}

	@Override
	protected void onStop() {
		// Stops a pending automatic camera open from firing while the activity is stopped; onStart
		// posts it again.
		mainLayout.removeCallbacks(openCameraRunnable);
		super.onStop();
	}
}
