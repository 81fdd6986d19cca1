/*
 * Resolves string resources through a stored application context, either in the device locale or,
 * through a configuration context built for it, in a chosen LocaleInfo locale. init must run
 * first; any exception, including one from a missing context, is logged and the methods return an
 * empty string.
 */
package com.garralix.android.common;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.util.Log;

import com.garralix.android.common.i18n.LocaleInfo;

import java.util.HashMap;
import java.util.Map;

public class LocalizedStrings {

    private static Map<String, Resources> resourcesByLocale = new HashMap<>();
    private static Context appContext;

    public static void init(Context context){
        // Only the first call takes effect; later contexts are ignored.
        if(appContext == null) {
            appContext = context.getApplicationContext();
        }
    }

    public static String getString(int id, Object... args) {
        String out = "";

        try {
            // With no arguments the plain lookup is used, so the string is not passed through the
            // formatter.
            if(args == null || args.length < 1) {
                out = appContext.getString(id);
            }else{
                out = appContext.getString(id, args);
            }
        }catch(Exception e){
            Log.e("craft", "error loading " + id, e);
        }

        return out;
    }

    public static String getLocalizedString(LocaleInfo localeInfo, int id, Object... args) {
        String out = "";

        try {
            // Below API 17 createConfigurationContext and Configuration.setLocale are unavailable,
            // so it falls back to the device locale, as it does for a null localeInfo.
            if( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 ||
                    localeInfo == null) {
                out = getString(id, args);
            }else{
                Resources resources = resourcesByLocale.get(localeInfo.getLanguageTag());

                if(resources == null){
                    // Copies the app configuration so only the locale changes and the app's own
                    // Resources stay untouched.
                    Configuration config = new Configuration(appContext.getResources().getConfiguration());

                    config.setLocale(localeInfo.getLocale());

                    Context newContext = appContext.createConfigurationContext(config);

                    resources = newContext.getResources();

                    resourcesByLocale.put(localeInfo.toString(), resources);
                }

                if(args == null || args.length < 1) {
                    out = resources.getString(id);
                }else{
                    out = resources.getString(id, args);
                }
            }
        }catch(Exception e){
            Log.e("craft", "error loading " + id, e);
        }

        return out;
    }

}
