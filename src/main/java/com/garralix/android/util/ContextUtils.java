/*
 * Static helpers for Android contexts. They fall back to the application context when none is
 * given, and walk ContextWrapper chains down to the hosting Activity or BaseActivity. They also
 * read the right-to-left flag of the configured locale and cache the instant-app check for the
 * whole process.
 */
package com.garralix.android.util;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;

import com.garralix.android.CraftApplication;
import com.garralix.android.activities.BaseActivity;
import com.garralix.android.common.i18n.LocaleInfo;
import com.google.android.instantapps.InstantApps;

import java.util.Locale;

public class ContextUtils {
    /**
     * Holds the first instant-app answer for the whole process; null means the check has not run
     * yet.
     */
    static Boolean instantAppCache = null;


    public static Context getContextOrDefault(Context context) {
            if (context == null) {
                CraftApplication cApp = CraftApplication.requireInstance();
                if (cApp != null) {
                    context = cApp.getApplicationContext();
                }
            }
            return context;
    }
    public static Activity getActivity(Context context) {
        // Unwraps one ContextWrapper layer per pass until an Activity appears or the chain ends at
        // a plain Context, which makes the method return null.
        while (!(context instanceof Activity) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }

        return context instanceof Activity ? (Activity) context : null;
    }

    public static BaseActivity getBaseActivity(Context context) {
        if (context == null) {
            return null;
        }

        Activity activity = getActivity(context);
        // isInstance is false for null, so a context with no Activity behind it returns null here.
        if (BaseActivity.class.isInstance(activity)) {
            return (BaseActivity) activity;
        }
        return null;
    }


    /**
     * Returns the right-to-left flag of the LocaleInfo for the configured locale. A null locale or
     * an unknown LocaleInfo is thrown on purpose so that it is logged, and the method then reports
     * false.
     */
    public static boolean isCraftLocaleSupported(Context ctx) {
        try {
            // Fall back to the application when no context is given
            if (ctx == null) {
                ctx = CraftApplication.requireInstance();
            }
            Configuration config = ctx.getResources().getConfiguration();
            Locale locale = config.locale;
            if (locale == null) {
                throw new NullPointerException("getResources().getConfiguration().locale is null");
            }
            LocaleInfo localeInfo = LocaleInfo.forLocale(locale);
            if (localeInfo == null) {
                throw new NullPointerException("CraftLocale null for locale " + locale.toString());
            }
            return localeInfo.isRtl();
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
        return false;
    }


    public static boolean isInstantApp(Context context) {
        // Only the first call queries InstantApps, so the context passed on any later call is
        // ignored.
        if(instantAppCache == null){
            instantAppCache = InstantApps.isInstantApp(context);
        }

        if(instantAppCache != null){
            return instantAppCache;
        }else{
            return false;
        }
    }


}
