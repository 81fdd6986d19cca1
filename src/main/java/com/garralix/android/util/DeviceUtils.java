/*
 * Answers device capability and identity questions for the app: audio output rate, CPU count,
 * clipboard access, a per-process device id, the model name, tablet and layout width checks, and
 * whether given packages or a speech recognizer are installed. Many answers are computed on the
 * first call and kept in static fields, so later calls return the same value without asking the
 * system again and ignore the context they are given. getContainerMaxWidth builds on
 * getLayoutWidthPx, and the tablet helpers build on isTablet. Most failures are caught and turned
 * into a default such as false, 1, null or "N/A".
 */
package com.garralix.android.util;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Build;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import androidx.annotation.Nullable;

import com.garralix.android.CraftApplication;
import com.garralix.android.R;
import com.garralix.android.common.LocalizedStrings;
import com.garralix.android.common.ResourceUtils;
import com.garralix.android.common.ScreenUtils;

import java.io.File;
import java.io.FileFilter;
import java.util.List;
import java.util.regex.Pattern;

public class DeviceUtils {

    /**
     * Once set, this id is returned unchanged for the life of the process.
     */
    private static String deviceId;
    /**
     * These boxed caches use null to mean not yet computed, so a computed false or 0 still counts
     * as known and is not recomputed.
     */
    static Boolean gmsAvailable;
    static Boolean tabletScreen;
    static Boolean lowLatencyAudio; // Tries to parse for low latency audio capabilities
    static Boolean speechChecked;
    static Integer cpuCount;
    /**
     * Zero means not yet read from resources; getContainerMaxWidth fills it.
     */
    static int maxContainerWidth;

    /**
     * Layout width in pixels from the first getLayoutWidthPx call; zero means not yet measured.
     */
    static int screenDimension;

    /**
     * Reports support unconditionally; the context is not consulted.
     */
    public static boolean isSupported(Context context) {
        return true;
    }

    /**
     * True unless ContextUtils reports that the app is running as an instant app.
     */
    public static boolean isNotRestricted(Context context) {
        return !ContextUtils.isInstantApp(context);
    }

