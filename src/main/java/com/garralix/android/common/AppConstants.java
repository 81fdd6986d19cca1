/*
 * Holds app-wide settings as public static fields with no methods: mode flags such as offline,
 * editing and premium, size flags, default image dimensions, key and prefix strings, and timing
 * values. Many of the fields are non-final plain statics that any class can read or reassign. They
 * therefore act as process-wide shared state that lasts until the process ends.
 */
package com.garralix.android.common;

public class AppConstants {
    public static boolean isOfflineMode;
    public static boolean isEditingEnabled;
    public static boolean isPremium;

    public static boolean isAnalyticsEnabled = true;

    /**
     * Kept as boxed Integer objects rather than int, so comparisons should unbox or use equals.
     */
    public static final Integer FLAG_SMALL = 2;
    public static final Integer FLAG_MEDIUM = 4;
    public static final Integer FLAG_LARGE = 8;
    /**
     * Member role bit (the FLAG_SMALL value): collection screens check it for edit access and
     * give it to users they add.
     */
    public static final int ACCESS_FLAG_MAX = 2;

    /**
     * Evaluates to 1536.
     */
    public static final int DEFAULT_MAX_WIDTH = Math.round(1536f);

    public static int defaultWidth = 640;
    /**
     * Copies defaultWidth (640) once at class load; later changes to defaultWidth do not move it.
     */
    public static int maxWidth = defaultWidth;
    public static int defaultHeight = 480;

    public static String pendingUrl = "";

    public static int THUMBNAIL_SIZE = 150;

    public static boolean hasPendingUpload = false;

    public static boolean isShowingHints = true;

    public static boolean isSyncing = false;

    public static String REACTION_ITEM_ID_PREFIX = "reaction_craft_item_id_";
    public static String FOLLOWER_ID_PREFIX = "follower_id_";

    public static String pendingTrigger = "";

    public static String ASSET_URI_PREFIX = "asset:///";
    public static String TIMEOUT_KEY = "timeout";

    public static String ACTION_OPEN_SEARCH = "open-search";
    public static String ACTION_OPEN_EDITOR = "open-editor";

    public static String FRAGMENT_SHADER_KEY = "fragmentShader";
    public static String VERTEX_SHADER_KEY = "vertexShader";

    public static int DEFAULT_TIMEOUT_MS = 10000;

    /**
     * How long the video player's controls stay up without a touch.
     */
    public static final long CONTROLS_HIDE_DELAY = 3000;

    public static float SCALE_THRESHOLD = 0.95f;
}
