/*
 * Hosts one editor fragment for a craft item taken from saved state or from the launching intent.
 * loadItem decodes the item JSON and picks the working locale. fetchItemAndShow then either shows
 * the item at once or asks the item endpoint for a fresh copy. showEditorFragment builds the
 * fragment, passes on the one-shot collection id and video-editor flag, aligns the locale with the
 * item, and swaps the fragment into the container. The item's locale is applied on resume and the
 * default locale on pause, and keyboard, refresh, permission and intent events are forwarded to
 * the current fragment.
 */
package com.garralix.android.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.TextView;

import com.garralix.android.R;
import com.garralix.android.activities.lifecycle.LifecycleListener;
import com.garralix.android.common.AppConstants;
import com.garralix.android.common.FontProvider;
import com.garralix.android.common.ScreenUtils;
import com.garralix.android.common.i18n.LocaleInfo;
import com.garralix.android.fragments.BaseFragment;
import com.garralix.android.fragments.EditorFragment;
import com.garralix.android.http.api.Api;
import com.garralix.android.http.api.ApiRequest;
import com.garralix.android.http.api.ApiResponse;
import com.garralix.android.http.api.HttpCallback;
import com.garralix.android.util.ErrorLogger;
import com.garralix.android.util.NetworkUtils;
import com.garralix.android.util.Stopwatch;
import com.garralix.android.util.ToastUtils;
import com.garralix.android.util.ViewUtils;

import org.json.JSONObject;

