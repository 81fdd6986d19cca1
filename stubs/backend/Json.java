// Part of the stand-in for the app's backend (for local runs and tests): small org.json helpers
// that hide JSONException, which org.json throws only for null keys and non-finite numbers.
package backend;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Json {

    private Json() {
    }

    /** An object from alternating keys and values; null values are left out. */
    static JSONObject obj(Object... keysAndValues) {
        JSONObject o = new JSONObject();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            put(o, (String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return o;
    }

    /** Sets key to value (a null value removes the key) and returns o. */
    static JSONObject put(JSONObject o, String key, Object value) {
        try {
            if (value == null) {
                o.remove(key);
            } else {
                o.put(key, value instanceof Collection ? arr((Collection<?>) value) : value);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return o;
    }

    static JSONArray arr(Collection<?> values) {
        JSONArray a = new JSONArray();
        for (Object v : values) {
            a.put(v);
        }
        return a;
    }

    static List<JSONObject> list(JSONArray a) {
        List<JSONObject> list = new ArrayList<>();
        if (a != null) {
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.optJSONObject(i);
                if (o != null) {
                    list.add(o);
                }
            }
        }
        return list;
    }

    static List<Long> longs(JSONArray a) {
        List<Long> list = new ArrayList<>();
        if (a != null) {
            for (int i = 0; i < a.length(); i++) {
                long v = a.optLong(i, 0);
                if (v > 0) {
                    list.add(v);
                }
            }
        }
        return list;
    }

    static List<String> strings(JSONArray a) {
        List<String> list = new ArrayList<>();
        if (a != null) {
            for (int i = 0; i < a.length(); i++) {
                String v = a.optString(i, "");
                if (!v.isEmpty()) {
                    list.add(v);
                }
            }
        }
        return list;
    }

    /** The object parsed from text, or null when text is empty or not a JSON object. */
    static JSONObject parse(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            return null;
        }
    }

    static JSONArray parseArray(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        try {
            return new JSONArray(text);
        } catch (JSONException e) {
            return null;
        }
    }

    /** A deep copy without the keys that start with "_" (the store's own bookkeeping). */
    static JSONObject pub(JSONObject o) {
        JSONObject copy = new JSONObject();
        Iterator<String> keys = o.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (!key.startsWith("_")) {
                put(copy, key, copyValue(o.opt(key)));
            }
        }
        return copy;
    }

    private static Object copyValue(Object v) {
        if (v instanceof JSONObject) {
            return pub((JSONObject) v);
        }
        if (v instanceof JSONArray) {
            JSONArray src = (JSONArray) v;
            JSONArray a = new JSONArray();
            for (int i = 0; i < src.length(); i++) {
                a.put(copyValue(src.opt(i)));
            }
            return a;
        }
        return v;
    }
}
