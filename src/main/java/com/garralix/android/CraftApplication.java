/*
 * Application object that sets up process-wide services and state at startup and keeps that state
 * current while the process runs. The static initializer creates a shared insertion-ordered file
 * cache and two executors. onCreate routes Glide's downloads through the shared OkHttp client,
 * seeds the stored locale list, reads login and network state, registers sessionListener, starts
 * or stops the job queue according to the Wi-Fi-only setting, and schedules a latency ping.
 * sessionListener updates the login, connection and Wi-Fi flags; on each login or logout
 * transition it re-posts every task that registerSubscriber has stored. Analytics and Google
 * sign-in are set up separately through initAnalytics, which runs its steps once per process.
 */
package com.garralix.android;

import android.app.Activity;
import android.app.Application;
import android.app.backup.BackupManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.multidex.MultiDexApplication;

import com.birbit.android.jobqueue.JobManager;
import com.birbit.android.jobqueue.config.Configuration;
import com.bumptech.glide.Glide;
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;
import com.bumptech.glide.load.model.GlideUrl;
import com.garralix.android.common.FontProvider;
import com.garralix.android.common.LocalizedStrings;
import com.garralix.android.common.ResourceUtils;
import com.garralix.android.common.flavor.Flavor;
import com.garralix.android.common.i18n.LocaleInfo;
import com.garralix.android.http.ProgressListener2;
import com.garralix.android.http.api.Api;
import com.garralix.android.http.api.ApiCallback;
import com.garralix.android.http.api.ApiRequest;
import com.garralix.android.http.api.ApiResponse;
import com.garralix.android.http.api.HttpCallback;
import com.garralix.android.http.api.okhttp.HttpClientProvider;
import com.garralix.android.receivers.CraftGlobalIntentReceiver;
import com.garralix.android.services.ApiService;
import com.garralix.android.util.AnalyticsHelper;
import com.garralix.android.util.BranchHelper;
import com.garralix.android.util.BroadcastManagerHelper;
import com.garralix.android.util.CollectionCache;
import com.garralix.android.util.ConditionalTask;
import com.garralix.android.util.ContextUtils;
import com.garralix.android.util.CraftDataStore;
import com.garralix.android.util.DeviceUtils;
import com.garralix.android.util.ErrorLogger;
import com.garralix.android.util.InputMethodUtils;
import com.garralix.android.util.MainThreadExecutor;
import com.garralix.android.util.FileUtils;
import com.garralix.android.util.NetworkUtils;
import com.garralix.android.util.SessionManager;
import com.garralix.android.util.ToastUtils;
import com.garralix.android.util.cache.CacheManager;
import com.garralix.android.util.media.VideoPlayer;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.core.CrashlyticsCore;
import com.danikula.videocache.HttpProxyCacheServer;
import com.danikula.videocache.file.Md5FileNameGenerator;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.exoplayer2.upstream.cache.Cache;
import com.google.android.exoplayer2.upstream.cache.CacheSpan;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.instantapps.InstantApps;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.branch.referral.Branch;
import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * The static instance field is set by onCreate and getInstance and cleared by onTerminate, so
 * static helpers such as requireInstance can reach the running application.
 */
public class CraftApplication extends MultiDexApplication {
    /**
     * Keeps insertion order, so the first entry is always the oldest. addToFileCache caps it at 15
     * entries. Every access synchronizes on the map itself, and onTerminate deletes the listed
     * files and empties it.
     */
    public static final LinkedHashMap<String, File> fileCache;
    /**
     * A single worker thread, so the file deletions queued by addToFileCache run one after another
     * and never on the caller's thread.
     */
    public static final ExecutorService singleExecutor;
    /**
     * Fixed pool of 15 worker threads, shared through this static field.
     */
    public static final ExecutorService threadPool;
    public static Bitmap logoBitmap;
    /**
     * Static, so a second call to initAnalytics in the same process skips setup. It is set only
     * after every setup step has finished.
     */
    static boolean initialized;

    static
    {
        // Runs when the class loads, before any activity inflates a layout, so AppCompat can load
        // vector drawables from resources. onCreate sets the same flag again.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        fileCache = new LinkedHashMap<>();
        singleExecutor = Executors.newSingleThreadExecutor();
        threadPool = Executors.newFixedThreadPool(15);
        initialized = false;
    }