public class EditorActivity extends BaseActivity implements EditorFragment.ToolbarProvider,
        EditorFragment.RefreshListener {

    private View maskView;
    private EditorFragment editorFragment;
    private View progressBarContainer;
    private int displayWidth;
    /**
     * Stopwatch marked at creation and at each step of building a fragment, and handed to the
     * fragment through getToolbar.
     */
    private Stopwatch timer = new Stopwatch();
    /**
     * True only while the progress overlay shown for a network fetch has not yet been faded out by
     * onRefresh.
     */
    private boolean progressShown = false;
    /**
     * Same object as editorFragment, seen through its lifecycle interface for the keyboard
     * callbacks; null until the first fragment is shown.
     */
    private LifecycleListener activityFragment;
    /**
     * Collection id from the launch intent, -1 when absent. The first showEditorFragment call
     * consumes it and resets it to -1.
     */
    private long collectionId;

    /**
     * Read from the intent in onCreate, defaulting to true, and reported through
     * supportsLocaleChange.
     */
    private boolean allowUpdateLocale = true;
    private LocaleInfo defaultLanguage;
    /**
     * Locale of the item on screen. It stays null until an item supplies one or showEditorFragment
     * falls back to the default.
     */
    private LocaleInfo currentLanguage;

    public void setPendingItem(JSONObject pendingItem) {
        this.pendingItem = pendingItem;
    }

    /**
     * Item kept for state saving while no fragment exists yet; it is set only from outside through
     * setPendingItem.
     */
    JSONObject pendingItem;
    /**
     * Copied from the item's openVideoEditor flag and written into the next item shown, then
     * cleared so it applies once.
     */
    boolean openVideoEditor;

    @Override
    public boolean supportsLocaleChange() {
        return allowUpdateLocale;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        super.onCreate(savedInstanceState);

        // Both extras fall back to their defaults when the activity has no intent.
        allowUpdateLocale = getIntent() != null ? getIntent().getBooleanExtra("allowUpdateLocale", true) : true;
        collectionId = getIntent() != null ? getIntent().getLongExtra("collectionId", -1L) : -1L;

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_editor_view);

        progressBarContainer = findViewById(R.id.progress_bar_container);
        TextView message = findViewById(R.id.message);
        message.setTypeface(FontProvider.getLocalizedRoundedTypeface(this));

        displayWidth = ScreenUtils.getScreenWidth(this);

        maskView = findViewById(R.id.mask_animation);

        defaultLanguage = LocaleInfo.getDefault();
        contentView = findViewById(android.R.id.content);
        
        timer.mark("onCreate");
        // Saved state wins over the intent, so a recreated activity reopens the item as it was
        // being edited rather than as it was launched.
        loadItem(getIntent(), savedInstanceState);
        message.setText(R.string.placeholder_create);
    }

    /**
     * Used by onNewIntent: with no saved state passed, the new intent's item and language always
     * apply.
     */
    private void loadFromIntent(Intent intent) {
        loadItem(intent, null);
    }

    /**
     * Decodes the item JSON and sets currentLanguage before fetchItemAndShow runs. The newLanguage
     * extra is read only when the item comes from the intent. When present, it overrides the
     * item's languageTag and is passed on so that the fetched copy becomes a translation. A parse
     * failure is logged and leaves craftItem null, which fetchItemAndShow shows directly without
     * fetching.
     */
    private void loadItem(Intent intent, Bundle savedInstanceState) {
        JSONObject craftItem = null;
        String localeTag = null;
        try {
            String craftItemJson = savedInstanceState != null ? savedInstanceState.getString("craftItem") : null;
            if (intent != null && craftItemJson == null) {
                craftItemJson = intent.getStringExtra("craftItem");
                localeTag = intent.getStringExtra("newLanguage");
            }
            if (craftItemJson != null) {
                craftItem = new JSONObject(craftItemJson);
                openVideoEditor = craftItem.optBoolean("openVideoEditor");
                if (localeTag != null) {
                    currentLanguage = LocaleInfo.forLanguageTag(localeTag);
                    applyLocale(currentLanguage);
                } else  {
                    // optString has a null default here, so an item without a languageTag hands
                    // null to forLanguageTag.
                    currentLanguage = LocaleInfo.forLanguageTag(craftItem.optString("languageTag", null));
                    applyLocale(currentLanguage);
                }
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        fetchItemAndShow(craftItem, localeTag);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        try {
            // The live fragment's current data takes priority over pendingItem, so saved state
            // holds the latest edits. A failure is logged and the rest of the state is still
            // saved.
            if (editorFragment != null || pendingItem != null) {
                if (editorFragment != null) {
                    outState.putString("craftItem", editorFragment.getCraftData().toString());
                } else if (pendingItem != null) {
                    outState.putString("craftItem", pendingItem.toString());
                }
            }
        } catch (Exception e) { ErrorLogger.log(e); }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        loadFromIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-applies the item's locale each time the screen returns; onPause puts the device
        // default back while this screen is not in front.
        applyLocale(currentLanguage);
    }

    @Override
    protected void onPause() {
        applyLocale(defaultLanguage);
        super.onPause();
    }



    /**
     * Shows the item at once in any of three cases: it has no rootId (0, which also covers a null
     * item), it is a kept-offline copy (offlineId other than -1 plus keepOffline), or a subclass
     * opts out. Otherwise it requests a fresh copy when a network is connected and shows the
     * cached item when none is. Example: rootId 42, offlineId -1 and a connected network lead to a
     * get.json request for id 42.
     */
    private void fetchItemAndShow(final JSONObject cachedItem, final String language) {
		long cachedItemId = cachedItem != null ? cachedItem.optLong("rootId") : 0;
        long offlineId = cachedItem != null ? cachedItem.optLong("offlineId", -1) : -1;
        if (cachedItemId == 0 || (offlineId != -1 && cachedItem.optBoolean("keepOffline")) || showsWithoutFetch(cachedItem)) {
            showEditorFragment(cachedItem);
        } else {
            boolean hasConnectivity = NetworkUtils.hasConnectedNetwork(this);
            if (hasConnectivity) {
                // The overlay stays up until onRefresh fades it out; progressShown records that it
                // was shown.
                progressBarContainer.setVisibility(View.VISIBLE);
                progressShown = hasConnectivity;
                // An uncached request that also asks the server to refresh its cache, sent with
                // the item's stored languageTag and a timeout value of 5000.
                Api.getUncached("/api/item/get.json", new Object[]{
                        "id", cachedItem.optLong("rootId"),
                        "languageTag", cachedItem.optString("languageTag"),
                        "refreshCache", "true",
                        AppConstants.TIMEOUT_KEY, 5000}).enqueue(new HttpCallback() {
                    @Override
                    public void onRequest(ApiRequest request) {
                    }

                    @Override
                    public void onResponse(ApiResponse response) {
                        JSONObject result = response.getResult();
                        if (result != null) {
                            // A language given in the intent turns the fetched item into a new
                            // translation. Its id becomes -1, the server's language is kept as
                            // translatedFrom, the new tag is set, and the published field is
                            // dropped.
                            if (language != null) {
                                
                                try {
                                    String savedLanguage = result.optString("languageTag");
                                    result.putOpt("id", -1);
                                    result.putOpt("translatedFrom", savedLanguage);
                                    result.putOpt("languageTag", language);
                                    if (result.has("published")) {
                                        result.remove("published");
                                    }
                                } catch (Exception e) {
                                    ErrorLogger.log(e);
                                }
                                
                            }
                            showEditorFragment(result);
                        }
                    }

                    @Override
                    public void onComplete(ApiResponse response) {
                        ToastUtils.showErrorToast(EditorActivity.this.getSelf(), response.getError());
                        // display in case of any errors
                        showEditorFragment(cachedItem);
                    }
                });
            } else {
                showEditorFragment(cachedItem);
            }
        }
    }

    /**
     * Does nothing once the activity is finishing. It builds a fresh fragment on every call, so
     * the one-shot collection id and video flag are cleared after use and a later call, such as
     * one from onNewIntent, does not reuse them.
     */
    public void showEditorFragment(JSONObject jsonObject) {
        try {
            boolean isFinishing = isFinishing();
            if (isFinishing) {
                return;
            }

            timer.mark("updateStart");
            long collectionId = -1;
            // Only a positive id is passed on; otherwise the fragment gets -1.
            if (this.collectionId > 0) {
                collectionId = this.collectionId;
                this.collectionId = -1;
            }
            if (openVideoEditor) {
                jsonObject.put("openVideoEditor", openVideoEditor);
                openVideoEditor = false;
            }
            final EditorFragment updateFragment = EditorFragment.newInstance(jsonObject, displayWidth, collectionId);
            addEditorArguments(updateFragment);
            // No tab to wait for here, so the editor layout is inflated at once.
            updateFragment.setCaptureModeEnabled(true);
            timer.mark("getFragment");

            // The item's language takes over when it differs from currentLanguage. With no item
            // language, a locale already chosen is kept, and only a null one falls back to the
            // default.
            LocaleInfo itemLanguage = updateFragment.getLanguage();
            if (itemLanguage != null && !itemLanguage.equals(currentLanguage)) {
                currentLanguage = itemLanguage;
                applyLocale(itemLanguage);
            } else if (currentLanguage == null) {
                currentLanguage = defaultLanguage;
                applyLocale(currentLanguage);
            }

            // replace drops any earlier editor fragment from the container.
            getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, updateFragment)
                .commit();
            timer.mark("commit");
            // Stored after the commit so that keyboard, permission and intent events reach the new
            // fragment.
            this.editorFragment = updateFragment;
            activityFragment = editorFragment;
        } catch (Exception e) { ErrorLogger.log(e); }
    }

    /**
     * Lets a subclass show an item as given, without refetching it. Called only with an item.
     */
    protected boolean showsWithoutFetch(JSONObject item) {
        return false;
    }

    /**
     * Lets a subclass hand its launch options to the editor fragment before it is shown.
     */
    protected void addEditorArguments(EditorFragment fragment) {
    }

    /**
     * Calls both the will-show and the shown callbacks at once, with no animation between them.
     */
    @Override
    protected void onKeyboardShown(int displayWidth) {
        super.onKeyboardShown(displayWidth);
        if (activityFragment != null) {
            activityFragment.onKeyboardWillShow();
            activityFragment.onKeyboardShown();
        }
    }

    @Override
    protected void onKeyboardHidden() {
        super.onKeyboardHidden();
        if (activityFragment != null) {
            activityFragment.onKeyboardHidden();
        }
    }

    @Override
    public Stopwatch getToolbar() {
        return timer;
    }

    /**
     * Fades the fetch overlay out over 400 ms and then removes it from layout. The flag is cleared
     * first, so only the first call per shown overlay starts a fade.
     */
    @Override
    public void onRefresh() {
        if (progressShown) {
            progressShown = false;
            progressBarContainer.animate().cancel();
            progressBarContainer.animate()
                .setDuration(400)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .alpha(0f)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The listener is removed so that later animations on this view do not
                        // hide it again.
                        progressBarContainer.animate().setListener(null);
                        progressBarContainer.setVisibility(View.GONE);
                    }
                });
        }
    }

    public void handleIntent(Intent data, boolean visible) {
        // Nothing happens while no fragment exists, since instanceof is false for null.
        if (editorFragment instanceof BaseFragment) {
            ((BaseFragment) editorFragment).onReceive(data, visible);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (editorFragment != null) {
            editorFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
