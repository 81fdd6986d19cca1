/*
 * Shows the comments of one forum thread, or the replies under one parent comment, in a list with
 * a composer bar for text, emoji reactions and camera images. Arguments or saved state supply the
 * thread JSON: onCreate reads them, onCreateView builds the composer, toolbar and image strip, and
 * onActivityCreated wires the CommentListAdapter and registers a broadcast receiver for comment
 * and thread events. Sending inserts a local pending comment into the adapter and posts it on the
 * shared single executor. The server's comment then replaces the pending one, or the pending one
 * is flagged for retry. Captured images upload at once and are tracked in pendingImages, and
 * unsent text and images are cached per thread on destroy and restored on the next fresh create.
 */
package com.garralix.android.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.view.ViewCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.garralix.android.CraftApplication;
import com.garralix.android.R;
import com.garralix.android.activities.BaseActivity;
import com.garralix.android.activities.CollectionItemsActivity;
import com.garralix.android.activities.ForumThreadCommentFormActivity;
import com.garralix.android.activities.ForumThreadCommentsListActivity;
import com.garralix.android.activities.ForumThreadEditActivity;
import com.garralix.android.activities.UserProfileActivity;
import com.garralix.android.common.JsonResponseUtils;
import com.garralix.android.common.LocalizedStrings;
import com.garralix.android.common.ResourceUtils;
import com.garralix.android.common.ScreenUtils;
import com.garralix.android.common.i18n.LocaleInfo;
import com.garralix.android.emojicon.EmojiGridView;
import com.garralix.android.emojicon.model.EmojiItem;
import com.garralix.android.http.ProgressListener2;
import com.garralix.android.http.api.Api;
import com.garralix.android.http.api.ApiCallback;
import com.garralix.android.http.api.ApiRequest;
import com.garralix.android.http.api.ApiResponse;
import com.garralix.android.http.api.Failure;
import com.garralix.android.http.api.HttpCallback;
import com.garralix.android.services.ApiService;
import com.garralix.android.util.AvatarUtils;
import com.garralix.android.util.BroadcastManagerHelper;
import com.garralix.android.util.CraftDataStore;
import com.garralix.android.util.ConditionalTask;
import com.garralix.android.util.DeviceUtils;
import com.garralix.android.util.DialogUtils;
import com.garralix.android.util.ErrorLogger;
import com.garralix.android.util.InputMethodUtils;
import com.garralix.android.util.IntentLauncher;
import com.garralix.android.util.LoadingOverlay;
import com.garralix.android.util.PermissionUtils;
import com.garralix.android.util.SessionManager;
import com.garralix.android.util.ToastUtils;
import com.garralix.android.util.ViewAnimations;
import com.garralix.android.util.ViewUtils;
import com.garralix.android.util.gcm.GcmNotifications;
import com.garralix.android.views.AvatarItem;
import com.garralix.android.views.EmojiconDialog;
import com.garralix.android.views.UserAvatarImageView;
import com.garralix.android.views.callbacks.CameraStateListener;
import com.garralix.android.views.callbacks.FinishCallback;
import com.garralix.android.views.callbacks.PictureListener;
import com.garralix.android.views.components.CameraImagePlaceholderView;
import com.garralix.android.views.components.CommentView;
import com.garralix.android.views.components.CustomCameraView;
import com.garralix.android.views.components.CustomImageView;
import com.garralix.android.views.components.IconTextView;
import com.garralix.android.views.components.ModalContainerView;
import com.garralix.android.views.holders.SubscribeViewHolder;
import com.garralix.android.views.lists.BaseRecyclerAdapter;
import com.garralix.android.views.lists.CommentListAdapter;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Several overridden hooks (onFileReady, onEmpty, getModalContainer, handleModalBackPress,
 * onLayoutUpdated) connect the modal camera and preview container to the host, while the
 * fragment's own fields hold the composer, image strip and list state.
 */
public class ForumThreadCommentsFragment extends FabFragment {

	/**
	 * Blocking overlay shown while a thread delete or a collection folder fetch is in flight, and
	 * dismissed in their callbacks.
	 */
	private LoadingOverlay loadingDialog;
	/**
	 * Read from the thread's "id" in readArguments, so it stays 0 when no thread was supplied. It
	 * keys the draft cache, the last-commented time, notification cancelling, the broadcast
	 * filters and every API call here.
	 */
	private long forumThreadId;
	/**
	 * Parent comment id when this list shows replies. newInstance passes -1 for the root list and
	 * readArguments falls back to 0. The toolbar title treats only -1 as the root list, while the
	 * receiver and the create request treat any value <= 0 as root.
	 */
	private long parentId;
	/**
	 * When greater than 0, the first load of the list scrolls to this comment instead of to new
	 * messages.
	 */
	private long commentIdToScroll;
	/**
	 * Draft text and image list taken from the SessionManager cache on a fresh create only, then
	 * applied to the composer in onCreateView.
	 */
	private androidx.core.util.Pair<String, List<AvatarItem>> restoredState;

	/**
	 * Current thread JSON. readArguments and onForumThreadUpdate both write "forumId" into it, so
	 * the object handed to the adapter and to launched activities carries the forum id.
	 */
	private JSONObject forumThread;
	/**
	 * Set inside the ConditionalTask registered in onCreate, and read by onCreateOptionsMenu and
	 * by header taps in onItemClick.
	 */
	boolean isOwner; // whether the current user is the author of the forum thread (not a comment)
	/**
	 * From the thread's "isPrivate" flag; hides the flag, delete and edit menu items and pads the
	 * toolbar avatar row.
	 */
	boolean isPrivate;

	private ModalContainerView modalContainer;
	private CustomCameraView cameraView;
	private Toolbar toolbar;
	private RecyclerView recyclerView;
	private View rootView;
	private TextInputEditText messageEditText;
	private CustomImageView profileImageView;
	private ViewGroup subscribeSwitchContainer;
	private AppBarLayout appBarLayout;

	private View buttonsContainer;
	private IconTextView smileButton;
	private FrameLayout toolbarAvatarsContainer;
	private IconTextView sendButton;
	private View sendButtonTouchFeedback;
	private IconTextView cameraButton;

	private CameraImagePlaceholderView addImageButton;

	private View imagesContainerLayout;
	private View commentBarInsetView;

	private View imagesContainer;
	private SwipeRefreshLayout swipeRefresh;

	private LinearLayout imageListContainer;

	private View snackbarContainer;

	/**
	 * Size of each image in the pending strip, derived from the inset spacing;
	 * createImageLayoutParams and the thumbnail loaders use it.
	 */
	private ViewUtils.Size imageSize;
	/**
	 * Right margin put after each pending thumbnail so they do not touch.
	 */
	private int imageSpacing;

	/**
	 * Padding of the modal container, adjusted for orientation, used to size camera and media
	 * previews.
	 */
	private ViewUtils.Size modalPadding;
	private CommentListAdapter commentsAdapter;
	private EmojiconDialog emojiPopup;
	private long forumId;
	/**
	 * Newest "created" time known for this thread. It rises with sent and pushed comments and is
	 * mirrored into SessionManager per thread id.
	 */
	private long lastCommentedTime;
	/**
	 * True while the send button is shown in place of the camera button. showSendButton and
	 * hideSendButton flip it only on a real change, and taps on the buttons container submit only
	 * while it is true.
	 */
	private boolean sendEnabled = false;
	/**
	 * The thread's "subject" object, consulted by isSubjectType.
	 */
	private JSONObject subject;

	/**
	 * Set in onPause and cleared in onResume; while true, notification cancelling, auto-scroll on
	 * pushed comments and scrollBy are skipped.
	 */
	private boolean paused;
	/**
	 * Guards against adding layoutListener twice, since onResume can run many times per view.
	 */
	private boolean layoutListening;
	private boolean keyboardVisible = false;
	/**
	 * Root height seen at the last global layout; 0 means nothing measured yet, so the first
	 * layout only records a height.
	 */
	private int lastLayoutHeight = 0;

	/**
	 * Images attached to the draft. Each has a thumbnail in imageListContainer ahead of
	 * addImageButton, which stays the last child, and clearImagesThen removes thumbnails by
	 * counting on that order.
	 */
	private List<AvatarItem> pendingImages = new ArrayList<>();
	/**
	 * Open height of the image strip, the thumbnail height plus the inset view's height; expand
	 * and collapse animations run between 0 and this value.
	 */
	private int imagesContainerHeight;
	private String languageTag;
	private boolean showHeader = true;
	private boolean requestFocus = false;

	/**
	 * Last collection folder fetched by a tap, reused without a request when the same folder id is
	 * tapped again.
	 */
	private JSONObject folder;

	/**
	 * Passes the row's avatar view when the holder is a comment row, so opening the profile can
	 * start from that view. Other holders get null, and the menu then opens the profile without a
	 * source view.
	 */
	private void onItemLongClick(JSONObject comment, int position, RecyclerView.ViewHolder holder) {
		if (CommentListAdapter.CommentViewHolder.class.isInstance(holder)) {
			CommentView commentRow = ((CommentListAdapter.CommentViewHolder) holder).getCommentRow();
			UserAvatarImageView profilePicture = commentRow.getProfilePicture();

			showCommentMenu(comment, profilePicture);
		} else {
			showCommentMenu(comment, (UserAvatarImageView) null);
		}
	}

	/**
	 * Returns true only when the thread has a subject and the given non-empty type equals the
	 * subject's "type"; a null or empty type, or a missing subject, gives false.
	 */
	public boolean isSubjectType(String type) {
		if (subject != null) {
			if (!TextUtils.isEmpty(type)) {
				return type.equals(subject.optString("type"));
			}
		}
		return false;
	}

