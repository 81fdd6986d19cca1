/*
 * Shows one craft item by working out where the item comes from and then placing a
 * CraftItemFragment in the fragment container. The item can come from the launching intent, from
 * saved state, from a stored copy in SessionManager or from a network request. handleIntent
 * chooses the source and then calls either showItem directly or loadItem, which sends an uncached
 * API request and swaps in a new fragment when the response arrives. The loading view and the
 * loadingVisible flag are shared by the show and hide helpers and by the request callbacks. The
 * item's locale is applied in onResume and the default locale is put back in onPause, so
 * currentLocale must be set before onResume for the item's locale to take effect.
 */
package com.garralix.android.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.transition.Fade;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.garralix.android.R;
import com.garralix.android.activities.lifecycle.LifecycleListener;
import com.garralix.android.common.ResourceUtils;
import com.garralix.android.common.i18n.LocaleInfo;
import com.garralix.android.fragments.CraftItemFragment;
import com.garralix.android.http.api.Api;
import com.garralix.android.http.api.ApiRequest;
import com.garralix.android.http.api.ApiResponse;
import com.garralix.android.http.api.HttpCallback;
import com.garralix.android.util.AndroidVersions;
import com.garralix.android.util.CraftDataStore;
import com.garralix.android.util.DialogUtils;
import com.garralix.android.util.ErrorLogger;
import com.garralix.android.util.IntentLauncher;
import com.garralix.android.util.SessionManager;
import com.garralix.android.util.Stopwatch;
import com.garralix.android.util.ToastUtils;
import com.garralix.android.util.TransitionUtils;
import com.garralix.android.util.ViewAnimations;
import com.garralix.android.util.ViewUtils;

import org.json.JSONObject;

/**
 * Hosts {@link com.garralix.android.fragments.CraftItemFragment}.
 *
 */
public class CraftItemActivity extends BaseActivity implements CraftItemFragment.LanguageSelectionListener {

    /**
     * Item most recently given to the fragment; loadItem only checks whether it is non-null when
     * deciding to bypass the cache.
     */
    private JSONObject craftItemJson;
    private CraftItemFragment itemFragment;
    private IntentFilter itemUpdateFilter;
    private View loadingView;
    private boolean animationPending = true;
    private boolean finishOnLoad = false;
    private boolean usingSharedElement = false;
    /**
     * Read from the IS_IMAGE_LOADED extra; when it is false on Lollipop and later, the enter
     * transition waits until the first pre-draw pass.
     */
    private boolean imageLoaded = false;
    private Boolean refreshRequired = false;
    private int loadCount = 0;
    /**
     * hasAnimation is copied from the launch extra; when it is false, onPause suppresses the exit
     * animation with overridePendingTransition(0, 0).
     */
    private boolean hasAnimation = true, loadingVisible = false;
    /**
     * defaultLocale is captured in onCreate and restored on pause; currentLocale follows the shown
     * item's languageTag or the locale of the last network load.
     */
    private LocaleInfo defaultLocale, currentLocale;
    /**
     * Set to the current fragment, which receives app background and foreground events; it stays
     * null until the first showFragment.
     */
    private LifecycleListener transitionHandler;

    /**
     * Launch the CraftItemActivity with the provided craft item.
     * @param context context to launch the activity from
     * @param craftItemJson a craft item in json form
     */
    public static void start(
            Activity context,
            JSONObject craftItemJson) {
        start(context, craftItemJson, false /* disablePlaceHoldersAndAnimation */);
    }

    /**
     * Launch the CraftItemActivity with the provided craft item.
     * @param context context to launch the activity from
     * @param craftItemJson a craft item in json form
     * @param disablePlaceHoldersAndAnimation launches the activity without its animation
     */
    public static void start(
            Activity context,
            JSONObject craftItemJson,
            boolean disablePlaceHoldersAndAnimation) {
        // Started for a result so that the calling activity can receive what this screen returns.
        context.startActivityForResult(
                createIntent(context, craftItemJson, disablePlaceHoldersAndAnimation),
                1007
        );
    }

    /**
     * hasAnimation is the inverse of disableAnimation, so onCreate and onPause can read it; when
     * animation is disabled, FLAG_ACTIVITY_NO_ANIMATION also suppresses the window transition.
     */
    public static Intent createIntent(Context context,
            JSONObject craftItemJson,
            boolean disableAnimation) {
        Intent intent = new Intent(context, CraftItemActivity.class);
        intent.putExtra("hasAnimation", !disableAnimation);

        if (disableAnimation) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        }

