/*
 * Lets the user edit their profile and settings: name, location, about text, three social links,
 * the avatar and background images, plus spoken languages, logout and invite actions. The user
 * JSON from the arguments fills the inputs, and saving posts all text fields at once and stores
 * the returned user in the session. Images go from the camera or gallery through compression and a
 * crop screen, then upload. pictureType, set when a picker opens, decides the crop ratio, the
 * endpoint and which view updates, and request codes 1001 and 1002 route capture and crop results
 * back through onActivityResult.
 */
package com.garralix.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.Toolbar;

import com.garralix.android.CraftApplication;
import com.garralix.android.R;
import com.garralix.android.activities.BaseActivity;
import com.garralix.android.activities.ImageCropActivity;
import com.garralix.android.common.LocalizedStrings;
import com.garralix.android.common.ResourceUtils;
import com.garralix.android.common.ScreenUtils;
import com.garralix.android.common.i18n.LocaleInfo;
import com.garralix.android.http.api.Api;
import com.garralix.android.http.api.ApiRequest;
import com.garralix.android.http.api.ApiResponse;
import com.garralix.android.http.api.HttpCallback;
import com.garralix.android.language.LanguageDialogs;
import com.garralix.android.util.AnalyticsHelper;
import com.garralix.android.util.AndroidVersions;
import com.garralix.android.util.AvatarUtils;
import com.garralix.android.util.BroadcastManagerHelper;
import com.garralix.android.util.CraftDataStore;
import com.garralix.android.util.DialogUtils;
import com.garralix.android.util.ErrorLogger;
import com.garralix.android.util.InputMethodUtils;
import com.garralix.android.util.IntentLauncher;
import com.garralix.android.util.LoadingOverlay;
import com.garralix.android.util.FileUtils;
import com.garralix.android.util.PermissionUtils;
import com.garralix.android.util.PrefixLockWatcher;
import com.garralix.android.util.SessionManager;
import com.garralix.android.util.ShareUtils;
import com.garralix.android.util.ToastUtils;
import com.garralix.android.util.ViewUtils;
import com.garralix.android.views.HomeAdapter;
import com.garralix.android.views.callbacks.FinishCallback;
import com.garralix.android.views.components.CustomImageView;
import com.garralix.android.views.components.IconFontDrawable;
import com.google.android.material.textfield.TextInputEditText;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment containing the settings menu screen.
 */
public class UserProfileEditFragment extends BaseFragment  {

  /**
   * The host context implements this to receive the saved user; onAttach picks the listener up and
   * onDetach drops it.
   */
  public static interface OnProfileSavedListener {
    public void onProfileSaved(JSONObject user);
  }

  private JSONObject userJson;
  private Long userId;

  private CustomImageView backgroundImage;
  private CustomImageView profilePicture;

  private TextInputEditText nameInput;
  private TextInputEditText locationInput;
  private TextInputEditText aboutInput;

  private TextInputEditText instagramInput;
  private TextInputEditText youtubeInput;
  private TextInputEditText personalLinkInput;

  /**
   * cameraPhotoUri is created once and reused for later captures. cameraPhotoFile is set only on
   * Android N and later, where onActivityResult reads it instead of resolving the URI.
   */
  private Uri cameraPhotoUri;
  private File cameraPhotoFile;

  private Toolbar toolbar;

  private int screenWidth;
  /**
   * Height of the background banner: the screen width divided by 3.4, the same ratio used when
   * cropping the background.
   */
  private int backgroundHeight;
  private int avatarSize;
  /**
   * 1 means avatar and 2 means background. It is set when a picker opens and read again after
   * cropping to choose the crop ratio and the upload endpoint.
   */
  private int pictureType;
  private TextView versionText;
  private LoadingOverlay loadingHelper;
  private String galleryErrorMessage;
  private OnProfileSavedListener profileListener;
  /**
   * File URI given to the crop screen; on request code 1002 the cropped result is read back from
   * this same URI.
   */
  private Uri cropUri;
  /**
   * Prefixes put into the link fields at startup and compared against when saving.
   */
  private String instagramPrefix;
  private String youtubePrefix;
  private String personalLinkPrefix;
  /**
   * -1 means no known media; populateFields and the upload callbacks replace it.
   */
  private long backgroundMediaId = -1l;
  private long avatarMediaId = -1l;
  /**
   * Holds a strong reference to each upload callback while the upload itself holds it only through
   * a WeakReference, so the callback stays reachable until onUploaded removes it.
   */
  private final Set<CraftApplication.UploadCallback> pendingUploads = new HashSet<CraftApplication.UploadCallback>();