	/**
	 * Root-list defaults: header shown, no keyboard focus, parent -1 and no comment to scroll to.
	 */
	public static ForumThreadCommentsFragment newInstance(JSONObject forumThread, long forumId) {
		return newInstance(forumThread, forumId, true, false, -1, -1);
	}

	public static ForumThreadCommentsFragment newInstance(JSONObject forumThread, long forumId,
			boolean showHeader, boolean requestFocus, long parentCommentId, long forumThreadCommentIdToScroll) {

		ForumThreadCommentsFragment fragment = new ForumThreadCommentsFragment();

		// A null thread leaves the fragment without arguments. onCreate then finishes the
		// activity.
		if (forumThread != null) {
			// Every key written here is read back by readArguments, and the language tag comes
			// from the thread's "forumLanguageTag".
			Bundle args = new Bundle(2);
			CraftDataStore.putForumThreadInBundle(args, forumThread);
			args.putLong("forumId", forumId);
			args.putString("languageTag", forumThread.optString("forumLanguageTag"));
			args.putLong("parentId", parentCommentId);
			args.putLong("forumThreadCommentIdToScroll", forumThreadCommentIdToScroll);
			args.putBoolean("showHeader", showHeader);
			args.putBoolean("requestFocus", requestFocus);
			fragment.setArguments(args);
		}
		return fragment;
	}

	/**
	 * Used for both the fragment arguments and the saved state. Missing keys fall back to forumId
	 * -1, parentId 0, no scroll target (-1), the default locale tag, header shown and no focus. If
	 * the bundle has no thread, none of the fields change.
	 */
	public void readArguments(Bundle args) {
		this.forumThread = CraftDataStore.getForumThreadFromBundle(args);

		if (this.forumThread != null) {
			subject = forumThread.optJSONObject("subject");
			forumId = args.getLong("forumId", -1);
			parentId = args.getLong("parentId", 0);
			commentIdToScroll = args.getLong("forumThreadCommentIdToScroll", -1);
			languageTag = args.getString("languageTag", LocaleInfo.getDefault().toString());
			showHeader = args.getBoolean("showHeader", true);
			requestFocus = args.getBoolean("requestFocus", false);
			
			if (forumThread != null) {
				forumThreadId = forumThread.optLong("id");
				try {
					// Writing "forumId" can only fail on a JSON error, which is logged instead of
					// stopping creation.
					forumThread.put("forumId", forumId);
				} catch (Exception e) {
					ErrorLogger.log(e);
				}
			}
		}
	}

	/**
	 * Saves the arguments plus the thread's id and its current JSON as a string, so a recreated
	 * fragment sees a thread that onForumThreadUpdate may have replaced, not the one it was first
	 * given.
	 */
	@Override
	public void onSaveInstanceState(Bundle args) {
		args.putAll(getArguments());
		args.putLong("forumThreadId", forumThread.optLong("id"));
		args.putString("forumThread", forumThread.toString());
		super.onSaveInstanceState(args);
	}