        // The item travels through CraftDataStore rather than as a plain extra, and handleIntent
        // reads it back with getItemFromIntent.
        CraftDataStore.putItemInIntent(intent, craftItemJson);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewUtils.setStatusBarColor2(this, ResourceUtils.getColor(R.color.status_bar_color_overwrite));
        // The Stopwatch marks record how long each setup step took.
        Stopwatch timer = new Stopwatch();
        setContentView(R.layout.activity_craft_item);
        timer.mark("setContentView");

        // Default to resizing the activity when the IME is shown.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        timer.mark("setSoftInputMode");

        // Captured before handleIntent so that showItem can compare the item's locale against it.
        defaultLocale = LocaleInfo.getDefault();
        timer.mark("getDefaultLocale");

        loadingView = findViewById(R.id.loading_view);

        itemUpdateFilter = new IntentFilter();
        itemUpdateFilter.addAction("com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_ITEM_UPDATE");
        Intent intent = getIntent();
        // Runs before the transition setup so that imageLoaded and usingSharedElement are already
        // set from the intent.
        handleIntent(intent, savedInstanceState);
        timer.mark("handleIntent");

        // Defaults to true when there is no intent or the extra is missing.
        hasAnimation = intent != null ? intent.getBooleanExtra("hasAnimation", true) : true;
        // enter is true only below Lollipop, so the transition block below runs only on Lollipop
        // and later.
        boolean enter = !AndroidVersions.hasLollipopSdk();
        if (!enter) {
            TransitionUtils.applyTransition(this, new Fade(), LinearLayout.class);
            timer.mark("setupActivityTransitions");

            if (!imageLoaded)
                supportPostponeEnterTransition();

            final View decor = getWindow().getDecorView();
            decor.getViewTreeObserver().addOnPreDrawListener(
                    new ViewTreeObserver.OnPreDrawListener() {
                        @Override
                        public boolean onPreDraw() {
                            // The listener removes itself, so the postponed transition is started
                            // only once, on the first frame.
                            decor.getViewTreeObserver().removeOnPreDrawListener(this);
                            if (!imageLoaded)
                                supportStartPostponedEnterTransition();

                            // Returning true lets that first frame draw.
                            return true;
                        }
                    });
            timer.mark("addOnPreDrawListener");

            timer.mark("setEnterSharedElementCallback");
        }
    }

    private void checkSharedElementTransition() {
        if (usingSharedElement) {
        }
    }

    @Override
    public void finishAfterTransition() {
        checkSharedElementTransition();
        super.finishAfterTransition();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Reloads from the new intent with no saved state, so a shared-element flag in that intent
        // can still take effect.
        handleIntent(intent, null);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the fragment's current item and id so that handleIntent can rebuild from the
        // craftItem key after recreation. Any failure, such as there being no fragment before the
        // first showFragment, is logged and state is saved without these keys.
        try {
            JSONObject j = itemFragment.getItemJson();
            Long id = itemFragment.getItemId();
            outState.putString("craftItem", j.toString());
            outState.putLong("craftItemId", id);
        } catch (Exception e) {
            Log.e("craft", "error saving instance", e);
            ErrorLogger.log(e);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * The open-item action either parses JSON passed in the intent or loads the item by root id
     * and language over the network. Otherwise the item comes from the intent or saved state and
     * is replaced by a stored copy if one is found by offlineId or remote id. Any exception is
     * logged and shown as an error toast, which leaves the screen with no fragment.
     */
    private void handleIntent(Intent intent, Bundle savedInstanceState) {
        if (intent != null) {
            Stopwatch stopwatch = new Stopwatch();
            try {
                imageLoaded = intent.getBooleanExtra("IS_IMAGE_LOADED", false);
                boolean isLollipop = AndroidVersions.hasLollipopSdk();
                // Shared-element transitions apply only on Lollipop and later, and only on a fresh
                // start rather than a restore from saved state.
                usingSharedElement = !isLollipop ? false : intent.getBooleanExtra(
                        "USING_SHARED_ELEMENT_TRANSITION",
                        false
                ) && (savedInstanceState == null);
                JSONObject fetchedJson;
                if (IntentLauncher.openCraftItemAction.equals(intent.getAction())){
                    // Only this exact version code carries the item as a JSON string; any other
                    // value falls through to a network load by root id.
                    if (intent.getIntExtra("com.garralix.android.VERSION_CODE", 0) == 1000905) {
                        String item = intent.getStringExtra("com.garralix.android.CRAFT_ITEM_JSON");
                        fetchedJson = new JSONObject(item);
                    } else {
                        long rootId = intent.getLongExtra(
                                "com.garralix.android.EXTRA_CRAFT_ITEM_ROOT_ID",
                                -1);
                        LocaleInfo languageTag = LocaleInfo.forLanguageTag(
                                intent.getStringExtra("com.garralix.android.EXTRA_CRAFT_ITEM_LANGUAGE_TAG"));
                        // The matcher hides the loading view and, when the result is null, shows a
                        // toast and finishes; returning false then stops loadItem from showing a
                        // fragment.
                        onLanguageSelected(rootId, languageTag, new CraftItemFragment.ItemMatcher() {
                            @Override
                            public boolean matches(JSONObject item) {
                                hideLoading();
                                if (item == null) {
                                    ToastUtils.showToastRes(getSelf(), R.string.item_not_found);
                                    finish();
                                    return false;
                                }
                                return true;
                            }
                        });
                        // Returns early because the item arrives later, in loadItem's callback.
                        return;
                    }
                } else {
                    SessionManager sessionManager = SessionManager.getInstance();
                    JSONObject intentJson = CraftDataStore.getItemFromIntent(intent, savedInstanceState);
                    stopwatch.mark("getCraftItem");
                    // Falls back to the saved craftItem string when the intent carries no item; if
                    // both are missing, intentJson stays null and the next line throws into the
                    // catch block.
                    if ((intentJson == null) && (savedInstanceState != null)) {
                        intentJson = new JSONObject(savedInstanceState.getString("craftItem"));
                    }
                    // A stored offline copy takes priority; when offlineId is missing, -1 is
                    // passed.
                    fetchedJson = sessionManager.getOfflineItem(intentJson.optLong("offlineId", -1));
                    stopwatch.mark("getOfflineItemByOfflineId");

                    if (fetchedJson == null) {
                        // Only a positive remote id is looked up. For example, an id of 0, or a
                        // lookup that finds nothing, means the intent's own JSON is shown.
                        if (intentJson.optLong("id", -1) > 0) {
                            fetchedJson = sessionManager.getItemByRemoteId(intentJson.optLong("id", -1));
                            stopwatch.mark("getOfflineItemByField");

                            if (fetchedJson == null) {
                                fetchedJson = intentJson;
                            }
                        } else {
                            fetchedJson = intentJson;
                        }
                    }
                }
                // An item flagged shouldRefresh with a positive rootId is fetched again with force
                // set, which bypasses the cache. For example, shouldRefresh true with rootId 0
                // just shows the item as it is.
                boolean shouldRefresh = fetchedJson.optBoolean("shouldRefresh");
                if (shouldRefresh && fetchedJson.optLong("rootId", -1) > 0) {
                    long rootId = fetchedJson.optLong("rootId");
                    loadItem(rootId, LocaleInfo.forLanguageTag(fetchedJson.optString("languageTag")), null, shouldRefresh);
                    stopwatch.mark("reloadWithLocale");
                } else {
                    showItem(fetchedJson);
                    stopwatch.mark("loadItem");
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
                ToastUtils.showToastRes(this, R.string.error_message_favorite);
            }
        }
    }

    /**
     * Applies the item's locale when it differs from the default, then shows the fragment with the
     * transition flags read from the intent; a null item shows a toast and closes the screen.
     */
    public void showItem(JSONObject fetchedItem) {
        if (fetchedItem != null) {

            this.currentLocale = LocaleInfo.forLanguageTag(
                    fetchedItem.optString("languageTag"));
            if (!this.defaultLocale.equals(this.currentLocale)) {
                applyLocale(this.currentLocale);
            }

            showFragment(fetchedItem, usingSharedElement, false, imageLoaded);
        } else {
            ToastUtils.showToastRes(this, R.string.item_not_found);
            finish();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reapplies the item's locale each time the screen returns, because onPause switches back
        // to the default.
        applyLocale(this.currentLocale);

        if (this.loadCount > 0) {
            showLoading();
        }
    }

    public void showLoading() {
        // Shows the view when the flag is off or the view is gone, so a view hidden by other means
        // is shown again even if the flag still says visible.
        if (!this.loadingVisible || (this.loadingView.getVisibility() == View.GONE)) {
            this.loadingVisible = true;
            ViewAnimations.show(this.loadingView);
        }
    }

    public void hideLoading() {
        // Mirrors showLoading: hides the view when either the flag or the view's actual visibility
        // says it is showing.
        if (this.loadingVisible || (this.loadingView.getVisibility() == View.VISIBLE)) {
            this.loadingVisible = false;
            ViewAnimations.fadeOut(this.loadingView);
        }
    }

    @Override
    protected void onPause() {
        if (!hasAnimation) {
            overridePendingTransition(0, 0);
        }
        // Restores the default locale while this screen is not in front.
        applyLocale(this.defaultLocale);
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Overload used for network loads, which treat the image as not yet loaded.
     */
    private void showFragment(JSONObject fetchedItem, boolean shouldSlide, boolean isApplicationContext) {
        showFragment(fetchedItem, shouldSlide, isApplicationContext, false);
    }

    private void showFragment(final JSONObject fetchedItem, final boolean shouldSlide, final boolean isApplicationContext, final boolean isImageLoaded) {
        // Skipped while finishing, so a late network response does not commit a fragment into a
        // closing activity.
        if (!isFinishing()) {
            this.craftItemJson = fetchedItem;
            this.itemFragment = CraftItemFragment.newInstance(fetchedItem, shouldSlide, isApplicationContext, isImageLoaded);
            // The fragment also acts as the lifecycle listener for background and foreground
            // events.
            this.transitionHandler = this.itemFragment;
            // replace swaps out the previous fragment on each load instead of stacking another
            // one.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, this.itemFragment, "craftitemfragment")
                    .commit();
        }
    }

    @Override
    public void onLanguageSelected(final Long id, final LocaleInfo languageTag, final CraftItemFragment.ItemMatcher matcher) {
        // Language changes from the fragment never force a refresh, but the cache is still
        // bypassed for editable items.
        loadItem(id, languageTag, matcher, false);
    }

    /**
     * Shows the loading view and requests the item by id and language. When the result matches and
     * is non-null, it switches currentLocale and replaces the fragment. onResponse and onComplete
     * both hide the loading view, and onComplete shows a dialog when the response carries an
     * error.
     */
    public void loadItem(final Long id, final LocaleInfo languageTag, final CraftItemFragment.ItemMatcher matcher, boolean force) {
        showLoading();
        // The cache is bypassed when an editable item is shown or a refresh is forced.
        Api.getUncached("/api/item/get.json",
                "id", id,
                "languageTag", languageTag.toString(),
                "refreshCache", ((this.craftItemJson != null) && (this.itemFragment != null) && this.itemFragment.isEditableItem()) || force ? "true" : null
        ).enqueue(new HttpCallback() {
            @Override
            public void onRequest(ApiRequest request) {
            }

            @Override
            public void onResponse(ApiResponse response) {
                hideLoading();
                JSONObject fetchedItem = response.getResult();
                // The matcher runs before the null check so it can handle a missing item itself; a
                // false match leaves the current fragment in place.
                if ((matcher == null || matcher.matches(fetchedItem)) && (fetchedItem != null)) {
                    if (!languageTag.equals(currentLocale)) {
                        currentLocale = languageTag;
                        applyLocale(languageTag);
                    }
                    // Network loads pass no slide and set isApplicationContext to true.
                    showFragment(fetchedItem, false, true);
                }
            }

            @Override
            public void onComplete(ApiResponse response) {
                hideLoading();
                if (response.getError() != null) {
                    DialogUtils.showRequestError(getSelf(), response.getError());
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * This class only stores and returns this flag.
     */
    public void setRefreshRequired(boolean refreshRequired) {
        this.refreshRequired = refreshRequired;
    }

    public Boolean getRefreshRequired() {
        return this.refreshRequired;
    }

    @Override
    protected void onAppBackground(int state) {
        super.onAppBackground(state);
        // Forwarded only after a fragment has been shown.
        if (transitionHandler != null) {
            transitionHandler.onBackground();
        }
    }

    @Override
    protected void onAppForeground() {
        super.onAppForeground();
        if (transitionHandler != null) {
            transitionHandler.onForeground();
        }
    }
}