    public static boolean hasLowLatencyAudio(Context context) {
        {
            // Computed once. The exception path also caches false, so a failure is not retried.
            if (lowLatencyAudio == null) {
                // API 17 and below are reported as lacking low latency audio, without querying
                // AudioManager.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    lowLatencyAudio = Boolean.FALSE;
                    return lowLatencyAudio;
                }
                try {
                    AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                    String sampleRate = am.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
                    if (!TextUtils.isEmpty(sampleRate)) {
                        // Dots are stripped before parsing, and a rate of 48000 or more counts as
                        // low latency: "48000" gives true and "44100" gives false. A value that
                        // still fails to parse throws and is caught below.
                        int rate = Integer.parseInt(sampleRate.replace(".", ""));
                        lowLatencyAudio = rate >= 48000;
                    } else {
                        lowLatencyAudio = Boolean.FALSE;
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e);
                    lowLatencyAudio = Boolean.FALSE;
                }
            }
            return lowLatencyAudio;
        }
    }

    public static int getCpuCount() {
        // Counted once per process.
        if (cpuCount == null) {
            // From API 17 the runtime's processor count is used; earlier versions count entries in
            // sysfs instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                cpuCount = Runtime.getRuntime().availableProcessors();
            } else {
                cpuCount = countCpuCores();
            }
        }
        return cpuCount;
    }

    /**
     * Counts the entries in the sysfs CPU directory whose names are cpu followed by digits, so
     * cpu0 and cpu7 count while cpufreq and cpuidle do not. If the directory cannot be listed,
     * listFiles returns null, reading its length throws, and the catch returns 1.
     */
    private static int countCpuCores() {
        try {
            // Get directory containing CPU info
            File dir = new File("/sys/devices/system/cpu/");
            // Filter to only list the devices we care about
            File[] files = dir.listFiles(new FileFilter() {

                @Override
                public boolean accept(File pathname) {
                    // Check if filename is "cpu", followed by one or more digits
                    if (Pattern.matches("cpu[0-9]+", pathname.getName())) {
                        return true;
                    }
                    return false;
                }

            });
            // Return the number of cores (virtual CPU devices)
            return files.length;
        } catch (Exception e) {
            // Default to return 1 core
            return 1;
        }
    }

    @SuppressLint("NewApi")
    @SuppressWarnings("deprecation")
    public static CharSequence getClipboardText(Context context) {
        // Returns the text of the first primary clip item when there is one, else the legacy
        // clipboard's text, else null. The item's text can itself be null when the item holds no
        // text.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // An error in the modern clipboard path is logged and then falls through to the
                // legacy lookup rather than returning.
                try {
                    final ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                    if (clipboard != null && clipboard.hasPrimaryClip()) {
                        final ClipData clip = clipboard.getPrimaryClip();
                        if (clip != null && clip.getItemCount() > 0) {
                            return clip.getItemAt(0).getText();
                        }
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
            }

            // Fall back to the legacy text ClipboardManager
            android.text.ClipboardManager cb = (android.text.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            if (cb != null && cb.hasText()) {
                return cb.getText();
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        return null;
    }

    @SuppressWarnings("deprecation")
    public static void copyToClipboard(Context context, String text) {
        // Null text is ignored and nothing is written.
        if (text != null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                android.text.ClipboardManager clipboard = (android.text.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setText(text);
            } else {
                android.content.ClipboardManager clipboard = (android.content.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                // The clip label comes from the localized copied_text string, and the text is
                // stored as plain text.
                ClipData clip = ClipData.newPlainText(LocalizedStrings.getString(R.string.copied_text), text);
                clipboard.setPrimaryClip(clip);
            }
        }

    }

    /**
     * Tries the secure ANDROID_ID setting first, then the attribution id. If both are empty, or an
     * exception occurred, the finally block substitutes a 32 character value from
     * AppTextUtils.randomAlphanumeric. The result lives in the static field, so it stays the same
     * only within one process run.
     */
    public static String getDeviceId(Context context) {
        try {
            if (deviceId == null) {
                deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                if (TextUtils.isEmpty(deviceId)) {
                    deviceId = getAttributionId();
                }
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        } finally {
            // Runs even after a logged exception, so a caught failure still leaves a generated
            // value rather than null.
            if (deviceId == null || TextUtils.isEmpty(deviceId)) {
                deviceId = AppTextUtils.randomAlphanumeric(32);
            }
        }
        return deviceId;
    }

    @Nullable
    public static String getAttributionId() {
        // Reads the attribution id through the SDK's application context, not a caller context;
        // returns null when the SDK has none.
        com.facebook.internal.AttributionIdentifiers attributionIdentifiers = com.facebook.internal.AttributionIdentifiers.getAttributionIdentifiers(com.facebook.FacebookSdk.getApplicationContext());
        if (attributionIdentifiers != null && attributionIdentifiers.getAttributionId() != null) {
            return attributionIdentifiers.getAttributionId();
        }
        return null;
    }

    public static String getDeviceModelName() {
        try {
            String manufacturer = Build.MANUFACTURER;
            String model = Build.MODEL;
            // When the model already begins with the manufacturer name, only the model is used, so
            // the name is not repeated; otherwise the manufacturer is put in front with a space.
            // The startsWith check is case sensitive.
            if (!TextUtils.isEmpty(model) && model.startsWith(manufacturer)) {
                return AppTextUtils.capitalizeFirst(model);
            }
            return AppTextUtils.capitalizeFirst(manufacturer) + " " + model;
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        // Reached only when building the name threw.
        return "N/A";
    }

    public static boolean isTablet(Context context) {
        // Decided once, from the configuration of the first context passed in.
        if (tabletScreen == null) {
            int large = Configuration.SCREENLAYOUT_SIZE_LARGE;
            // The masked size bucket is compared with LARGE, so both large and xlarge layouts
            // count as tablets while small and normal ones do not.
            tabletScreen = (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= large;
        }
        return tabletScreen;
    }

    public static boolean isTabletPortrait(Context context) {
        boolean isTablet = isTablet(context);
        // Requires a tablet plus a default_orientation resource integer of 0.
        return isTablet && ResourceUtils.getInteger(R.integer.default_orientation) == 0;
    }

    public static boolean isTabletWiderThanContainer(Context context) {
        boolean isTablet = isTablet(context);

        // True only on tablets whose current screen width exceeds the capped container width from
        // getContainerMaxWidth.
        return isTablet && ScreenUtils.getScreenWidth(context) > getContainerMaxWidth();
    }

    /**
     * Returns the layout width, capped at the inner container's maximum width.
     */
    public static int getContainerMaxWidth() {
        // Uses the application instance rather than a caller context and returns the smaller of
        // the cached layout width and the inner_container_max_width dimension: a 1200 px layout
        // with an 840 px cap gives 840, and a 600 px layout gives 600.
        int layoutWidthPx = getLayoutWidthPx(CraftApplication.requireInstance());
        // The dimension is read lazily; a resource value of 0 would be read again on every call.
        if (maxContainerWidth == 0) {
            maxContainerWidth = ResourceUtils.getDimensionPixelSize(R.dimen.inner_container_max_width);
        }
        if (layoutWidthPx > maxContainerWidth) {
            return maxContainerWidth;
        } else {
            return layoutWidthPx;
        }
    }

    public static int getLayoutWidthPx(Context context) {
        // Measured once. Later calls return that first value even if the orientation or the
        // context changes.
        if (screenDimension == 0) {
            boolean isLandscapeTablet = ViewUtils.isLandscapeTablet(context);
            DisplayMetrics dm = ScreenUtils.getDisplayMetrics(context);
            // On a landscape tablet, as decided by ViewUtils.isLandscapeTablet, the display height
            // is used in place of the width.
            screenDimension = isLandscapeTablet ? dm.heightPixels : dm.widthPixels;
        }
        return screenDimension;
    }

    public static boolean hasGooglePlayServices(Context context) {
        // Cached after the first package lookup.
        if (gmsAvailable == null) {
            String googlePlayPackage = "com.google.android.gms";
            gmsAvailable = isPackageInstalled(context, googlePlayPackage);
        }
        return gmsAvailable;
    }

    public static boolean isPackageInstalled(Context context, String packagename) {
        PackageManager pm = context.getPackageManager();
        return packageExists(pm, packagename);
    }

    public static boolean packageExists(PackageManager pm, String packageName) {
        try {
            // Any failure, including the not-found exception, is caught as Throwable and reported
            // as false.
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    public static boolean hasSpeechRecognizer(Context context) {
        try {
            // Checked once; an exception caches false as well.
            if (speechChecked == null) {
                PackageManager pm = context.getPackageManager();
                Intent speakIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                List<ResolveInfo> activities = pm.queryIntentActivities(speakIntent, 0);
                // True when at least one activity resolves the speech recognition intent.
                speechChecked = activities != null && activities.size() > 0;
            }
        } catch (Exception e) {
            speechChecked = Boolean.FALSE;
        }
        return speechChecked;
    }

    /**
     * These two checks look up one fixed package name each through isPackageInstalled and are not
     * cached.
     */
    public static boolean isFacebookInstalled(Context context) {
        return isPackageInstalled(context, "com.facebook.katana");
    }

    public static boolean isWhatsAppInstalled(Context context) {
        return isPackageInstalled(context, "com.whatsapp");
    }
}
