package com.garralix.android.i18n;

import android.content.Context;

import com.garralix.android.common.i18n.LocaleInfo;
import com.garralix.android.util.SessionManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The locales the app offers for content, as a new list each call so callers may reorder it.
 */
public class SupportedLocales {

    /**
     * With userLocalesOnly, the languages the user speaks (as stored in the session); otherwise
     * every locale the app knows, each once.
     */
    public static List<LocaleInfo> get(Context context, boolean userLocalesOnly) {
        List<LocaleInfo> locales = new ArrayList<>();
        if (userLocalesOnly) {
            locales.addAll(SessionManager.getInstance().getLocales());
        } else {
            for (LocaleInfo locale : LocaleInfo.getAll()) {
                if (!locales.contains(locale)) {
                    locales.add(locale);
                }
            }
        }
        return locales;
    }
}
