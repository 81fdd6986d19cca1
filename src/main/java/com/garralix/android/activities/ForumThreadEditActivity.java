/*
 * Screen for writing a new forum thread or editing an existing one, with a title, a message and a
 * row of attached media thumbnails. It starts from either a forum id or a thread JSON object; the
 * thread object prefills the fields and the media row. Media comes from an in-screen camera shown
 * in a modal. Each captured picture becomes a placeholder thumbnail, is uploaded on the shared
 * single executor while showing progress, and is then filled in from the server's result. Tapping
 * a thumbnail previews it and offers deletion. OK validates both fields and posts everything,
 * finishing with RESULT_OK on success, while cancel and back ask for confirmation whenever
 * anything has been entered.
 */
package com.garralix.android.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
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

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.garralix.android.CraftApplication;
import com.garralix.android.R;
import com.garralix.android.common.LocalizedStrings;
import com.garralix.android.common.ResourceUtils;
import com.garralix.android.http.ProgressListener2;
import com.garralix.android.http.api.Api;
import com.garralix.android.http.api.ApiRequest;
import com.garralix.android.http.api.ApiResponse;
import com.garralix.android.http.api.HttpCallback;
import com.garralix.android.services.ApiService;
import com.garralix.android.util.BroadcastManagerHelper;
import com.garralix.android.util.CraftDataStore;
import com.garralix.android.util.DialogUtils;
import com.garralix.android.util.ErrorLogger;
import com.garralix.android.util.InputMethodUtils;
import com.garralix.android.util.LoadingOverlay;
import com.garralix.android.util.PermissionUtils;
import com.garralix.android.util.ViewAnimations;
import com.garralix.android.util.ViewUtils;
import com.garralix.android.views.AvatarItem;
import com.garralix.android.views.callbacks.CameraStateListener;
import com.garralix.android.views.callbacks.FinishCallback;
import com.garralix.android.views.callbacks.PictureListener;
import com.garralix.android.views.components.CameraImagePlaceholderView;
import com.garralix.android.views.components.CustomCameraView;
import com.garralix.android.views.components.CustomImageView;
import com.garralix.android.views.components.ModalContainerView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ForumThreadEditActivity extends BaseActivity
{
	private TextInputEditText titleInput;
	private TextInputEditText messageInput;
	private TextInputLayout titleContainer;
	private TextInputLayout messageContainer;
	/**
	 * Id of the forum the thread belongs to; set to -1 when neither a thread nor a forumId extra
	 * was supplied.
	 */
	private long forumId;
	/**
	 * Stays 0 for a new thread; a positive value marks an edit and is sent as threadId on submit.
	 */
	private long forumThreadId;
	private JSONObject forumThread;
	private View mainLayout;
	private LoadingOverlay loadingDialog;
	private CameraImagePlaceholderView addMediaButton;
	private CustomCameraView cameraView;
	/**
	 * Thumbnail size shared by every media view and the add button; it must be set before
	 * createLayoutParams is first called.
	 */
	ViewUtils.Size mediaSize;
	private int mediaSpacing;
	private LinearLayout imageListContainer;
	private ModalContainerView modalContainer;
	/**
	 * Items in the order they were added, which matches their thumbnails in imageListContainer;
	 * their ids become the mediaIds sent on submit.
	 */
	private List<AvatarItem> mediaItems = new ArrayList<>();
	/**
	 * Size used for the camera preview and for media previews in the modal.
	 */
	private ViewUtils.Size modalCameraSize;

	/**
	 * Opens the screen to create a thread in the given forum; the result comes back to the
	 * fragment under requestCode.
	 */
	public static void startForForum(Fragment fragment, int requestCode, long forumId)
	{
		Intent intent = new Intent(fragment.getContext(), ForumThreadEditActivity.class);
		intent.putExtra("forumId", forumId);
		fragment.startActivityForResult(intent, requestCode);
	}
	/**
	 * Opens the screen to edit an existing thread; onCreate takes the thread id, forum id, texts
	 * and media from this object.
	 */
	public static void startForThread(Fragment fragment, int requestCode, JSONObject jsonObject)
	{
		Intent intent = new Intent(fragment.getContext(), ForumThreadEditActivity.class);
		CraftDataStore.putForumThreadInIntent(intent, jsonObject);
		fragment.startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		try
		{
			// forumId stays unsaved when it is 0 or the -1 sentinel.
			if (forumId > 0)
			{
				outState.putLong("forumId", forumId);
			}
			if (forumThread != null)
			{
				outState.putLong("forumThreadId", forumThreadId);
				outState.putString("forumThread", forumThread.toString());
			}
		}
		catch (Exception e)
		{
			Log.e("craft", "error saving instance", e);
			ErrorLogger.log(e);
		}
		super.onSaveInstanceState(outState);
	}

	/**
	 * onCreate reads forumId from the intent extra when there is no thread object, not from this
	 * bundle's "forumId" entry.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forum_thread_edit);
		setupToolbar((Toolbar) findViewById(R.id.toolbar), false);
		mainLayout = findViewById(R.id.main_layout);
		loadingDialog = new LoadingOverlay(this);

		titleInput = findViewById(R.id.edit_text_title);
		titleContainer = findViewById(R.id.edit_text_title_container);
		messageInput = findViewById(R.id.edit_text_message);
		messageContainer = findViewById(R.id.edit_text_message_container);
		imageListContainer = (LinearLayout) findViewById(R.id.image_list_container);

		modalContainer = findViewById(R.id.modal_container_view);
		modalContainer.setToolbarHeight(ViewUtils.getActionBarHeight(this));
		modalCameraSize = ViewUtils.getImageSizeForOrientation(this, modalContainer.getPadding());
		// The camera view is not added to the layout here; showCamera hands it to the modal
		// container when the camera opens.
		cameraView = new CustomCameraView(this);
		modalContainer.setupModalCameraPreview(modalCameraSize);
		cameraView.setCustomCameraViewListener(cameraListener);

		mediaSpacing = ResourceUtils.getDimensionPixelSize(R.dimen.spacing_medium);
		addMediaButton = new CameraImagePlaceholderView(this);
		// This must run before the next line, because createLayoutParams sizes the add button from
		// mediaSize.
		mediaSize = ViewUtils.getDefaultImageSize(this, ResourceUtils.getDimensionPixelSize(R.dimen.spacing_inset));
		// Passing MATCH_PARENT as the spacing gives the add button no right margin; it stays
		// mediaSize in size and is the last child of the row.
		imageListContainer.addView(addMediaButton,
				createLayoutParams(LinearLayout.LayoutParams.MATCH_PARENT));
		addMediaButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Taps are ignored while the modal is animating, so past this check the value
				// passed to requestKeyboardState is always false.
				boolean wasKeyboardVisible = modalContainer.isAnimationRunning();
				if (wasKeyboardVisible)
				{
					return;
				}
				// When the keyboard is open, the camera opens only from the keyboard-state
				// callback, not straight away.
				if (isKeyboardOpen())
				{
					requestKeyboardState(addMediaButton, wasKeyboardVisible, new KeyboardStatusListener()
					{
						@Override
						public void onKeyboardStatusChanged(boolean isShownNow)
						{
							showCamera();
						}
					});
				}
				else
				{
					showCamera();
				}
			}
		});

		// Returns null on a fresh create-for-forum start, which selects the else branch below.
		forumThread = CraftDataStore.getForumThreadFromIntent(getIntent(), savedInstanceState);
		if (forumThread != null)
		{
			forumThreadId = forumThread.optLong("id");
			forumId = forumThread.optLong("forumId");
			String title = forumThread.optString("title");
			// Focus goes to the title only when a title was prefilled.
			if (TextUtils.isEmpty(title) == false)
			{
				titleInput.setText(title);
				titleInput.requestFocus();
			}
			String message = forumThread.optString("message");
			if (TextUtils.isEmpty(message) == false)
			{
				messageInput.setText(message);
			}
			// Each stored media entry gets a thumbnail through addMediaItem, inserted before the
			// add button in array order.
			JSONArray medias = forumThread.optJSONArray("medias");
			if (medias != null)
			{
				int mediaCount = medias.length();
				if (mediaCount > 0)
				{
					for (int i = 0; i < mediaCount; ++i)
					{
						JSONObject obj = medias.optJSONObject(i);
						addMediaItem(obj);
					}
				}
			}
		}
		else
		{
			// finish() only marks the activity to close, so the rest of onCreate still sets up the
			// buttons.
			forumId = getIntent() != null ? getIntent().getLongExtra("forumId", -1) : -1;
			if (forumId == -1)
			{
				finish();
			}
		}


		final String requiredMessage = LocalizedStrings.getString(R.string.validation_error_required_field);
		View button = findViewById(R.id.btn_ok);
		button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Both fields are checked on every tap, so both errors can show at once. If both
				// are empty, the title and message errors are both set and focus goes to the
				// title, because success is already false when the message check runs.
				String title = titleInput.getText().toString();
				String message = messageInput.getText().toString();
				boolean success = true;
				if (TextUtils.isEmpty(title))
				{
					titleContainer.setError(requiredMessage);
					titleInput.requestFocus();
					success = false;
				}
				else
				{
					titleContainer.setError(null);
				}
				if (TextUtils.isEmpty(message))
				{
					messageContainer.setError(requiredMessage);
					if (success)
					{
						messageInput.requestFocus();
					}
					success = false;
				}
				else
				{
					messageContainer.setError(null);
				}
				// The texts are read again here rather than reusing title and message; the values
				// are the same.
				if (success)
				{
					submitThread(titleInput.getText().toString(), messageInput.getText().toString());
				}
			}
		});

		button = findViewById(R.id.btn_cancel);
		button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// If a title, a message or any media exists, a confirmation dialog is shown first;
				// otherwise the screen closes with RESULT_CANCELED.
				if (hasUnsavedContent())
				{
					confirmDiscard();
				}
				else
				{
					discardAndFinish();
				}
			}
		});
	}

	/**
	 * Shows the loading overlay and posts from the single executor. A new thread sends an empty
	 * threadId, and no media sends empty mediaIds. On success it finishes with RESULT_OK; on an
	 * error it shows a message with the error code.
	 */
	private void submitThread(final String title, final String message)
	{
		loadingDialog.show();
		CraftApplication.singleExecutor.submit(new Runnable()
		{
			@Override
			public void run()
			{
				Api.post("/api/secure/forum/thread/create.json",
						"threadId", (forumThreadId > 0 ? forumThreadId : ""),
						"forumId", forumId,
						"title", title,
						"message", message,
						"mediaIds", mediaItems.size() > 0 ? AvatarItem.collectIds(mediaItems) : "")
					.enqueue(new HttpCallback()
					{
						@Override
						public void onResponse(ApiResponse response)
						{
							if (response.getError() == null)
							{
								// Only edits broadcast the updated thread with the server result;
								// new threads rely on the activity result alone.
								if (forumThreadId > 0)
								{
									BroadcastManagerHelper.triggerForumThreadUpdate(getSelf(), forumThreadId, response.getResult());
								}
								setResult(Activity.RESULT_OK);
								finish();
							}
							else
							{
								DialogUtils.showMessage(ForumThreadEditActivity.this,
										LocalizedStrings.getString(R.string.generic_error_message, response.getError().code));
							}
						}

						@Override
						public void onComplete(ApiResponse response)
						{
							if (response.getError() != null)
							{
								DialogUtils.showMessage(ForumThreadEditActivity.this, LocalizedStrings.getString(R.string.generic_error_message, response.getError().code));
							}
						}

						// The overlay is dismissed in onRequest, not when the response arrives.
						@Override
						public void onRequest(ApiRequest request)
						{
							loadingDialog.dismiss();
						}
					});
			}
		});
	}

	/**
	 * Asks for camera permissions and opens the modal with the camera only if all of them are
	 * granted. A denial leaves the screen unchanged.
	 */
	public void showCamera()
	{
		PermissionUtils.requestCameraPermissions(getSelf(), new FinishCallback()
		{
			@Override
			public void onFinish(final Object data)
			{
				handleResult((PermissionUtils.PermissionResult) data);
			}

			public void handleResult(PermissionUtils.PermissionResult result)
			{
				if (result.isAllGranted())
				{
					modalContainer.setVisibility(View.VISIBLE);
					modalContainer.showWithListeners(addMediaButton,
							cameraView, new ModalContainerView.PreviewListener()
							{
								@Override
								public void onPreviewHidden()
								{
									// When the camera modal is hidden, the keyboard is closed,
									// focus returns to the main layout, and the camera is paused.
									InputMethodUtils.hideKeyboard(getSelf().getWindow().getCurrentFocus());
									mainLayout.requestFocus();
									cameraView.hideImage();
									cameraView.onPause();
								}

								// The preview starts only after the opening animation ends.
								@Override
								public void onPreviewAnimationEnd(CustomImageView animatedView)
								{
									cameraView.startPreview(true);
								}
							}, null, new View.OnClickListener()
							{
								@Override
								public void onClick(View view)
								{
									hideModal();
								}
							});
				}
			}
		});
	}

	/**
	 * Animates the modal closed and sets it to GONE only after the animation ends, so the view
	 * stays visible while it animates.
	 */
	private void hideModal()
	{
		modalContainer.hidePreview(new ModalContainerView.PreviewListener()
		{
			@Override
			public void onPreviewHidden()
			{
			}

			@Override
			public void onPreviewAnimationEnd(CustomImageView animatedView)
			{
				modalContainer.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Receives camera events; starting a capture and closing the camera both close the modal.
	 */
	private CustomCameraView.CaptureCallback cameraListener = new CustomCameraView.CaptureCallback()
	{
		@Override
		public void onCaptureStart()
		{
			hideModal();
		}

		@Override
		public void onCaptureError(Exception error)
		{

		}

		// For a processed picture, the upload starts only once its save task has finished writing
		// the file. If processing reports an error, nothing is uploaded.
		@Override
		public void onPictureReady(CustomCameraView.PictureCapture event)
		{
			event.addListener(new PictureListener()
			{
				@Override
				public void onPictureProcessed(CustomCameraView.PictureSaveTask saveTask,
						CustomCameraView.PictureBitmapTask bitmapTask, Throwable error)
				{
					if (error == null)
					{
						saveTask.addListener(new CameraStateListener()
						{
							@Override
							public void onFinishSavingPictureBitmap(
									File pictureFile, Uri mediaUri, Bitmap picture,
									boolean isPicture, Exception error, long startTime)
							{
								uploadPicture(pictureFile, mediaUri, null);
							}
						});
					}
				}
			});
		}

		// Here a bitmap is passed, so progress is applied at once instead of through delayed
		// posts.
		@Override
		public void onPhotoSaved(File pictureFile, Uri mediaUri, Bitmap picture,
				int width, int height, int mediaType)
		{
			uploadMedia(pictureFile, mediaUri, picture, mediaType);
		}

		@Override
		public void onClose()
		{
			hideModal();
		}
	};
	/**
	 * Creates a thumbnail with no id or data, used as the placeholder while an upload runs.
	 */
	private AvatarItem addEmptyMediaItem()
	{
		return addMediaItem((JSONObject) null);
	}
	/**
	 * Registers the item in mediaItems before its view is added. With non-null data, it takes the
	 * id and data and loads the image, sized to mediaSize for pictures and unsized for videos.
	 * Tapping it opens a preview with a delete action.
	 */
	private AvatarItem addMediaItem(JSONObject data)
	{
		final CustomImageView imageView = new CustomImageView(this);
		final AvatarItem item = new AvatarItem(imageView);
		mediaItems.add(item);
		if (data != null)
		{
			item.id = data.optLong("id");
			item.data = data;
			boolean isVideo = data.optBoolean("isVideo", false);
			if (isVideo)
			{
				imageView.loadJson(data).loadWithCallback(null);
			}
			else
			{
				imageView.loadJsonSized(data, mediaSize.width, mediaSize.height).loadWithCallback(null);
			}
		}
		imageView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				InputMethodUtils.hideKeyboard(getSelf());
				final View.OnClickListener clickListener = createDeleteListener(imageView, item);
				// Only items with data open a preview. A placeholder from addEmptyMediaItem has
				// none at first, so tapping it does nothing until its data is set.
				if (item.data != null)
				{
					final boolean isVideo = item.data.optBoolean("isVideo");
					modalContainer.setPreviewImageWithSize(item.data, modalCameraSize.width, modalCameraSize.height, imageView.getDrawable());
					modalContainer.showWithListeners(imageView, null,
							new ModalContainerView.PreviewListener()
							{
								@Override
								public void onPreviewAnimationEnd(CustomImageView animatedView)
								{
									// Videos loop and start playing once the preview animation has
									// ended.
									if (isVideo)
									{
										animatedView.setVideoLoop(isVideo);
										animatedView.startPlayback();
									}
								}

								@Override
								public void onPreviewHidden()
								{
								}
							}, clickListener, new View.OnClickListener()
							{
								@Override
								public void onClick(View view)
								{
									hideModal();
								}
							});
				}
			}
		});
		addMediaView(imageView);
		return item;
	}

	/**
	 * Passes a null bitmap, so the thumbnail loads from the uri and progress goes through the
	 * delayed handler path.
	 */
	private void uploadPicture(File pictureFile, Uri mediaUri, Bitmap picture)
	{
		uploadMedia(pictureFile, mediaUri, picture, 2);
	}
	/**
	 * Closes the modal and adds a placeholder item right away. The file is uploaded synchronously
	 * on the single executor, with progress sent to the thumbnail. On success, the server result
	 * becomes the item's data and reloads the thumbnail on the UI thread; failures show the error
	 * message in a dialog.
	 */
	private void uploadMedia(final File file, final Uri uri, final Bitmap bitmap, final int type)
	{
		hideModal();
		final AvatarItem item = addEmptyMediaItem();
		final CustomImageView view = item.imageView;
		// hasBitmap chooses between immediate progress updates and the staggered, delayed ones
		// below.
		final boolean hasBitmap = bitmap != null;
		if (bitmap != null)
		{
			view.setBitmap(bitmap);
		}
		else
		{
			view.loadUri(uri)
					.setLocalSize(mediaSize.width, mediaSize.height).loadWithCallback(null);
		}
		view.showProgress();
		view.setProgress(0);
		// The handler is bound to the main looper, so delayed progress updates and hideProgress
		// run on the UI thread.
		final Handler handler = new Handler(Looper.getMainLooper());
		CraftApplication.singleExecutor.submit(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					// The ProgressListener2 fields persist across onProgress calls and hold the
					// stagger state for this upload.
					final ApiResponse response = Api.uploadFile(file, type, new ProgressListener2()
					{
						int frameCount = 0;
						long lastFrameTime = 0;

						@Override
						public void onProgress(final int progress)
						{
							if (getSelf() != null)
							{
								getSelf().runOnUiThread(new Runnable()
								{
									@Override
									public void run()
									{
										// staggers delayed progress updates in 50 ms steps
										long timeNow = System.currentTimeMillis();
										int millisPerFrame = 50;
										// The nth update (counting from 0) is aimed at n*50 ms,
										// minus the time since the previous update. Example: the
										// first call gives 0. A second call 20 ms later gives
										// 50-20=30 ms of delay. A third call 100 ms after that
										// gives 100-100=0.
										long timeOfNextFrame = frameCount++ * millisPerFrame;
										long timeDiff = (timeNow - lastFrameTime);
										long timeOffset = timeOfNextFrame - timeDiff;
										// A negative offset means the update is already late. An
										// offset above the target only happens when the clock went
										// backwards. Both cases apply the update with no delay.
										if (timeOffset > timeOfNextFrame || timeOffset < 0)
										{
											timeOffset = 0;
										}
										lastFrameTime = timeNow;
										if (hasBitmap == false)
										{
											handler.postDelayed(new Runnable()
											{
												@Override
												public void run()
												{
													view.setProgress(progress);
												}
											}, timeOffset);
										}
										else
										{
											view.setProgress(progress);
										}
									}
								});
							}
						}
					}).execute();
					if (response.getError() == null)
					{
						final JSONObject result = response.getResult();
						if (result != null)
						{
							// The data is set on the background thread; only the view reload is
							// posted to the UI thread.
							item.setData(result);
							runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									boolean isVideo = result.optBoolean("isVideo", false);
									if (isVideo)
									{
										view.loadJson(result).loadWithCallback(null);
									}
									else
									{
										view.loadJsonSized(result, mediaSize.width, mediaSize.height).loadWithCallback(null);
									}
								}
							});
						}
					}
					else
					{
						showError(response.getError().message);
					}
					// Pending delayed progress updates are dropped first, so none can reach the
					// view after hideProgress.
					handler.removeCallbacksAndMessages(null);
					handler.post(() -> view.hideProgress());
				}
				catch (Exception e)
				{
					// An exception here skips the handler cleanup and hideProgress above.
					showError(e.getLocalizedMessage());
				}
			}
		});
	}

	/**
	 * Inserting at childCount-1 keeps the add button last, since it was the last view added in
	 * onCreate.
	 */
	private void addMediaView(CustomImageView imageView)
	{
		imageView.setLayoutParams(createLayoutParams(mediaSpacing));
		imageListContainer.addView(imageView, imageListContainer.getChildCount() - 1);
	}
	/**
	 * MATCH_PARENT (-1) serves as a no-margin marker; any other value becomes the right margin.
	 * The size is always mediaSize.
	 */
	private LinearLayout.LayoutParams createLayoutParams(int spacing)
	{
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(mediaSize.width,
				mediaSize.height);
		if (spacing != LinearLayout.LayoutParams.MATCH_PARENT)
		{
			layoutParams.setMargins(0, 0, spacing, 0);
		}
		return layoutParams;
	}

	private void onMediaChanged()
	{
	}

	/**
	 * Closes the preview, then asks for confirmation. On yes, it requests server-side deletion by
	 * item id and shrinks the thumbnail to zero width before removing it.
	 */
	private View.OnClickListener createDeleteListener(final CustomImageView imageView,
			final AvatarItem item)
	{
		return new View.OnClickListener()
		{
			@Override
			public void onClick(View view1)
			{
				modalContainer.hidePreview(new ModalContainerView.PreviewListener()
				{
					@Override
					public void onPreviewHidden()
					{
					}

					@Override
					public void onPreviewAnimationEnd(CustomImageView animatedView)
					{
						DialogUtils.showConfirmDialogRes(getSelf(), R.string.delete_media_confirm_message,
								new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int which)
									{
										// The click listener is cleared first, so the shrinking
										// thumbnail cannot reopen the preview.
										imageView.setOnClickListener(null);
										ApiService.startDeleteMedia(getSelf(), item.id);
										ViewAnimations.animateWidth(imageView, imageView.getWidth(), 0, new AnimatorListenerAdapter()
										{
											@Override
											public void onAnimationEnd(Animator animation)
											{
												removeFromList();
											}

											@Override
											public void onAnimationCancel(Animator animation)
											{
												removeFromList();
											}

											// Called on both animation end and cancel, so the item
											// and its view are removed either way.
											private void removeFromList()
											{
												mediaItems.remove(item);
												imageListContainer.removeView(imageView);
											}
										});
										onMediaChanged();
									}
								});
					}
				});
			}
		};
	}

	/**
	 * The camera is released only while the modal is open, since that is the only time it runs.
	 */
	@Override
	protected void onPause()
	{
		boolean isModalOpen = modalContainer.isOpen();
		if (isModalOpen)
		{
			cameraView.pausePreview(isModalOpen);
			cameraView.releaseCamera();
		}
		super.onPause();
	}

	/**
	 * Loads the selected picture for cropping only when the modal is still open.
	 */
	@Override
	public void onImageSelected(File picture)
	{
		if (modalContainer.isOpen())
		{
			modalContainer.loadCropImage(picture);
		}
	}

	/**
	 * Restarts the camera preview after a cancelled pick, but only while the modal is open.
	 */
	@Override
	public void onImagePickCancelled()
	{
		boolean isModalOpen = modalContainer.isOpen();
		if (isModalOpen)
		{
			cameraView.startPreview(isModalOpen);
		}
	}

	/**
	 * Back closes an open modal first; only with the modal closed does it go through the discard
	 * check.
	 */
	@Override
	public void onBackPressed()
	{
		if (modalContainer.isOpen())
		{
			hideModal();
		}
		else
		{
			if (hasUnsavedContent())
			{
				confirmDiscard();
			}
			else
			{
				super.onBackPressed();
			}
		}
	}

	/**
	 * Prefilled texts count too, so editing an existing thread with a title always asks before
	 * closing, even if nothing changed.
	 */
	private boolean hasUnsavedContent()
	{
		return !TextUtils.isEmpty(messageInput.getText()) ||
				!TextUtils.isEmpty(titleInput.getText()) ||
				mediaItems.size() > 0;
	}

	private void confirmDiscard()
	{
		DialogUtils.showConfirmDialogRes(this, R.string.are_you_sure, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				discardAndFinish();
			}
		});
	}

	/**
	 * Cancel and the discard confirmation both end here.
	 */
	private void discardAndFinish()
	{
		setResult(Activity.RESULT_CANCELED);
		finish();
	}

	/**
	 * Can be called from executor threads, so the dialog is posted to the UI thread and skipped
	 * once the activity is finishing.
	 */
	private void showError(final String message)
	{
		if (isFinishing() == false)
		{
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					DialogUtils.showMessage(getSelf(), message);
				}
			});
		}
	}
}
