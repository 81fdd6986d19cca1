package com.garralix.android.util;

import java.util.ArrayList;
import java.util.List;

/**
 * App-wide switches read across the app. All are off in a normal run; debug and test code may
 * set them.
 */
public class AppFlags {
    /**
     * Log tag used with android.util.Log.
     */
    public static final String TAG = "craft";

    /**
     * Extra debug logging and debug-only shortcuts.
     */
    public static boolean debugEnabled = false;
    public static boolean debugMode = false;
    public static boolean debug = false;
    public static boolean DEBUG = false;
    /**
     * Verbose logging of local failures; also skips the local fallbacks that hide network
     * results.
     */
    public static boolean enabled = false;

    /**
     * Under automated tests: parts of onResume and animations are skipped.
     */
    public static boolean isTesting = false;
    public static boolean testMode = false;

    /**
     * Shows the community tabs in place of the forum list.
     */
    public static boolean useCommunity = false;
    /**
     * Home does not read or write its cached sections.
     */
    public static boolean cacheDisabled = false;
    /**
     * The followings section comes first on home.
     */
    public static boolean followingsFirst = false;
    /**
     * Activities keep the screen on.
     */
    public static boolean keepScreenOn = false;
    /**
     * Set to show the follow onboarding on the next home resume; home clears it after showing it.
     */
    public static boolean pendingFollowOnboarding = false;
    /**
     * The profile screen requests focus on its next resume.
     */
    public static boolean requestFocusOnResume = false;

    /**
     * Queries the top-queries list shows without a request.
     */
    public static List<String> topQueries = new ArrayList<>();
}