	/**
	 * Steps run in a fixed order: arguments first, the draft cache only on a fresh create, and
	 * saved state only as a second source for the thread. A thread still missing ends the activity
	 * with an error toast before any listener is registered.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		emojiPopup = new EmojiconDialog(getContext());
		loadingDialog = new LoadingOverlay(getContext());

		if (getArguments() != null) {
			readArguments(getArguments());
		}

		if (savedInstanceState == null) {
			// forumThreadId comes from the arguments read just above, so the cache lookup uses 0
			// when the arguments held no thread.
			restoredState = SessionManager.getCachedMediaList(forumThreadId);
		}

		// If the arguments held no thread, the saved state is tried next. onSaveInstanceState writes the
		// same keys there.
		if (forumThread == null && savedInstanceState != null) {
			readArguments(savedInstanceState);
		}

		if (forumThread == null) {
			Toast.makeText(getContext(), R.string.generic_error_message, Toast.LENGTH_LONG).show();
			getActivity().finish();
			return;
		}

		isPrivate = forumThread.optBoolean("isPrivate", false);

		// When the condition holds and a user is signed in, isOwner is computed by comparing the
		// thread's author with that user and the composer avatar is reloaded. The other branch
		// only reloads the avatar.
		registerListener(new ConditionalTask() {
			@Override
			public void onConditionTrue() {
				JSONObject user = SessionManager.getInstance().getUser();
				if (user != null) {
					if (forumThread != null) {
						isOwner = JsonResponseUtils.isAuthoredBy(forumThread, user);
					}
					AvatarUtils.loadCurrentUserAvatar(profileImageView);
				}
			}

			@Override
			public void onConditionFalse() {
				AvatarUtils.loadCurrentUserAvatar(profileImageView);
			}
		});

	}

	/**
	 * Private threads hide flag, delete and edit together. Otherwise owners lose only the flag
	 * item and other users lose delete and edit; isPrivate is false inside that branch, so passing
	 * it to setVisible hides the item.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_thread_comments_list, menu);
		if (isPrivate) {
			menu.findItem(R.id.action_flag).setVisible(false);
			menu.findItem(R.id.action_delete).setVisible(false);
			menu.findItem(R.id.action_edit).setVisible(false);
		} else {
			if (isOwner) {
				// hide flag option when current user is the author (not the author
				// of a comment)
				menu.findItem(R.id.action_flag).setVisible(isPrivate);
			} else {
				// hide delete and edit options when current user is not the author
				menu.findItem(R.id.action_delete).setVisible(isPrivate);
				menu.findItem(R.id.action_edit).setVisible(isPrivate);
			}
		}
	}

	/**
	 * Delete asks for confirmation, calls the delete endpoint, broadcasts the deletion and
	 * finishes the activity; its onComplete branch shows the response error when there is one.
	 * Flag shows a toast only on an error-free response, and edit opens the thread editor with
	 * request code 1009. The method returns false for every item.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		if (item.getItemId() == R.id.action_delete) {
			DialogUtils.showConfirmDialogRes(getActivity(), R.string.are_you_sure_you_want_to_delete,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

							loadingDialog.show();
							Api.getUncached("/api/secure/forum/thread/delete.json", "threadId", forumThreadId)
									.enqueue(new ApiCallback() {
										@Override
										public void onResponse(ApiResponse response) {
											loadingDialog.dismiss();

											BroadcastManagerHelper.triggerForumThreadDelete(getActivity(),
													forumThreadId);
											getActivity().finish();
										}

										@Override
										public void onComplete(ApiResponse response) {
											loadingDialog.dismiss();
											if (getActivity() != null) {
												if (response.getError() != null) {
													ToastUtils.showErrorToast(getActivity(), response.getError());
												} else {
													ToastUtils.showToastRes(getActivity(), R.string.error_message_favorite);
												}
											}
										}
									});

						}
					});
		} else if (item.getItemId() == R.id.action_flag) { // flag forum thread as inappropriate
			runOnActivity(new Runnable() {

				@Override
				public void run() {
					Api.getUncached("/api/secure/forum/thread/flag.json", "threadId", forumThreadId)
							.enqueue(new ApiCallback() {

								@Override
								public void onResponse(ApiResponse response) {
									if (response.getError() == null) {
										ToastUtils.showToastRes(getContext(), R.string.flagged);
									}
								}
							});
				}
			});
		} else if (item.getItemId() == R.id.action_edit) {
			ForumThreadEditActivity.startForThread(getSelf(), 1009, forumThread);
		}
		return false;
	}

	/**
	 * Inflates without a parent, then wires the composer, image strip, modal camera, toolbar and
	 * last-commenter avatars. A cached draft is restored only after the strip and its add button
	 * exist.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_forum_thread_comments_list, null);
		rootView.setFocusable(true);
		snackbarContainer = rootView.findViewById(R.id.snackbar_container);
		smileButton = (IconTextView) rootView.findViewById(R.id.smile_button);
		messageEditText = (TextInputEditText) rootView.findViewById(R.id.edit_text_message);
		// Runs once per view: the listener removes itself on its first pass while the activity is
		// live. If the localized hint is wider than the text area, it is cut with an end ellipsis.
		// Example: a 300 px hint in a 240 px field with 16 px padding on each side is cut to fit
		// 208 px.
		messageEditText.getViewTreeObserver()
				.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						Activity activity = getActivity();
						if (activity != null && !activity.isFinishing()) {
							ViewUtils.removeGlobalLayoutListener(messageEditText, this);
							CharSequence hint = LocalizedStrings.getString(R.string.message);
							float hintWidth = messageEditText.getPaint().measureText(hint.toString());
							float availableWidth = messageEditText.getMeasuredWidth()
									- messageEditText.getPaddingLeft() - messageEditText.getPaddingRight();
							if (hintWidth > availableWidth) {
								CharSequence ellipsizedText = TextUtils.ellipsize(hint, messageEditText.getPaint(),
										availableWidth, TextUtils.TruncateAt.END);
								messageEditText.setHint(ellipsizedText);
								messageEditText.requestLayout();
							}
						}

					}
				});
		setupSmileButton(rootView);
		profileImageView = (CustomImageView) rootView.findViewById(R.id.profile_image_comments_bar);
		profileImageView.removeTouchFeedback();
		AvatarUtils.loadCurrentUserAvatar(profileImageView);
		// Typing the first character swaps in the send button. Clearing the text swaps it back
		// only when pendingImages is empty, so an image-only comment can still be sent.
		messageEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (messageEditText.getText().length() > 0) {
					if (!sendEnabled) {
						showSendButton();
					}
				} else if (sendEnabled) {
					if (pendingImages.isEmpty()) { // there are no pending images (none are being uploaded), so we should show the camera button
						hideSendButton();
					}
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		buttonsContainer = rootView.findViewById(R.id.buttons_container);
		sendButton = (IconTextView) rootView.findViewById(R.id.send_button);

		sendButtonTouchFeedback = rootView.findViewById(R.id.send_button_touch_feedback);
		// The whole buttons container is the tap target, but it submits only while sendEnabled is
		// true; otherwise the tap is ignored.
		buttonsContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (sendEnabled) {
					submitComment();
				}
			}
		});

		cameraButton = (IconTextView) rootView.findViewById(R.id.camera_button);
		// With no images yet, the strip first animates open from 0 to imagesContainerHeight and
		// the camera opens when that ends. With images present, the camera opens at once. Both
		// paths go through focusCurrentView, which asks for camera permission first.
		cameraButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				runOnActivity(new Runnable() {
					public void run() {
						if (pendingImages.isEmpty()) { // if there are no previously added images, then expand the images container first
							ViewAnimations.animateHeight(
									imagesContainerLayout, 0, imagesContainerHeight,
									new AnimatorListenerAdapter() {
										@Override
										public void onAnimationEnd(Animator expanderAnimation) {
											focusCurrentView();
										}
									});
						} else {
							focusCurrentView();
						}
					}
				});
			}
		});

		swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
		recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
		recyclerView.setNestedScrollingEnabled(false);
		modalContainer = (ModalContainerView) rootView.findViewById(R.id.modal_container_view);
		modalContainer.setToolbarHeight(ViewUtils.getActionBarHeight(getActivity()));
		modalPadding = ViewUtils.getImageSizeForOrientation(getActivity(), modalContainer.getPadding());
		cameraView = new CustomCameraView(getActivity());
		cameraView.setMaxImageSize(1024);
		modalContainer.setupModalCameraPreview(modalPadding);
		// cameraListener receives capture, save and close events from this camera view for the
		// whole life of the fragment.
		cameraView.setCustomCameraViewListener(cameraListener);

		imageSpacing = ResourceUtils.getDimensionPixelSize(R.dimen.spacing_medium);

		imagesContainer = rootView.findViewById(R.id.images_container);
		imagesContainerLayout = rootView.findViewById(R.id.images_container_layout);
		commentBarInsetView = imagesContainerLayout.findViewById(R.id.comment_bar_inset_view);
		imageListContainer = (LinearLayout) rootView.findViewById(R.id.image_list_container);

		// The strip height adds the inset view's declared layout height, so that view needs a
		// fixed pixel height in the layout for the sum to be a real size.
		ViewUtils.Size commentBarInset = ViewUtils.getDefaultImageSize((Context) getActivity(),
				ResourceUtils.getDimensionPixelSize(R.dimen.spacing_inset));
		this.imageSize = commentBarInset;
		imagesContainerHeight = imageSize.height + commentBarInsetView.getLayoutParams().height;
		addImageButton = new CameraImagePlaceholderView(getActivity());
		addImageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				runOnActivity(new Runnable() {
					public void run() {
						focusCurrentView();
					}
				});
			}
		});

		this.imageSize = ViewUtils.getDefaultImageSize((Context) getActivity(),
				ResourceUtils.getDimensionPixelSize(R.dimen.spacing_inset));
		// Margin -1 gives the add button no right margin; it is added before any thumbnail and
		// stays last, because bindImageThumbnail inserts each new thumbnail ahead of it.
		imageListContainer.addView(addImageButton, createImageLayoutParams(-1));

		appBarLayout = (AppBarLayout) rootView.findViewById(R.id.app_bar_layout);
		// Ties the app bar's translation to the list's scrolling.
		ViewUtils.attachScrollTranslation(recyclerView, appBarLayout, false);
		ViewCompat.setElevation((View) appBarLayout, (float) ViewUtils.getToolbarElevation());

		toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
		if (toolbar != null) {
			ViewCompat.setElevation(toolbar, 0.0F);
			if (getActivity() instanceof BaseActivity) {
				if (forumThread != null) {
					String title;
					// A reply list is titled with the localized "replies" string in the forum's
					// language, falling back to the default locale and then to the app string if
					// that is empty. The root list uses the thread title. Any title beginning with
					// "tag." is shown blank.
					if (parentId != -1) {
						LocaleInfo locale = languageTag != null ? LocaleInfo.forLanguageTag(languageTag) : null;
						locale = locale == null ? LocaleInfo.getDefault() : locale;

						title = LocalizedStrings.getLocalizedString(locale, R.string.replies);
						if (TextUtils.isEmpty(title)) {
							title = LocalizedStrings.getString(R.string.replies);
						}
					} else {
						title = forumThread.optString("title");
					}
					if (title != null) {
						if (title.startsWith("tag.")) {
							title = "";
						}
					}

					((BaseActivity) getActivity()).setupToolbar(toolbar, title, true);
				}
			}
		}

		// Restores the draft text, then rebuilds a thumbnail for each cached image from its stored
		// upload JSON and reopens the strip when at least one image came back. Setting the text
		// also runs the text watcher, which shows the send button for non-empty text.
		if (restoredState != null) {
			messageEditText.setText(restoredState.first);
			if (restoredState.second != null) {
				pendingImages = restoredState.second;
				for (final AvatarItem item : pendingImages) {
					CustomImageView thumbnail = new CustomImageView(getActivity());
					thumbnail.loadJsonWithSize(item.data, imageSize)
							.clearLoadCallback();
					bindImageThumbnail(thumbnail, item);
				}

				if (pendingImages.size() > 0) {
					ViewAnimations.animateHeight(imagesContainerLayout, 0, imagesContainerHeight, null);
				}
			}
		}

		subscribeSwitchContainer = (ViewGroup) rootView.findViewById(R.id.subscribe_switch_container);

		if (forumThread != null) {
			// Draws up to five recent commenters, entries 4 down to 0, all aligned to the end of a
			// FrameLayout. Each entry i is pushed in by i × 12 dp, and entry 0 is added last, so
			// it sits on top at the edge. Example: with 36 dp avatars, entry 3 gets a 36 dp right
			// margin, and neighbours overlap by 24 dp.
			int primaryAvatarSize = ScreenUtils.dpToPx(getContext(), 36);
			int avatarMargin = ScreenUtils.dpToPx(getContext(), 12);

			toolbarAvatarsContainer = (FrameLayout) toolbar.findViewById(R.id.toolbar_avatars_container);
			toolbarAvatarsContainer.setVisibility(View.VISIBLE);
			if (isPrivate) {
				int rightMargin = ResourceUtils.getDimensionPixelSize(R.dimen.spacing_inset);
				toolbarAvatarsContainer.setPadding(0, 0, rightMargin, 0);
			}

			JSONArray lastCommentedBy = forumThread.optJSONArray("lastCommentedBy");
			if (lastCommentedBy != null) {
				for (int i = 4; i > -1; i--) {
					JSONObject user = lastCommentedBy.optJSONObject(i);
					if (user != null) {
						CustomImageView profileImageView = new CustomImageView(getContext());
						profileImageView.setBackgroundResource(R.drawable.rounded_picture_background_placeholder);
						AvatarUtils.loadAvatar(profileImageView, user, primaryAvatarSize, primaryAvatarSize, true);
						FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(primaryAvatarSize, primaryAvatarSize, Gravity.END);
						if (i > 0) {
							lp.rightMargin = i * avatarMargin;
						}
						toolbarAvatarsContainer.addView(profileImageView, lp);
					}
				}
			}

		}

		return rootView;
	}

	/**
	 * A missing thread here ends the activity with a not-found toast before the adapter is built,
	 * so the rest of the method can assume a thread.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (forumThread == null) {
			ToastUtils.showToastRes(getActivity().getApplicationContext(), R.string.item_not_found);
			getActivity().finish();
			return;
		}

		// The adapter receives the value stored before this update. Example: stored 1000 and
		// thread lastCommented 1500 stores 1500, but the adapter still gets 1000. A thread without
		// the field (-1) stores 0.
		long lastCommentedAt = SessionManager.getInstance().getLastCommentedAt(Long.valueOf(forumThreadId));

		lastCommentedTime = forumThread.optLong("lastCommented", -1);
		if (lastCommentedTime > lastCommentedAt) {
			SessionManager.getInstance().setLastCommentedAt(Long.valueOf(forumThreadId), lastCommentedTime);
		} else if (lastCommentedTime == -1) {
			SessionManager.getInstance().setLastCommentedAt(Long.valueOf(forumThreadId), 0);
		}

		commentsAdapter = new CommentListAdapter(recyclerView, swipeRefresh, forumThreadId, forumThread, showHeader,
				lastCommentedAt, parentId);
		// The subscribe row label uses the app's current locale, not the forum's language tag.
		String subscribeLabel = LocalizedStrings.getLocalizedString(CraftApplication.requireInstance().getCurrentLocale(), R.string.subscribe_to_notifications);
		commentsAdapter.setSubscribeSwitchListener(new SubscribeViewHolder.SubscribeRowAdder(subscribeSwitchContainer, recyclerView, forumThreadId, "forum_thread", subscribeLabel));
		// Reply taps on a row open the emoji picker to add a reaction, and reaction chips toggle
		// that reaction. A row tap opens the reply list under the comment itself when it has
		// sub-comments, or under its parent otherwise.
		commentsAdapter.setCommentRowListener(new CommentView.CommentRowListener() {
			@Override
			public void onReplyClick(JSONObject comment, CommentView commentRow) {
				showEmojiPicker(comment);
			}

			@Override
			public void onReactionClick(final JSONObject comment, CommentView commentRow, final String reaction) {
				runOnActivity(new Runnable() {
					public void run() {
						toggleReaction(comment, reaction);
					}
				});
			}

			@Override
			public void onCommentClick(JSONObject comment) {
				long commentId;
				if (comment.optInt("subCommentCount") > 0) {
					commentId = comment.optLong("id");
				} else {
					commentId = comment.optLong("parentId");
				}
				ForumThreadCommentsListActivity.startWithThreadParent(getActivity(), forumThread, -1, languageTag, requestFocus, commentId);
			}
		});

		commentsAdapter.setErrorRetryListener(new CommentListAdapter.ErrorRetryListener() {
			@Override
			public void onErrorRetry(JSONObject comment, List<AvatarItem> avatars, int commentIndex) {
				showRetryDialog(comment, avatars, commentIndex);
			}
		});

		// Opens the comment form as a reply to the tapped comment's id within this thread.
		commentsAdapter.setReplyClickListener(new CommentListAdapter.ReplyClickListener() {
			@Override
			public void onReplyClick(JSONObject comment, long commentId, View reply) {
				ForumThreadCommentFormActivity.launch(getSelf(), forumThreadId, commentId);
			}
		});

		commentsAdapter.setSubCommentClickListener(new CommentView.SubCommentClickListener() {});

		// Long presses go to onItemLongClick, which passes along the row's avatar when there is
		// one.
		commentsAdapter.setOnItemLongClickListener((BaseRecyclerAdapter.OnItemLongClickListener)(comment, index, holder) -> {
			onItemLongClick(comment, index, holder);
		});

		// Dispatches on the item's "type". Craft items open directly, and collection items open
		// their folder, fetched unless it is the cached one. Forum comments open the editor for
		// the user's own comment, the retry dialog if it failed to send, or the comment menu for
		// other users. The thread header opens the editor only for the owner. An empty type does
		// nothing.
		commentsAdapter.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(JSONObject data, int position, RecyclerView.ViewHolder holder) {
				String type = data.optString("type");
				boolean emptyType = TextUtils.isEmpty(type);
				if (!emptyType) {
					if (type.equals("craft_item")) {
						IntentLauncher.openVerticalObject(getActivity(), data);
					} else if (type.equals("collection_item")) {
						long folderId = data.optLong("folderId", -1);
						if (folderId > 0) {
							if (folder != null && folder.optLong("id") == folderId) {
								CollectionItemsActivity.startFromFragment(getSelf(), folder);
							} else {
								loadingDialog.show();
								Api.getUncached("/api/secure/collection/folder/get.json", "id", folderId)
								.enqueue(new ApiCallback() {
									@Override
									public void onResponse(ApiResponse response) {
										loadingDialog.dismiss();
										final JSONObject folder = response.getResult();
										if (folder != null) {
											ForumThreadCommentsFragment.this.folder = folder;
											CollectionItemsActivity.startFromFragment(getSelf(), folder);
										}
									}

									@Override
									public void onComplete(ApiResponse response) {
										loadingDialog.dismiss();
										DialogUtils.showRequestError(getContext(), response.getError());
									}
								});
							}
						}
					} else if (type.equals("forum_comment")) {
						long id = data.optLong("id", 0);
						if (id > 0) {
							JSONObject user = SessionManager.getInstance().getUser();
							if (JsonResponseUtils.isAuthoredBy(data, user)) {
								// emptyType is false inside this branch, so a comment without
								// "errorFlag" counts as sent and opens the editor.
								boolean errorFlag = data.optBoolean("errorFlag", emptyType);
								if (!errorFlag) {
									ForumThreadCommentFormActivity.launchEdit(getSelf(), data, forumThreadId, parentId);
								} else {
									showRetryDialog(data, null, position);
								}
							} else {
								if (CommentListAdapter.CommentViewHolder.class.isInstance(holder)) {
									CommentView commentRow = ((CommentListAdapter.CommentViewHolder) holder).getCommentRow();
									UserAvatarImageView profilePicture = commentRow.getProfilePicture();

									showCommentMenu(data, profilePicture);
								} else {
									showCommentMenu(data, (UserAvatarImageView) null);
								}
							}
						}
					} else if (type.equals("forum_thread")) {
						if (isOwner) {
							long id = data.optLong("id", 0);
							if (id > 0) {
								ForumThreadEditActivity.startForThread(getSelf(), 1009, data);
							}
						}
					}
				}
			}
		});
		// After a load, if a target comment was given, the list scrolls to it. Otherwise, when the
		// page size is over 20 and the list is not at the bottom, it scrolls to new messages or
		// the bottom. Each scroll is posted 100 ms later, so it runs on a later pass of the main
		// loop than the adapter change.
		commentsAdapter.setListener(new BaseRecyclerAdapter.ListStateListener() {
			@Override
			public void onLoadStart() {

			}

			@Override
			public void onEmptyChanged(boolean success) {
				if (commentIdToScroll > 0) {
					recyclerView.postDelayed(new Runnable() {
						@Override
						public void run() {
							commentsAdapter.scrollToComment(commentIdToScroll);
						}
					}, 100);
				} else {
					if (commentsAdapter.getPageSize() > 20) {
						recyclerView.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (commentsAdapter.isNotAtBottom()) {
									commentsAdapter.scrollToNewMessagesOrBottom();
								}
							}
						}, 100);
					}
				}
			}

			@Override
			public void onLoadFailure(Failure failure) {

			}
		});
		// Taps on images inside comments open the shared media viewer from the tapped view.
		commentsAdapter.setListener(new CommentListAdapter.ImageClickListener() {
			@Override
			public void onImageClick(JSONObject comment, JSONObject image, CustomImageView view, int index, int position) {
				showMediaViewer(image, view);
			}
		});

		// A stored value of -1 calls refresh(); any other value goes through onRefresh().
		if (lastCommentedAt == -1) {
			commentsAdapter.refresh();
		} else {
			commentsAdapter.onRefresh();
		}
		// Subscribes commentsReceiver to the forum comment, thread update and comment create,
		// update and delete actions; onDestroy unregisters it.
		BroadcastManagerHelper.registerReceiver(getActivity(), commentsReceiver,
				"com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_FORUM_COMMENT",
				"com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_FORUM_THREAD_UPDATE",
				"com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_COMMENT_CREATE",
				"com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_COMMENT_UPDATE",
				"com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_COMMENT_DELETE");

		// Posted so the focus request runs after the view is attached, letting the reply screen
		// open ready to type.
		if (requestFocus) {
			messageEditText.post(new Runnable() {
				@Override
				public void run() {
					messageEditText.requestFocus();
				}
			});
		}
	}

	/**
	 * Order matters here: the draft is saved from the composer before the adapter's callbacks are
	 * cancelled, and shutting the executor makes later camera button calls return early.
	 */
	@Override
	public void onDestroy() {
		BroadcastManagerHelper.unregisterReceiver(getActivity(), commentsReceiver);
		saveDraft();
		if (commentsAdapter != null) {
			commentsAdapter.cancelPendingCallbacks();
		}
		executor.shutdown();
		super.onDestroy();
	}

