/*
 * Turns a country code into a flag drawable resource id from LocaleInfo.forCountry, caching hits
 * in a static map keyed by the lower-cased code. Misses are not cached, so an unknown code is
 * looked up, logged and answered with 0 on every call; a null code returns 0 without logging.
 */
package com.garralix.android.util;

import com.garralix.android.common.i18n.LocaleInfo;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class CountryFlags {

    private static Map<String, Integer> flagCodeCache = new HashMap<String, Integer>();

    public static int getFlagResource(String countryCode) {
        if (countryCode == null) return 0;
        Integer flagResId = flagCodeCache.get(countryCode.toLowerCase());
        if (flagResId == null) {
            LocaleInfo l = LocaleInfo.forCountry(countryCode);
            if (l != null) {
                flagCodeCache.put(countryCode.toLowerCase(), l.flagResId);
                flagResId = l.flagResId;
            }
        }
        if (flagResId == null) {
            ErrorLogger.log("couldn't find flag resource for country " + countryCode);
            flagResId = 0;
        }
        return flagResId;
    }

    public static int getFlagResourceForLocale(Locale l) {
        return getFlagResource(l.getCountry());
    }
}
