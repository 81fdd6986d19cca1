/*
 * Wraps InputMethodManager to show, toggle and hide the soft keyboard and to read the locales of
 * the user's keyboards. getKeyboardLanguageTags walks every enabled input method and collects the
 * locale strings of its keyboard-mode subtypes. getKeyboardLanguageCodes trims those strings to
 * the language part, and getKeyboardLocales runs each one through parseLocale, which normalizes
 * the string before LocaleInfo resolves it. getCurrentLocale does the same for the subtype now in
 * use. The returned sets keep first-seen order and drop repeated strings.
 */
package com.garralix.android.util;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.view.inputmethod.InputMethodSubtype;

import com.garralix.android.common.i18n.LocaleInfo;

import java.util.LinkedHashSet;
import java.util.Set;

public class InputMethodUtils {

    /**
     * Attempts to show the soft keyboard.
     * @param context Context to use to resolve the InputMethodManager
     * @param view View to focus for receiving text events from the input method
     */
    public static void showKeyboard(Context context, View view) {
        // A null context or view makes this a no-op rather than a crash.
        if (context == null || view == null) {
            return;
        }
        // SHOW_IMPLICIT marks the request as not coming from an explicit user action.
        getInputMethodManager(context).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        // For an Activity context the window's soft input state is also set to visible, so the
        // keyboard is asked for at window level as well as for this one view.
        if (context instanceof Activity) {
            ((Activity) context).getWindow().setSoftInputMode(
                  WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
    }

    public static void toggleKeyboard(Context context) {
        // Shows the keyboard if it is hidden and hides it if it is shown. SHOW_FORCED keeps a
        // shown keyboard up until it is hidden explicitly, and HIDE_IMPLICIT_ONLY limits hiding to
        // a keyboard that was shown implicitly. Context must not be null here, since it is not
        // checked.
        getInputMethodManager(context).toggleSoftInput(
              InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    /**
     * Attempts to hide the soft keyboard.
     * @param view View to get the context and window token from
     */
    public static void hideKeyboard(View view) {
        if (view != null) {
            getInputMethodManager(view.getContext())
                  .hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void hideKeyboard(Activity activity) {
        if (activity != null) {
            // getCurrentFocus can return null when nothing has focus, and the View overload then
            // does nothing.
            hideKeyboard(activity.getWindow().getCurrentFocus());
        }
    }

    private static InputMethodManager getInputMethodManager(Context context) {
        return (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    public static Set<String> getKeyboardLanguageTags(Context context) {
        Set<String> languageTags = new LinkedHashSet<>();
        InputMethodManager inputMethodManager = InputMethodUtils.getInputMethodManager(context);
        for (InputMethodInfo inputMethodInfo : inputMethodManager.getEnabledInputMethodList()) {
            for (InputMethodSubtype subtype : inputMethodManager
                    .getEnabledInputMethodSubtypeList(inputMethodInfo, true)) {
                // Only keyboard subtypes count; other modes, such as voice, are skipped.
                if (subtype.getMode().equals("keyboard")) {
                    // Each subtype is converted in its own try block, so a failing subtype is
                    // logged and the rest are still collected.
                    try {
                        String languageTag = getSubtypeLocale(subtype);
                        if (languageTag != null) {
                            ErrorLogger.log("Keyboard input: " + languageTag);
                            languageTags.add(languageTag);
                        }
                    } catch (Exception err) {
                        ErrorLogger.log("Error converting locale string", err);
                    }
                }
            }
        }
        return languageTags;
    }

    private static String getSubtypeLocale(InputMethodSubtype subtype) {
        // getLanguageTag exists from API 24 and gives a hyphenated tag such as "en-US". Older
        // devices fall back to getLocale, which uses underscores such as "en_US", and parseLocale
        // accepts both forms.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return subtype.getLanguageTag();
        }
        return subtype.getLocale();
    }

    /**
     * Strips the region after the first underscore or hyphen. For example, "en_US" and "en-GB"
     * both give "en", and "de" stays "de". Both '_' and '-' are treated as separators.
     */
    public static Set<String> getKeyboardLanguageCodes(Context context) {
        Set<String> languageCodes = new LinkedHashSet<>();
        for (String languageTag : getKeyboardLanguageTags(context)) {
            if (languageTag.indexOf("_") != -1 || languageTag.indexOf("-") != -1) {
                languageTag = languageTag.split("[_-]")[0];
            }
            languageCodes.add(languageTag);
        }
        return languageCodes;
    }

    /**
     * A value without '_' or '-' is doubled into a region, and underscores become hyphens. For example,
     * "de" becomes "de-DE" and "pt_BR" becomes "pt-BR". Returns null when LocaleInfo cannot
     * resolve a locale. A null argument throws.
     */
    public static LocaleInfo parseLocale(String languageTag) {
        LocaleInfo localeInfo;
        if (languageTag.indexOf("_") == -1 && languageTag.indexOf("-") == -1) {
            languageTag = languageTag + "-" + languageTag.toUpperCase();
        } else {
            languageTag = languageTag.replace("_", "-");
        }
        localeInfo = LocaleInfo.forLanguageTag(languageTag);
        // An unresolved tag and a LocaleInfo without a locale both give null, so callers need only
        // one null check.
        if (localeInfo == null || localeInfo.getLocale() == null) {
            return null;
        }
        return localeInfo;
    }

    public static LocaleInfo getCurrentLocale(Context context) {
        InputMethodManager inputMethodManager = InputMethodUtils.getInputMethodManager(context);
        if (inputMethodManager != null) {
            InputMethodSubtype inputMethodSubtype = inputMethodManager.getCurrentInputMethodSubtype();
            if (inputMethodSubtype != null) {
                String inputLocale = getSubtypeLocale(inputMethodSubtype);
                // isEmpty covers both null and empty strings, so parseLocale is never reached with
                // a null argument from here.
                if (!TextUtils.isEmpty(inputLocale)) {
                    return parseLocale(inputLocale);
                }
            }
        }
        return null;
    }

    public static Set<LocaleInfo> getKeyboardLocales(Context context) {
        Set<LocaleInfo> keyboardLocales = new LinkedHashSet<>();
        for (String keyboardLang : getKeyboardLanguageTags(context)) {
            if (keyboardLang != null) {
                LocaleInfo localeInfo = parseLocale(keyboardLang);
                // Tags that cannot be resolved are dropped, so the result can be smaller than the
                // tag set. The order follows getKeyboardLanguageTags.
                if (localeInfo != null) {
                    keyboardLocales.add(localeInfo);
                }
            }
        }
        return keyboardLocales;
    }
}
