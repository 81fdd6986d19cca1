/*
 * Static builders turn a path, an optional file and alternating key/value params into an
 * ApiRequest and wrap it in an HttpClientProvider. The call is returned unsent, so the caller must
 * still execute or enqueue it. Every builder goes through createCall or toCall, and the flags it
 * passes choose the host, the cache folder and the progress hooks. Helpers here also turn params
 * into a map, build a vertical's save params from its JSON, and send reactions.
 */
package com.garralix.android.http.api;

import android.text.TextUtils;

import androidx.core.util.Pair;

import com.garralix.android.http.ProgressCallback;
import com.garralix.android.http.ProgressListener;
import com.garralix.android.http.api.okhttp.HttpClientProvider;
import com.garralix.android.util.AnalyticsHelper;
import com.garralix.android.util.ReactionManager;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class Api {
    public enum HttpMethod {
        GET, POST, PUT, DELETE
    }

    /**
     * Sends the file under the form name "file".
     */
    public static ApiCall uploadFile(File file, int maxRetries, ProgressCallback listener) {
        return uploadFile(new Pair<String, File>("file", file), maxRetries, listener);
    }
    public static ApiCall uploadFile(Pair<String,File> file, int maxRetries, ProgressCallback listener) {
        ApiRequest request = new ApiRequest(HttpMethod.POST, "/api/secure/upload/media.json", file, listener, false, false, null);
        // Replaces the request's default of 2 retries.
        request.maxRetries = maxRetries;

        return toCall(request);
    }
    public static ApiCall get(String path, Object... params) {
        // The true flag becomes the request's alternateHost, so get goes to the alternate host
        // while post goes to the default one.
        return createCall(HttpMethod.GET, path, null, null, true, false, null, params);
    }
    public static ApiCall post(String path, Object... params) {
        return createCall(HttpMethod.POST, path, null, null, false, false, null, params);
    }
    public static ApiCall getUncached(String path, Object... params) {
        return getWithHandler(path, false, null, params);
    }
    /**
     * Splits off the query and turns each key=value pair into two params. For example, "/a?x=1&y"
     * gives path "/a" and params {"x","1",null,null}. A pair without exactly one '=' leaves its
     * two slots null, which paramsToMap skips, and the result is sent with post.
     */
    public static ApiCall getFromUrl(String url) {
        if (url == null || TextUtils.isEmpty(url)) {
            return null;
        }
        String[] qs = url.split("\\?");
        String path = qs[0];
        Object[] params = null;
        if (qs != null && qs.length > 1) {
            String[] kvs = qs[1].split("&");
            if (kvs != null && kvs.length > 0) {
                params = new Object[kvs.length*2];
                int i = 0;
                for (String kvStr : kvs) {
                    String[] kv = kvStr.split("=");
                    if (kv != null && kv.length == 2) {
                        params[i++] = kv[0];
                        params[i++] = kv[1];
                    }
                }
            }
        }
        return post(path, params);
    }

    public static ApiCall getWithFlag (String path, Boolean forceRefresh, Object... params) {
        return getWithHandler(path, forceRefresh, null, params);
    }

    public static ApiCall getWithHandler(String path, Boolean forceRefresh, ProgressListener handler, Object... params) {
        // The handler becomes the request's response ProgressListener; the shorter createCall
        // overload passes none.
        return createCall(HttpMethod.GET, path, null, null, false, forceRefresh, null, handler, params);
    }

    public static ApiCall getWithTag(String tag, String path, Object... params) {
        return getWithTagAndListener(tag, path, null, params);
    }

    public static ApiCall getWithTagAndListener(String tag, String path, ProgressCallback listener, Object... params) {
        // The tag goes into ApiRequest's cache-folder argument, not its executor tag, so it names
        // the folder where execute reads and writes cached bodies.
        return createCall(HttpMethod.GET, path, null, listener, false, false, tag, params);
    }
    private static ApiCall createCall(HttpMethod method, String path, Pair<String,File> fileParam, ProgressCallback listener, boolean development, boolean forceRefresh, String tag, Object... params)  {
        return createCall (method, path, fileParam, listener, development, forceRefresh, tag, null, params);
    }
    private static ApiCall createCall(HttpMethod method, String path, Pair<String,File> fileParam, ProgressCallback listener, boolean development, boolean forceRefresh, String tag, ProgressListener handler, Object... params)  {
        ApiRequest request = new ApiRequest(method, path, fileParam, listener, development, forceRefresh, tag, handler, params);
        return toCall(request);
    }

    private static ApiCall toCall(ApiRequest request) {
        ApiCall call = new HttpClientProvider(request);
        return call;
    }

    /**
     * Reads params as alternating key/value and calls toString on both. A pair with a null key or
     * value is dropped, a trailing unpaired key is ignored, and a repeated key keeps its last
     * value. For example, ("a",1,"b",null,"a",2) gives {a="2"}.
     */
    public static Map<String, String> paramsToMap(Object... params) {
        Map<String, String> map = new HashMap<String, String>();
        for (int i = 0 ; i < params.length ; i++) {
            if (i%2 > 0 && params[i] != null && params[i-1] != null) {
                map.put(params[i-1].toString(), params[i].toString());
            }
        }
        return map;
    }

    /**
     * Builds the alternating params for saving a vertical from its JSON. Ids, modes and parent ids
     * that are missing or not positive become null, so paramsToMap drops them. The cover id comes
     * from coverMedia, the detail defaults to "{}", and experience is sent as JSON text when
     * present.
     */
    public static Object[] verticalParams(JSONObject json) {
        if (json == null) {
            return null;
        }
        JSONObject coverJson = json.optJSONObject("coverMedia");
        long coverMediaId = -1;
        if (coverJson != null) {
            coverMediaId = coverJson.optLong("id", -1);
        }
        Long coverMediaUploadId = coverMediaId > 0 ? coverMediaId : null;
        JSONObject verticalDetailJson = json.optJSONObject("verticalDetail");
        String verticalDetail = verticalDetailJson == null ? "{}" : verticalDetailJson.toString();
        JSONObject videoConfigJson = json.optJSONObject("experience");
        String videoConfig = null;
        if (videoConfigJson != null) {
            videoConfig = videoConfigJson.toString();
        }
        long id = json.optLong("id", -1);
        if (id <= 0) {
            id = -1;
        }
        long rootId = json.optLong("rootId", -1);
        if (rootId <= 0) {
            rootId = -1;
        }

        int modes =  json.optInt("modes", -1);
        if (modes <=0) {
            modes = -1;
        }

        long parentId = json.optLong("parentId", 0);

        long parentRootId = json.optLong("parentRootId", 0);

        return new Object[]{"id", id > 0 ? id : null,
                "rootId", rootId > 0 ? rootId : null,
                "title", json.optString("title"),
                "subtitle", json.optString("subtitle"),
                "description", json.optString("description"),
                "vertical", json.optString("vertical"),
                "languageTag", json.optString("languageTag"),
                "aii", json.opt("aii"),
                "coverMediaUploadId", coverMediaUploadId,
                "videoConfigJson", videoConfig,
                "verticalDetailJson", verticalDetail,
                "modes", modes > 0 ? modes : null,
                "parentId", parentId > 0 ? parentId : null,
                "parentRootId", parentRootId > 0 ? parentRootId : null};
    }

    public static ApiCall reactionUpdate(String subjectType, Long subjectId, String name, boolean remove) {
        // The analytics event is recorded before the call is built, and the returned call is still
        // unsent.
        AnalyticsHelper.trackEventAsync(remove ? "Reaction Remove" : "Reaction Add", new Object[] {
                "Subject Type", subjectType,
                "Subject Id", subjectId,
                "Reaction", name
        });
        return post("/api/secure/reaction/react.json", "subjectType", subjectType, "reaction", name, "subjectId", subjectId, "delete", remove);
    }

    public static ApiCall reactFromJson(JSONObject json, String name, boolean remove) {
        // The key's first must be a String and its second a Long, or the casts throw
        // ClassCastException.
        Pair key = ReactionManager.buildKey(json, false);
        return reactionUpdate((String) key.first, (Long) key.second, name, remove);
    }



}
