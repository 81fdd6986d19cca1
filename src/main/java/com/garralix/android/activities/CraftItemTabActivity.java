/*
 * Shows one craft item JSON in a screen that sits on top of an editor overlay. The content is an
 * editor fragment, a tabbed fragment for authors and admins, or a read-only item fragment.
 * handleIntent builds craftItem from intent extras, saved state, a new blank item or a server
 * fetch, then showFragment picks and installs the fragment. loadCraftItemFromServer shows the
 * loading overlay, swaps in the response and calls showFragment again. Close, record, back,
 * discard, system UI, foreground and permission callbacks act on the shared fragment field
 * according to its concrete type, and overlay-hide animations finish or resume it when they end.
 */
package com.garralix.android.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.garralix.android.R;
import com.garralix.android.common.JsonResponseUtils;
import com.garralix.android.common.ResourceUtils;
import com.garralix.android.common.i18n.LocaleInfo;
import com.garralix.android.fragments.BaseFragment;
import com.garralix.android.fragments.CraftItemFragment;
import com.garralix.android.fragments.CraftItemTabFragment;
import com.garralix.android.fragments.EditorFragment;
import com.garralix.android.http.api.Api;
import com.garralix.android.http.api.ApiRequest;
import com.garralix.android.http.api.ApiResponse;
import com.garralix.android.http.api.HttpCallback;
import com.garralix.android.util.AnalyticsHelper;
import com.garralix.android.util.AndroidVersions;
import com.garralix.android.util.BroadcastManagerHelper;
import com.garralix.android.util.CraftDataStore;
import com.garralix.android.util.CraftItemUtils2;
import com.garralix.android.util.DialogUtils;
import com.garralix.android.util.ErrorLogger;
import com.garralix.android.util.IntentLauncher;
import com.garralix.android.util.SessionManager;
import com.garralix.android.util.Stopwatch;
import com.garralix.android.util.ToastUtils;

import org.json.JSONObject;

/**
 * Receives language picks from CraftItemFragment and hands the editor fragment its toolbar object;
 * hideOverlay, overlayView and mainHandler come from the EditorOverlayActivity base.
 */
