/*
 * Base for the app's screens, holding the setup and lifecycle work they share. onCreate
 * initialises analytics, localized strings, orientation, the recents entry, crash reporting,
 * reactions, network state and API startup, and registers one receiver for logout, authentication,
 * connectivity and locale broadcasts; onDestroy runs queued actions, clears handlers and
 * unregisters it. onPause posts a 2 s message on a static handler that the next onResume of any
 * activity cancels, and the two methods swap the activity's own locale in and out. Keyboard
 * visibility is inferred from height changes of the content view through a layout listener
 * attached in onResume and removed in onStop. Several flows defer work for later: the loading
 * overlay, the collection picker result routed through onActivityResult, and actions that wait for
 * login.
 */
package com.garralix.android.activities;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.PopupWindow;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.birbit.android.jobqueue.JobManager;
import com.garralix.android.CraftApplication;
import com.garralix.android.R;
import com.garralix.android.common.JsonResponseUtils;
import com.garralix.android.common.LocalizedStrings;
import com.garralix.android.common.ResourceUtils;
import com.garralix.android.common.i18n.LocaleInfo;
import com.garralix.android.emojicon.EmojiGridView;
import com.garralix.android.emojicon.model.EmojiItem;
import com.garralix.android.services.ApiService;
import com.garralix.android.util.AndroidVersions;
import com.garralix.android.util.AppTextUtils;
import com.garralix.android.util.AvatarUtils;
import com.garralix.android.util.BroadcastManagerHelper;
import com.garralix.android.util.ConditionalTask;
import com.garralix.android.util.ContextUtils;
import com.garralix.android.util.CraftDataStore;
import com.garralix.android.util.DeviceUtils;
import com.garralix.android.util.DialogUtils;
import com.garralix.android.util.ErrorLogger;
import com.garralix.android.util.IntentLauncher;
import com.garralix.android.util.InputMethodUtils;
import com.garralix.android.util.LoadingOverlay;
import com.garralix.android.util.AppFlags;
import com.garralix.android.util.NetworkUtils;
import com.garralix.android.util.PermissionUtils;
import com.garralix.android.util.ReactionManager;
import com.garralix.android.util.SessionManager;
import com.garralix.android.util.ToastUtils;
import com.garralix.android.util.ViewUtils;
import com.garralix.android.views.EmojiconDialog;
import com.garralix.android.views.actions.CollectionPicker;
import com.garralix.android.views.callbacks.FinishCallback;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;

import org.json.JSONObject;

/**
 * Implements the collection picker callbacks with empty bodies so subclasses can override them;
 * onActivityResult falls back to these when no single-use listener was passed to openCollections.
 */
public class BaseActivity extends AppCompatActivity implements CollectionPicker.CollectionPickerListener {
    /**
     * Static, so only the first onCreate in the process refreshes online users; later activities
     * see true and skip it.
     */
    public static boolean avatarsLoaded;
    /**
     * True from onPause until the next onResume; exposed through isPaused.
     */
    boolean paused;
    /**
     * Last known network state, seeded in onCreate; the receiver updates it only when a broadcast
     * reports a different value, so onConnectivityChanged fires on real transitions only.
     */
    private boolean connected;
    /**
     * Cached once in onCreate; isPhone queries DeviceUtils again instead of reading this.
     */
    private boolean tablet;
    /**
     * Created on the first showLoadingDelayed call; hideLoading and onDestroy clear its queue so a
     * pending delayed overlay does not appear afterwards.
     */
    private Handler delayedHandler;
    PermissionUtils permissionUtils;

    /**
     * Handler shared across all activities. Message 1 is posted 2s after an activity pauses
     * and removed when an activity resumes.
     */
    static Handler sharedHandler;

    private NavigationListener navigationListener;
    private CollectionPicker collectionPicker;
    /**
     * Set by openCollections and cleared in onActivityResult after request 1036, so it serves a
     * single pick.
     */
    CollectionPicker.CollectionPickerListener pendingCollectionListener;

    private ExecutorService executor = CraftApplication.singleExecutor;

    /**
     * Found in onCreate and may be null; keyboard detection measures its height and the clipboard
     * popup uses it as anchor and post target.
     */
    protected View contentView;

    protected boolean fullscreen = false;

    /**
     * Holds one deferred action from runWhenLoggedIn; a second call before authentication replaces
     * the first.
     */
    Runnable pendingRunnable = null;

    LinkedList<Runnable> pendingActions = new LinkedList<>();

