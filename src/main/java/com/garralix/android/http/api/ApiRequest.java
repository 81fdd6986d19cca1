/*
 * Holds everything needed to send one API call: method, path, params, an optional file part,
 * progress hooks, headers and the cache folder. The URL, the URL with its query and the param map
 * are each built on first use and kept. The constructor adds the auth and locale headers only for
 * relative paths, and adds the agent and fixed headers to every request.
 */
package com.garralix.android.http.api;

import android.text.TextUtils;

import androidx.core.util.Pair;

import com.garralix.android.common.i18n.LocaleInfo;
import com.garralix.android.http.ProgressCallback;
import com.garralix.android.http.ProgressListener;
import com.garralix.android.util.AppTextUtils;
import com.garralix.android.util.SessionManager;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class ApiRequest {
    public Api.HttpMethod method;
    public String path;
    public Pair<String,File> fileParam;
    public ProgressCallback listener;
    /**
     * Keeps insertion order, and adding a header with an existing name replaces its value.
     */
    public Map<String, String> headers = new LinkedHashMap<>(); 
    public boolean cancelled = false;

    Map<String, String> cachedParams;
    String urlWithParams;
    String url;
    String cacheFolder;
    public String tag;
    public boolean useAlternateHost, forceRefresh;
    public boolean isUpload = false;
    /**
     * Default retry count, which uploadFile replaces.
     */
    public int maxRetries = 2;
    long startTime = System.currentTimeMillis();
    public long elapsedMs;
    boolean cacheEnabled;
    public ProgressListener responseHandler;

    public Object[] params;

    public ApiRequest(Api.HttpMethod method, String path, Pair<String,File> fileParam, ProgressCallback listener, boolean alternateHost, boolean forceRefresh, String useCache, ProgressListener handler, Object... params) {
        this.method = method;
        this.path = path;
        // Marks uploads by an exact match with the upload path that Api.uploadFile uses.
        isUpload = "/api/secure/upload/media.json".equals(path);
        responseHandler = handler;
        // A path starting with http is taken as the full URL and gets no Authorization or locale
        // headers.
        if (!TextUtils.isEmpty(path) && (path.startsWith("http") || path.startsWith("https"))) {
            url = path;
        } else {
            String token = SessionManager.getInstance().getToken();
            if (token != null) {
                addHeader("Authorization", "Token " + token);
            }
            Locale defaultLocale = Locale.getDefault();
            if (defaultLocale != null) {
                addHeader("X-Device-Locale", LocaleInfo.languageTagOf(defaultLocale));
            }
            String userLocales = SessionManager.getInstance().getLocaleListString();
            if (userLocales != null) {
                addHeader("X-User-Locales", userLocales);
            }
        }
        this.fileParam = fileParam;
        this.listener = listener;
        this.useAlternateHost = alternateHost;
        this.forceRefresh = forceRefresh;
        this.params = params;
        this.cacheFolder = useCache;
        String defaultAgent = System.getProperty("http.agent");
        if (defaultAgent != null) {
            addHeader("User-Agent", defaultAgent);
        }
        addHeader("av", Integer.toString(1000905));
        addHeader("X-Vertical", "woodwork");
    }

    public ApiRequest(Api.HttpMethod method, String path, Pair<String,File> fileParam, ProgressCallback listener, boolean alternateHost, boolean forceRefresh, String useCache, Object... params) {
        this(method, path, fileParam, listener, alternateHost, forceRefresh, useCache, null, params);
    }

    public void addHeader(String headerName, String data) {
        headers.put(headerName, data);
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        if (url == null) {
            url = buildUrl(path, useAlternateHost);
        }
        return url;
    }
    /**
     * Joins the query with '?' if the URL has none, with '&' if it has one that is not at the end,
     * and with nothing if it ends in '?'. For example, "/p?a=1" gets '&' before the params' query.
     * The result is kept, so later changes to params or url are not reflected.
     */
    public String getUrlWithParams() {
        if (urlWithParams == null) {
            StringBuilder sb = new StringBuilder(getUrl());
            int index = sb.indexOf("?");
            if (index < 0) {
                sb.append("?");
            } else if (index != sb.length() - 1) {
                sb.append("&");
            }
            AppTextUtils.appendQuery(sb, params);
            urlWithParams = sb.toString();
        }
        return urlWithParams;
    }

    /**
     * System property holding a base URL (e.g. "http://127.0.0.1:8080", the backend replacement in
     * stubs/backend) that replaces all three hosts below; unset or empty, they stay as written.
     */
    public static final String BASE_URL_PROPERTY = "garralix.api.baseUrl";

    /**
     * A non-empty property value replaces the whole host, and buildUrl appends the path to it
     * unchanged.
     */
    static String host(String defaultHost) {
        String baseUrl = System.getProperty(BASE_URL_PROPERTY);
        return baseUrl == null || baseUrl.isEmpty() ? defaultHost : baseUrl;
    }

    /**
     * Alternate-host requests ignore the user. Otherwise a super user goes to the development host
     * and everyone else to the main API host.
     */
    public static String buildUrl(String path, boolean alternateHost) {
        String url;
        if (alternateHost) {
            url = host("https://mainsite.example") + path;
        } else {
            if (SessionManager.getInstance().isSuperUser()) {
                url = host("https://api-alpha.devsite.example") + path;
            } else {
                url = host("https://api.mainsite.example") + path;
            }
        }

        return url;
    }

    public ApiRequest setTag(String tag) {
        this.tag = tag;
        return this;
    }

    public String getTag() {
        return tag;
    }

    public Map<String, String> getParams() {
        // Built once from params, so later changes to params are not picked up.
        if (cachedParams == null) {
            cachedParams = Api.paramsToMap(params);
        }
        return cachedParams;
    }

    public void cancel() {
        // Only sets the flag; ApiResponse checks it while reading the body and when deciding the
        // error.
        cancelled =  true;
    }

    public void setCacheEnabled(boolean enabled) {
        this.cacheEnabled = enabled;
    }
}