  public static UserProfileEditFragment newInstance(JSONObject user) {
    UserProfileEditFragment fragment = new UserProfileEditFragment();
    // With no user, no arguments are set, so onCreate skips loading and userJson stays null.
    if (user != null) {
      Bundle args = new Bundle();
      CraftDataStore.putUserInBundle(args, user);
      fragment.setArguments(args);
    }
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Reads the user from getArguments(); if that bundle has none, falls back to savedInstanceState, and
    // finishes the activity when neither has one.
    if (getArguments() != null) {
      userJson = CraftDataStore.getUserFromBundle(getArguments());
      if (userJson == null) {
        userJson = CraftDataStore.getUserFromBundle(savedInstanceState);
      }
      if (userJson == null) {
        finishActivity();
      } else {
        userId = userJson.optLong("id");
      }
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    try {
      // Nothing is written when no user was loaded.
      if (userJson != null) {
        outState.putString("user", userJson.toString());
        outState.putLong("userId", userId);
      }
    } catch (Exception e) {
      ErrorLogger.log(e);
    }
    super.onSaveInstanceState(outState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_user_profile_edit, container, false);
    try {
      versionText = (TextView) view.findViewById(R.id.text_view_version);
      versionText.setText("1.0.1.805");
    } catch (Exception e) {
      versionText.setText("");
      ErrorLogger.log(e);
    }

    FrameLayout newslatterLayout = (FrameLayout) view.findViewById(R.id.newsletter_layout_area);
    HomeAdapter.NewsletterHolder.create(getBaseActivity2(), newslatterLayout, R.layout.list_item_home_header_checkbox);

    galleryErrorMessage = LocalizedStrings.getString(R.string.gallery_image_select_error);
    loadingHelper = new LoadingOverlay(getContext());

    // Setup toolbar
    toolbar = (Toolbar) view.findViewById(R.id.toolbar);

    // Save button in toolbar
    View saveView = view.findViewById(R.id.toolbar_icon_right);
    saveView.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        saveProfile();
      }
    });

    // Set icons
    final int iconSpacing = ResourceUtils.getDimensionPixelSize(R.dimen.spacing_inset_quarter);
    IconFontDrawable iconInstagram = new IconFontDrawable(getActivity(), R.string.icon_instagram).setTextSizeRes(R.dimen.user_profile_edit_social_icon_size).setColorRes(R.color.accent);
    IconFontDrawable iconYoutube = new IconFontDrawable(getActivity(), R.string.icon_youtube_play).setTextSizeRes(R.dimen.user_profile_edit_social_icon_size).setColorRes(R.color.accent);
    IconFontDrawable iconLink = new IconFontDrawable(getActivity(), R.string.icon_globe).setTextSizeRes(R.dimen.user_profile_edit_social_icon_size).setColorRes(R.color.accent);

    // Instagram link
    instagramInput = (TextInputEditText) view.findViewById(R.id.edit_text_instagram);
    ViewUtils.setCompoundDrawablesForRtl(isTablet(), instagramInput, iconInstagram, null, null, null);
    instagramInput.setCompoundDrawablePadding(iconSpacing);
    // Each link field starts out holding its prefix and gets a PrefixLockWatcher for that same
    // prefix; on save, trimmedUnlessDefault sends an untouched field as an empty string.
    instagramPrefix = "https://instagram.com/";
    instagramInput.setText(instagramPrefix);
    instagramInput.addTextChangedListener(new PrefixLockWatcher(instagramPrefix, instagramInput));

    // YouTube link
    youtubeInput = (TextInputEditText) view.findViewById(R.id.edit_text_youtube);
    ViewUtils.setCompoundDrawablesForRtl(isTablet(), youtubeInput, iconYoutube, null, null, null);
    youtubeInput.setCompoundDrawablePadding(iconSpacing);
    youtubePrefix = "https://youtube.com/";
    youtubeInput.setText(youtubePrefix);
    youtubeInput.addTextChangedListener(new PrefixLockWatcher(youtubePrefix, youtubeInput));

    // Personal Link
    personalLinkInput = (TextInputEditText) view.findViewById(R.id.edit_text_personal_link);
    ViewUtils.setCompoundDrawablesForRtl(isTablet(), personalLinkInput, iconLink, null, null, null);
    personalLinkInput.setCompoundDrawablePadding(iconSpacing);
    personalLinkPrefix = "http://";
    personalLinkInput.setText(personalLinkPrefix);
    personalLinkInput.addTextChangedListener(new PrefixLockWatcher(personalLinkPrefix, personalLinkInput));

    // Profile inputs
    nameInput = (TextInputEditText) view.findViewById(R.id.edit_text_name);
    locationInput = (TextInputEditText) view.findViewById(R.id.edit_text_location);
    aboutInput = (TextInputEditText) view.findViewById(R.id.edit_text_about);

    // User background picture
    backgroundImage = (CustomImageView) view.findViewById(R.id.background_image);
    backgroundImage.setMask(R.color.transparent_black_60);
    screenWidth = ScreenUtils.getDisplayMetrics(getContext()).widthPixels;
    // Example: a 1080 px wide screen gives round(1080 / 3.4) = round(317.6) = 318 px.
    backgroundHeight = Math.round(screenWidth / 3.4f);
    backgroundImage.getLayoutParams().height = backgroundHeight;

    // User avatar
    avatarSize = ResourceUtils.getDimensionPixelSize(R.dimen.user_profile_page_picture_size);
    profilePicture = (CustomImageView) view.findViewById(R.id.profile_picture);
    profilePicture.setFadeIn(false);
    profilePicture.setBackgroundDrawable(AppCompatResources.getDrawable(getContext(), R.drawable.user_picture_placeholder_circular));
    profilePicture.setOnClickListener(
        new View.OnClickListener() {
          public void onClick(final View v) {
            openAvatarPicker();
          }
        });

    final String backgroundTitle = LocalizedStrings.getString(R.string.new_background_picture);
    backgroundImage.setOnClickListener(new View.OnClickListener() {

      public void onClick(final View v) {
        // Marks the flow as a background change before the camera or gallery opens, so later
        // results are cropped at 3.4 and uploaded to the background endpoint.
        pictureType = 2;
        DialogUtils.showPhotoPickerWithTitle(
            getActivity(),
            backgroundTitle,
            false,
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                openCamera();
              }
            },
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                IntentLauncher.pickMedia(UserProfileEditFragment.this, 1000, false);
              }
            },
            null);
      }
    });

    final TextView languageButton = (TextView) view.findViewById(R.id.btn_change_language);
    Set<LocaleInfo> languages = SessionManager.getInstance().getLocales();
    updateLanguageLabel(languageButton, languages);
    languageButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        LanguageDialogs.showSpokenLanguagesPicker(getActivity(), new LanguageDialogs.SelectionListener() {

          @Override
          public void onSelectionConfirmed(Set<LocaleInfo> selectedLanguages, boolean userSelected) {
            // The label is rebuilt from the confirmed set, then broadcasts go out to update the
            // language list and refresh home.
            updateLanguageLabel(languageButton, selectedLanguages);
            BroadcastManagerHelper.triggerLanguageListUpdate(getActivity(), userSelected);
            BroadcastManagerHelper.triggerHomeRefresh(getActivity());
          }
        });
      }
    });

    view.findViewById(R.id.btn_logout).setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        ((BaseActivity) getActivity()).confirmLogout();
      }
    });

    view.findViewById(R.id.btn_invite_friends).setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        ShareUtils.shareWithBranch(getActivity(), loadingHelper, null);
        AnalyticsHelper.trackEvent("Invite Friends Menu");
      }
    });

    View debugView = view.findViewById(R.id.btn_debug);
    debugView.setVisibility(View.GONE);

    populateFields();

    final View mainContent = view.findViewById(R.id.main_content);

    // One-shot flags in the user JSON decide the initial focus. Focusing the about field takes
    // priority; otherwise the avatar picker may be posted to open after layout, and the keyboard
    // is hidden.
    if (userJson != null) {
      try {
        boolean focusAbout = userJson.optBoolean("userEditChangeAbout", false);
        if (focusAbout) {
          aboutInput.requestFocus();
        } else {
          // The fallback value is focusAbout, which is false in this branch.
          if (userJson.optBoolean("userEditChangeAvatar", focusAbout)) {
            mainContent.post(new Runnable() {

              public void run() {
                openAvatarPicker();
              }
            });
          }
          mainContent.requestFocus();
          InputMethodUtils.hideKeyboard(getActivity());
        }
        // Both flags are cleared so that a recreated view does not repeat the focus or the picker.
        userJson.put("userEditChangeAvatar", false);
        userJson.put("userEditChangeAbout", false);
      } catch (JSONException e) {
        ErrorLogger.log(e);
      }
    }

    return view;
  }

  private void openAvatarPicker() {
    String profileTitle = LocalizedStrings.getString(R.string.new_avatar_picture);
    pictureType = 1;
    DialogUtils.showPhotoPickerWithTitle(
        getActivity(),
        profileTitle,
        false,
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            openCamera();
          }
        },
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            IntentLauncher.pickMedia(UserProfileEditFragment.this, 1000, true);
          }
        },
        null);
  }

  public void updateLanguageLabel(final TextView languageButton, Set<LocaleInfo> languages) {
    StringBuilder languagesBuilder = new StringBuilder();
    // Joins each non-null locale's country name in that locale's own language; for example, fr_FR
    // and de_DE give "France, Deutschland". A null or empty set shows the change_language text
    // instead.
    if (languages != null && languages.size() > 0) {
      int index = 0;
      for (Iterator<LocaleInfo> i = languages.iterator(); i.hasNext(); index++) {
          LocaleInfo language = i.next();
          if (language != null) {
            Locale locale = language.getLocale();
            if (locale != null) {
              if (languagesBuilder.length() > 0) {
                languagesBuilder.append(", ");
              }
              String countryName = locale.getDisplayCountry(locale);

              languagesBuilder.append(countryName);
            }
          }
      }
      // If every entry is null or has no locale, the button text becomes empty.
      languageButton.setText(languagesBuilder.toString());
    } else {
      languageButton.setText(R.string.change_language);
    }

  }

  @Override
  public String getTrackingName() {
    return "Edit Profile View";
  }

  public void openCamera() {
    PermissionUtils.requestCameraPermissions(getActivity(), new FinishCallback() {

      @Override
      public void onFinish(Object result) {
        onPermissionResult((PermissionUtils.PermissionResult) result);
      }

      public void onPermissionResult(PermissionUtils.PermissionResult result) {
        // Nothing happens unless every requested permission was granted.
        if (result.isAllGranted()) {
          try {
            // Created only the first time, so repeated captures write to the same target.
            if (cameraPhotoUri == null) {
              // From Android N on, a file URI cannot be passed to the camera app, so a cache file
              // is exposed through a content provider URI instead.
              if (AndroidVersions.nougatOrLater) {
                cameraPhotoFile = FileUtils.getVideoCacheFile("t_profile_pic.jpg");
                cameraPhotoUri = FileUtils.getProviderUri(getActivity(), cameraPhotoFile);
              } else {
                cameraPhotoUri = FileUtils.createImageUri(getActivity());
              }
            }
            // The result comes back to onActivityResult with request code 1001.
            IntentLauncher.captureImage(UserProfileEditFragment.this, 1001, cameraPhotoUri);
          } catch (Exception e) {
            ErrorLogger.log(e);
            if (isAttached()) {
              ToastUtils.showToast(getActivity(), e.getLocalizedMessage());
            }
          }
        }
      }
    });
  }

  public void populateFields() {

    // Without a user, the inputs keep the prefixes set in onCreateView.
    if (userJson == null) {
      return;
    }

    nameInput.setText(userJson.optString("name"));
    locationInput.setText(userJson.optString("location"));
    aboutInput.setText(userJson.optString("about"));
    String instagramLink = userJson.optString("instagramLink", "");
    // An empty stored link leaves the prefix in the field.
    if (!TextUtils.isEmpty(instagramLink)) {
      instagramInput.setText(instagramLink);
    }

    String youtubeLink = userJson.optString("youtubeLink", "");
    if (!TextUtils.isEmpty(youtubeLink)) {
      youtubeInput.setText(youtubeLink);
    }

    String personalLink = userJson.optString("personalLink", "");
    if (!TextUtils.isEmpty(personalLink)) {
      personalLinkInput.setText(personalLink);
    }

    AvatarUtils.loadAvatar(profilePicture, userJson, avatarSize, avatarSize, true);
    // The stored avatar media id is taken only when the user has an avatar URL; otherwise the
    // field keeps its previous value.
    if (!TextUtils.isEmpty(userJson.optString("avatarUrl"))) {
      avatarMediaId = userJson.optLong("avatarMediaId", -1l);
    }
    JSONObject backgroundMedia = userJson.optJSONObject("backgroundMedia");
    if (backgroundMedia != null) {
      backgroundMediaId = backgroundMedia.optLong("id", -1l);
      final String backgroundUrl = backgroundMedia.optString("url");
      backgroundImage.loadImageSized(backgroundUrl, screenWidth, backgroundHeight).clearLoadCallback();
    }
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    if (getActivity() instanceof BaseActivity) {
      ((BaseActivity)getActivity()).setupToolbar(toolbar, R.string.settings, true);
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // For a camera capture (1001), the photo file is located, compressed and sent to crop. For a
    // crop result (1002), the file at cropUri is uploaded as pictureType. Cancelled results and
    // other codes only reach super.
    if (requestCode == 1001 && resultCode == Activity.RESULT_OK) {
      File imageFile = null;
      if (AndroidVersions.nougatOrLater) {
        imageFile = cameraPhotoFile;
      } else {
        imageFile = FileUtils.fileFromUri(getActivity(), cameraPhotoUri);
      }
      startCrop(FileUtils.compressImage(getActivity(), imageFile));
    } else if (requestCode == 1002 && resultCode == Activity.RESULT_OK) {
      File imageFile = FileUtils.fileFromUri(getContext(), cropUri);
      uploadImage(pictureType, imageFile);
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onFileReady(Uri uri, File file, boolean resize) {
    // A picked file is compressed and then cropped using the ratio for the current pictureType; a
    // null file shows the gallery error message instead.
    if (file != null) {
      File compressedFile = FileUtils.compressImage(getContext(), file);
      startCrop(compressedFile);
    } else {
      DialogUtils.showMessage(getActivity(), galleryErrorMessage);
    }
  }

  private void startCrop(File file) {
    if (file != null) {
      // Example: the avatar is cropped square at 1, and the background at 3.4 to match the banner
      // height.
      float aspectRatio = pictureType == 1 ? 1f : 3.4f;
      cropUri = Uri.fromFile(file);
      ImageCropActivity.start(UserProfileEditFragment.this, 1002, cropUri, aspectRatio);
    } else {
      // A null file shows item-not-found instead of opening the crop screen.
      ToastUtils.showToastRes(getAppContext(), R.string.item_not_found);
    }
  }

  private void uploadImage(final int pictureType, final File file) {
    // For the avatar, the local file is shown at once, before the upload finishes; the background
    // changes only in onUploaded.
    if (file != null && pictureType == 1) {
      String compressedFileString = "file://" + file.getAbsolutePath();
      AvatarUtils.loadImage(profilePicture, compressedFileString, avatarSize, avatarSize, true, false);
    }

    String uploadUrl = null;
    if (2 == pictureType) {
      uploadUrl = "/api/secure/user/profile/update-background.json";
    } else if (1 == pictureType) {
      uploadUrl = "/api/secure/user/profile/update-avatar.json";
    }
    // The current media id for that picture type is sent with the upload, or -1 when none is
    // known.
    long mediaId = -1l;
    if (2 == pictureType) {
      mediaId = backgroundMediaId;
    } else if (1 == pictureType) {
      mediaId = avatarMediaId;
    }

    CraftApplication.UploadCallback uploadCallback = new CraftApplication.UploadCallback() {

      @Override
      public void onUploaded(JSONObject result, long uploadedMeiaId) {
        // Drops the strong reference now that the upload has reported back.
        pendingUploads.remove(this);

        // The background shows the local file center-cropped, while the avatar loads the URL from
        // the result and hides its progress indicator. In both cases the new media id replaces the
        // old one for the next upload.
        if (2 == pictureType) {
          backgroundImage.loadFile(file).setLocalSize(screenWidth, backgroundHeight).applyCenterCrop().clearLoadCallback();
          backgroundMediaId = uploadedMeiaId;
        } else if (1 == pictureType) {
          AvatarUtils.loadImage(profilePicture, result.optString("url"), avatarSize, avatarSize, true, false);
          avatarMediaId = uploadedMeiaId;
          profilePicture.hideProgress();
        }
      }
    };
    pendingUploads.add(uploadCallback);
    CraftApplication.requireInstance().uploadProfilePicture(uploadUrl , mediaId, file, new WeakReference<CraftApplication.UploadCallback>(uploadCallback));
  }

  @Override
  public Object[] getTrackingArgs() {
    return new Object[] { "User ID",
                          userId,
                          "Username",
                          userJson.optString("username")
                           };
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // Retries the camera flow once all requested permissions come back granted.
    if (PermissionUtils.allGranted(grantResults)) {
      openCamera();
    }
  }

  /**
   * Returns the trimmed text, or an empty string when it is empty, equals the prefix
   * or does not start with it.
   */
  private String trimmedUnlessDefault(String prefix, EditText editText) {
    String value = editText.getText().toString().trim();
    if (TextUtils.isEmpty(value) || prefix.equals(value)) {
      value = "";
    } else if (value != null && !value.startsWith(prefix)) {
      value = "";
    }
    return value;
  }

  private void saveProfile() {
    // The overlay stays up until the callback's onRequest dismisses it.
    loadingHelper.show();

    // Name, location and about are sent trimmed as typed, and the three links go through
    // trimmedUnlessDefault.
    Api.post("/api/secure/user/profile/update.json",
            "name", nameInput.getText().toString().trim(),
            "location", locationInput.getText().toString().trim(),
            "about", aboutInput.getText().toString().trim(),
            "instagramLink", trimmedUnlessDefault(instagramPrefix, instagramInput),
            "youtubeLink", trimmedUnlessDefault(youtubePrefix, youtubeInput),
            "personalLink", trimmedUnlessDefault(personalLinkPrefix, personalLinkInput))
            .enqueue(new HttpCallback() {

        @Override
        public void onResponse(ApiResponse response) {
          ErrorLogger.log("save - onSuccess - " + response.getBodyString());
          JSONObject user = response.getResult();
          // A returned user replaces the session user, is broadcast as an update and is passed to
          // the attached listener, if there is one.
          if (user != null) {
            SessionManager.getInstance().saveUser(user);
            BroadcastManagerHelper.triggerUserUpdate(getActivity());
            if (profileListener != null) {
              profileListener.onProfileSaved(user);
            }
          }
        }
        @Override
        public void onComplete(ApiResponse response) {
          // An error is shown as a toast with its message.
          if (response.getError() != null) {
            ToastUtils.showToast(getActivity(), response.getError().message);
          }
        }

        @Override
        public void onRequest(ApiRequest request) {
          loadingHelper.dismiss();
        }
      });
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // The listener is set only when the host context implements the interface.
    if (context instanceof UserProfileEditFragment.OnProfileSavedListener) {
      profileListener = (UserProfileEditFragment.OnProfileSavedListener) context;
    }
  }

  @Override
  public void onDetach() {
    // Cleared on detach, so a save that finishes later does not call back into the old host.
    profileListener = null;
    InputMethodUtils.hideKeyboard(getActivity());
    super.onDetach();
  }
}