    /**
     * Sets the optional navigation listener.
     */
    public void setNavigationListener(NavigationListener listener) {
        navigationListener = listener;
    }

    public NavigationListener getNavigationListener() {
        return navigationListener;
    }

    @Override
    protected void onPause() {
        // When this activity set its own locale, the default captured by setLocale is restored so
        // other screens do not inherit it; onResume puts the activity's locale back through
        // refreshLocale.
        if (locale != null) {
            applyLocale(defaultLocale);
        }
        paused = true;
        super.onPause();
        // If no activity resumes within 2000 ms, message 1 reaches the shared handler; moving
        // between screens cancels it because the next onResume calls cancelDelayedMessage.
        scheduleDelayedMessage();
    }

    /**
     * Removes only pending messages with what == 1; other messages on the shared handler stay
     * queued.
     */
    public static void cancelDelayedMessage() {
        final Handler handler = getSharedHandler();
        if (handler != null) {
            handler.removeMessages(1);
        }
    }

    /**
     * Send message 1 in 2s; it is removed again when an activity resumes.
     */
    public static void scheduleDelayedMessage() {
        final Handler handler = getSharedHandler();
        if (handler != null) {
            handler.sendMessageDelayed(handler.obtainMessage(1), 2000);
        }
    }

    /**
     * Creates the static handler on first use; new Handler() binds to the calling thread's Looper
     * and throws on a thread without one, in which case the exception is logged and null is
     * returned, which is why callers test for null.
     */
    public static Handler getSharedHandler() {
        try {
            if (sharedHandler == null) {
                sharedHandler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        // Only what == 1 is dispatched; any other message is ignored.
                        if (msg != null && msg.what == 1) {
                            handleDelayedMessage();
                        }
                    }
                };
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        return sharedHandler;
    }

    private static void handleDelayedMessage() {
    }


    public BaseActivity getSelf() {
        return this;
    }

