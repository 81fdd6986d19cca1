/*
 * Keeps the supported locales, each pairing a Locale with a flag drawable, and resolves tags,
 * locales, countries and languages to them. The static block registers every entry into
 * insertion-ordered maps, so registration order decides which entry wins a shared country or
 * language. It also sets the order that getAll returns. Lookups through forLocale and
 * forLanguageTag write to these shared maps as well, caching each fallback under the requested
 * key. Text direction, the script check and date formats are computed on first use and kept.
 */
package com.garralix.android.common.i18n;

import android.annotation.TargetApi;
import android.util.Log;
import android.view.View;

import com.garralix.android.common.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class LocaleInfo {

    /**
     * Built before the static block and never registered, so it is a separate object from the
     * en-US entry in the maps.
     */
    public static final LocaleInfo DEFAULT = new LocaleInfo("en", "US", R.drawable.united_states);

    /**
     * All four maps must be declared above the static block, which fills them through register.
     * byLanguageTag also gains alias keys from later lookups.
     */
    private static LinkedHashMap<String, LocaleInfo> byLanguageTag = new LinkedHashMap<>();
    /**
     * Filled only by forLocale, as a cache from a Locale to its resolved entry.
     */
    private static LinkedHashMap<Locale, LocaleInfo> byLocale = new LinkedHashMap<>();
    private static LinkedHashMap<String, LocaleInfo> byCountry = new LinkedHashMap<>();
    private static LinkedHashMap<String, LocaleInfo> byLanguage = new LinkedHashMap<>();

    public int flagResId;
    Locale locale;
    /**
     * Null until isRtl or isCjk first computes the value.
     */
    Boolean rtl;
    Boolean cjk;
    DateFormat dateFormat;
    String languageTag;

    /**
     * Shared by every instance and created on first use by getPatternFormat.
     */
    static HashMap<String, SimpleDateFormat> dateFormatCache;

    static {
        // Order matters here. byCountry keeps the last entry per country, so "US" maps to es-US
        // and "SG" to zh-SG. byLanguage keeps the first per language, so "en" maps to en-US and
        // "ar" to ar-DZ.
        register("en", "US", R.drawable.united_states);
        register("en", "GB", R.drawable.united_kingdom);
        register("en", "AU", R.drawable.australia);
        register("en", "CA", R.drawable.canada);
        register("en", "NZ", R.drawable.new_zealand);
        register("en", "ZA", R.drawable.south_africa);
        register("en", "IE", R.drawable.ireland);
        register("en", "IN", R.drawable.india);
        register("en", "MT", R.drawable.malta);
        register("en", "PH", R.drawable.philippines);
        register("en", "SG", R.drawable.singapore);
        register("be", "BY", R.drawable.belarus);
        register("bg", "BG", R.drawable.bulgaria);
        register("zh", "CN", R.drawable.china);
        register("zh", "SG", R.drawable.singapore);
        register("zh", "HK", R.drawable.hong_kong);
        register("zh", "TW", R.drawable.taiwan);
        register("hr", "HR", R.drawable.croatia);
        register("cs", "CZ", R.drawable.czech_republic);
        register("da", "DK", R.drawable.denmark);
        register("nl", "BE", R.drawable.belgium);
        register("nl", "NL", R.drawable.netherlands);
        register("et", "EE", R.drawable.estonia);
        register("fi", "FI", R.drawable.finland);
        register("fr", "BE", R.drawable.belgium);
        register("fr", "CA", R.drawable.canada);
        register("fr", "FR", R.drawable.france);
        register("fr", "LU", R.drawable.luxembourg);
        register("fr", "CH", R.drawable.switzerland);
        register("de", "DE", R.drawable.germany);
        register("de", "AT", R.drawable.austria);
        register("de", "CH", R.drawable.switzerland);
        register("de", "LU", R.drawable.luxembourg);
        register("el", "GR", R.drawable.greece);
        register("el", "CY", R.drawable.cyprus);
        register("hi", "IN", R.drawable.india);
        register("hu", "HU", R.drawable.hungary);
        register("is", "IS", R.drawable.iceland);
        register("in", "ID", R.drawable.indonesia);
        register("ga", "IE", R.drawable.ireland);
        register("it", "IT", R.drawable.italy);
        register("nap", "IT", R.drawable.italy);
        register("it", "CH", R.drawable.switzerland);
        register("ja", "JP", R.drawable.japan);
        register("ko", "KR", R.drawable.south_korea);
        register("lv", "LV", R.drawable.latvia);
        register("lt", "LT", R.drawable.lithuania);
        register("mk", "MK", R.drawable.macedonia_fyrom);
        register("ms", "MY", R.drawable.malaysia);
        register("mt", "MT", R.drawable.malta);
        register("no", "NO", R.drawable.norway);
        register("pl", "PL", R.drawable.poland);
        register("pt", "BR", R.drawable.brazil);
        register("pt", "PT", R.drawable.portugal);
        register("ro", "RO", R.drawable.romania);
        register("ru", "RU", R.drawable.russia);
        register("sr", "RS", R.drawable.serbia);
        register("sr", "ME", R.drawable.montenegro);
        register("sr", "BA", R.drawable.bosnia_and_herzegovina);
        register("sk", "SK", R.drawable.slovakia);
        register("sl", "SI", R.drawable.slovenia);
        register("ca", "ES", R.drawable.spain);
        register("es", "ES", R.drawable.spain);
        register("es", "MX", R.drawable.mexico);
        register("es", "AR", R.drawable.argentina);
        register("es", "BO", R.drawable.bolivia);
        register("es", "CL", R.drawable.chile);
        register("es", "CO", R.drawable.colombia);
        register("es", "CR", R.drawable.costa_rica);
        register("es", "DO", R.drawable.dominican_republic);
        register("es", "EC", R.drawable.ecuador);
        register("es", "SV", R.drawable.el_salvador);
        register("es", "GT", R.drawable.guatemala);
        register("es", "HN", R.drawable.honduras);
        register("es", "NI", R.drawable.nicaragua);
        register("es", "PA", R.drawable.panama);
        register("es", "PY", R.drawable.paraguay);
        register("es", "PE", R.drawable.peru);
        register("es", "PR", R.drawable.puerto_rico);
        register("es", "US", R.drawable.united_states);
        register("es", "UY", R.drawable.uruguay);
        register("es", "VE", R.drawable.venezuela);
        register("sv", "SE", R.drawable.sweden);
        register("th", "TH", R.drawable.thailand);
        register("tr", "TR", R.drawable.turkey);
        register("uk", "UA", R.drawable.ukraine);
        register("vi", "VN", R.drawable.vietnam);
        register("sq", "AL", R.drawable.albania);
        register("iw", "IL", R.drawable.israel);
        register("ar", "DZ", R.drawable.algeria);
        register("ar", "BH", R.drawable.bahrain);
        register("ar", "EG", R.drawable.egypt);
        register("ar", "IQ", R.drawable.iraq);
        register("ar", "JO", R.drawable.jordan);
        register("ar", "LB", R.drawable.lebanon);
        register("ar", "MA", R.drawable.morocco);
        register("ar", "OM", R.drawable.oman);
        register("ar", "QA", R.drawable.qatar);
        register("ar", "SA", R.drawable.saudi_arabia);
        register("ar", "SD", R.drawable.sudan);
        register("ar", "SY", R.drawable.syria);
        register("ar", "TN", R.drawable.tunisia);
        register("ar", "AE", R.drawable.united_arab_emirates);
        register("ar", "YE", R.drawable.yemen);
    }

    public Locale getLocale() {
        return locale == null ? Locale.getDefault() : locale;
    }

    private static LocaleInfo register(String languageCode, String country, int flagResId) {
        LocaleInfo r = new LocaleInfo(languageCode, country, flagResId);
        byLanguageTag.put(r.toString(), r);
        byCountry.put(country, r);
        if (!byLanguage.containsKey(languageCode)) {
            byLanguage.put(languageCode, r);
        }
        return r;
    }

    /**
     * Exact and case-sensitive: "CH" gives it-CH, while "ch" gives null.
     */
    public static LocaleInfo forCountry(String country) {
        return byCountry.get(country);
    }

    /**
     * Exact lookup of the first entry registered for a language, e.g. "es" gives es-ES.
     */
    public static LocaleInfo forLanguage(String language) {
        return byLanguage.get(language);
    }

    /**
     * The tag is built from the Locale's own getLanguage and getCountry, so the map keys follow
     * how Locale normalizes the codes.
     */
    private LocaleInfo(String language, String country, int flagResId) {
        this.locale = new Locale(language, country);
        this.flagResId = flagResId;
        this.languageTag = joinLanguageTag(this.locale.getLanguage(), this.locale.getCountry());
    }


    /**
     * Resolves in three steps: the byLocale cache, then the exact "language-COUNTRY" tag, then
     * forLanguageTag with the language alone. E.g. a Locale of de and BR misses "de-BR" and falls
     * back to de-DE, the first German entry. That entry is then cached under "de", "de-BR" and the
     * Locale itself.
     */
    public static LocaleInfo forLocale(Locale locale) {
        LocaleInfo r = byLocale.get(locale);
        if (r == null) {
            String languageTag = languageTagOf(locale);
            r = byLanguageTag.get(languageTag);
            if (r == null) {
                Log.e("craft", "error fetching locale " + locale);
                r = forLanguageTag(locale.getLanguage());
                if (r != null) byLanguageTag.put(languageTag, r);
            }
            // A null result is stored too, but get returns null for it just as for a missing key,
            // so the Locale is resolved again on the next call.
            byLocale.put(locale, r);
        }
        return r;
    }

    /**
     * Exact lookup with no fallback, though it also finds alias keys cached earlier by the other
     * lookups.
     */
    public static LocaleInfo forLanguageAndCountry(String language, String country) {
        return byLanguageTag.get(joinLanguageTag(language, country));
    }

    /**
     * Tries the exact tag first, then a chain of fallbacks. The finally block caches any fallback
     * under the requested tag, so the next call for that tag succeeds on the first lookup.
     */
    public static LocaleInfo forLanguageTag(String languageTag) {
        LocaleInfo r = byLanguageTag.get(languageTag);
        LocaleInfo fallback = null;

        try {
            // Every fallback path returns from inside the try while r stays null. The finally
            // block therefore still sees r == null and records the fallback assigned in the return
            // expression.
            if (r != null) {
                return r;
            }

            // A two-letter tag matches a language first, then a country, each in registration
            // order. E.g. "GB" matches no language and finds en-GB by country. "BE" matches the
            // Belarusian language code and gives be-BY before any Belgian entry.
            if (languageTag != null && languageTag.trim().length() == 2){
                for (LocaleInfo l : byLanguageTag.values())
                    if (l.getLocale().getLanguage().toLowerCase().equals(languageTag.toLowerCase()))
                    return fallback = l;

                for (LocaleInfo l : byLanguageTag.values())
                    if (l.getLocale().getCountry().toLowerCase().equals(languageTag.toLowerCase()))
                        return fallback = l;
            } else if ("es-419".equals(languageTag)) {
                // Region "419" has no entry of its own, so it resolves to the Mexican Spanish
                // entry.
                return fallback = byLanguageTag.get("es-MX");
            } else if ("fil".equals(languageTag)) {
                return fallback = byLanguageTag.get("en-PH");
            } else if ("id".equals(languageTag)) {
                return fallback = byLanguageTag.get("in-ID");
            } else if ("tw".equals(languageTag)) {
                return fallback = byLanguageTag.get("zh-TW");
            } else if (languageTag != null && "zh-hans".equals(languageTag.toLowerCase())) {
                // Compared after lowercasing, so "zh-Hans" and "ZH-HANS" both give zh-CN.
                return fallback = byLanguageTag.get("zh-CN");
            } else if (languageTag != null && "zh-hant".equals(languageTag.toLowerCase())) {
                return fallback = byLanguageTag.get("zh-HK");
            } else if (languageTag.contains("_")){
               // Underscore forms such as "pt_BR" become "pt-BR". A miss returns null and nothing
               // is cached.
               return fallback = byLanguageTag.get(languageTag.replace("_", "-"));

            }
        } catch (Exception e) {
            // A null tag ends up here: the checks above pass it by until contains throws
            // NullPointerException, so the method returns null.
            Log.e("craft", "error fetching languageTag:" + languageTag, e);
        } finally {
            // Remember a found fallback under the requested tag
            if (r == null) {
                Log.e("craft", "couldn't find locale " + languageTag+ " fallback:" +fallback);
                if (fallback != null) byLanguageTag.put(languageTag, fallback);
            }
        }

        return r;
    }

    public static String languageTagOf(Locale locale) {
        return joinLanguageTag(locale.getLanguage(), locale.getCountry());
    }

    public static String joinLanguageTag(String language, String country) {
        return language + "-" + country;
    }

    /**
     * Decided by the directionality of the first character of the locale's name in its own
     * language. An Arabic entry's name begins with an Arabic letter, so it reports true.
     */
    public boolean isRtl() {
        if (rtl == null) {
            Locale loc = this.locale;
            byte dir = Character.getDirectionality(loc.getDisplayName(loc).charAt(0));
            rtl = dir == Character.DIRECTIONALITY_RIGHT_TO_LEFT || dir == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC;
        }
        return (boolean)rtl;
    }

    /**
     * Uses the two letters from getLanguageCode, so only ja, zh and ko count.
     */
    public boolean isCjk(){
        if (cjk == null) {
            String lang = getLanguageCode().toLowerCase();
            cjk = "ja".equals(lang) || "zh".equals(lang) || "ko".equals(lang);
        }
        return cjk;
    }

    /**
     * Turns isRtl into the View layout-direction constants, which need API 17.
     */
    @TargetApi(android.os.Build.VERSION_CODES.JELLY_BEAN_MR1)
    public int getTextDirection() {
        return isRtl() ?
                View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR;
    }

    /**
     * Returns a copy in registration order. Alias keys cached by lookups add the same entry again
     * at the end.
     */
    public static List<LocaleInfo> getAll() {
        return new ArrayList<>(byLanguageTag.values());
    }

    /**
     * Needs an exact match of the default Locale's language and country, with no fallback.
     * Otherwise it yields DEFAULT, which is not the registered en-US object.
     */
    public static LocaleInfo getDefault() {
        Locale l = Locale.getDefault();
        LocaleInfo r = LocaleInfo.forLanguageAndCountry(l.getLanguage(), l.getCountry());
        if (r == null) {
            r = DEFAULT;
        }
        return r;
    }

    public String getLanguageTag() {
        return this.languageTag;
    }

    /**
     * Takes the first two characters of the tag, so "nap-IT" gives "na". It returns "en" when the
     * tag is null or shorter than two characters.
     */
    public String getLanguageCode() {
        return languageTag != null && languageTag.length() > 1 ?
            languageTag.substring(0, 2) : "en";
    }

    @Override
    public String toString() {
        return this.languageTag;
    }

    /**
     * Null or empty input gives null rather than an empty list. Unresolved tags leave null
     * elements, so positions stay aligned with the input.
     */
    public static List<LocaleInfo> forLanguageTags(List<String> languageTags) {
        if (languageTags == null) return null;

        int count = languageTags.size();
        if (count == 0) return null;
        List<LocaleInfo> items = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            items.add(LocaleInfo.forLanguageTag(languageTags.get(i)));
        }
        return items;
    }

    /**
     * Resolves the "languageTag" value through forLanguageTag, so the same fallbacks and caching
     * apply.
     */
    public static LocaleInfo fromJson(JSONObject json) {
        if (json == null) return null;

        String languageTag = json.optString("languageTag");
        LocaleInfo r = LocaleInfo.forLanguageTag(languageTag);
        return r;
    }

    /**
     * Built on first call with the SHORT style for this locale and kept per instance.
     */
    public DateFormat getDateFormat() {
        if (dateFormat == null)
            dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, locale);

        return dateFormat;
    }

    /**
     * One static cache serves all instances, keyed by tag and pattern, e.g. "de-DE dd.MM.yyyy".
     * Callers share the same SimpleDateFormat object, which is not thread-safe, so concurrent
     * users must coordinate access.
     */
    public SimpleDateFormat getPatternFormat(String pattern) {
        if (dateFormatCache == null) {
            dateFormatCache = new HashMap<>();
        }
        String key = languageTag + " " + pattern;
        SimpleDateFormat r = dateFormatCache.get(key);
        // Built once per locale and pattern and reused on later calls.
        if (r == null) {
            r = new SimpleDateFormat(pattern, locale);
            dateFormatCache.put(key, r);
        }
        return r;
    }
}
