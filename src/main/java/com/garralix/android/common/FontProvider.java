/*
 * Loads the app's font assets into static Typeface fields the first time each getter is called,
 * returns the same object afterward, and keeps a table from icon names to single characters. Three
 * getters load the rounded bold asset, each into its own field, so up to three Typeface objects
 * exist for it. The two plain Arial getters return system defaults when isInstantApp reports an
 * instant app, and that check is computed once and cached. Every load reads the application
 * context's assets, and only Typeface objects are stored.
 */
package com.garralix.android.common;

import android.content.Context;
import android.graphics.Typeface;

import com.garralix.android.common.i18n.LocaleInfo;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class FontProvider {

    private static Typeface materialDesignTypeface;
    private static Typeface arialTypeface;
    private static Typeface arialBoldTypeface;
    private static Typeface localizedRoundedBoldTypeface;
    private static Typeface roundedBoldTypeface;
    private static Typeface roundedBoldFallbackTypeface;

    /**
     * Filled by an anonymous HashMap subclass initializer; some names share a character, such as
     * "fa-edit" and "fa-pencil" or "fa-times" and "fa-close".
     */
    public static final Map<String, Character> ICON_CODES = new HashMap<String, Character>() {{
        put("fa-plus", '\uf278');
        put("fa-envelope", '\uf15a');
        put("fa-trash", '\uf154');
        put("fa-adjust", '\uf36e');
        put("fa-times", '\uf136');
        put("fa-check", '\uf26b');
        put("fa-arrow-left", '\uf2ea');
        put("fa-arrow-right", '\uf2ee');
        put("", '\uf36d');
        put("fa-caret-up", '\uf2f8');
        put("fa-dot-circle-o", '\uf26e');
        put("fa-search", '\uf1c3');
        put("fa-edit", '\uf158');
        put("fa-pencil", '\uf158');
        put("fa-camera", '\uf28c');
        put("fa-camera-add", '\uf283');
        put("fa-plus-circle", '\uf276');
        put("fa-plus-circle-o", '\uf275');
        put("fa-cloud", '\uf21f');
        put("fa-image", '\uf17f');
        put("fa-home", '\uf175');
        put("fa-heart", '\uf15f');
        put("fa-heart-o", '\uf15e');
        put("fa-folder", '\uf228');
        put("fa-user", '\uf207');
        put("fa-close", '\uf136');
        put("fa-circle", '\uf26d');
        put("fa-circle-thin", '\uf26c');
        put("fa-paper-plane", '\uf194');
        put("fa-user-plus", '\uf1ff');
        put("fa-user-circle", '\uf205');
        put("", '\uf1c6');
        put("fa-bars", '\uf197');
        put("fa-sort", '\uf30c');
        put("fa-exclamation-circle", '\uf1f1');
        put("fa-times-circle", '\uf135');
        put("fa-play-circle", '\uf3a9');
        put("fa-play", '\uf3aa');
        put("fa-video-camera", '\uf2e0');
        put("fa-volume-up", '\uf3bc');
        put("fa-volume-down", '\uf3b9');
        put("fa-volume-off", '\uf3bb');
        put("fa-comment", '\uf265');
        put("fa-comments", '\uf266');
        put("", '\uf35b');
        put("fa-share", '\uf35b');
        put("fa-smile-o", '\uf214');
        put("fa-keyboard-o", '\uf2a4');
        put("", '\uf15b');
        put("fa-lock", '\uf191');
        put("fa-tag", '\uf1db');
        put("fa-zoom-in", '\uf1ee');
        put("fa-time", '\uf337');
        put("fa-clock", '\uf337');
        put("fa-camera-plus", '\uf283');
        put("fa-facebook-box", '\uf342');
        put("fa-google", '\uf34e');
        put("fa-external-content", '\uf1a3');
        put("fa-comment-more", '\uf260');
        put("fa-pin", '\uf1ab');
        put("fa-bookmark", '\uf11e');
        put("fa-bookmark-outline", '\uf11d');
        put("fa-group-work", '\uf3dc');
        put("fa-attachment", '\uf10e');
        put("fa-attachment-alt", '\uf10d');
        put("fa-flash", '\uf166');
        put("fa-flash-off", '\uf165');
        put("fa-flash-auto", '\uf164');
        put("fa-accounts-outline", '\uf20c');
        put("fa-thumb-up", '\uf1de');
        put("fa-translate", '\uf1e3');
        put("fa-filter-b-and-w", '\uf381');
        put("fa-movie", '\uf19e');
        put("", '\uf19d');
        put("fa-audio", '\uf10f');
        put("fa-pause", '\uf3a7');
        put("fa-pause-circle", '\uf3a6');
        put("fa-skip-previous", '\uf3b5');
        put("fa-skip-next", '\uf3b4');
        put("", '\uf2ab');
        put("fa-replay", '\uf3b2');
        put("fa-zmdi-format-subject", '\uf24e');
        put("fa-zmdi-collection-video", '\uf151');
        put("fa-zmdi-fullscreen", '\uf16d');
        put("fa-more-vert", '\uf19b');
        put("fa-more", '\uf19c');
        put("fa-dot-circle", '\uf26f');
        put("fa-menu", '\uf197');
        put("fa-view-list", '\uf320');
        put("fa-view-stream", '\uf323');
        put("fa-view-agenda", '\uf316');
        put("", '\uf313');
        put("fa-chevron-down", '\uf2f9');
        put("fa-chevron-up", '\uf2fc');
        put("fa-chevron-right", '\uf2fb');
        put("fa-chevron-left", '\uf2fa');
        put("fa-stop", '\uf3b6');
        put("fa-instagram", '\uf34f');
        put("fa-youtube-play", '\uf408');
        put("fa-globe", '\uf173');
        put("fa-lock-open", '\uf18f');
    }};

    /**
     * Null until the first isInstantApp call; boxed so "not yet checked" differs from false.
     */
    static Boolean cachedInstantApp = null;

    public static Typeface getMaterialDesignTypeface(Context c) {

        if (materialDesignTypeface == null) {
            // Created once and then shared by all callers.
            materialDesignTypeface = Typeface.createFromAsset(c.getApplicationContext().getAssets(), "fonts/MaterialDesign.ttf");
        }

        return materialDesignTypeface;
    }

    public static Typeface getLocalizedRoundedTypeface(Context c){

        LocaleInfo.forLocale(Locale.getDefault());

        // The same asset is loaded whatever the default locale.
        if(arialTypeface == null) {
            arialTypeface = Typeface.createFromAsset(c.getApplicationContext().getAssets(), "fonts/Arial-Bold-Rounded.ttf");
        }

        return arialTypeface;
    }

    public static Typeface getRoundedTypeface(Context c){
        return getLocalizedRoundedTypeface(c);
    }

    public static Typeface getArialTypeface(Context c){

        if(arialBoldTypeface == null) {
            // Instant apps get Typeface.DEFAULT instead of the bundled asset; the choice is stored
            // in the field, so it holds for the rest of the process.
            if(isInstantApp(c)){
                arialBoldTypeface = Typeface.DEFAULT;
            }else {
                // Loads the regular Arial asset into arialBoldTypeface.
                arialBoldTypeface = Typeface.createFromAsset(c.getApplicationContext().getAssets(), "fonts/Arial.ttf");
            }
        }

        return arialBoldTypeface;
    }

    public static Typeface getArialBoldTypeface(Context c){

        // Same instant-app rule as getArialTypeface, but it falls back to DEFAULT_BOLD, loads the
        // bold asset and caches in localizedRoundedBoldTypeface.
        if(localizedRoundedBoldTypeface == null) {
            if(isInstantApp(c)){
                localizedRoundedBoldTypeface = Typeface.DEFAULT_BOLD;
            }else {
                localizedRoundedBoldTypeface = Typeface.createFromAsset(c.getApplicationContext().getAssets(), "fonts/Arial-Bold.ttf");
            }
        }

        return localizedRoundedBoldTypeface;
    }

    public static Typeface getLocalizedRoundedBoldTypeface(Context c){

        LocaleInfo.forLocale(Locale.getDefault());

        // A separate cache from getLocalizedRoundedTypeface, so the same asset gets a second
        // Typeface object.
        if(roundedBoldTypeface == null) {
            roundedBoldTypeface = Typeface.createFromAsset(c.getApplicationContext().getAssets(), "fonts/Arial-Bold-Rounded.ttf");
        }

        return roundedBoldTypeface;
    }

    public static Typeface getRoundedBoldTypeface(Context c){
        // A third cache for the same rounded bold asset.
        if(roundedBoldFallbackTypeface == null) {
            roundedBoldFallbackTypeface = Typeface.createFromAsset(c.getApplicationContext().getAssets(), "fonts/Arial-Bold-Rounded.ttf");
        }

        return roundedBoldFallbackTypeface;
    }

    public static boolean isInstantApp(Context context){

        if(cachedInstantApp == null){

            // Asks the Google Play Instant library once; later calls, from any context, reuse the
            // answer.
            cachedInstantApp = com.google.android.instantapps.InstantApps.isInstantApp(context);

        }

        // The null check guards the unboxing; after the assignment above the value is set, so this
        // returns the cached flag.
        if(cachedInstantApp != null && cachedInstantApp){
            return true;
        }

        return false;
    }

}