    private static CraftApplication instance;

    /**
     * Writes each activity lifecycle event to ErrorLogger with the activity's simple class name. A
     * null bundle is logged as an empty string.
     */
    private Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks()
    {
        @Override
        public void onActivityCreated(Activity activity, Bundle bundle)
        {
            ErrorLogger.log("ActivityLifecycleCallbacks - onActivityCreated[" + activity.getClass().getSimpleName() + "] bundle[" + (bundle == null ? "" : bundle) + "]");
        }

        @Override
        public void onActivityStarted(Activity activity)
        {
            ErrorLogger.log("ActivityLifecycleCallbacks - onActivityStarted[" + activity.getClass().getSimpleName() + "]");
        }

        @Override
        public void onActivityResumed(Activity activity)
        {
            ErrorLogger.log("ActivityLifecycleCallbacks - onActivityResumed[" + activity.getClass().getSimpleName() + "]");
        }

        @Override
        public void onActivityPaused(Activity activity)
        {
            ErrorLogger.log("ActivityLifecycleCallbacks - onActivityPaused[" + activity.getClass().getSimpleName() + "]");
        }

        @Override
        public void onActivityStopped(Activity activity)
        {
            ErrorLogger.log("ActivityLifecycleCallbacks - onActivityStopped[" + activity.getClass().getSimpleName() + "]");
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle)
        {
            ErrorLogger.log("ActivityLifecycleCallbacks - onActivitySaveInstanceState[" + activity.getClass().getSimpleName() + "] bundle[" + (bundle == null ? "" : bundle) + "]");
        }

        @Override
        public void onActivityDestroyed(Activity activity)
        {
            ErrorLogger.log("ActivityLifecycleCallbacks - onActivityDestroyed[" + activity.getClass().getSimpleName() + "]");
        }
    };

