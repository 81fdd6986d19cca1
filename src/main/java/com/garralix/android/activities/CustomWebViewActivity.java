/*
 * Shows an item's external link in an in-app WebView, with toolbar actions for sharing, adding the
 * item to collections, an options popup (open in browser, copy link) and a toggle that reloads the
 * page through Google Translate. onCreate reads the item from the intent or saved state and builds
 * the views. It loads the link when connected, otherwise it tries a cached HTML copy once through
 * loadOfflineCache. A preview of the item's related experience, looked up by rootId, is kept
 * current by resume checks and by item update and delete broadcasts. One Handler drives a bottom
 * tooltip: a capture hint after two minutes, or a "saved" hint when an experience appears after
 * the screen was stopped. showBottomTooltip and hideBottomTooltip share the bottomTooltipVisible
 * flag and that handler's queue.
 */
package com.garralix.android.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PersistableBundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.garralix.android.R;
import com.garralix.android.common.LocalizedStrings;
import com.garralix.android.common.ResourceUtils;
import com.garralix.android.common.ScreenUtils;
import com.garralix.android.common.i18n.LocaleInfo;
import com.garralix.android.util.AndroidVersions;
import com.garralix.android.util.AnalyticsHelper;
import com.garralix.android.util.AppTextUtils;
import com.garralix.android.util.BroadcastManagerHelper;
import com.garralix.android.util.CollectionCache;
import com.garralix.android.util.CraftDataStore;
import com.garralix.android.util.CraftItemUtils2;
import com.garralix.android.util.DeviceUtils;
import com.garralix.android.util.DialogUtils;
import com.garralix.android.util.ErrorLogger;
import com.garralix.android.util.IntentLauncher;
import com.garralix.android.util.FileUtils;
import com.garralix.android.util.SessionManager;
import com.garralix.android.util.ShareUtils;
import com.garralix.android.util.ToastUtils;
import com.garralix.android.util.ViewAnimations;
import com.garralix.android.util.ViewUtils;
import com.garralix.android.util.cache.CacheManager;
import com.garralix.android.util.cache.FavoritesHistoryCache;
import com.garralix.android.views.actions.CollectionPicker;
import com.garralix.android.views.components.CustomImageView;
import com.garralix.android.views.components.IconFontDrawable;
import com.garralix.android.views.components.IconTextView;
import com.garralix.android.views.popup.ItemPickerPopup;
import com.google.android.material.appbar.AppBarLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class CustomWebViewActivity extends BaseActivity implements CollectionPicker.CollectionPickerListener {

	/**
	 * Puts the item into the intent through CraftDataStore so that onCreate can read it back with
	 * getItemFromIntent.
	 */
	public static void start20(Activity context, JSONObject item) {
		Intent intent = new Intent(context, CustomWebViewActivity.class);
		CraftDataStore.putItemInIntent(intent, item);
		context.startActivity(intent);
	}

	/**
	 * Set once in onCreate; after the null check there, the rest of the activity relies on it
	 * being non-null.
	 */
	JSONObject item;
	View mainContent;
	Toolbar toolbar;
	View toolbarMenuIcon;
	View toolbarShareIcon;
	View moreButton;
	/**
	 * Taken from the item's externalLink object and left null when that object is absent;
	 * optString gives an empty string when the object has no "url" key.
	 */
	String externalUrl;
	TextView toolbarTitle;
	TextView subtitleTextView;
	WebView webView;
	/**
	 * Extra request headers sent with every loadUrl call, so this map must be created before the
	 * first posted load runs.
	 */
	private HashMap<String, String> headers;
	ProgressBar progressBar;
	private Drawable favoriteOffIcon;
	private Drawable favoriteOnIcon;
	private AppCompatImageView favoriteImageView;
	/**
	 * True while the WebView shows the translated page; toggleTranslation reads it and flips it.
	 */
	boolean showingTranslation;
	LocaleInfo userLocale;
	LocaleInfo itemLocale;
	IconTextView translateButton;
	View captureButton;
	private View bottomTooltip;
	private TextView bottomTooltipTitle;
	private TextView bottomTooltipSubtitle;
	/**
	 * Half of the tooltip's measured height, used as the slide distance for both the show and hide
	 * animations.
	 */
	int tooltipOffset;
	private CustomImageView experiencePreviewImageView;
	/**
	 * The item's related experience, found in CacheManager by the item's rootId; null when none
	 * exists, and replaced by refreshExperience and the broadcast receiver.
	 */
	JSONObject experience;
	private AppBarLayout appBarLayout;
	private FrameLayout optionsMenuContainer;
	ItemPickerPopup<String> optionsPicker;
	View favoriteButton;
	AppCompatImageView backButton;
	CollectionPicker favoriteSelector;
	View collectionsContainer;
	/**
	 * Read by onBackPressed so that back closes the selector before it navigates the page.
	 */
	boolean favoriteSelectorVisible;
	/**
	 * Makes loadOfflineCache run its lookup at most once per activity instance, even when several
	 * load errors arrive.
	 */
	boolean offlineFallbackTried;


	/**
	 * Writes the WebView's back/forward history into the same bundle that onCreate later hands to
	 * restoreState.
	 */
	@Override
	public void onSaveInstanceState(@NonNull Bundle outState, @NonNull PersistableBundle outPersistentState) {
		super.onSaveInstanceState(outState, outPersistentState);

		webView.saveState(outState);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_custom_web_view);

		// CookieSyncManager.getInstance throws unless createInstance has run, and later lifecycle
		// methods call getInstance, so this must come first.
		CookieSyncManager.createInstance(this);

		// The saved bundle is passed too; onSaveInstanceState stores the item there under
		// "craftItem". A null result ends the activity before any view is wired.
		item = CraftDataStore.getItemFromIntent(getIntent(), savedInstanceState);
		if (item == null) {
			ToastUtils.showToastRes(this, R.string.item_not_found);
			finish();
			return;
		}

		appBarLayout = findViewById(R.id.app_bar_layout);

		progressBar = findViewById(R.id.progress_bar);
		// Raises the progress bar above other views by elevation; translationZ exists only from
		// Lollipop on.
		if (AndroidVersions.lollipopOrLater) {
			progressBar.setTranslationZ(500);
		}

		// A missing rootId defaults to -1, and any value up to zero skips the lookup, leaving
		// experience null and the preview hidden.
		long rootId = item.optLong("rootId", -1);
		if (rootId > 0) {
			experience = CacheManager.getInstance(this).getById(rootId);
		}

		experiencePreviewImageView = findViewById(R.id.experience_preview_image_view);

		// Both dimensions are derived from the layout height and the ratio 1.3333334, about 4:3,
		// and are written back before any image loads.
		ViewUtils.Size aligned = ViewUtils.getAlignedSizeUp(experiencePreviewImageView.getLayoutParams().height, 1.3333334F);
		experiencePreviewImageView.getLayoutParams().width = aligned.width;
		experiencePreviewImageView.getLayoutParams().height = aligned.height;
		experiencePreviewImageView.setBackgroundResource(R.drawable.image_view_rounded_corners_bg);
		if (AndroidVersions.lollipopOrLater) {
			// Lets the rounded-corner background clip the image to its outline.
			experiencePreviewImageView.setClipToOutline(true);
		}
		experiencePreviewImageView.setOnClickListener(this::openExperience);
		// Deletion is offered only when the user authored the experience; returning true consumes
		// the long press even when no dialog appears, so no click follows.
		experiencePreviewImageView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				if (experience != null && CraftItemUtils2.isAuthor(experience)) {
					DialogUtils.showConfirmDialogRes(getSelf(), R.string.are_you_sure_you_want_to_delete, (dialog, which) -> deleteExperience(dialog, which));
				}
				return true;
			}

			// The local reference is cleared and the preview hidden right away rather than waiting
			// for the delete broadcast.
			private void deleteExperience(DialogInterface dialog, int which) {
				CraftItemUtils2.deleteItem(getSelf(), experience, null);
				experience = null;
				updatePreview();
			}
		});

		captureButton = findViewById(R.id.btn_experience_capture);
		// The capture button is looked up defensively and shown and wired only when the layout
		// contains it.
		if (captureButton != null) {
			captureButton.setVisibility(View.VISIBLE);
			captureButton.setOnClickListener(this::onCaptureClick);
		}

		// Must run after the preview view is assigned above, because updatePreview writes its
		// visibility.
		updatePreview();

		favoriteButton = findViewById(R.id.btn_favorite);
		favoriteButton.setOnClickListener(this::onFavoriteClick);

		favoriteImageView = findViewById(R.id.favorite_image_view);
		favoriteOffIcon = ContextCompat.getDrawable(this, R.drawable.ic_favorite_off);
		favoriteOnIcon = ContextCompat.getDrawable(this, R.drawable.ic_favorite_on);

		// Needs favoriteImageView and both drawables assigned first.
		updateFavoriteIcon();

		mainContent = findViewById(R.id.main_content);

		webView = findViewById(R.id.web_view);
		WebSettings webSettings = webView.getSettings();
		// JavaScript, wide viewport and pinch zoom are enabled, while the on-screen zoom buttons
		// stay hidden.
		webSettings.setJavaScriptEnabled(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setSupportZoom(true);
		webSettings.setDisplayZoomControls(false);
		webSettings.setBuiltInZoomControls(true);
		// This fixed user agent string replaces the WebView default for every request.
		webSettings.setUserAgentString("Mozilla/5.0 (Linux; U; Android 4.1.1; en-gb; Build/KLP) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Safari/534.30");

		toolbar = findViewById(R.id.toolbar);
		backButton = findViewById(R.id.toolbar_icon_back);
		// The back arrow is mirrored when the current locale is right-to-left.
		IconFontDrawable icon = IconFontDrawable.createArrow(getSelf(), getLocale().isRtl());
		icon.setColor(ResourceUtils.getColor(R.color.accent));
		backButton.setImageDrawable(icon);
		backButton.setOnClickListener(this::onBackClick);
		toolbarTitle = findViewById(R.id.toolbar_title_text_view);
		// The title reads "loading" until progress reaches 100, when the WebChromeClient below
		// replaces it with the item's title.
		toolbarTitle.setText(getString(R.string.loading));
		subtitleTextView = findViewById(R.id.toolbar_subtitle_text_view);
		String url = getExternalUrl();
		if (url != null) {
			subtitleTextView.setText(AppTextUtils.extractHost(url));
			subtitleTextView.setVisibility(View.VISIBLE);
		} else {
			subtitleTextView.setVisibility(View.GONE);
		}
		toolbarMenuIcon = findViewById(R.id.toolbar_icon_menu);
		toolbarMenuIcon.setVisibility(View.GONE);
		toolbarShareIcon = findViewById(R.id.toolbar_share_icon_view);
		toolbarShareIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shareItem();
			}
		});
		moreButton = findViewById(R.id.btn_more);

		userLocale = SessionManager.getInstance().getCurrentLocale();
		itemLocale = LocaleInfo.fromJson(item);

		JSONObject externalLink = item.optJSONObject("externalLink");
		if (externalLink != null) {
			externalUrl = externalLink.optString("url");
		}

		optionsMenuContainer = findViewById(R.id.options_menu_container);
		// The order of this list fixes the positions used in onBindItem: 0 is "open" and 1 is
		// "copyLink".
		List<String> options = new ArrayList<>();
		options.add("open");
		options.add("copyLink");
		optionsPicker = new ItemPickerPopup.PickerBuilder<String>(getSelf(), optionsMenuContainer)
				.setTitle(LocalizedStrings.getString(R.string.more_options))
				.setBackgroundColor(ResourceUtils.getColor(R.color.white))
				.setLayoutRes(R.layout.view_picker_web_view_options)
				.setItems(options)
				.setAnimDuration(150)
				.setColumnCount(1)
				.setItemCallback(new ItemPickerPopup.ItemCallback() {
					@Override
					public int getLayoutRes() {
						return R.layout.list_item_web_view_option;
					}

					@Override
					public void onBindItem(ItemPickerPopup.PickerViewHolder viewHolder, Object i, int position) {
						TextView textView = (TextView) viewHolder.findView(R.id.text_view);
						if (textView != null) {
							// Labels are chosen by position, so the indexes here must follow any
							// change to the options list.
							if (position == 0) {
								textView.setText(LocalizedStrings.getString(R.string.open_in_browser));
							} else if (position == 1) {
								textView.setText(LocalizedStrings.getString(R.string.copy_to_clipboard));
							}
						}
					}

					@Override
					public void onItemClick(ItemPickerPopup.PickerViewHolder viewHolder, Object i, int position) {
						// Clicks are dispatched on the option value rather than the position.
						if ("open".equals(i)) {
							openExternalLink();
						} else if ("copyLink".equals(i)) {
							DeviceUtils.copyToClipboard(getSelf(), getExternalUrl());
							ToastUtils.showToastRes(getSelf(), R.string.copied_to_clipboard);
						}
					}
				}).build();

		moreButton.setOnClickListener(this::onMoreClick);

		// Cookie syncing starts here; onPause stops it and onResume restarts it from the second
		// resume on.
		CookieSyncManager.getInstance().startSync();
		boolean lollipopOrLater = AndroidVersions.lollipopOrLater;
		// From Lollipop on, third-party cookies need a per-WebView opt-in, and lollipopOrLater is
		// true in this branch. Older versions get only the global accept flag.
		if (lollipopOrLater) {
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.setAcceptThirdPartyCookies(webView, lollipopOrLater);

		} else {
			CookieManager.getInstance().setAcceptCookie(true);
		}

		// Restores the history saved by the two-argument onSaveInstanceState.
		if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		}

		webView.setWebViewClient(new WebViewClient() {

			// On Marshmallow and later this overload is the one called, and it only runs the
			// default handling with no offline fallback.
			@TargetApi(Build.VERSION_CODES.M)
			@Override
			public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
				super.onReceivedError(view, request, error);

			}

			// On older platforms, fall back to the cached html
			@Override
			public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				// Repeated errors do not reload the cache, because offlineFallbackTried stops a
				// second attempt.
				if (!AndroidVersions.marshmallowOrLater)
					loadOfflineCache();
			}


			@TargetApi(Build.VERSION_CODES.FROYO)
			@Override
			public void onReceivedSslError (WebView view, SslErrorHandler handler, SslError error) {
				// the default handling cancels the load on certificate errors
				super.onReceivedSslError(view, handler, error);
			}

			@TargetApi(Build.VERSION_CODES.M)
			@Override
			public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
				super.onReceivedHttpError(view, request, errorResponse);
				try {
					boolean lollipopOrLater = AndroidVersions.lollipopOrLater;
					if (lollipopOrLater && errorResponse.getStatusCode() == 404) {
						AnalyticsHelper.trackStats("External Link Not Found",
								"Item ID", item.optLong("id"),
								"Item Root ID", item.optInt("rootId"),
								"Language", item.optInt("languageTag"),
								"domain", AppTextUtils.extractHost(externalUrl),
								"url", externalUrl);
					}
				} catch (Exception e) {
					ErrorLogger.log(e);
				}
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// Sync webview cookies once the page has loaded
				try {
					CookieSyncManager.getInstance().sync();
				} catch (Exception e) {
					ErrorLogger.log(e);
				}
				super.onPageFinished(view, url);
			}
		});

		webView.setWebChromeClient(new WebChromeClient() {

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
			    // The bar reappears when a new load starts after an earlier one hid it. For
			    // example, 30 shows it at 30, and 100 hides it and sets the title.
			    if (newProgress < 100 && progressBar.getVisibility() == ProgressBar.GONE) {
                    progressBar.setVisibility(ProgressBar.VISIBLE);
                }

			    progressBar.setProgress(newProgress);

                if (newProgress == 100) {
                    progressBar.setVisibility(ProgressBar.GONE);
                    toolbarTitle.setText(item.optString("title", ""));
                }
			}

		});

		translateButton = findViewById(R.id.toolbar_icon_translate);

		try {
			// The translate button is hidden when the item has no language, or when that language
			// is among the session's language codes or matches the user's. For example, an item in
			// "fr" with a user and session in "en" gets a visible button. Any exception hides it.
			String itemLocaleCode = itemLocale != null ? itemLocale.getLanguageCode() : "";

			boolean isItemLocaleEmpty = TextUtils.isEmpty(itemLocaleCode);

			if (isItemLocaleEmpty) {
				translateButton.setVisibility(View.GONE);
			} else if (SessionManager.getInstance().getLanguageCodes().contains(itemLocaleCode) || itemLocaleCode.equals(userLocale.getLanguageCode())) {
				translateButton.setVisibility(View.GONE);
			} else {
				translateButton.setVisibility(isItemLocaleEmpty ? View.GONE : View.VISIBLE);
				translateButton.setOnClickListener(this::onTranslateClick);
			}
		} catch (Exception e) {
			ErrorLogger.log(e);
			translateButton.setVisibility(View.GONE);
		}


		// The Referer header goes with every load, including the translated page and the cached
		// HTML URI.
		headers = new HashMap<>();
		headers.put("Referer", "https://google.com");
		// When online the link is loaded; when offline the cached HTML is tried once.
		if (isConnected()) {
			postLoadUrl(externalUrl);
		} else {
			loadOfflineCache();
		}

		// The receiver is unregistered in onDestroy.
		BroadcastManagerHelper.registerReceiver(this, broadcastReceiver, broadcastReceiver.getActions());

		// Fires after 2 × 60 × 1000 = 120000 ms. Any removeCallbacksAndMessages(null) on this
		// handler cancels it, for example when another tooltip is shown or in onDestroy.
		handler.postDelayed(tooltipRunnable, 2L * 60 * 1000);
	}

	private void openExperience(View v) {
		IntentLauncher.openVerticalObject(getSelf(), experience);
	}

	private void onCaptureClick(View v) {
		captureExperience();
	}

	private void onFavoriteClick(View v) {
		showFavoriteSelector(item, this);
	}

	private void onBackClick(View v) {
		finish();
	}

	private void onMoreClick(View v) {
		optionsPicker.show();
	}

	private void onTranslateClick(View v) {
		toggleTranslation();
	}

	/**
	 * Hides any tooltip before opening the editor. The editor gets the experience, which may be
	 * null, the source tag "webview", and the item's id and rootId, with -1 when either is
	 * missing.
	 */
	private void captureExperience() {
		dismissBottomTooltip();
		IntentLauncher.openEditorWithDraft(getSelf(), experience, "webview", item.optLong("id", -1L), item.optLong("rootId", -1L));
	}

	/**
	 * Shows the last media entry of the experience, for example index 2 of three entries. The
	 * preview is hidden when there is no experience or its media list is null or empty.
	 */
	private void updatePreview() {
		if (experience != null) {
			List<?> mediaList = CraftItemUtils2.getMediaList(experience);
			if (mediaList != null && mediaList.size() > 0) {
				experiencePreviewImageView.setVisibility(View.VISIBLE);
				experiencePreviewImageView.loadJsonOption((JSONObject)mediaList.get(mediaList.size()-1), true).clearLoadCallback();
			} else {
				experiencePreviewImageView.setVisibility(View.GONE);
			}
		} else {
			experiencePreviewImageView.setVisibility(View.GONE);
		}
	}

	/**
	 * Applies only to items flagged "external". Such an item is looked up by its id string in the
	 * favorites-history cache. When the cached entry has an "_htmlFile" path, its "_htmlFileUri"
	 * is loaded and an offline toast is shown.
	 */
	private void loadOfflineCache() {
		if (!offlineFallbackTried) {
			// fallback offline here
			if (item.optBoolean("external", false)) {
				String itemId = Long.toString(item.optLong("id", -1));
				FavoritesHistoryCache cache = FavoritesHistoryCache.getInstance(getSelf());
				JSONObject cachedItem = (JSONObject) cache.get(itemId);
				if (cachedItem != null) {
					// try to get html cached
					String htmlFilePath = cachedItem.optString("_htmlFile", null);
					if (!TextUtils.isEmpty(htmlFilePath)) {
						File htmlFile = new File(htmlFilePath);
						FileUtils.readText(htmlFile);
						postLoadUrl(cachedItem.optString("_htmlFileUri"));
						ToastUtils.showToastRes(this, R.string.you_re_offline_showing_html_from_cache);
					}

				}
			}
			// Set whether or not a cached copy was found, so the lookup never repeats.
			offlineFallbackTried = true;
		}
	}

	private void openExternalLink() {
		String url = getExternalUrl();
		if (url != null) {
			try {
				IntentLauncher.openUrl(getSelf(), url);
			} catch (Exception e) {
				ErrorLogger.log(e);
				Toast.makeText(getSelf(), "Oops! Couldn't open " + url, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Reads the link fresh from the item each call, returning null only when there is no
	 * externalLink object.
	 */
	@Nullable
	private String getExternalUrl() {
		String url;
		JSONObject externalLink = item.optJSONObject("externalLink");
		if (externalLink != null) {
			url = externalLink.optString("url");
			return url;
		} else {
			return null;
		}
	}

	/**
	 * Posting queues the load on the WebView's message queue, so it runs after the current work.
	 * In toggleTranslation that means after the about:blank load has started.
	 */
	private void postLoadUrl(String url) {
		webView.post(() -> loadUrl(url));
	}

	private void loadUrl(String url) {
		webView.loadUrl(url, headers);
	}

	/**
	 * When translated, the original link is reloaded. Otherwise a translate URL is built with the
	 * user's language as hl, the item's as sl and the link as u; for example an "en" user and "fr"
	 * item give hl=en&sl=fr. showingTranslation stays false when either locale is missing.
	 */
	private void toggleTranslation() {
		// always stop
		webView.loadUrl("about:blank");

		if (showingTranslation) {
			// stop webview and load original
			postLoadUrl(externalUrl);
			showingTranslation = false;
		} else {
			LocaleInfo user = userLocale;
			LocaleInfo item = itemLocale;
			if (user != null && item != null) {
				// load url with google translate
				postLoadUrl("https://translate.google.com.br/translate?hl=" + user.getLocale().getLanguage() + "&sl=" + item.getLocale().getLanguage() + "&u=" + externalUrl);
				showingTranslation = true;
			}
		}
	}



	/**
	 * The first call inflates the stub and creates the picker attached to mainContent, and later
	 * calls reuse it. The listener is replaced on every call. The visible flag lets back close the
	 * selector.
	 */
	public void showFavoriteSelector(JSONObject i, CollectionPicker.CollectionPickerListener listener) {
		if (collectionsContainer == null) {
			ViewStub viewStub = findViewById(R.id.collections_container_stub);
			viewStub.inflate();

			collectionsContainer = findViewById(R.id.collections_container);

			favoriteSelector = new CollectionPicker(getSelf(), mainContent, listener, false);
		}

		favoriteSelector.setListener(listener);
		favoriteSelectorVisible = true;
		favoriteSelector.showFromSource(i, "web_view");


		AnalyticsHelper.trackEvent("Favorite Selector Popup");
	}

	/**
	 * Clears the flag even when the picker was never created.
	 */
	public void hideFavoriteSelector() {
		favoriteSelectorVisible = false;
		if (favoriteSelector != null) {
			favoriteSelector.hide();
		}

	}


	@Override
	public void onItemChanged(JSONObject item, JSONObject favorite, int pos) {
		updateFavoriteIcon();
	}

	@Override
	public void onSelected(JSONObject favorite) {
		favoriteSelectorVisible = false;
		updateFavoriteIcon();
	}

	/**
	 * Back closes, in order: the options popup, then the favorite selector, then one step of
	 * WebView history, and only then the activity.
	 */
	@Override
	public void onBackPressed() {
		if (optionsPicker != null && optionsPicker.isShown()) {
			optionsPicker.hide();
		} else if (favoriteSelectorVisible) {
			hideFavoriteSelector();
		} else if (webView.canGoBack()) {
			webView.goBack();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		try {
			if (item != null) {
				outState.putString("craftItem", item.toString());
				outState.putLong("craftItemId", item.optLong("id"));
			}
		}catch (Exception e){
			ErrorLogger.log(e);
		}

		super.onSaveInstanceState(outState);
	}

	public void shareItem() {
		if (item != null)
			ShareUtils.shareCraftItemFile(getSelf(), item, null);
	}

	/**
	 * Shows the filled icon when CollectionCache reports the item as being in a collection, and
	 * the empty one otherwise.
	 */
	public void updateFavoriteIcon() {
		if (CollectionCache.isCollection(item)) {
			favoriteImageView.setImageDrawable(favoriteOnIcon);
		} else {
			favoriteImageView.setImageDrawable(favoriteOffIcon);
		}
	}

	/**
	 * The first resume skips restarting cookie sync because onCreate has just started it.
	 */
	boolean firstResume = true;
	/**
	 * Set in onStop and cleared in onResume, so it marks a return to this screen, for example
	 * coming back from the editor.
	 */
	private boolean wasStopped;

	@Override
	protected void onResume() {
		super.onResume();
		if(!firstResume)
			try {
				CookieSyncManager.getInstance().startSync();
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
		else
			firstResume = false;

		try {
			if (wasStopped) {
				// Computed before the refresh: true only when no experience existed and no saved
				// tooltip was shown. If the refresh then finds one, the pending posts are
				// cancelled and the "saved" tooltip is shown, after hiding any visible tooltip.
				boolean showTooltip = !tooltipShown && experience == null;

				refreshExperience();

				if (showTooltip && experience != null) {
					handler.removeCallbacksAndMessages(null);

					if (bottomTooltipVisible) {
						hideBottomTooltip(new AnimatorListenerAdapter() {
							@Override
							public void onAnimationEnd(Animator animation) {
								showBottomTooltip(R.string.tooltip_experience_saved_title, R.string.tooltip_experience_saved_subtitle);
							}
						});
					} else {
						showBottomTooltip(R.string.tooltip_experience_saved_title, R.string.tooltip_experience_saved_subtitle);
					}
					// Limits the "saved" tooltip to once per activity instance.
					tooltipShown = true;
				}
				wasStopped = false;
			}
		}catch (Throwable e){
			ErrorLogger.log(e);
		}
	}

	/**
	 * Re-reads the experience from the cache by rootId and keeps the current one when the item has
	 * no positive rootId. The preview is updated only when an experience results.
	 */
	private void refreshExperience() {
		if (item != null) {
			long rootId = item.optLong("rootId", -1);
			if (rootId > 0) {
				experience = CacheManager.getInstance(this).getById(rootId);
			}
		}

		if (experience != null) {
			updatePreview();
		}
	}

	@Override
	protected void onPause() {

		try {
			// Sync stops while the screen is paused; errors are only logged so onPause still
			// reaches super.
			CookieSyncManager.getInstance().stopSync();
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
		super.onPause();
	}

    /**
     * Listens for item update and delete broadcasts, registered in onCreate, to keep the
     * experience preview current.
     */
    BroadcastManagerHelper.ActionReceiver broadcastReceiver = new BroadcastManagerHelper.ActionReceiver(
            "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_ITEM_UPDATE",
            "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_ITEM_DELETE"
    ) {

        @Override
        public void onItemDelete(@NonNull Intent intent, long itemId, long actionId, long parentId, boolean isCollection, long removedCount) {
			// Hides the preview when the experience being shown is deleted elsewhere.
			if (experience != null && itemId == experience.optLong("id", 0)) {
				experience = null;
				updatePreview();
			}
        }

        @Override
        public void onItemUpdate(@NonNull Intent intent, long itemId, long actionId, long beforeItemRootId, long afterItemRootId) {
			// A matching id reloads the experience from the cache. Any other updated item is
			// adopted when its parentId equals this item's id, as for an experience just created
			// in the editor from this page.
			if (!isDestroyed()) {
				if (experience != null && experience.optLong("id", -1) == itemId) {
					refreshExperience();
				} else {
					JSONObject experience = CraftItemUtils2.getCraftItemFromIntent(intent);
					if (experience.optLong("parentId", 0) == CustomWebViewActivity.this.item.optLong("id", -1)) {
						CustomWebViewActivity.this.experience = experience;
						updatePreview();
					}
				}
			}
        }
    };

	@Override
	protected void onDestroy() {
		// Drops every pending tooltip post so none runs against a destroyed activity.
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
		}

		BroadcastManagerHelper.unregisterReceiver(this, broadcastReceiver);
		super.onDestroy();
	}

	@Override
	protected void onStop() {
		wasStopped = true;
		super.onStop();
	}

	/**
	 * tooltipShown limits the "saved" tooltip to once; bottomTooltipVisible guards show and hide
	 * against repeated calls.
	 */
	boolean tooltipShown = false;
	boolean bottomTooltipVisible = false;


	/**
	 * One queue holds both the delayed capture hint and the auto-dismiss, so
	 * removeCallbacksAndMessages(null) cancels all of them at once.
	 */
	Handler handler = new Handler();
	Runnable tooltipRunnable = new Runnable() {
		@Override
		public void run() {
			showCaptureTooltip();
		}
	};

	/**
	 * Skips when a tooltip is already on screen, so a "saved" tooltip is never replaced by the
	 * capture hint.
	 */
	private void showCaptureTooltip() {
		if (bottomTooltipVisible) {
			return;
		}

		showBottomTooltip(R.string.tooltip_experience_capture_title, R.string.tooltip_experience_capture_subtitle);
	}



	/**
	 * Looks the tooltip views up once and measures with unspecified specs to get a height before
	 * layout. The offset is half that height, for example 60 px for 120 px. The tooltip starts
	 * transparent and gone.
	 */
	private View getBottomTooltip() {
		if (bottomTooltip == null) {
			bottomTooltip = findViewById(R.id.bottom_tooltip);
			bottomTooltipTitle = findViewById(R.id.bottom_tooltip_title_text_view);
			bottomTooltipSubtitle = findViewById(R.id.bottom_tooltip_subtitle_text_view);

			if (AndroidVersions.lollipopOrLater) {
				androidx.core.view.ViewCompat.setTranslationZ(bottomTooltip, (float) ScreenUtils.dpToPx(getSelf(), 10));
			}

			bottomTooltip.measure(0, 0);
			bottomTooltip.requestLayout();
			tooltipOffset = bottomTooltip.getMeasuredHeight() / 2;

			bottomTooltip.setAlpha(0);
			bottomTooltip.setVisibility(View.GONE);
			bottomTooltip.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A tap opens the experience when one exists and otherwise starts a capture.
					if (experience != null) {
						IntentLauncher.openVerticalObject(getSelf(), experience);
					} else {
						captureExperience();
					}
				}
			});
		}
		return bottomTooltip;
	}

	/**
	 * Slides the tooltip in from -tooltipOffset to 0 while fading in over 200 ms, then
	 * auto-dismisses it 15000 ms after the animation ends.
	 */
	private void showBottomTooltip(int titleId, int subtitleId) {
		if (bottomTooltipVisible)
			return;

		bottomTooltipVisible = true;

		handler.removeCallbacksAndMessages(null);
		final View bottomTooltip = getBottomTooltip();

		bottomTooltipTitle.setText(titleId);
		bottomTooltipSubtitle.setText(subtitleId);

		bottomTooltip.setTranslationY(-tooltipOffset);
		bottomTooltip.setVisibility(View.VISIBLE);
		// Cancelling and clearing the listener first stops a running hide animation from setting
		// the view to GONE after it is shown again.
		bottomTooltip.animate().cancel();
		bottomTooltip.animate().setListener(null);
		bottomTooltip.animate()
				.setDuration(200)
				.setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								dismissBottomTooltip();
							}
						}, 15 * 1000);
					}
				})
				.setInterpolator(ViewAnimations.decelerateInterpolator)
				.translationY(0)
				.alpha(1);
	}

	private void dismissBottomTooltip() {
		hideBottomTooltip(null);
	}

	/**
	 * Slides up and fades out over 200 ms, then sets the view to GONE and calls onHidden; onResume
	 * uses that callback to chain the "saved" tooltip. When already hidden it returns without
	 * calling onHidden.
	 */
	private void hideBottomTooltip(final Animator.AnimatorListener onHidden) {
		if (!bottomTooltipVisible)
			return;

		bottomTooltipVisible = false;
		final View bottomTooltip = getBottomTooltip();

		handler.removeCallbacksAndMessages(null);
		bottomTooltip.animate().cancel();
		bottomTooltip.animate().setListener(null);
		bottomTooltip.animate()
				.setDuration(200)
				.setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						bottomTooltip.setVisibility(View.GONE);
						if (onHidden != null) {
							onHidden.onAnimationEnd(animation);
						}
					}
				})
				.setInterpolator(ViewAnimations.decelerateInterpolator)
				.translationY(-tooltipOffset)
				.alpha(0);
	}
}