	/**
	 * Caches only when there is text or at least one image; with no images the list is stored as
	 * null. An empty composer writes nothing, so any earlier cache entry is left as it was.
	 */
	private void saveDraft() {
		if (!TextUtils.isEmpty(messageEditText.getText()) || pendingImages.size() > 0) {
			List<AvatarItem> mediaList = null;
			if (pendingImages.size() > 0) {
				mediaList = pendingImages;
			}
			SessionManager.cacheMediaList(forumThreadId, messageEditText.getText().toString(), mediaList);
		}
	}

	/**
	 * Last image list handed to a send; it keeps the items after pendingImages is reset to a new
	 * list.
	 */
	private List<AvatarItem> sentImages = new ArrayList<>();
	/**
	 * Makes setResultChanged set the activity result at most once.
	 */
	private boolean resultSet = false;

	/**
	 * Does nothing when both text and images are empty. With images, the strip collapses and
	 * empties first and the comment is posted from the clear callback. The local list keeps the
	 * items, because clearImagesThen assigns pendingImages a new list rather than emptying the old
	 * one.
	 */
	private void submitComment() {
		if (!TextUtils.isEmpty(messageEditText.getText()) || !pendingImages.isEmpty()) {
			runOnActivity(new Runnable() {
				@Override
				public void run() {
					final String text = messageEditText.getText().toString();
					if (!pendingImages.isEmpty()) {
						sentImages = pendingImages;
						final List<AvatarItem> pending = sentImages;
						clearImagesThen(new ImagesClearedCallback() {
							@Override
							public void onCleared() {
								postComment(text, pending);
							}
						});
					} else {
						postComment(text, null);
					}
				}
			});
		}
	}