    /**
     * A public mutable list; getJsonObjects returns this same list object.
     */
    public ArrayList<JSONObject> jsonObjects = new ArrayList<JSONObject>();
    /**
     * Called by uploadProfilePicture after the second request succeeds, with the upload's result
     * JSON and the media id the server returned.
     */
    public interface UploadCallback
    {
        void onUploaded(JSONObject json, long id);
    }
    /**
     * Stays null until the Custom Tabs service connects with a non-null client.
     */
    protected CustomTabsClient customTabsSession;
    CustomTabsServiceConnection customTabsConnection = new CustomTabsServiceConnection()
    {
        @Override
        public void onCustomTabsServiceConnected(ComponentName componentName, CustomTabsClient client) {
            if(client != null)
            {
                // Asks the browser to warm up before a tab is opened; 0 means no flags.
                client.warmup(0L);
                customTabsSession = client;
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {

        }
    };
    /**
     * Built lazily by getVideoProxy and reused after that.
     */
    private HttpProxyCacheServer proxyCache;
    BroadcastReceiver intentReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // For media actions the two FileUtils path caches are set to null, which drops the
            // cached lists.
            if (CraftGlobalIntentReceiver.isMediaAction(intent.getAction()))
            {
                FileUtils.mediaPathCache = null;
                FileUtils.imagePathCache = null;
            }
        }
    };
    /**
     * Set by initLocale from the default JVM locale.
     */
    private LocaleInfo currentLocale;
    /**
     * onCreate registers this object both globally and with LocalBroadcastManager. Its callbacks
     * compare each event with the current flags, so a repeated notice of the same state does
     * nothing.
     */
    BroadcastManagerHelper.ActionReceiver sessionListener = new BroadcastManagerHelper.ActionReceiver()
    {
        @Override
        public void onUserAuthenticated(Intent intent)
        {
            // Only a false-to-true change acts, so a duplicate authentication broadcast does not
            // post subscribers, restart initialization or notify backup a second time.
            if (!userAuthenticated)
            {
                userAuthenticated = true;
                postEventsToSubscribers();
                ApiService.startInitialize(CraftApplication.this);

                try
                {
                    // Tells Android's backup service that app data changed, so a backup can be
                    // scheduled. A failure here is only logged and does not undo the login
                    // handling.
                    BackupManager.dataChanged(getPackageName());
                }
                catch (Exception e)
                {
                    ErrorLogger.log(e);
                }
            }
        }

        @Override
        public void onUserLogout(Intent intent)
        {
            if (userAuthenticated)
            {
                userAuthenticated = false;
                postEventsToSubscribers();
                // Clearing the job queue runs on a new thread, so the broadcast's delivery thread
                // is not held up.
                new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        getJobManager().clear();
                    }
                }).start();
            }
        }

        @Override
        public void onConnectivityChanged(Intent intent, boolean isConnected)
        {
            try
            {
                // connected is updated on every event, but the job queue is touched only when the
                // Wi-Fi state flips.
                connected = isConnected;
                boolean connectedToWifi = NetworkUtils.isWifiConnected(CraftApplication.this);

                // Example: with Wi-Fi-only sync turned on, the phone moves from Wi-Fi to mobile
                // data. connectedToWifi is false and wifi is true, so wifi becomes false and the
                // job manager is stopped. A later event that is still not on Wi-Fi changes
                // nothing.
                if (connectedToWifi != wifi)
                {
                    wifi = connectedToWifi;

                    if (SessionManager.getInstance().isSyncOnlyOnWifi())
                    {
                        if (wifi)
                        {
                            getJobManager().start();
                        }
                        else
                        {
                            getJobManager().stop();
                        }
                    }
                }

                if(!isConnected)
                {
                    // On loss of connection, CollectionCache is loaded from the session's offline
                    // collections.
                    CollectionCache.setCollections(CraftApplication.this, SessionManager.getInstance().getOfflineCollections());
                }
            }
            catch(Exception e)
            {
                ErrorLogger.log(e);
            }
        }

        // Posts every stored task of every owner to the main thread's handler. Because the tasks
        // are posted, they run later on the main thread, after the lock is released.
        private void postEventsToSubscribers()
        {
            try
            {
                synchronized (eventSubscribers)
                {
                    for (Set<ConditionalTask> events : eventSubscribers.values())
                    {
                        for (ConditionalTask event : events)
                        {
                            MainThreadExecutor.mainHandler.post(event);
                        }
                    }
                }
            }
            catch(Exception e)
            {
                ErrorLogger.log(e);
            }
        }
    };
    /**
     * Assigned in the constructor from SharedObjects.shared, a WoodworkFlavor.
     */
    private Flavor configuration;
    /**
     * onCreate seeds userAuthenticated, connected and wifi; after that only sessionListener
     * changes them.
     */
    private boolean userAuthenticated;
    private boolean connected;

    private boolean wifi;
    private GoogleApiClient googleApiClient;
    /**
     * Maps each owner to its tasks. It is a HashMap, so owners are matched by equals and hashCode.
     * All access synchronizes on the map.
     */
    private Map<Object, Set<ConditionalTask>> eventSubscribers;
    /**
     * Created lazily by the synchronized getJobManager.
     */
    private JobManager jobManager;
    /**
     * The listener body is empty. The same object is passed when building the client and when
     * unregistering it, so removal matches.
     */
    private GoogleApiClient.OnConnectionFailedListener connectionFailedListener = new GoogleApiClient.OnConnectionFailedListener()
    {
        @Override
        public void onConnectionFailed(ConnectionResult connectionResult)
        {

        }
    };
    /**
     * Shared by the video proxy and getCacheFile, so both map a URL to the same file name in the
     * video cache directory.
     */
    Md5FileNameGenerator cacheKeyGenerator = new Md5FileNameGenerator();
    /**
     * Resolved on first use by getVideoCacheDir.
     */
    File cacheDir;

    public LocaleInfo getCurrentLocale()
    {
        return currentLocale;
    }

    /**
     * Runs before onCreate, so eventSubscribers and configuration already exist when any callback
     * uses them.
     */
    public CraftApplication()
    {
        super();
        configuration = SharedObjects.shared;
        eventSubscribers = new HashMap<>();
    }

    /**
     * With a non-null context, replaces the stored instance with that context's application
     * object. The cast fails if that object is not a CraftApplication. With null, it returns
     * whatever was stored last, which is null before onCreate or after onTerminate.
     */
    public static CraftApplication getInstance(Context context)
    {
        if (context != null)
        {
            instance = (CraftApplication) context.getApplicationContext();
        }
        return instance;
    }

    /**
     * Unlike getInstance, this fails fast with a NullPointerException when no instance has been
     * stored.
     */
    public static CraftApplication requireInstance()
    {
        if (instance == null)
            throw new NullPointerException("Can't get CraftApplication instance");

        return instance;
    }

    public void initAnalytics()
    {
        if (!initialized)
        {
            // Crashlytics is skipped entirely when Build.MODEL equals this one model string.
            // Inside the following branch the flag is always false, so the disabled(...) call
            // passes false.
            boolean disableCrashlytics = "GI-I9500_TMMARS".equals(Build.MODEL);

            // Checking Fabric.isInitialized keeps Fabric.with from running a second time in the
            // same process.
            if (!disableCrashlytics && !Fabric.isInitialized())
            {
                CrashlyticsCore core = new CrashlyticsCore.Builder().disabled(disableCrashlytics).build();
                Fabric.with(this, new Crashlytics.Builder().core(core).build(), new Answers());
                // Tags crash reports with whether the app is running as an instant app.
                Crashlytics.setBool("InstantApp", InstantApps.isInstantApp(this));
            }

            AnalyticsHelper.analytics = FirebaseAnalytics.getInstance(getApplicationContext());

            // Sets the Firebase user property app_type to instant or installed, so analytics can
            // split the two.
            if (ContextUtils.isInstantApp(this))
            {
                AnalyticsHelper.analytics.setUserProperty("app_type", "instant");
            }
            else
            {
                AnalyticsHelper.analytics.setUserProperty("app_type", "installed");
            }

            AnalyticsHelper.initSdk();
            AppEventsLogger.activateApp(this);
            AnalyticsHelper.initialize(getApplicationContext());
            // Builds or rebuilds the Google sign-in client as part of analytics setup.
            initSignIn();
            BranchHelper.init(this);
            Branch.getAutoInstance(getApplicationContext());
            initialized = true;
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        // Set up Glide to use OkHttpClient
        Glide glide = Glide.get(this);
        // Replaces Glide's loader for GlideUrl so image requests go through the OkHttp client from
        // HttpClientProvider instead of Glide's default HTTP stack.
        OkHttpUrlLoader.Factory okHttpFactory = new OkHttpUrlLoader.Factory(HttpClientProvider.getClient());
        glide.getRegistry().replace(GlideUrl.class, InputStream.class, okHttpFactory);

        // Stored before the remaining setup steps run, so requireInstance works for the rest of
        // this process.
        instance = this;

        ResourceUtils.init(this);

        LocalizedStrings.init(this);

        final SessionManager session = SessionManager.getInstance();

        // Must run before the locale block below, which puts currentLocale first in the list.
        initLocale();

        String localeList = session.getLocaleListString();

        // Runs only when the session has no stored locale list. Example: a device set to en-US
        // with a French keyboard stores en-US first, then fr. The LinkedHashSet keeps that order
        // and drops a keyboard locale equal to the device locale.
        if (localeList == null)
        {
            Set<LocaleInfo> locales = new LinkedHashSet<>();
            locales.add(currentLocale);
            Set<LocaleInfo> keyboardLocales = InputMethodUtils.getKeyboardLocales(this);

            if (keyboardLocales != null)
            {
                locales.addAll(keyboardLocales);
            }

            session.setLocales(locales);
        }

        // Seeds the flags that sessionListener compares against, so the first broadcast that
        // matches current state is ignored.
        userAuthenticated = session.isLoggedIn();
        connected = NetworkUtils.hasConnectedNetwork(this);
        wifi = NetworkUtils.isWifiConnected(this);

        CacheManager.initialize();

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_USER_AUTHENTICATED");
        filter.addAction("com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_USER_LOGOUT");
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // The global registration receives the system's CONNECTIVITY_ACTION broadcast. The same
        // filter is also registered locally below.
        registerReceiver(sessionListener, filter);
        // The session actions are sent through the local manager (BroadcastManagerHelper.IntentBuilder.send).
        LocalBroadcastManager.getInstance(this).registerReceiver(sessionListener, filter);

        // Same rule as the connectivity handler: with Wi-Fi-only sync the queue runs only on
        // Wi-Fi. Otherwise getJobManager just creates the manager, without calling start or stop.
        if (session.isSyncOnlyOnWifi())
        {
            if (wifi)
            {
                getJobManager().start();
            }
            else
            {
                getJobManager().stop();
            }
        }
        else
        {
            getJobManager();
        }

        // Uses its own thread because pingLatency sleeps for 10 seconds before it sends anything.
        new Thread(() -> pingLatency()).start();
    }

    /**
     * Waits 10 s, then sends an async ping. On a response it synchronously sends a track request
     * with the timezone ID, the request's elapsedMs and the response's elapsedMs. Errors reported
     * in onComplete are logged as LatencyCheckException. Exceptions thrown here, including an
     * interrupted sleep, are dropped.
     */
    private void pingLatency()
    {
        try
        {
            Thread.sleep(10000);

            Api.getUncached("/api/health/latency/ping.json").submitAsync(new HttpCallback()
            {
                @Override
                public void onRequest(ApiRequest request) {
                }

                @Override
                public void onResponse(ApiResponse response)
                {
                    response.getJson();
                    // execute() blocks inside the callback until the track request returns.
                    Api.getUncached("/api/health/latency/track.json", "timezone", TimeZone.getDefault().getID(), "connectionTime", response.getRequest().elapsedMs, "totalTime", response.elapsedMs).execute().getJson();
                }

                @Override
                public void onComplete(ApiResponse response)
                {
                    if (response.getError() != null)
                    {
                        ErrorLogger.log(new LatencyCheckException(response.getError().toString()));
                    }
                }
            });
        }
        catch (Exception ignored)
        {
        }
    }

    /**
     * Wraps the latency error text in its own exception type, so these failures can be told apart
     * in ErrorLogger.
     */
    static class LatencyCheckException extends Exception
    {
        public LatencyCheckException(String detailMessage)
        {
            super(detailMessage);
        }
    }

    /**
     * Example: a default locale of fr_CA gives LocaleInfo.forLanguageAndCountry("fr", "CA").
     */
    public void initLocale()
    {
        Locale locale = Locale.getDefault();
        currentLocale = LocaleInfo.forLanguageAndCountry(locale.getLanguage(), locale.getCountry());
    }

    public GoogleApiClient getGoogleApiClient()
    {
        return googleApiClient;
    }

    /**
     * Disconnects and detaches any previous client first. A new one is built only when Google Play
     * services are present. Any failure, including a missing web client ID, is caught and logged.
     */
    public void initSignIn()
    {
        try
        {
            if (googleApiClient != null)
            {
                googleApiClient.unregisterConnectionFailedListener(connectionFailedListener);
                googleApiClient.disconnect();
            }

            if (DeviceUtils.hasGooglePlayServices(this))
            {
                // getIdentifier looks the resource up by name at runtime and returns 0 when it
                // does not exist. That 0 is turned into an exception that lands in the catch
                // below.
                int id = getResources().getIdentifier("default_web_client_id", "string", getPackageName());

                if(id == 0)
                {
                    throw new Exception("Couldn't find " + id);
                }

                GoogleSignInOptions gso;
                // requestIdToken takes the web client ID, so sign-in results carry an ID token
                // issued for that client.
                gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestIdToken(getString(id))
                        .requestEmail()
                        .requestProfile()
                        .requestId()
                        .build();

                // Built with the application context and not connected here.
                googleApiClient = new GoogleApiClient.Builder(getApplicationContext())
                        .addOnConnectionFailedListener(connectionFailedListener)
                        .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                        .addApi(Auth.CREDENTIALS_API)
                        .build();
            }
        }
        catch(Exception e)
        {
            ErrorLogger.log(e);
            ErrorLogger.log(e);
        }
    }

    @Override
    public void onTerminate()
    {
        // Unbinds Custom Tabs, removes both receiver registrations, clears the static instance,
        // then deletes cached files and the video cache. Each cleanup group has its own try, so a
        // failure in one does not skip the other.
        super.onTerminate();

        if(customTabsConnection != null)
        {
             unbindService(customTabsConnection);
        }

        unregisterReceiver(sessionListener);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(sessionListener);
        instance = null;

        AnalyticsHelper.touch();

        try
        {
            // Locks the same monitor as addToFileCache, so no entry can be added while files are
            // being deleted.
            synchronized (fileCache)
            {
                for (File f : fileCache.values())
                {
                    f.delete();
                }

                fileCache.clear();
            }
        }
        catch(Exception e)
        {
            ErrorLogger.log(e);
        }

        try
        {
            if (googleApiClient != null)
            {
                googleApiClient.unregisterConnectionFailedListener(connectionFailedListener);
                googleApiClient.disconnect();
            }

            // Removes every cached span that has a backing file from the player's cache, then
            // drops the static reference.
            if (VideoPlayer.cache != null)
            {
                Cache simpleCache = VideoPlayer.cache;
                Set<String> keys = simpleCache.getKeys();

                if (keys != null)
                {
                    for (String key : keys)
                    {
                        NavigableSet<CacheSpan> spans = simpleCache.getCachedSpans(key);

                        if (spans != null)
                        {
                            for (CacheSpan span : spans)
                            {
                                if (span.file != null)
                                    simpleCache.removeSpan(span);
                            }
                        }
                    }
                }

                VideoPlayer.cache = null;
            }
        }
        catch(Exception e)
        {
            ErrorLogger.log(e);
        }
    }

    public Flavor getConfiguration()
    {
        return configuration;
    }

    /**
     * Returns the name of the Flavor set in the constructor.
     */
    public String getConfigValue()
    {
        return configuration.getName();
    }

    public void clearSession()
    {
        SessionManager.logoutAndRestart(this);
    }

    /**
     * Formats with the Locale from LocaleInfo.getDefault(), so numbers follow the app's locale.
     * Example: a resource "%1$d items" with argument 3 gives "3 items". If the lookup or
     * formatting throws, the error is logged and the literal string "null" is returned.
     */
    public String getFormattedString(int resId, Object... formatArgs)
    {
        try
        {
            return String.format(LocaleInfo.getDefault().getLocale(), getResources().getString(resId), formatArgs);
        }
        catch (Exception e)
        {
            ErrorLogger.log("error loading resource " + resId + " for " + LocaleInfo.getDefault());
            Log.e("craft", "error loading " + LocaleInfo.getDefault(), e);
        }

        return "null";
    }

    public String getVerticalName()
    {
        return getResources().getString(R.string.vertical_name);
    }

    /**
     * Uses the vertical name as the text and no line splitting.
     */
    public TextView setupTextView(View parent, int textView, int secondaryView)
    {
        return setupTextView(parent, textView, secondaryView, false);
    }

    public TextView setupTextView(View parent, int textView, int secondaryView, boolean splitVertical)
    {
        String verticalName = getVerticalName();
        return setupTextView(parent, textView, secondaryView, verticalName, splitVertical);
    }

    /**
     * The primary view gets the localized rounded typeface. The secondary view gets Arial only
     * when its id is above 0. With splitVertical, every space becomes a newline, so "Wood Craft
     * Studio" shows on three lines. Returns the primary view, or null if it is not found.
     */
    public TextView setupTextView(View parent, int textView, int secondaryView, String setText, boolean splitVertical)
    {
        TextView textViewText = (TextView) parent.findViewById(textView);

        if (textViewText != null)
        {
            textViewText.setTypeface(FontProvider.getLocalizedRoundedTypeface(this));
        }

        if (secondaryView > 0)
        {
            TextView secondaryText = (TextView) parent.findViewById(secondaryView);

            if (secondaryText != null)
            {
                secondaryText.setTypeface(FontProvider.getArialTypeface(this));
            }
        }

        if (splitVertical)
        {
            setText = setText.replace(" ", "\n");
        }

        if (textViewText != null)
        {
            textViewText.setText(setText);
        }

        return textViewText;
    }

    /**
     * Synchronized, so concurrent first calls from broadcast callbacks and background threads
     * still create only one JobManager, built with the library's default configuration.
     */
    public synchronized JobManager getJobManager()
    {
        if (jobManager == null)
        {
            Configuration conf = new Configuration.Builder(this).build();
            jobManager = new JobManager(conf);
        }

        return jobManager;
    }

    /**
     * The task runs once right away and is then stored under its owner, so it runs again after
     * every login or logout transition. Stored tasks are kept in a HashSet, so adding an equal
     * task twice keeps one copy.
     */
    public void registerSubscriber(Object instance, ConditionalTask subscriber)
    {
        // Run the event at once
        MainThreadExecutor.mainHandler.post(subscriber);

        // Add to a list to run it whenever the state changes
        Set<ConditionalTask> events;

        synchronized (eventSubscribers)
        {
            events = eventSubscribers.get(instance);

            if (events == null)
            {
                events = new HashSet<>();
                eventSubscribers.put(instance, events);
            }

            events.add(subscriber);
        }
    }

    /**
     * Drops all tasks stored for the owner. Tasks already posted to the main handler still run.
     */
    public void unregisterSubscriber(Object instance)
    {
        // Remove subscribed events
        synchronized (eventSubscribers)
        {
            eventSubscribers.remove(instance);
        }
    }

    public HttpProxyCacheServer getVideoProxy()
    {
        if (proxyCache == null)
        {
            // Caches up to 128 × 1024 × 1024 = 134,217,728 bytes of video, in getVideoCacheDir,
            // with file names from cacheKeyGenerator.
            proxyCache = new HttpProxyCacheServer.Builder(this).maxCacheSize(128 * 1024 * 1024).cacheDirectory(getVideoCacheDir()).fileNameGenerator(cacheKeyGenerator).build();
        }

        return proxyCache;
    }

    public File getCacheFile(String url)
    {
        // Uses the same name generator as the proxy, so this path matches the file the proxy wrote
        // for the URL.
        File cacheFile = new File(getVideoCacheDir(), cacheKeyGenerator.generate(url));
        return cacheFile;
    }

    public File getVideoCacheDir()
    {
        if(cacheDir == null)
        {
            cacheDir = FileUtils.getVideoCacheDir(this);
        }

        return cacheDir;
    }

    public void deleteCachedFile(String url)
    {
        // Deletes only when the proxy reports the URL as cached, and removes the file directly.
        if(getVideoProxy().isCached(url))
        {
            File cacheFile = getCacheFile(url);

            if(cacheFile != null && cacheFile.exists())
            {
                cacheFile.delete();
            }
        }
    }

    public ArrayList<JSONObject> getJsonObjects()
    {
        return jsonObjects;
    }

    /**
     * Sends the account's picture URL to the server and stores the returned avatar URL on the user.
     * @param account
     * @param userJson
     * @param extraData
     */
    public void updateAvatar(CraftDataStore.LoginAccount account, final JSONObject userJson, final JSONObject extraData)
    {
        // Sends the account's pictureUrl as avatarDownloadUrl. On a result, the returned url is
        // written into userJson, saved, and announced with a user-update broadcast.
        Api.getUncached("/api/secure/user/update-avatar.json", "avatarDownloadUrl", account.pictureUrl).enqueue(new ApiCallback()
        {
            @Override
            public void onResponse(ApiResponse response)
            {
                JSONObject json = response.getResult();

                if (json != null)
                {
                    try
                    {
                        userJson.put("avatarUrl", json.optString("url"));
                        SessionManager.getInstance().saveUser(userJson);
                        BroadcastManagerHelper.triggerUserUpdate(requireInstance());
                    }
                    catch (Exception e)
                    {
                        ErrorLogger.log(e);
                    }
                }
            }

            @Override
            public void onComplete(ApiResponse response)
            {

            }

        });
    }

    /**
     * Runs two requests in sequence: upload the file, then post the returned media id to url.
     * Progress reports are ignored. After the second response it deletes the previous media when
     * previousId is not -1, updates avatarUrl for update-avatar URLs, calls the callback and
     * broadcasts a user update.
     */
    public void uploadProfilePicture(final String url, final long previousId, File file, WeakReference<UploadCallback> uploadCallback)
    {
        Api.uploadFile(file, 2, new ProgressListener2()
        {
            @Override
            public void onProgress(int percent)
            {

            }

            @Override
            public void onProgressBytes(long bytesWritten, long contentLength)
            {

            }
        }).enqueue(new HttpCallback()
        {
            @Override
            public void onRequest(ApiRequest request) {
            }

            @Override
            public void onResponse(final ApiResponse response)
            {
                JSONObject data = response.getResult();

                if (data != null)
                {
                    // Server sends us the media ID
                    final Long mediaId = data.optLong("id");

                    // Update user profile image with submitted image ID
                    Api.post(url, "mediaId", mediaId).enqueue(new HttpCallback()
                    {
                        @Override
                        public void onRequest(ApiRequest request) {
                        }

                        @Override
                        public void onResponse(final ApiResponse response)
                        {
                            // -1 means there was no earlier media to delete.
                            if (previousId != -1)
                            {
                                ApiService.startDeleteMedia(CraftApplication.this, previousId);
                            }

                            JSONObject user = SessionManager.getInstance().getUser();

                            // Only the avatar endpoint changes the stored avatarUrl. Other target
                            // URLs still get the callback and the broadcast.
                            if (user != null && url.endsWith("/update-avatar.json"))
                            {
                                try
                                {
                                    user.put("avatarUrl", data.optString("url"));
                                    SessionManager.getInstance().saveUser(user);
                                }
                                catch (Exception e)
                                {
                                    ErrorLogger.log(e);
                                }
                            }

                            // Held weakly, so the upload does not keep its owner alive. If the
                            // owner has been collected, the callback is skipped.
                            UploadCallback callback = uploadCallback.get();

                            if (callback != null)
                            {
                                callback.onUploaded(data, mediaId);
                            }

                            BroadcastManagerHelper.triggerUserUpdate(CraftApplication.this);
                        }

                        @Override
                        public void onComplete(ApiResponse response)
                        {
                            if (response.getError() != null)
                            {
                                ToastUtils.showToast(CraftApplication.this, response.getError().message);
                            }
                        }
                    });
                }
            }

            @Override
            public void onComplete(ApiResponse response)
            {
                // Writes the response body to the log on every completion of the upload request,
                // then shows a toast only when an error is present.
                ErrorLogger.log("updateUserProfilePicture - onFailure - " + response.getBodyString());

                if (response.getError() != null)
                {
                    ToastUtils.showToast(CraftApplication.this, response.getError().message);
                }
            }
        });
    }

    /**
     * Example: with 15 entries, adding a 16th removes the oldest entry and queues its file for
     * deletion, then inserts the new entry. The map therefore never exceeds 15. Re-putting a URL
     * that is already present keeps that entry's original position, and still evicts the oldest
     * when the map is full.
     */
    public void addToFileCache(String url, File file)
    {
        synchronized (CraftApplication.fileCache)
        {
            if (CraftApplication.fileCache.size() >= 15)
            {
                Iterator<Map.Entry<String, File>> iterator = CraftApplication.fileCache.entrySet().iterator();

                if (iterator.hasNext())
                {
                    final Map.Entry<String, File> current = iterator.next();

                    if (current != null)
                    {
                        final File f = current.getValue();
                        iterator.remove();

                        // The file is deleted on singleExecutor after it has been removed from the
                        // map, so the disk work happens outside the lock.
                        singleExecutor.submit(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                deleteFileQuietly(f);
                            }
                        });
                    }
                }
            }

            CraftApplication.fileCache.put(url, file);
        }
    }

    /**
     * Logs a failure to delete instead of throwing, because it runs as a fire-and-forget task.
     */
    private static void deleteFileQuietly(File f)
    {
        try
        {
            f.delete();
        }
        catch(Exception e)
        {
            ErrorLogger.log(e);
        }
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
        // Drops Glide's in-memory caches when the system reports low memory.
        Glide.get(this).clearMemory();
    }

    @Override
    public void onTrimMemory(int level)
    {
        super.onTrimMemory(level);
        // Passes the system's trim level to Glide, which decides how much to release.
        Glide.get(this).trimMemory(level);
    }

    /**
     * True only when a network is connected and the last check found Wi-Fi. Both flags come from
     * onCreate and sessionListener.
     */
    public boolean isConnectedOnWifi()
    {
        return connected && wifi;
    }
}