public class CraftItemTabActivity extends EditorOverlayActivity implements CraftItemFragment.LanguageSelectionListener,
    EditorFragment.ToolbarProvider {

    /**
     * Set only by startWithOptions, when the editor is opened on the default language with
     * editorFrom "dinnernotification".
     */
    public static final String FROM_DINNER_NOTIFICATION = "from_dinner_notification";
    /**
     * Carried from startWithOptions through the intent into handleIntent, then into the
     * CraftItemTabFragment arguments.
     */
    public static final String TAB_INDEX = "tab_idx";

    /**
     * Current item; replaced by handleIntent, server responses and setCraftItem, and read by
     * showFragment and onSaveInstanceState.
     */
    JSONObject craftItem;
    CraftItemFragment craftItemFragment;
    /**
     * Set only by the editor and tab branches of showFragment; the read-only path stores
     * craftItemFragment instead, so type-based dispatch below never reaches that fragment through
     * this field.
     */
    BaseFragment fragment;
    View loadingOverlay;
    ViewGroup fragmentContainer;
    Stopwatch perfTimer;

    /**
     * Set once a back press starts closing the overlay, so further back presses are ignored until
     * finish.
     */
    boolean exiting = false;
    private LocaleInfo language;
    private boolean previewFromEditor;
    /**
     * Checked together with the real view visibility, so a visibility change made elsewhere is
     * still corrected.
     */
    private boolean loadingVisible;
    boolean dismissed = false;
    private int tabIndex;

    BroadcastManagerHelper.ActionReceiver overlayListener = new BroadcastManagerHelper.ActionReceiver() {

        @Override
        public void onHideMainFragment(Intent intent) {
            if (!isFinishing()) {
                // Passing null clears every pending runnable and message on the handler, not just
                // one.
                mainHandler.removeCallbacksAndMessages(null);
                fragmentContainer.setVisibility(View.GONE);
            }
        }
    };

    public void setCraftItem(JSONObject craftItem) {
        this.craftItem = craftItem;
    }

    public static void start(Context from, JSONObject renderInfo, boolean newCraftItem) {
        // Opens this class with no editor, no collection, tab 0 and no tracking source.
        startForClass(CraftItemTabActivity.class, from, renderInfo, newCraftItem);
    }

    public static void startForClass(Class activityClass,
                                     Context from,
                                     JSONObject renderInfo,
                                     boolean newCraftItem) {
        // The -1 collection id is never stored, because startWithOptions only stores ids above 0.
        startWithOptions(activityClass, from, renderInfo, newCraftItem, false, -1L, 0, null);
    }

    public static void startWithOptions(Class activityClass,
                                        Context from,
                                        JSONObject renderInfo,
                                        boolean newCraftItem,
                                        boolean openEditor,
                                        long collectionId,
                                        int tabIndex,
                                        String editorFrom) {
        Intent intent = new Intent(from, activityClass);
        intent.putExtra("hasAnimation", false);
        // The "newCraftItem" extra takes the openEditor value; handleIntent reads it to decide
        // whether to create a blank item.
        intent.putExtra("newCraftItem", openEditor);
        intent.putExtra(TAB_INDEX, tabIndex);

        if (collectionId > 0) {
            intent.putExtra("collectionId", collectionId);
        }
        if (renderInfo != null) {
            // The flag is copied into an extra and then cleared in the JSON before putItemInIntent
            // runs, so the stored item carries false. Example: a renderInfo with
            // _previewFromEditor true gives extra true and stored JSON false. The caller's object
            // is changed too.
            intent.putExtra("_previewFromEditor", renderInfo.optBoolean("_previewFromEditor", false));
            try {
                renderInfo.put("_previewFromEditor", false);
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        if (renderInfo != null) {

            CraftDataStore.putItemInIntent(intent, renderInfo);
        }
        if (openEditor) {
            if (TextUtils.isEmpty(editorFrom) && renderInfo != null) {
                // optString gives "" when the key is missing, so the checks below then skip both
                // the notification extra and tracking.
                editorFrom = renderInfo.optString("_editorFromTracking");
            }
            if (AndroidVersions.isDefaultLanguage() && "dinnernotification".equals(editorFrom)) {
                intent.putExtra(FROM_DINNER_NOTIFICATION, openEditor);
            }

            if(!TextUtils.isEmpty(editorFrom)) {
                // An analytics event is sent only when a source is known, tagged with the current
                // username.
                AnalyticsHelper.trackEventAsync("Editor Splash",
                    new Object[]{"From", editorFrom,
                            "Username", SessionManager.getInstance().getUsername()});
            }

        }
        from.startActivity(intent);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the item JSON and id; handleIntent reads "craftItem" back only when the intent
        // yields no item. Any exception is logged and super still runs.
        try {
            if (craftItem != null) {
                outState.putString("craftItem", craftItem.toString());
                outState.putLong("craftItemId", craftItem.optLong("id"));
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_craft_item_tab;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (getWindow() != null) {
            // Set before super.onCreate, so the window color is in place before the base class
            // runs.
            getWindow().setBackgroundDrawable(new ColorDrawable(ResourceUtils.getColor(R.color.craft_item_bottom_background)));
        }
        super.onCreate(savedInstanceState);
        // Views are looked up only after the base onCreate; the loading overlay starts fully
        // opaque.
        fragmentContainer = (ViewGroup) findViewById(R.id.fragment_container);
        loadingOverlay = findViewById(R.id.loading_overlay_container);
        loadingOverlay.setAlpha(1);
        try {
            Intent intent = getIntent();
            if (intent != null) {
                previewFromEditor = intent.getBooleanExtra("_previewFromEditor", false);
                intent.getBooleanExtra("newCraftItem", false);

                // Saved state is passed along so a recreated activity can rebuild craftItem from
                // the "craftItem" key.
                handleIntent(getIntent(), savedInstanceState);
            } else {
                handleIntent(getIntent(), savedInstanceState);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
        // the activity.
        BroadcastManagerHelper.registerReceiver(this, overlayListener,
            new String[]{});
    }

    @Override
    protected void onDestroy() {
        BroadcastManagerHelper.unregisterReceiver(this, overlayListener);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only a 1025 result with RESULT_OK and a non-null intent is handled; its action chooses
        // close, record or write.
        if (requestCode == 1025
            && resultCode == RESULT_OK && intent != null) {
            String action = intent.getAction();
            boolean close = "close".equals(action);
            if (close) {
                // Passing zero resources removes the exit transition.
                overridePendingTransition(0, 0);
                finish();
            } else if ("record".equals(action)) {
                fragmentContainer.setVisibility(close ? View.GONE : View.VISIBLE);
                // Same end state as the overlay animation in onRecordClicked: container visible,
                // fragment resumed.
                resumeFragment();
            } else if ("write".equals(action)) {
                fragmentContainer.setVisibility(close ? View.GONE : View.VISIBLE);
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    private void showFragment() {
        // usesLegacyLoader is public and not final, so a subclass started through startForClass
        // can switch this to the editor branch.
        boolean legacyLoader = usesLegacyLoader();
        if (legacyLoader) {
            try {
                // Any failure here shows the message, logs it and finishes instead of leaving an
                // empty container.
                fragment = EditorFragment.newInstance(craftItem, ResourceUtils.getDimensionPixelSize(R.dimen.toolbar_size), -1L);
                ((EditorFragment) fragment).setCaptureModeEnabled(legacyLoader);
                getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commit();
            } catch (Exception e) {
                ToastUtils.showToast(this, e.getLocalizedMessage());
                ErrorLogger.log(e);
                finish();
            }
        } else if (CraftItemUtils2.isAuthor(craftItem) || SessionManager.getInstance().isAdmin()) {
            Bundle args = new Bundle();
            CraftDataStore.putItemInBundle(args, craftItem);
            args.putInt(TAB_INDEX, tabIndex);
            fragment = new CraftItemTabFragment();
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commit();
        } else {
            showCraftItemFragment(craftItem, legacyLoader);
        }
    }

    private void showCraftItemFragment(JSONObject craftItem, boolean legacyLoader) {
        // Inside the branch finishing is false, so both of its uses in newInstance pass false; the
        // tag lets the fragment be found by name later.
        boolean finishing = isFinishing();
        if (!finishing) {
            try {
                craftItemFragment = CraftItemFragment.newInstance(craftItem, finishing, legacyLoader,
                    finishing, true, previewFromEditor);
                getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, craftItemFragment, "craftitemfragment")
                    .commit();
            } catch (Exception e) {
                ToastUtils.showToast(this, e.getLocalizedMessage());
                ErrorLogger.log(e);
                finish();
            }
        }
    }

    public void showLoading() {
        // Runs when either the flag or the real visibility says the overlay is hidden; hideLoading
        // mirrors this for the visible case.
        if (!loadingVisible || loadingOverlay.getVisibility() == View.GONE) {
            loadingVisible = true;
            loadingOverlay.setVisibility(View.VISIBLE);
        }
    }

    public void hideLoading() {
        if (loadingVisible || loadingOverlay.getVisibility() == View.VISIBLE) {
            loadingVisible = false;
            loadingOverlay.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCloseClicked() {
        // The content is hidden first so only the overlay animates, and finish runs when that
        // animation ends.
        fragmentContainer.setVisibility(View.GONE);
        hideOverlay(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                finish();
            }
        });
    }

    @Override
    public void onWriteClicked() {
        // Hides the overlay with no follow-up, so the activity and fragment stay as they are.
        hideOverlay((Animator.AnimatorListener) null);
    }

    @Override
    public void onRecordClicked() {
        // Nothing runs once finishing, which prevents animations and fragment calls on a closing
        // activity.
        if (getSelf().isFinishing()) return;
        if (fragment != null) {
            // The fragment is told before the overlay animates: the tab fragment learns the editor
            // is shown, and the editor hides its preview; resumeFragment runs after the animation.
            if (CraftItemTabFragment.class.isInstance(fragment)) {
                ((CraftItemTabFragment) fragment).onEditShown();
            } else if (EditorFragment.class.isInstance(fragment)) {
                ((EditorFragment) fragment).hidePreview();
            }
        }
        hideOverlay(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                resumeFragment();
            }
        });
    }

    protected void resumeFragment() {
        // Exceptions are logged so a failing fragment cannot crash the animation or result
        // callback that called this.
        try {
            if (fragment != null) {
                if (CraftItemTabFragment.class.isInstance(fragment)) {
                    ((CraftItemTabFragment) fragment).onPreviewShown();
                } else if (EditorFragment.class.isInstance(fragment)) {
                    ((EditorFragment) fragment).closeWhenReady();
                }
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    @Override
    public void onBackPressed() {
        // Order: ignore while exiting; close the visible overlay and finish; let the fragment
        // consume the press; otherwise default back behavior.
        if (exiting) return;
        if (overlayView != null && overlayView.getVisibility() == View.VISIBLE) {
            mainHandler.removeCallbacksAndMessages(null);
            fragmentContainer.setVisibility(View.GONE);
            exiting = true;
            hideOverlay(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    finish();
                }
            });
        } else if (fragment != null && fragment.handleModalBackPress()) {
            // the fragment consumed the back press
        } else {
            super.onBackPressed();
        }
    }

    public boolean usesLegacyLoader() {
        // Returns false here, so showFragment never takes the editor branch unless a subclass
        // overrides this.
        return false;
    }

    @Override
    public Stopwatch getToolbar() {
        // Created lazily on first request and reused afterwards.
        if (perfTimer == null) {
            perfTimer = new Stopwatch();
        }
        return perfTimer;
    }

    @Override
    public boolean isRecordEnabled() {
        return false;
    }

    @Override
    protected void onPause() {
        // No transition animation when leaving this screen.
        overridePendingTransition(0, 0);
        super.onPause();
    }

    @Override
    public void onLanguageSelected(Long craftItemId, LocaleInfo languageInfo, CraftItemFragment.ItemMatcher itemMatcher) {
        // Reloads the item in the chosen language with no matcher filtering the result.
        loadCraftItemFromServer(craftItemId, languageInfo, itemMatcher, false);
    }

    public void loadCraftItemFromServer(Long craftItemId, final LocaleInfo languageInfo,
                                             final CraftItemFragment.ItemMatcher itemMatcher,
                                             final boolean shouldRefresh) {
        // Offline, the screen is rebuilt from the current craftItem without a request.
        boolean fetchItem = isConnected();
        if (fetchItem) {
            showLoading();
            // The request always asks for a cache refresh; the id and language tag pick the item
            // version.
            Api.getUncached("/api/item/get.json", new Object[]{"id", craftItemId,
                    "languageTag", languageInfo.toString(),
                    "refreshCache", "true"})
                .enqueue(new HttpCallback() {

                    @Override
                    public void onRequest(ApiRequest request) {

                    }

                    @Override
                    public void onResponse(ApiResponse response) {
                        JSONObject newItem = response.getResult();
                        // A null matcher accepts any response; a matcher can reject a result and
                        // act on it itself, as the one in handleIntent does.
                        if (itemMatcher == null || itemMatcher.matches(newItem)) {
                            if (newItem != null) {
                                // The locale is applied only when the language changes; storing it
                                // lets repeated loads in the same language skip this.
                                if (!languageInfo.equals(language)) {
                                    language = languageInfo;
                                    CraftItemTabActivity.this.applyLocale(languageInfo);
                                }
                                craftItem = newItem;
                                try {
                                    // The fetched item is marked as refreshing before the fragment
                                    // is rebuilt from it.
                                    craftItem.put("isRefreshing", true);
                                } catch (Exception e) {
                                    ErrorLogger.log(e);
                                }
                                showFragment();
                            }
                        }
                    }

                    @Override
                    public void onComplete(ApiResponse response) {
                        // Request errors are shown as a dialog once the call completes, separate
                        // from response handling.
                        if (response.getError() != null) {
                            DialogUtils.showRequestError(getSelf(), response.getError());
                        }
                    }

                });
        } else {
            showFragment();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls, such as the collection id lookup in handleIntent,
        // see the new intent.
        setIntent(intent);
        handleIntent(intent, null);
    }

    private void handleIntent(Intent intent, Bundle savedInstanceState) {
        if (intent != null) {
            Stopwatch watch = new Stopwatch();
            try {
                JSONObject renderInfo;
                String action = intent.getAction();
                // An external open-item action is handled apart from this app's own launches,
                // which carry the item in extras.
                boolean openCraftItemMetaData = IntentLauncher.openCraftItemAction.equals(action);
                if (openCraftItemMetaData) {
                    int versionCode = intent.getIntExtra("com.garralix.android.VERSION_CODE", 0);
                    // Only this exact version code has the item JSON embedded; any other value,
                    // including the default 0, falls through to a server fetch.
                    if (versionCode == 1000905) {
                        String json = intent.getStringExtra("com.garralix.android.CRAFT_ITEM_JSON");
                        renderInfo = new JSONObject(json);
                        if (CraftItemUtils2.isAuthor(renderInfo)) {
                            // Authors get the item's latest version instead of the embedded one.
                            renderInfo = CraftItemUtils2.getLatestVersion(renderInfo);
                        }
                    } else {
                        // Fetches by root id (-1 when absent) and language tag; the matcher toasts
                        // and finishes when nothing comes back. The early return leaves fragment
                        // creation to the response.
                        onLanguageSelected(
                                Long.valueOf(intent.getLongExtra("com.garralix.android.EXTRA_CRAFT_ITEM_ROOT_ID", -1L)),
                                LocaleInfo.forLanguageTag(intent.getStringExtra("com.garralix.android.EXTRA_CRAFT_ITEM_LANGUAGE_TAG")),
                                new CraftItemFragment.ItemMatcher() {
                                    @Override
                                    public boolean matches(JSONObject result) {
                                        boolean match;
                                        if (result == null) {
                                            ToastUtils.showToastRes(getSelf(), R.string.item_not_found);
                                            finish();
                                            match = false;
                                        } else {
                                            match = true;
                                        }
                                        return match;
                                    }
                                });
                        return;
                    }
                } else {
                    tabIndex = intent.getIntExtra(TAB_INDEX, 0);
                    renderInfo = CraftDataStore.getItemFromIntent(intent, savedInstanceState);
                    // openCraftItemMetaData is false in this branch, so the flag defaults to
                    // false. For a flagged item while one is already shown, a different item opens
                    // elsewhere and the same item is ignored; both keep this screen.
                    if (renderInfo != null && renderInfo.optBoolean("fromEditorNotification", openCraftItemMetaData)) {
                        if (craftItem != null) {

                            if(!JsonResponseUtils.isSameItem(craftItem, renderInfo)){
                                IntentLauncher.openVerticalObject(this, renderInfo);
                            }
                            return;
                        }
                    }
                    watch.mark("getCraftItem");
                    // Falls back to the JSON saved in onSaveInstanceState when the intent carries
                    // no item.
                    if (renderInfo == null && savedInstanceState != null) {
                        String json = savedInstanceState.getString("craftItem");
                        if (!TextUtils.isEmpty(json)) {
                            renderInfo = new JSONObject(json);
                        }
                    }
                    boolean newCraftItem = intent.getBooleanExtra("newCraftItem", openCraftItemMetaData);
                    // With no item, or an author's item, and the new-item flag set, a blank item
                    // replaces it, keyed offline by the current time in milliseconds; otherwise an
                    // author's item marked shouldRefresh gets its latest version.
                    if (renderInfo == null || CraftItemUtils2.isAuthor(renderInfo)) {
                        if (newCraftItem) {
                            craftItem = renderInfo = new JSONObject();
                            craftItem.put("offlineId", System.currentTimeMillis());
                            craftItem.put("author", SessionManager.getInstance().getUser());
                            craftItem.put("languageTag", LocaleInfo.getDefault().getLanguageTag());
                            craftItem.put("newCraft", newCraftItem);
                            craftItem.put("_openEditor", newCraftItem);
                        } else if (renderInfo != null && renderInfo.optBoolean("shouldRefresh", openCraftItemMetaData)) {
                            renderInfo = CraftItemUtils2.getLatestVersion(renderInfo);
                        }
                    }
                }

                // Attaches the collection id from startWithOptions so the fragment can preselect
                // it; only ids above 0 count.
                long collectionId = getIntent().getLongExtra("collectionId", 0L);
                if (collectionId > 0) {
                    renderInfo.put("_collectionIdToSelect", collectionId);
                }
                craftItem = renderInfo;
                language = LocaleInfo.fromJson(craftItem);
                if (!usesLegacyLoader() && renderInfo != null) {
                    boolean shouldRefresh = renderInfo.optBoolean("shouldRefresh");
                    // Needs both shouldRefresh and a positive rootId. Example: rootId 0 skips the
                    // fetch and shows the item now; rootId 42 fetches it and returns, and the
                    // response shows the fragment.
                    if (shouldRefresh && renderInfo.optLong("rootId", -1L) > 0) {
                        loadCraftItemFromServer(renderInfo.optLong("rootId"), LocaleInfo.forLanguageTag(renderInfo.optString("languageTag")), null, shouldRefresh);
                        watch.mark("reloadWithLocale");
                        return;
                    }
                }


                showFragment();
                watch.mark("createFragment");
            } catch (Exception e) {
                // Any failure while parsing or building is logged and reported with a toast; no
                // fragment is shown.
                ErrorLogger.log(e);
                ToastUtils.showToastRes(getSelf(), R.string.error_message_favorite);
            }
        }
    }

    public void onDiscard() {
        // The current fragment is notified by its type, then the activity finishes.
        if (fragment != null) {
            if (CraftItemTabFragment.class.isInstance(fragment)) {
                ((CraftItemTabFragment) fragment).onStatsShown();
            } else if (EditorFragment.class.isInstance(fragment)) {
                ((EditorFragment) fragment).cancelTimer();
            }
        }
        finish();
    }

    protected void onSystemUiChanged(int flags) {
        // System UI flag changes go to the tab fragment's page handler, or make the editor refresh
        // and schedule a layout.
        if (CraftItemTabFragment.class.isInstance(fragment)) {
            ((CraftItemTabFragment) fragment).onEditorPageChanged(flags);
        } else if (EditorFragment.class.isInstance(fragment)) {
            ((EditorFragment) fragment).refresh();
            ((EditorFragment) fragment).scheduleLayout();
        }
    }

    @Override
    protected void onAppForeground() {
        super.onAppForeground();
        // After the base class handles the return to foreground, the tab fragment refreshes its
        // page or the editor restores focus.
        if (CraftItemTabFragment.class.isInstance(fragment)) {
            ((CraftItemTabFragment) fragment).refreshCurrentPage();
        } else if (EditorFragment.class.isInstance(fragment)) {
            ((EditorFragment) fragment).restoreFocus();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Results go to the main fragment first and to the read-only fragment only when no main
        // fragment is set; the activity handles them itself only when neither exists.
        if (fragment != null) {
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else if (craftItemFragment != null) {
            craftItemFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

}