	/**
	 * Builds a local comment with the user, message, parent, current time and language, then
	 * clears the composer and adds it as a pending row. putOpt leaves out a null message. Any JSON
	 * error is logged and nothing is sent.
	 */
	private void postComment(String text, List<AvatarItem> avatarItems) {
		final JSONObject comment;
		try {
			comment = new JSONObject();
			messageEditText.setText("");
			comment.put("user", SessionManager.getInstance().getUser());
			comment.putOpt("message", text);
			comment.put("parentId", parentId);
			comment.put("created", new Date().getTime());
			comment.put("language", languageTag);
			rootView.requestFocus();

			// The returned index is the slot the server comment later replaces, or the slot marked
			// failed.
			final int commentIndex = commentsAdapter.addPendingComment(comment, avatarItems);
			commentsAdapter.scrollToBottom();

			// Removing before re-posting keeps fast repeated sends to one keyboard hide, 300 ms
			// after the last.
			messageEditText.removeCallbacks(hideKeyboardRunnable);
			messageEditText.postDelayed(hideKeyboardRunnable, 300);

			sendCommentRequest(comment, commentIndex, text, avatarItems);

		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	/**
	 * The request is queued on the application's single executor. mediaIds is an empty string
	 * without images, and parentId is sent only when positive, else null. The response swaps the
	 * pending row at commentIndex for the server comment, raises lastCommentedTime if newer, marks
	 * the result and broadcasts the creation. onComplete flags the local comment and redraws it,
	 * and item taps and showRetryDialog read that flag.
	 */
	private void sendCommentRequest(final JSONObject comment, final int commentIndex, final String text,
			final List<AvatarItem> avatarItems) {
		CraftApplication.singleExecutor.submit(new Runnable() {
			@Override
			public void run() {
				Object ids;
				if (avatarItems == null || avatarItems.isEmpty()) {
					ids = "";
				} else {
					ids = AvatarItem.collectIds(avatarItems);
				}

				Api.post("/api/secure/forum/thread/comment/create.json", "threadId", forumThreadId,
						"parentId", parentId > 0 ? Long.valueOf(parentId) : null, "message", text, "mediaIds", ids)
						.enqueue(new HttpCallback() {
					@Override
					public void onResponse(ApiResponse response) {
						SessionManager.rememberCraftItemSubject(response.getResult());
						try {
							commentsAdapter.cancelPending(comment);
							JSONObject newComment = response.getResult();
							long createdAt = newComment.optLong("created");
							if (createdAt > lastCommentedTime) {
								lastCommentedTime = createdAt;
								SessionManager.getInstance().setLastCommentedAt(Long.valueOf(forumThreadId), createdAt);
							}

							commentsAdapter.setItemAt(newComment, commentIndex);
							setResultChanged();
							// This fragment's own receiver also gets this broadcast; in a root
							// list it acts only on comments whose parentId is above 0.
							BroadcastManagerHelper.triggerCommentCreate(getActivity(), forumThreadId, newComment);
						} catch (Exception e) {
							ErrorLogger.log(e);
						}
					}

					@Override
					public void onComplete(ApiResponse response) {
						try {
							comment.put("errorFlag", true);
							commentsAdapter.refreshItem(commentIndex);
						} catch (JSONException e) {
							ErrorLogger.log(e);
						}
					}

					@Override
					public void onRequest(ApiRequest request) {
					}
				});
			}
		});
	}

	/**
	 * Handles broadcasts only for this thread's id; events for other threads fall through every
	 * check without effect.
	 */
	private BroadcastReceiver commentsReceiver = new BroadcastManagerHelper.ActionReceiver() {

		// The snackbar action drops any queued scroll and schedules a new one 300 ms later.
		private View.OnClickListener seeCommentListener = new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				recyclerView.removeCallbacks(refreshRunnable);
				recyclerView.postDelayed(refreshRunnable, 300);
			}
		};
		// When the thread's subject is a craft item, records that item's id with SessionManager on
		// each comment event.
		private void rememberCraftItem() {
			if (isSubjectType("craft_item")) {
				SessionManager.addCraftItemId(Long.valueOf(subject.optLong("id")));
			}
		}

		// Only a root list reacts, and only to replies, which are added under their parent row.
		// Root-level creates are not inserted here.
		@Override
		public void onCommentCreate(final long threadId, final JSONObject commentJson) {
			if (forumThreadId == threadId) {
				rememberCraftItem();
				long parentCommentId = commentJson.optLong("parentId", 0);
				if (parentId <= 0) { // this list shows the root comments
					if (parentCommentId > 0) {
						commentsAdapter.addOrRemoveSubComment(commentJson, parentCommentId, false);
					}
				}
			}
		}

		// In a root list, replies update their parent's sub-comments. Otherwise the row is updated
		// when the comment is root-level or belongs to this list's parent. Example: with parentId
		// 42, a comment with parentId 42 is updated and one with parentId 7 is ignored.
		@Override
		public void onCommentUpdate(final long threadId, final JSONObject commentJson) {
			if (forumThreadId == threadId) {
				rememberCraftItem();
				long parentCommentId = commentJson.optLong("parentId", 0);
				if (parentId <= 0 && parentCommentId > 0) {
					commentsAdapter.addOrRemoveSubComment(commentJson, parentCommentId, false);
				} else if (parentCommentId <= 0 || parentCommentId > 0 && parentCommentId == parentId) {
					commentsAdapter.updateComment(commentJson, false);
				}
			}
		}

		// Uses the same routing as updates, but removes: sub-comments are dropped from their
		// parent row, and matching comments are removed from the list by id.
		@Override
		public void onCommentDelete(final long threadId, final JSONObject commentJson) {
			if (forumThreadId == threadId) {
				rememberCraftItem();
				long parentCommentId = commentJson.optLong("parentId", 0);
				if (parentId <= 0 && parentCommentId > 0) {
					commentsAdapter.addOrRemoveSubComment(commentJson, parentCommentId, true);
				} else if (parentCommentId <= 0 || parentCommentId > 0 && parentCommentId == parentId) {
					commentsAdapter.removeComment(commentJson.optLong("id"));
				}
			}
		}

		// Handles a pushed comment for this thread. A visible list at the bottom gets a delayed
		// scroll; otherwise a snackbar names the sender and offers to jump there. The comment is
		// then added under its parent or as a new row, the last-commented time is stored, and the
		// notification is marked read and cancelled. Bad JSON or any other error is logged.
		@Override
		public void onForumComment(Intent intent) {
			try {
				// This local shadows the field, hence the qualified name in the comparison below.
				long forumThreadId = intent.getLongExtra("forumThreadId", -1);
				String gcmCollapseKey = intent.getStringExtra("collapseKey");

				if (ForumThreadCommentsFragment.this.forumThreadId == forumThreadId) {
					// Forum comment received, load it into the comment list
					String forumThreadCommentStr = intent.getStringExtra("forumThreadComment");
					JSONObject comment = new JSONObject(forumThreadCommentStr);
					long parentCommentId = comment.optLong("parentId", 0);
					if (commentsAdapter.isScrolledToBottom() && !paused) {
						recyclerView.removeCallbacks(refreshRunnable);
						recyclerView.postDelayed(refreshRunnable, 300);
					} else {
						JSONObject user = comment.optJSONObject("user");
						if (user != null) {
							// A duration of 0 is Snackbar.LENGTH_LONG.
							Snackbar snackbar = Snackbar.make(snackbarContainer, LocalizedStrings.getString(R.string.new_message_from, user.optString("username")), 0);
							snackbar.setAction(R.string.see_comment, seeCommentListener);
							snackbar.show();
						}
					}
					if (parentCommentId > 0) {
						commentsAdapter.addSubComment(comment, parentCommentId);
					} else {
						commentsAdapter.addPendingComment(comment, null);
					}

					lastCommentedTime = comment.optLong("created");
					SessionManager.getInstance().setLastCommentedAt(Long.valueOf(ForumThreadCommentsFragment.this.forumThreadId), lastCommentedTime);
					markNotificationRead(gcmCollapseKey);
					clearNotification();

					BroadcastManagerHelper.triggerUnreadForumThreadsIfChanged(getContext(), ForumThreadCommentsFragment.this.forumThreadId);
					recordThreadView();
				}
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
		}

		// Replaces the thread JSON with the broadcast copy, puts forumId back into it and redraws
		// the header. The title is compared with the old copy before the replacement, so the bar
		// is retitled only on a real change.
		@Override
		public void onForumThreadUpdate(Intent intent, long threadId) {
			try {
				if (threadId == forumThreadId) {
					String forumThreadStr = intent.getStringExtra("forumThread");
					JSONObject forumThread = new JSONObject(forumThreadStr);
					// Update the action bar title in case it has changed
					if (!forumThread.optString("title").equals(ForumThreadCommentsFragment.this.forumThread.optString("title"))) {
						((BaseActivity) getActivity()).setTitle(forumThread.optString("title"));
					}
					ForumThreadCommentsFragment.this.forumThread = forumThread;
					ForumThreadCommentsFragment.this.forumThread.put("forumId", forumId);
					commentsAdapter.populateSubject(ForumThreadCommentsFragment.this.forumThread, true);
					commentsAdapter.notifyItemChanged(0); // index 0 is the thread header
				}
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
		}
	};

	/**
	 * Shared by pushed comments and the snackbar action; it scrolls only when the list is not
	 * already at the bottom.
	 */
	private Runnable refreshRunnable = new Runnable() {
		@Override
		public void run() {
			if (commentsAdapter.isNotAtBottom()) {
				commentsAdapter.scrollToBottom();
			}
		}
	};

	/**
	 * Margin -1 means no margin, used for the add button; thumbnails pass imageSpacing as their
	 * right margin.
	 */
	private LinearLayout.LayoutParams createImageLayoutParams(int margin) {
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(imageSize.width, imageSize.height);
		if (margin != -1) {
			layoutParams.setMargins(0, 0, margin, 0);
		}
		return layoutParams;
	}

	/**
	 * Capture start and close both hide the camera modal. A processed picture is added once its
	 * save finishes without error, and the send button appears as soon as a picture is ready. A
	 * saved photo with a bitmap is added at once with its own max size, and capture errors are
	 * ignored.
	 */
	private CustomCameraView.CaptureCallback cameraListener = new CustomCameraView.CaptureCallback() {
		@Override
		public void onCaptureStart() {
			hideCameraModal();
		}

		@Override
		public void onPictureReady(CustomCameraView.PictureCapture capture) {
			capture.addListener(new PictureListener() {

				@Override
				public void onPictureProcessed(CustomCameraView.PictureSaveTask pictureSaveTask,
						CustomCameraView.PictureBitmapTask pictureBitmapTask, Throwable parserError) {
					if (parserError == null) {
						pictureSaveTask.addListener(new CameraStateListener() {
							@Override
							public void onFinishSavingPictureBitmap(File smallFile, Uri smallFileUri, Bitmap bitmap,
									boolean rotateBitmap, Exception error, long request) {
								if (error == null) {
									addImage(smallFile, smallFileUri, null);
								}
							}
						});

					}
				}
			});
			showSendButton();
		}

		@Override
		public void onPhotoSaved(File smallFile, Uri smallFileUri, Bitmap bitmap, int previewWidth, int previewHeight,
				int maxSize) {
			addImage(smallFile, smallFileUri, bitmap, maxSize);
			showSendButton();
		}

		@Override
		public void onCaptureError(Exception captureError) {
		}

		@Override
		public void onClose() {
			hideCameraModal();
		}
	};

	/**
	 * A file is loaded into the crop view only while the modal is open; otherwise it is dropped.
	 */
	@Override
	public void onFileReady(Uri image, File file, boolean isVideo) {
		if (modalContainer.isOpen()) {
			modalContainer.loadCropImage(file);
		}
	}

	/**
	 * Pauses the camera only while the modal is open; modalOpen is true whenever the call is made.
	 */
	@Override
	public void onEmpty() {
		boolean modalOpen = modalContainer.isOpen();
		if (modalOpen) {
			cameraView.setCameraPaused(modalOpen);
		}
	}

	/**
	 * After a grant from the system dialog, the camera open is tried again; any denial leaves the
	 * modal closed.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (PermissionUtils.allGranted(grantResults)) {
			focusCurrentView();
		}
	}

	/**
	 * The modal opens only when every camera permission is granted, with the camera view anchored
	 * on the add button. Hiding the preview hides the keyboard, moves focus to the root and pauses
	 * the camera, and its close button runs hideCameraModal so the strip and buttons follow.
	 */
	public void focusCurrentView() {
		PermissionUtils.requestCameraPermissions(getActivity(), new FinishCallback() {
			@Override
			public void onFinish(Object result) {
				onPermissionResult((PermissionUtils.PermissionResult) result);
			}

			public void onPermissionResult(PermissionUtils.PermissionResult result) {
				if (result.isAllGranted()) {
					modalContainer.setVisibility(View.VISIBLE);
					modalContainer.showWithListeners(addImageButton, cameraView, new ModalContainerView.PreviewListener() {
						@Override
						public void onPreviewHidden() {
							InputMethodUtils.hideKeyboard(getActivity().getWindow().getCurrentFocus());
							rootView.requestFocus();
							cameraView.hideImage();
							cameraView.onPause();
						}

						@Override
						public void onPreviewAnimationEnd(CustomImageView previewImage) {
							cameraView.setCameraPaused(true);
						}
					}, null, new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							hideCameraModal();
						}
					});
				}
			}

		});
	}

