/*
 * Builds web and app deep-link URLs for items and search pages, and recognises the app's own
 * hosts. appDeepLink maps a typed payload to an app-scheme link. buildSearchUrl works out a slug
 * and hands off to buildMarketUrl, which resolves the vertical and the country before prefixing
 * the CDN host.
 */
package com.garralix.android.util;

import android.net.Uri;
import android.text.TextUtils;

import com.garralix.android.CraftApplication;
import com.garralix.android.R;
import com.garralix.android.common.LocalizedStrings;
import com.garralix.android.common.i18n.LocaleInfo;
import com.garralix.android.views.components.CustomImageView;

import org.json.JSONObject;

public class LinkUtils {

	/**
	 * Plain concatenation with no separator added, so the argument needs its own leading slash, as
	 * in "/a".
	 */
	public static String toCraftUrl(String url) {
		return "https://shop.example" + url;
	}

	public static String appDeepLink(JSONObject payload) {
		if (payload != null) {
			String protocolAndHost = LocalizedStrings.getString(R.string.branch_scheme);
			if ("craft_item".equals(payload.optString("type", "")) && payload.optLong("id", 0) > 0) {
				return protocolAndHost + "://show/item/" + payload.optLong("id", 0);
			} else if ("search_query".equals(payload.optString("type", ""))) {
				String slug = payload.optString("slug", "");
				if (!TextUtils.isEmpty(slug)) {
					return protocolAndHost + "://show/" + payload.optString("country") + "/explore/" + slug;
				}
			}
		}
		return null;
	}
	
	public static String buildSearchUrl(LocaleInfo localeInfo, JSONObject searchPayload) {
				// An explicit slug wins; otherwise one is made from the query text using the
				// locale.
				String slug = searchPayload.optString("slug", null);
				if (slug == null) {
					slug = AppTextUtils.slugify(localeInfo, searchPayload.optString("query"));
				}
		return LinkUtils.buildMarketUrl(localeInfo, searchPayload.optString("language"), searchPayload.optString("vertical", null), slug);
	}

	public static String buildMarketUrl(LocaleInfo localeInfo, String language, String vertical, String slug) {
		// A null vertical falls back to the app's configured value.
		if (vertical == null) {
			vertical = CraftApplication.requireInstance().getConfigValue();
		}

		// The country comes from the language's locale when it is known, otherwise from localeInfo
		// or the default locale, and "us" is used when that locale has no country; an unknown
		// language with a default locale that has no country gives /m/e/us/<vertical>/<slug>.
		String countryCode = null;

		if (language != null) {
			LocaleInfo foundLocaleInfo = LocaleInfo.forLanguage(language);
			if (foundLocaleInfo != null) {
				String foundCountry = foundLocaleInfo.getLocale().getCountry();
				if (!TextUtils.isEmpty(foundCountry)) {
					countryCode = foundCountry.toLowerCase();
				}
			}
		}

		if (countryCode == null) {
			if (localeInfo == null) {
				localeInfo = LocaleInfo.getDefault();
			}
			countryCode = !TextUtils.isEmpty(localeInfo.getLocale().getCountry()) ? localeInfo.getLocale().getCountry().toLowerCase() : "us";
		}

		return CustomImageView.withCdnHost("/m/e/" + countryCode + "/" + vertical + "/" + slug);
	}

	/**
	 * Compares the host exactly, so any other subdomain, and a null host, return false.
	 */
	public static boolean isCraftUri(Uri uri) {
		if (uri == null) {
			return false;
		}
		String host = uri.getHost();
		boolean isCraftLink = "shop.example".equals(host) ||
				"www.shop.example".equals(host) ||
				"api.shop.example".equals(host);

		return isCraftLink;
	}

}