    @Override
    protected void onStop() {
        // Detaches the keyboard layout listener and resets the flag, so the next onResume
        // registers it exactly once again.
        if (layoutListenerAttached) {
            contentView.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
            layoutListenerAttached = false;
        }

        super.onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Used in onCreate to give the log entry a stack trace when the application instance cannot be
     * obtained.
     */
    public static class AnalyticsInitializationException extends Exception {
        public AnalyticsInitializationException(String detailMessage) {
            super(detailMessage);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Analytics start before super.onCreate; a missing application is only logged and setup
        // continues.
        final CraftApplication app = CraftApplication.getInstance(this);
        if (app == null) {
            Log.e("craft", "couldn't initialize application", new AnalyticsInitializationException("couldn't initialize application"));
        } else {
            app.initAnalytics();
        }

        LocalizedStrings.init(this);

        tablet = DeviceUtils.isTablet(this);

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        // Requested before super.onCreate, so phones are portrait and tablets follow the sensor
        // from the start.
        applyOrientation();

        super.onCreate(savedInstanceState);

        permissionUtils = new PermissionUtils(this);

        ViewUtils.setNavigationBarColor2(this, ResourceUtils.getColor(R.color.navigation_bar_color));

        // On API 21 and later the recents entry gets the app name, launcher icon and accent
        // colour; failure to decode or apply them is logged and the activity continues.
        if (AndroidVersions.lollipopOrLater) {
            // respect craft color for recent apps
            try {
                Bitmap icon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
                setTaskDescription(new ActivityManager.TaskDescription(getString(R.string.vertical_name), icon, ContextCompat.getColor(this, R.color.accent)));
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }

        contentView = findViewById(android.R.id.content);
        // On API 16 and below the content view is drawn with a software layer.
        if (Build.VERSION.SDK_INT <= 16 && contentView != null) {
            contentView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // The same flag also turns off the clipboard URL check through shouldCheckClipboard.
        if (AppFlags.keepScreenOn) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // Initialize the Crashlytics crash reporting & answers
        if (!Fabric.isInitialized()) {
            Fabric.with(getApplicationContext(), new Kit[]{
                    new Crashlytics(),
                    new Answers()
            });
        }

        ReactionManager.loadReactions(this);

        // Baseline for the connectivity receiver, which compares against this value.
        connected = NetworkUtils.hasConnectedNetwork(this);

        ApiService.startInitialize(this);

        // Routed through actionReceiver below; unregistered in onDestroy.
        BroadcastManagerHelper.registerReceiver(this, actionReceiver, BroadcastManagerHelper.BROADCAST_RECEIVER_USER_LOGOUT,
                BroadcastManagerHelper.BROADCAST_RECEIVER_USER_AUTHENTICATED, "android.net.conn.CONNECTIVITY_CHANGE",
                BroadcastManagerHelper.SYSTEM_LOCALE_CHANGED);

        if (!avatarsLoaded) {
            avatarsLoaded = true;
            AvatarUtils.refreshOnlineUsers();
        }
    }

    @Override
    protected void onDestroy() {
        try {
            // Drains the queue in FIFO order under the list's lock, so queued work still runs
            // before teardown; an exception from one action stops the remaining ones and is
            // logged.
            if (pendingActions != null && pendingActions.size() > 0) {
                // run the pending actions before tearing down
                synchronized (pendingActions) {
                    while (!pendingActions.isEmpty()) {
                        final Runnable runnable = pendingActions.poll();
                        runnable.run();
                    }
                }
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        // Separate try block so handler and popup cleanup still happen when a pending action
        // threw; clearing the handlers stops delayed loading overlays, runDelayed callbacks and
        // the popup timer from firing on a destroyed activity.
        try {
            if (delayedHandler != null) {
                delayedHandler.removeCallbacksAndMessages(null);
            }
            mainHandler.removeCallbacksAndMessages(null);

            popupHandler.removeCallbacks(dismissPopupRunnable);

            if (linkPopup != null) {
                linkPopup.dismiss();
            }

            BroadcastManagerHelper.unregisterReceiver(this, actionReceiver);

            CraftApplication.requireInstance().unregisterSubscriber(this);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        super.onDestroy();
    }

    /**
     * The overloads all funnel into the four-argument version; the resource-id form title-cases
     * the string first.
     */
    public void setupToolbar(Toolbar toolbar, boolean isBackActivity) {
        setupToolbar(toolbar, null, isBackActivity);
    }

    public void setupToolbar(Toolbar toolbar, int titleId, boolean isBackActivity) {
        setupToolbar(toolbar, AppTextUtils.toTitleCase(getResources().getString(titleId)), isBackActivity);
    }

    public void setupToolbar(Toolbar toolbar, CharSequence title, boolean isBackActivity) {
        setupToolbar(toolbar, null, title, isBackActivity);
    }

    public void setupToolbar(Toolbar toolbar, Typeface font, CharSequence title, boolean isBackActivity) {
        // Must come first so getSupportActionBar below returns the bar backed by this toolbar.
        setSupportActionBar(toolbar);

        // A null title leaves the toolbar's existing title untouched.
        if (title != null) {
            setActionBarTitle(title, font);
            ViewUtils.applyToolbarTitleStyle(toolbar, title);
        }

        if (isBackActivity) {
            ActionBar actionBar = getSupportActionBar();
            // Enables the up arrow, whose taps arrive in onOptionsItemSelected as
            // android.R.id.home.
            actionBar.setDisplayHomeAsUpEnabled(isBackActivity);
            actionBar.setDisplayShowHomeEnabled(isBackActivity);
        }

        int color = getToolbarTitleColor();
        // A subclass can return 0 from getToolbarTitleColor to keep the toolbar's own colour.
        if (color != 0) {
            toolbar.setTitleTextColor(color);
        }
    }

    public int getToolbarTitleColor() {
        return getResources().getColor(R.color.toolbar_title_color);
    }

    public void setActionBarTitle(CharSequence title) {
        setActionBarTitle(title, null);
    }

    public void setActionBarTitle(CharSequence title, Typeface font) {
        // Does nothing when no support action bar has been set.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
        }
    }

    @Override
    protected void onResume() {
        if (CraftApplication.getInstance(this) == null) {
            Log.e("craft", "couldn't initialize application onResume", new Exception());
        }
        super.onResume();

        // Cancels the 2 s message posted by the previous activity's onPause.
        cancelDelayedMessage();
        paused = false;

        // Reapplies this activity's locale after onPause switched back to the default.
        refreshLocale();

        attachLayoutListener();

        // appHidden is static, so the first activity to resume after the UI went away clears it
        // and is the only one to report onAppForeground.
        if (appHidden) {
            appHidden = false;
            onAppForeground();
        }

        if (shouldCheckClipboard()) {
            // offer a popup once for each new URL found on the clipboard
            final CharSequence clipboardText = DeviceUtils.getClipboardText(this);
            if (!TextUtils.isEmpty(clipboardText) && Patterns.WEB_URL.matcher(clipboardText).matches()) {
                if (!SessionManager.getInstance().isInClipboard(clipboardText.toString())) {
                    final String url = clipboardText.toString();
                    SessionManager.getInstance().addToClipboard(url);
                    // Posting to the content view defers the popup until the view's message queue
                    // runs; showLinkPopup may return null, and then no dismiss timer is set.
                    if (contentView != null) {
                        contentView.post(new Runnable() {
                            @Override
                            public void run() {
                                linkPopup = ToastUtils.showLinkPopup(getSelf(), contentView, url);
                                if (linkPopup != null) {
                                    // Removing first restarts the 5000 ms timer, so an earlier
                                    // popup's timer cannot cut the new one short.
                                    popupHandler.removeCallbacks(dismissPopupRunnable);
                                    popupHandler.postDelayed(dismissPopupRunnable, 5000);
                                }
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Set when the app's UI went out of sight (TRIM_MEMORY_UI_HIDDEN); the next activity to
     * resume reports the return through onAppForeground.
     */
    private static boolean appHidden;

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Only the UI-hidden level marks the app as backgrounded; other levels just reach super.
        if (level == TRIM_MEMORY_UI_HIDDEN) {
            appHidden = true;
            onAppBackground(level);
        }
    }

    /**
     * All of the app's UI went out of sight; every live activity hears it. level is the trim
     * level that reported it.
     */
    protected void onAppBackground(int level) {
    }

    /**
     * The app came back to the foreground with this activity on top.
     */
    protected void onAppForeground() {
    }

    /**
     * Override point; by default URLs are not offered while the keep-screen-on flag is set.
     */
    public boolean shouldCheckClipboard() {
        return !AppFlags.keepScreenOn;
    }

    /**
     * Returns one of the Surface.ROTATION_* constants for the default display.
     */
    public int getDisplayRotation() {
        Display d = getWindowManager().getDefaultDisplay();
        return d.getRotation();
    }

    public boolean isLandscapeTablet() {
        return ViewUtils.isLandscapeTablet(this);
    }

    /**
     * Subclasses returning false make applyLocale a no-op, which disables setLocale, refreshLocale
     * and the restore in onPause for that activity.
     */
    public boolean supportsLocaleChange() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // onItemChanged is called only when both collection and item parse from the intent;
        // onSelected is called on every OK result, possibly with a null item. The position extra
        // defaults to 0 when absent.
        if (requestCode == 1036) {
            // collection picker result
            if (resultCode == Activity.RESULT_OK && data != null) {
                final JSONObject c = CraftDataStore.readCollectionFromIntent(data);
                final JSONObject item = CraftDataStore.getItemFromIntent(data, null);
                int position = data.getIntExtra("position", 0);
                if (c != null && item != null) {
                    if (pendingCollectionListener != null) {
                        // single use listener
                        pendingCollectionListener.onItemChanged(item, c, position);
                    } else {
                        // main activity listener
                        onItemChanged(item, c, position);
                    }
                }
                if (pendingCollectionListener != null) {
                    // single use listener
                    pendingCollectionListener.onSelected(item);
                } else {
                    // main activity listener
                    onSelected(item);
                }
            }
            // Cleared for any result code, so a cancelled pick also drops the single-use listener.
            pendingCollectionListener = null;
        } else if (IntentLauncher.handleImagePickResult(this, requestCode, resultCode, data, new IntentLauncher.ImagePickCallback() {
            @Override
            public void onImageSelected(Uri uri, File file, boolean isReplacing) {
                BaseActivity.this.onImageSelected(file);
            }

            @Override
            public void onError(Exception e) {
                DialogUtils.showMessage(BaseActivity.this, e.getLocalizedMessage());
            }

            @Override
            public void onCancelled() {
                onImagePickCancelled();
            }
        })) {
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Hook for image picks; only the file is passed, not the uri or replacing flag.
     */
    public void onImageSelected(File file) {

    }

    public void onImagePickCancelled() {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // If the listener does not consume home, navigateBack runs the full back chain, so the
        // listener's onBackRequested is also consulted after onHomeSelected returned false.
        if (item.getItemId() == android.R.id.home) {
            if (navigationListener != null) {
                if (navigationListener.onHomeSelected()) {
                    return true;
                }
            }
            navigateBack();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void navigateBack() {
        onBackPressed();
    }

    /**
     * Returns true only when the picker was visible and has just been hidden.
     */
    public boolean hideCollectionPickerIfVisible() {
        if (collectionPicker != null) {
            final boolean visible = collectionPicker.isVisible();
            if (visible) {
                collectionPicker.hide();
                return visible;
            }
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        // Back is consumed in this order: visible collection picker, visible loading overlay
        // (cancelled), navigation listener, then the default behaviour.
        if (hideCollectionPickerIfVisible()) {
            return;
        }
        if (!isFinishing() && loadingOverlay != null && loadingOverlay.isVisible()) {
            loadingOverlay.cancel();
            return;
        }
        if (navigationListener != null) {
            if (navigationListener.onBackRequested()) {
                return;
            }
        }
        super.onBackPressed();
    }

    @Override
    public void onSelected(JSONObject collection) {

    }

    @Override
    public void onItemChanged(JSONObject item, JSONObject selectedCollection, int position) {

    }

    public boolean isLoggedIn() {
        return SessionManager.getInstance().isLoggedIn();
    }

    /**
     * Reloads reactions and restarts API initialisation for the new session, then runs the action
     * deferred by runWhenLoggedIn once.
     */
    public void onUserAuthenticated() {
        ReactionManager.loadReactions(this);
        ApiService.startInitialize(this);
        if (pendingRunnable != null) {
            pendingRunnable.run();
            pendingRunnable = null;
        }
    }

    /**
     * Hook run from the logout broadcast just before finish.
     */
    public void onLoggedOut() {
        // called on logout, before the activity finishes
    }

    public void logoutAndRestart() {
        SessionManager.logoutAndRestart(getSelf());
    }

    public void confirmLogout() {
        // The overlay appears only if counting jobs takes longer than 300 ms; the worker removes
        // the runnable as soon as it has the count.
        mainHandler.removeCallbacks(showLoadingRunnable);
        mainHandler.postDelayed(showLoadingRunnable, 300);

        new Thread(new Runnable() {
            @Override
            public void run() {
                final JobManager jobManager = CraftApplication.getInstance(getSelf()).getJobManager();
                // Counted on a worker thread; for example 3 from count() and 0 ready gives the
                // logout_alert text with 3, while 0 in total shows the generic are_you_sure
                // prompt.
                final int craftItemCount = jobManager.count() + jobManager.countReadyJobs();
                mainHandler.removeCallbacks(showLoadingRunnable);
                // If the activity is finishing by then, no dialog is shown.
                if (getSelf() == null || getSelf().isFinishing()) {
                    return;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (getSelf() != null && !getSelf().isFinishing()) {
                            hideLoading();
                            String message = craftItemCount > 0
                                    ? LocalizedStrings.getString(R.string.logout_alert, new Object[]{craftItemCount})
                                    : LocalizedStrings.getString(R.string.are_you_sure, new Object[0]);
                            // Confirming shows the overlay and logs out; dismissing leaves the
                            // session as it was.
                            DialogUtils.showCancelConfirm(getSelf(), message, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    showLoading(null);
                                    SessionManager.logoutAndRestart(getSelf());
                                }
                            });
                        }
                    }
                });
            }
        }).start();
    }

    // Locale handling
    private LocaleInfo locale;
    private LocaleInfo defaultLocale;

    /**
     * Writes the locale into the base context configuration and the JVM default; a null locale or
     * a subclass that opts out leaves both unchanged.
     */
    public void applyLocale(LocaleInfo locale) {
        if (locale == null || !supportsLocaleChange()) {
            return;
        }
        Configuration config = getBaseContext().getResources().getConfiguration();
        config.locale = locale.getLocale();
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        Locale.setDefault(locale.getLocale());
    }

    /**
     * Kept in step with detected keyboard changes by onKeyboardShown and onKeyboardHidden.
     */
    private boolean keyboardOpen = false;
    /**
     * Content view height seen on the previous layout pass; 0 until the first pass sets the
     * baseline.
     */
    private int lastHeight = 0;

    protected void onKeyboardShown(int height) {
        keyboardOpen = true;
    }

    protected void onKeyboardHidden() {
        keyboardOpen = false;
    }

    private boolean layoutListenerAttached;
    /**
     * Infers keyboard state from content view height: a change over 150 px is counted, shrinking
     * meaning shown and growing meaning hidden. For example 1800 to 1100 reports
     * onKeyboardShown(700); 1800 to 1700 is ignored but still becomes the new baseline, so a
     * series of small changes never triggers.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

        @Override
        public void onGlobalLayout() {
            if (contentView != null) {
                int currentHeight = contentView.getHeight();
                int diff = Math.abs(currentHeight - lastHeight);
                if (lastHeight == 0 || diff <= 150) {
                    // ignore
                } else if (lastHeight > currentHeight) {
                    onKeyboardShown(lastHeight - currentHeight);
                    notifyKeyboardStatus(true);
                } else if (lastHeight < currentHeight) {
                    onKeyboardHidden();
                    notifyKeyboardStatus(false);
                }
                lastHeight = currentHeight;
            }
        }
    };

    /**
     * Idempotent: the flag prevents registering the same listener twice between onResume and
     * onStop.
     */
    protected void attachLayoutListener() {
        if (contentView != null) {
            if (layoutListenerAttached) {
                return;
            }
            contentView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
            layoutListenerAttached = true;
        }
    }

    /**
     * Posted with a 300 ms delay by confirmLogout and removed once job counting finishes.
     */
    Runnable showLoadingRunnable = new Runnable() {
        @Override
        public void run() {
            showLoading(null);
        }
    };


    /**
     * One-shot listeners queued by requestKeyboardState and released by notifyKeyboardStatus.
     */
    private List<KeyboardStatusListener> keyboardListeners = new LinkedList<>();

    /**
     * Iterates a copy and removes the head on each step, so each listener that was queued at the
     * start is called once and then dropped; listeners added during a callback wait for the next
     * change.
     */
    public void notifyKeyboardStatus(boolean open) {
        for (KeyboardStatusListener listener : new ArrayList<>(keyboardListeners)) {
            listener.onKeyboardStatusChanged(open);
            keyboardListeners.remove(0);
        }
    }

    public boolean isKeyboardOpen() {
        return keyboardOpen;
    }

    /**
     * Answers at once when the keyboard is already in the requested state; otherwise queues the
     * listener and triggers the change, and the listener hears back when the layout listener
     * detects it. A change of 150 px or less leaves it queued until the next detected change.
     */
    public void requestKeyboardState(View view, boolean open, KeyboardStatusListener listener) {
        if ((isKeyboardOpen() && open) || (!isKeyboardOpen() && !open)) {
            listener.onKeyboardStatusChanged(open);
        } else {
            keyboardListeners.add(listener);
            if (open) {
                InputMethodUtils.toggleKeyboard(this);
            } else {
                InputMethodUtils.hideKeyboard(view);
            }
        }
    }

    /**
     * Overrides the tracked state without notifying queued listeners.
     */
    public void setKeyboardOpen(boolean open) {
        keyboardOpen = open;
    }

    public interface KeyboardStatusListener {
        public void onKeyboardStatusChanged(boolean open);
    }

    public interface NavigationListener {
        /**
         * Called as a callback from the BaseActivity when the user clicks the home button in the toolbar
         *
         * @return true if the back event was handled
         */
        public boolean onHomeSelected();

        /**
         * Called as a callback from the BaseActivity when the user clicks the back button on the phone
         *
         * @return true if the back event was handled
         */
        public boolean onBackRequested();
    }

    // Connectivity

    private BroadcastReceiver actionReceiver = new BroadcastManagerHelper.ActionReceiver() {
        @Override
        public void onUserLogout(Intent intent) {
            // Every activity holding this receiver runs its logout hook and finishes.
            onLoggedOut();
            finish();
        }

        @Override
        public void onUserAuthenticated(Intent intent) {
            BaseActivity.this.onUserAuthenticated();
        }

        @Override
        public void onConnectivityChanged(Intent intent, boolean connected) {
            // Duplicate broadcasts with an unchanged state are dropped.
            if (BaseActivity.this.connected != connected) {
                BaseActivity.this.connected = connected;
                getSelf().onConnectivityChanged(intent, connected);
            }
        }

        @Override
        public void onSystemLocaleChanged(Intent intent) {
        }
    };

    /**
     * Hook called only on real connectivity transitions.
     */
    public void onConnectivityChanged(Intent intent, boolean connected) {

    }

    /**
     * Does nothing until setLocale or getLocale has set a locale.
     */
    protected void refreshLocale() {
        if (locale != null) {
            applyLocale(locale);
        }
    }

    /**
     * Runs on mainHandler, whose queue onDestroy clears, so the runnable is dropped if the
     * activity is destroyed first.
     */
    public void runDelayed(Runnable runnable, long delay) {
        mainHandler.postDelayed(runnable, delay);
    }

    /**
     * Captures the current default for onPause to restore, then applies the new locale; null is
     * ignored.
     */
    public void setLocale(LocaleInfo localeInfo) {
        if (localeInfo == null) {
            return;
        }
        this.locale = localeInfo;
        defaultLocale = LocaleInfo.getDefault();
        applyLocale(localeInfo);
    }

    public LocaleInfo getLocale() {
        // Calling this without setLocale makes locale non-null while defaultLocale stays null;
        // onPause then calls applyLocale(null), which returns early, and onResume reapplies the
        // default.
        if (locale == null) {
            locale = LocaleInfo.getDefault();
        }
        return locale;
    }

    public void toggleFullscreen() {
        setFullscreen(!fullscreen);
    }

    /**
     * Fullscreen hides both bars with immersive mode; leaving it keeps the layout flags, so
     * content stays laid out behind the bars and does not jump. The field is updated after the
     * flags are applied.
     */
    public void setFullscreen(boolean fullscreen) {
        if (fullscreen) {
            // Hide the nav bar and status bar
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE);
        } else {
            // Remove the immersive flag to restore the normal system UI.
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        this.fullscreen = fullscreen;
    }

    public boolean isFullscreen() {
        return fullscreen;
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Any earlier pending show is cleared first, since removeCallbacksAndMessages(null) empties
     * the handler; if hideLoading runs before the delay, for example hide at 200 ms with delay 500
     * ms, nothing is shown.
     */
    public void showLoadingDelayed(DialogInterface.OnCancelListener onCancelListener, long delay) {
        if (delayedHandler == null) {
            delayedHandler = new Handler();
        } else {
            delayedHandler.removeCallbacksAndMessages(null);
        }
        delayedHandler.postDelayed(() -> showLoadingNow(onCancelListener), delay);
    }

    private void showLoadingNow(DialogInterface.OnCancelListener onCancelListener) {
        showLoading(onCancelListener);
    }

    /**
     * The overlay is created once and reused for later calls.
     */
    public void showLoading(DialogInterface.OnCancelListener onCancelListener) {
        if (loadingOverlay == null) {
            loadingOverlay = new LoadingOverlay(this, true);
        }
        loadingOverlay.show(onCancelListener);
    }

    /**
     * Cancels a pending delayed show as well as dismissing a visible overlay.
     */
    public void hideLoading() {
        if (delayedHandler != null) {
            delayedHandler.removeCallbacksAndMessages(null);
        }
        if (loadingOverlay != null) {
            loadingOverlay.dismiss();
        }
    }

    Handler mainHandler = new Handler();
    Handler popupHandler = new Handler();
    PopupWindow linkPopup;

    /**
     * Scheduled 5 s after a link popup appears; skipped if the activity is finishing or the popup
     * is already gone.
     */
    Runnable dismissPopupRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (!isFinishing() && linkPopup != null && linkPopup.isShowing()) {
                    linkPopup.dismiss();
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }
    };

    public boolean isTablet() {
        return tablet;
    }

    /**
     * Queries the device each time instead of using the value cached in onCreate.
     */
    public boolean isPhone() {
        return !DeviceUtils.isTablet(this);
    }

    protected LoadingOverlay loadingOverlay;

    public boolean isCraftLocaleSupported() {
        return ContextUtils.isCraftLocaleSupported(getSelf());
    }

    public boolean isPaused() {
        return paused;
    }

    /**
     * Creates the overlay on demand with the same arguments as showLoading, so both share one
     * instance.
     */
    public LoadingOverlay getLoadingOverlay() {
        if (loadingOverlay == null) {
            loadingOverlay = new LoadingOverlay(this, true);
        }
        return loadingOverlay;
    }

    public void setCollectionPicker(CollectionPicker collectionPicker) {
        this.collectionPicker = collectionPicker;
    }

    /**
     * Every overload ends in the three-argument version, which stores the listener and starts
     * CollectionsPopupActivity; the result comes back through onActivityResult.
     */
    public void openCollections(JSONObject item, String folderId) {
        openCollections(item, folderId, (CollectionPicker.CollectionPickerListener) null);
    }

    public void openCollections(JSONObject item, String folderId, CollectionPicker.CollectionPickerListener listener) {
        pendingCollectionListener = listener;
        CollectionsPopupActivity.startFromActivity(this, item, folderId);
    }

    public void openCollections(JSONObject params, String folderId, View anchor) {
        openCollections(params, folderId, anchor, null);
    }

    public void openCollections(JSONObject item, String folderId, View anchor, CollectionPicker.CollectionPickerListener listener) {
        openCollections(item, folderId, listener);
    }

    /**
     * Locks the screen to its current orientation (e.g. while an animation runs); unlocking
     * restores the activity's usual orientation rule.
     */
    public void setLocked(boolean locked) {
        // Unlocking reapplies applyOrientation: portrait on phones, sensor on tablets.
        if (locked) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        } else {
            applyOrientation();
        }
    }

    /**
     * True when the activity's theme makes its window translucent, so the screen below stays
     * visible.
     */
    public boolean isTransparent() {
        // The attribute array is recycled in finally even when reading it throws.
        android.content.res.TypedArray attributes = getTheme().obtainStyledAttributes(new int[]{android.R.attr.windowIsTranslucent});
        try {
            return attributes.getBoolean(0, false);
        } finally {
            attributes.recycle();
        }
    }

    /**
     * The registration is undone in onDestroy through unregisterSubscriber.
     */
    public void registerSubscriber(ConditionalTask task) {
        CraftApplication.requireInstance().registerSubscriber(this, task);
    }

    /**
     * When logged out, the runnable is stored and signup launched; onUserAuthenticated runs it
     * after the authentication broadcast. A null runnable is accepted in both branches.
     */
    public void runWhenLoggedIn(Runnable runnable) {
        if (isLoggedIn()) {
            if (runnable != null) {
                runnable.run();
            }
        } else {
            pendingRunnable = runnable;
            OnboardingSignupActivity.launch(this);
        }
    }

    /**
     * On non-restricted devices the runnable runs only after all storage permissions are granted,
     * and nothing happens on denial; otherwise it runs straight away. Exceptions from scheduling
     * are logged.
     */
    public void runOnUiThreadIfAllowed(final Runnable runnable) {
        if (DeviceUtils.isNotRestricted(getSelf())) {
            PermissionUtils.requestStoragePermissions(getSelf(), new FinishCallback() {
                @Override
                public void onFinish(Object result) {
                    PermissionUtils.PermissionResult data = (PermissionUtils.PermissionResult) result;
                    if (data.isAllGranted()) {
                        try {
                            if (runnable != null) {
                                BaseActivity.this.runOnUiThread(runnable);
                            }
                        } catch (Exception e) {
                            ErrorLogger.log(e);
                        }
                    }
                }
            });
        } else {
            if (runnable != null) {
                try {
                    runOnUiThread(runnable);
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
            }
        }
    }

    /**
     * Errors from setRequestedOrientation are logged rather than thrown.
     */
    public void lockPortrait() {
        try {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } catch (Throwable t) {
            ErrorLogger.log(t);
        }
    }

    /**
     * Phones get portrait and tablets follow the sensor; any Throwable is logged so orientation
     * problems cannot abort onCreate.
     */
    public void applyOrientation() {
        try {
            int orientation = isPhone() ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_SENSOR;
            if (orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                setRequestedOrientation(orientation);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            }
        } catch (Throwable t) {
            ErrorLogger.log(t);
        }
    }

    EmojiconDialog emojiDialog;

    /**
     * One dialog is reused, but its callback is replaced on each call, so a selection applies to
     * the latest item and position. Picking an emoji dismisses the dialog, requires login, and
     * sets the reaction and notifies the listener only if the user has not already reacted with
     * that emoji.
     */
    public void showEmojiPicker(final JSONObject item, final int position, final EmojiSelectionListener listener) {
        if (emojiDialog == null) {
            emojiDialog = new EmojiconDialog(this);
        }
        emojiDialog.setListener(new EmojiGridView.EmojiCallback() {
            @Override
            public void onEmojiSelected(final EmojiItem emoji) {
                emojiDialog.dismiss();
                runWhenLoggedIn(new Runnable() {
                    @Override
                    public void run() {
                        final String emojiStr = emoji.getEmoji();
                        final long userId = SessionManager.getInstance().getUserId();
                        final boolean currentReaction = JsonResponseUtils.hasReaction(item, userId, emojiStr);
                        if (!currentReaction) {
                            ReactionManager.setCurrentReaction(item, emojiStr);
                            if (listener != null) {
                                listener.onEmojiSelected(item, position, emojiStr);
                            }
                        }
                    }
                });
            }
        });
        emojiDialog.show();
    }

    /**
     * Called only after a new reaction was set, with the item, its position and the emoji string.
     */
    public interface EmojiSelectionListener {
        void onEmojiSelected(JSONObject item, int position, String emojiStr);
    }
}