	/**
	 * Hides the preview and sets the container to GONE at the end of the animation, without
	 * touching the image strip or the buttons.
	 */
	private void hideModal() {
		modalContainer.hidePreview(new ModalContainerView.PreviewListener() {
			@Override
			public void onPreviewAnimationEnd(CustomImageView previewImage) {
				modalContainer.setVisibility(View.GONE);
			}

			@Override
			public void onPreviewHidden() {
			}
		});
	}

	/**
	 * After the preview closes, a strip that is open but holds no images collapses and the camera
	 * button returns when the collapse ends. In every other case the camera button is faded out.
	 */
	private void hideCameraModal() {
		modalContainer.hidePreview(new ModalContainerView.PreviewListener() {
			@Override
			public void onPreviewAnimationEnd(CustomImageView previewImage) {
				modalContainer.setVisibility(View.GONE);

				if ( pendingImages.size() <= 0 && imagesContainerLayout.getLayoutParams().height > 0) {
					ViewAnimations.animateHeight(imagesContainerLayout, imagesContainerHeight, 0, new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							showCameraButton();
						}
					});
				} else {
					hideCameraButton();
				}
			}

			@Override
			public void onPreviewHidden() {
			}
		});
	}

	/**
	 * Deleting first closes the preview, then asks for confirmation. On yes, the thumbnail stops
	 * taking taps, the server media delete starts, the result is marked changed and the thumbnail
	 * shrinks to zero width before removal.
	 */
	private View.OnClickListener buildDeleteListener(final CustomImageView thumbnail, final AvatarItem item) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				modalContainer.hidePreview(new ModalContainerView.PreviewListener() {
					@Override
					public void onPreviewAnimationEnd(CustomImageView previewImage) {

						DialogUtils.showConfirmDialogRes(getActivity(), R.string.delete_media_confirm_message,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										thumbnail.setOnClickListener(null);
										ApiService.startDeleteMedia(getActivity(), Long.valueOf(item.id));
										setResultChanged();
										ViewAnimations.animateWidth(thumbnail, thumbnail.getWidth(), 0,
												new AnimatorListenerAdapter() {

													@Override
													public void onAnimationCancel(Animator animation) {
														removeThumbnail();
													}

													@Override
													public void onAnimationEnd(Animator animation) {
														removeThumbnail();
													}

													// A cancelled Animator also calls onAnimationEnd, so
													// this flag keeps the item from being removed twice.
													private boolean removed;

													private void removeThumbnail() {
														if (removed) {
															return;
														}
														removed = true;
														pendingImages.remove(item);
														imageListContainer.removeView(thumbnail);
														// Removing the last image brings back the camera
														// button and collapses the strip; send is hidden as
														// well only when the text is empty.
														if (pendingImages.isEmpty()) {
															showCameraButton();
															ViewAnimations.animateHeight(imagesContainerLayout,
																imagesContainerHeight, 0, null);
															if (TextUtils.isEmpty(messageEditText.getText())) {
																hideSendButton();
															}
														}
													}

												});
									}
								});
					}

					@Override
					public void onPreviewHidden() {

					}
				});
			}
		};
	}

	@Override
	public ModalContainerView getModalContainer() {
		return modalContainer;
	}

	/**
	 * The flag is set before the superclass call so nothing later in the pause sees the fragment
	 * as active.
	 */
	@Override
	public void onPause() {
		paused = true;
		super.onPause();
	}

	/**
	 * Posted after a send and cancelled first, so only the latest send hides the keyboard.
	 */
	private Runnable hideKeyboardRunnable = new Runnable() {
		@Override
		public void run() {
			InputMethodUtils.hideKeyboard(messageEditText);
		}
	};

	/**
	 * paused is cleared before clearNotification, which skips its work while paused; the layout
	 * listener and view record follow on each resume.
	 */
	@Override
	public void onResume() {
		super.onResume();
		paused = false;
		clearNotification();
		registerLayoutListener();
		recordThreadView();
	}

	/**
	 * Runs the view request synchronously on the single executor so it keeps order with other
	 * queued calls; errors are only logged.
	 */
	public void recordThreadView() {
		CraftApplication.singleExecutor.submit(new Runnable() {
			@Override
			public void run() {
				try {
					Api.getUncached("/api/secure/forum/thread/view.json", "threadId", forumThreadId, "isPrivate", forumThread.optBoolean("isPrivate", false)).execute();
				} catch (Exception e) {
					ErrorLogger.log(e);
				}
			}
		});
	}

	/**
	 * Needs a positive thread id and an active fragment.
	 */
	private void clearNotification() {
		if (forumThreadId > 0 && !paused) {
			GcmNotifications.cancelForumThread(getContext(), forumThreadId);
		}
	}

	/**
	 * Skips when there is no view yet or the listener is already added; onDestroyView removes it.
	 */
	private void registerLayoutListener() {
		if (rootView != null) {
			if (layoutListening) {
				return;
			}
			rootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
			layoutListening = true;
		}

	}

	/**
	 * Ignored while paused, so keyboard layout changes do not move a list the user cannot see.
	 */
	public void scrollBy(final int pixels) {
		if (!paused) {
			recyclerView.scrollBy(0, pixels);
		}
	}

	public void onKeyboardHidden() {

	}

	/**
	 * Detects the soft keyboard from root height jumps over 150 px. Example: 1800 to 1100 is a 700
	 * px drop, so the list scrolls by 700 to keep its last rows in view; 1100 back to 1800 counts
	 * as hidden. A 40 px change is ignored, but the new height is still stored.
	 */
	private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
		@Override
		public void onGlobalLayout() {
			if (rootView != null) {
				int newHeight = rootView.getHeight();
				int diff = Math.abs(newHeight - lastLayoutHeight);
				if (lastLayoutHeight == 0 || diff <= 150) { // Same height
				} else if (lastLayoutHeight > newHeight) { // Keyboard up
					scrollBy(diff);
					keyboardVisible = true;
				} else if (lastLayoutHeight < newHeight) { // Keyboard hidden
					onKeyboardHidden();
					keyboardVisible = false;
				}
				lastLayoutHeight = newHeight;
			}

		}
	};

	@Override
	public void onDestroyView() {
		unregisterLayoutListener();
		super.onDestroyView();
	}

	private void unregisterLayoutListener() {
		if (layoutListening) {
			rootView.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
			layoutListening = false;
		}
	}

	/**
	 * Single-thread executor that queues camera button show and hide requests in call order;
	 * onDestroy shuts it down.
	 */
	private ExecutorService executor = Executors.newSingleThreadExecutor();

	/**
	 * Used when only a file and URI exist; passes 2 as the size argument of the upload.
	 */
	private void addImage(File smallFile, Uri smallFileUri, Bitmap bitmap) {
		addImage(smallFile, smallFileUri, bitmap, 2);
	}

	/**
	 * Shows the thumbnail at once from the bitmap, or loads it from the URI at strip size, adds
	 * the item and closes the camera with progress at 0. The upload then runs on the single
	 * executor. On success the item gets the server JSON and the thumbnail reloads from it on the
	 * UI thread; on failure an error dialog is shown.
	 */
	private void addImage(final File file, final Uri uri, Bitmap bitmap, final int imageSize) {
		final CustomImageView thumbnail = new CustomImageView(getActivity());
		final boolean fromBitmap = bitmap != null;
		if (bitmap != null) {
			thumbnail.setBitmap(bitmap);
		} else {
			thumbnail.loadUri(uri)
					.setLocalSize(this.imageSize.width, this.imageSize.height)
					.clearLoadCallback();
		}
		
		final AvatarItem item = new AvatarItem(thumbnail);
		pendingImages.add(item);
		// The item is added before the modal closes, so hideCameraModal sees a non-empty list and
		// keeps the strip open.
		hideCameraModal();
		thumbnail.showProgress();
		thumbnail.setProgress(0);

		final Handler handler = new Handler(Looper.getMainLooper());
		bindImageThumbnail(thumbnail, item);

		CraftApplication.singleExecutor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					ApiResponse response = Api.uploadFile(file, imageSize, new ProgressListener2() {
						// Throttles progress posts made through the handler. Each new update waits
						// 50 ms per already queued update, less the time since the last one,
						// clamped to 0 when negative or longer than that wait. Example: 2 queued
						// and the last 30 ms ago gives 100 − 30 = 70 ms. Thumbnails that began
						// from a bitmap are updated directly.
						int pendingCount = 0;
						long lastUpdateTime = 0;

						@Override
						public void onProgress(final int progress) {
							final boolean bitmapAvailable = fromBitmap;
							final Handler handlerRef = handler;
							final CustomImageView imageView = thumbnail;
							runIfActive((Runnable) () -> updateProgress(bitmapAvailable, handlerRef, imageView, progress));
						}

						private void updateProgress(boolean bitmapAvailable, final Handler handlerRef, final CustomImageView thumbnailRef, final int progress) {
							long currentTime = System.currentTimeMillis();
							long expectedDelay = pendingCount++ * 50;
							long delay = expectedDelay - (currentTime - lastUpdateTime);
							if (delay > expectedDelay || delay < 0) {
								delay = 0;
							}
							lastUpdateTime = currentTime;
							if (!bitmapAvailable) {
								handlerRef.postDelayed(() -> applyProgress(thumbnailRef, progress), delay);
							} else {
								thumbnailRef.setProgress(progress);
							}
						}

						private void applyProgress(CustomImageView thumbnailRef, int progress) {
							thumbnailRef.setProgress(progress);
							pendingCount--;
						}
					}).execute();

					if (response.getError() == null) {
						final JSONObject json = response.getResult();
						if (json != null) {
							setResultChanged();
							item.setData(json);

							if (getActivity() != null) {
								getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if (json.optBoolean("isVideo", false)) {
											thumbnail.loadJson(json)
													.clearLoadCallback();
										} else {
											thumbnail.loadJsonSized(json, ForumThreadCommentsFragment.this.imageSize.width,
													ForumThreadCommentsFragment.this.imageSize.height)
													.clearLoadCallback();
										}
									}
								});
							}
						}
					} else {
						runIfActive((Runnable) () -> showUploadError(response));
					}
					// Drops any queued progress posts so none lands after the progress indicator
					// is hidden.
					handler.removeCallbacksAndMessages(null);
					handler.post(() -> thumbnail.hideProgress());
				} catch (Exception e) {
					runIfActive((Runnable) () -> showException(e));
				}
			}

			private void showUploadError(ApiResponse response) {
				DialogUtils.showRequestError(getActivity(), response.getError());
			}

			private void showException(Exception e) {
				DialogUtils.showMessage((Context) getActivity(), (CharSequence) e.getLocalizedMessage());
			}
		});
	}
	
	/**
	 * A tap opens the preview only after the upload has set item.data, with a delete button and a
	 * looping player for videos. New thumbnails go just before the last child, the add button.
	 * Example: children [img1, add] become [img1, img2, add].
	 */
	private void bindImageThumbnail(final CustomImageView thumbnail, final AvatarItem item) {
		thumbnail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				final View.OnClickListener deleteListener = buildDeleteListener(thumbnail, item);

				if (item.data != null) {
					final boolean isVideo = item.data.optBoolean("isVideo");
					modalContainer.setPictureData(item.data, modalPadding, thumbnail.getDrawable());
					modalContainer.showWithListeners(thumbnail, null, new ModalContainerView.PreviewListener() {
						@Override
						public void onPreviewAnimationEnd(CustomImageView previewImage) {
							if (isVideo) {
								previewImage.setVideoLoop(isVideo);
								previewImage.play();
							}
						}

						@Override
						public void onPreviewHidden() {
						}
					}, deleteListener, new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							hideCameraModal();
						}
					});
				}
			}
		});
		thumbnail.setLayoutParams(createImageLayoutParams(imageSpacing));

		imageListContainer.addView(thumbnail, imageListContainer.getChildCount() - 1);
	}

	/**
	 * Does nothing when already shown. It cancels any running scale, grows the send button from 0
	 * to 1 over 200 ms, then shows its touch feedback and hides the composer avatar, and fades out
	 * the camera button.
	 */
	private void showSendButton() {
		if (!sendEnabled) {
			sendEnabled = true;
			sendButton.animate().setListener(null).cancel();
			ViewAnimations.scaleTo(sendButton, 0.0F, 1.0F, 200, new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					sendButton.animate().setListener(null);
					sendButtonTouchFeedback.setVisibility(View.VISIBLE);
					profileImageView.setVisibility(View.GONE);
				}
			});
			hideCameraButton();
		}
	}

	/**
	 * The avatar returns at once, while the send button and its feedback are set GONE only when
	 * the 200 ms shrink ends.
	 */
	private void hideSendButton() { // and show camera button
		if (sendEnabled) {
			sendEnabled = false;
			profileImageView.setVisibility(View.VISIBLE);
			sendButton.animate().setListener(null).cancel();
			ViewAnimations.scaleTo(sendButton, 1.0F, 0.0F, 200, new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					sendButton.animate().setListener(null);
					sendButton.setVisibility(View.GONE);
					sendButtonTouchFeedback.setVisibility(View.GONE);
				}
			});
			showCameraButton();
		}
	}

	/**
	 * Skipped once onDestroy has shut the executor; otherwise queued behind earlier button changes
	 * and run through runIfActive.
	 */
	private void showCameraButton() {
		if (executor.isShutdown()) {
			return;
		}
		executor.submit(new Runnable() {
			@Override
			public void run() {
				runIfActive(new Runnable() {
					@Override
					public void run() {
						ViewAnimations.show(cameraButton);
					}
				});
			}
		});
	}

	/**
	 * Same queueing as showCameraButton, ending in a fade-out.
	 */
	private void hideCameraButton() {
		if (executor.isShutdown()) {
			return;
		}
		executor.submit(new Runnable() {
			@Override
			public void run() {
				runIfActive(new Runnable() {
					@Override
					public void run() {
						ViewAnimations.fadeOut(cameraButton);
					}
				});
			}
		});
	}

	/**
	 * Acts only when images exist, so the callback never runs for an empty list. After the strip
	 * collapses, the first N children are removed, leaving the add button, and pendingImages gets
	 * a new list so the old one stays intact for the caller.
	 */
	private void clearImagesThen(final ImagesClearedCallback callback) {
		if (pendingImages.size() > 0) {
			ViewAnimations.animateHeight(imagesContainerLayout, imagesContainerHeight, 0, new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					imageListContainer.removeViews(0, pendingImages.size());
					showCameraButton();
					pendingImages = new ArrayList<>();
					if (callback != null) {
						callback.onCleared();
					}
				}
			});
		}
	}

	private interface ImagesClearedCallback {
		void onCleared();
	}

	/**
	 * Returns true when the modal consumed the back press. With no images and a collapsed strip, a
	 * plain hide is enough; otherwise hideCameraModal also brings the strip and buttons into step.
	 */
	@Override
	public boolean handleModalBackPress() {
		boolean modalOpen = modalContainer.isOpen();
		if (modalOpen) {
			if (pendingImages.isEmpty() && imagesContainerLayout.getLayoutParams().height <= 0) {
				hideModal();
			} else {
				hideCameraModal();
			}
		} else {
			return super.handleModalBackPress();
		}
		return modalOpen;
	}

	/**
	 * Opens the shared preview from the tapped view and hides the keyboard once the opening
	 * animation ends; videos loop, and the close button uses the plain hideModal.
	 */
	private void showMediaViewer(final JSONObject media, CustomImageView imageView) {
		final boolean isVideo = media.optBoolean("isVideo", false);
		modalContainer.setPictureData(media, modalPadding, imageView.getDrawable());
		modalContainer.showWithListeners(imageView, null, new ModalContainerView.PreviewListener() {
			@Override
			public void onPreviewAnimationEnd(CustomImageView previewImage) {
				InputMethodUtils.hideKeyboard(getActivity().getWindow().getCurrentFocus());
				if (isVideo) {
					previewImage.setVideoLoop(isVideo);
					previewImage.play();
				}
			}

			@Override
			public void onPreviewHidden() {

			}
		}, null, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				hideModal();
			}
		});
	}

	/**
	 * The user's own comments get only the reaction and copy options. Others' comments add the
	 * flag option, plus open profile when the comment has a user object. The selection is matched
	 * by label in onCommentMenuSelected, because positions differ between the lists.
	 */
	public void showCommentMenu(final JSONObject comment, final UserAvatarImageView profilePicture) {
		String copyToClipboard = LocalizedStrings.getString(R.string.copy_to_clipboard);
		final String copyToClipboardString = copyToClipboard;
		final String profileString = LocalizedStrings.getString(R.string.open_user_profile);
		final String openProfile = profileString;
		final String replyString = LocalizedStrings.getString(R.string.add_a_reaction);
		final String flagAsInappropriate = LocalizedStrings.getString(R.string.flag_as_inappropriate);
		final String flagAsInappropriateString = flagAsInappropriate;

		String options[] = null;

		final String reply = replyString;
		final JSONObject commentUser = comment.optJSONObject("user");
		final JSONObject user = SessionManager.getInstance().getUser();
		boolean isOwnComment = JsonResponseUtils.isAuthoredBy(comment, user);

		if (isOwnComment) {
			// if user is the author, remove the open profile link and the
			// flag option, just leave the options 'reaction' and 'copy to clipboard'
			options = new String[] { replyString, copyToClipboard };
		} else {
			if (commentUser != null) {
				options = new String[] { replyString, flagAsInappropriate, copyToClipboard, profileString };
			} else {
				options = new String[] { replyString, flagAsInappropriate, copyToClipboard };
			}
		}

		final String[] optionsSnapshot = options;

		DialogUtils.showListDialog(getContext(), null, (dialog, which) -> {
			onCommentMenuSelected(reply, optionsSnapshot, comment, flagAsInappropriateString, copyToClipboardString, openProfile, profilePicture, commentUser, dialog, which);
		}, options);
	}

	/**
	 * Compares the chosen label with each option string. Reaction opens the emoji picker, flag
	 * calls the flag endpoint and toasts on response, and copy puts the message on the clipboard.
	 * Profile opens from the avatar view when one was passed, or as a plain activity otherwise.
	 */
	private void onCommentMenuSelected(String replyString, String[] options, JSONObject comment,
			String flagAsInappropriateString, String copyToClipboardString,
			String profileString, UserAvatarImageView profilePicture, JSONObject commentUser,
			DialogInterface dialog, int which) {

		if (replyString.equals(options[which])) {
			showEmojiPicker(comment);
		} else if (flagAsInappropriateString.equals(options[which])) { // flag comment as inappropriate
			runOnActivity(new Runnable() {
				public void run() {
					Api.getUncached("/api/secure/forum/thread/comment/flag.json", "commentId", comment.optLong("id"))
							.enqueue(new ApiCallback() {

								@Override
								public void onResponse(ApiResponse response) {
									ToastUtils.showToastRes(getContext(), R.string.flagged);
								}
							});
				}
			});
		} else if (copyToClipboardString.equals(options[which])) {
			DeviceUtils.copyToClipboard(getActivity(), comment.optString("message"));
			ToastUtils.showToastRes(getActivity(), R.string.copied_to_clipboard);
		} else if (profileString.equals(options[which])) {
			if (profilePicture != null) {
				IntentLauncher.openUserProfile(getActivity(), commentUser, profilePicture.getWidth(), profilePicture);
			} else {
				UserProfileActivity.open(getActivity(), commentUser);
			}
		}
	}

	/**
	 * Rebinds every row and resizes the modal preview after a layout change.
	 */
	@Override
	public void onLayoutUpdated(boolean wasVisible) {
		commentsAdapter.notifyDataSetChanged();

		modalContainer.refreshPreviewSize();
	}

	/**
	 * Marks the pushed notification read by user id and collapse key; a returned unreadCount is
	 * broadcast so badge counts can update.
	 */
	public void markNotificationRead(String gcmCollapseKey) {
		Api.getUncached("/api/secure/notification/read.json",
				"userId", SessionManager.getInstance().getUserIdString(),
				"collapseKey", gcmCollapseKey)
				.enqueue(new ApiCallback() {
					@Override
					public void onResponse(ApiResponse response) {
						try {
							JSONObject result = response.getResult();
							if (result != null) {
								BroadcastManagerHelper.triggerUnreadNotificationsCount(getActivity(), result.optInt("unreadCount"));
							}
						} catch (Exception e) {
							ErrorLogger.log(e);
						}
					}

					@Override
					public void onComplete(ApiResponse response) {
					}
				});
	}

	/**
	 * Option 0 clears the error flag, redraws the row and resends with the same index and images.
	 * When opened from an item tap, images is null, so the resend carries no media ids. Option 1
	 * removes only the local row.
	 */
	private void showRetryDialog(final JSONObject comment, final List<AvatarItem> images, final int commentIndex) {
		DialogUtils.showListDialog(getActivity(), null, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == 0) {
					try {
						comment.put("errorFlag", false);
						commentsAdapter.refreshItem(commentIndex);
					} catch (JSONException e) {
						ErrorLogger.log(e);
					}
					String commentText = comment.optString("message");
					sendCommentRequest(comment, commentIndex, commentText, images);
				} else if (which == 1) {
					commentsAdapter.removeItem(commentIndex);
				}
			}
		}, LocalizedStrings.getString(R.string.retry), LocalizedStrings.getString(R.string.delete));
	}

	/**
	 * Binds the emoji popup to the smile button and message field of this view.
	 */
	private void setupSmileButton(View rootView) {
		ViewUtils.createEmojiPopup(getActivity(), rootView, smileButton, messageEditText);
	}

	/**
	 * Only the first call sets RESULT_OK with the thread id, and only while attached to an
	 * activity.
	 */
	private void setResultChanged() {
		if (!resultSet && getActivity() != null) {
			resultSet = true;
			Intent data = new Intent();
			data.putExtra("forumThreadId", forumThreadId);
			getActivity().setResult(Activity.RESULT_OK, data);
		}
	}

	/**
	 * Goes through runIfActive so background callbacks can use it after the fragment may have
	 * gone.
	 */
	private void refreshComment(final JSONObject comment, final boolean removeOnly) {
		runIfActive((Runnable) () -> updateComment(comment, removeOnly));
	}

	/**
	 * Thread reactions redraw the header row. Other items are updated or removed in place;
	 * isForumThread is false in that branch, so the last argument is just whether this is a reply
	 * list.
	 */
	private void updateComment(JSONObject comment, boolean removeOnly) {
		boolean isForumThread = "forum_thread".equals(comment.optString("type"));
		if (isForumThread) {
			commentsAdapter.notifyItemChanged(0); // the first item is the thread header
		} else {
			commentsAdapter.updateOrRemoveComment(comment, removeOnly, parentId > 0 ? true : isForumThread);
		}
	}

	/**
	 * Toggles the reaction locally first and redraws, then sends the request on the single
	 * executor. Success merges the server reactions and redraws if they changed, and thread
	 * reactions are also broadcast. An error response toggles again to undo and shows the error,
	 * and an exception undoes without a dialog.
	 */
	private void toggleReaction(final JSONObject comment, final String reaction) {
		final boolean adding = JsonResponseUtils.toggleReaction(comment, SessionManager.getInstance().getUserId(), reaction);
		try {
			comment.put("_currentEmojiReaction", reaction);
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
		refreshComment(comment, false);

		CraftApplication.singleExecutor.submit(new Runnable() {
			@Override
			public void run() {
				try {
					ApiResponse response = Api.reactFromJson(comment, reaction, adding).execute();

					if (response.getError() == null) {
						JSONObject result = response.getResult();
						if (JsonResponseUtils.setReactions(comment, result, reaction)) {
							runIfActive((Runnable) () -> refreshAfterReaction(comment));
						}

						if ("forum_thread".equals(comment.optString("type"))) {
							BroadcastManagerHelper.triggerForumThreadReaction(getContext(), forumThreadId, result, reaction);
						}
					} else {
						runIfActive((Runnable) () -> revertWithError(comment, reaction, response));
					}
				} catch (Exception e) {
					ErrorLogger.log(e);
					runIfActive((Runnable) () -> revertReaction(comment, reaction));
				}
			}

			private void refreshAfterReaction(final JSONObject comment) {
				refreshComment(comment, false);
			}

			private void revertWithError(final JSONObject comment, final String reaction,
					final ApiResponse response) {
				JsonResponseUtils.toggleReaction(comment, SessionManager.getInstance().getUserId(), reaction);
				refreshComment(comment, false);
				DialogUtils.showRequestError(getActivity(), response.getError());
			}

			private void revertReaction(final JSONObject comment, final String reaction) {
				JsonResponseUtils.toggleReaction(comment, SessionManager.getInstance().getUserId(), reaction);
				refreshComment(comment, false);
			}
		});
	}

	/**
	 * Reuses one popup and replaces its listener per call, so the latest comment gets the emoji.
	 * Picking an emoji the user has already reacted with does nothing; otherwise it is added
	 * through toggleReaction.
	 */
	private void showEmojiPicker(final JSONObject comment) {
		emojiPopup.setListener(new EmojiGridView.EmojiCallback() {
			@Override
			public void onEmojiSelected(final EmojiItem emoji) {
				emojiPopup.dismiss();
				runOnActivity(new Runnable() {
					@Override
					public void run() {
						String code = emoji.getEmojiCode();
						if (JsonResponseUtils.hasReaction(comment, SessionManager.getInstance().getUserId(), code)) {
							return;
						}
						toggleReaction(comment, code);
					}
				});
			}
		});
		emojiPopup.show();
	}
}
