/*
 * Wraps one API result: either a status with a body stream, or a failure with no stream. It turns
 * the body into bytes, text and JSON on demand and keeps each form once made. Reading the bytes
 * drains and then closes the stream, so raw stream reads must come first; once getBodyString has
 * run, getReader switches to the kept string. The error is worked out from the status,
 * cancellation and the JSON's success and failure fields by getJson or fetchJson, or set directly
 * by callers.
 */
package com.garralix.android.http.api;

import com.garralix.android.common.JsonResponseUtils;
import com.garralix.android.common.JsonStreamReader;
import com.garralix.android.util.ErrorLogger;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApiResponse {
    private InputStream stream;
    private Reader bodyReader;
    private String bodyString;
    public int statusCode = 0;
    private byte[] bodyBytes;
    ApiRequest request;
    public long elapsedMs;
    public long firstByteMs;
    private JSONObject json;
    private Failure error;
    long contentLength;

    public ApiResponse(ApiRequest request, int statusCode, long elapsedMs, InputStream stream) {
        this.request = request;
        this.statusCode = statusCode;
        this.elapsedMs = elapsedMs;
        this.stream = stream;
        try {
            // available() counts only the bytes readable without blocking, so for a network stream
            // it may be less than the body. Any error, including a null stream, leaves the value
            // at 0.
            contentLength = this.stream.available();
        } catch (Exception ex) {

        }
    }

    public ApiResponse(ApiRequest request, Failure error) {
        // Status -1 and no stream; the error is given directly.
        statusCode = -1;
        this.error = error;
        this.request = request;
    }

    public ApiRequest getRequest() {
        return request;
    }

    public InputStream getStream() {
        return stream;
    }

    public Reader getReader() {
        if (bodyString != null) {
            return new StringReader(bodyString);
        }

        if (bodyReader == null) {
            try {
                // The reader is made once over the same stream, so repeated calls share its
                // position.
                bodyReader = new InputStreamReader(stream, "utf-8");
            } catch (UnsupportedEncodingException e) {
                bodyReader = new InputStreamReader(stream);
            }
        }
        return bodyReader;
    }

    public byte[] getBodyBytes() {
        if (bodyBytes == null && stream != null) {
            long start = System.currentTimeMillis();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                byte[] temp = new byte[128];
                int read;
                while ((read = stream.read(temp)) != -1) {
                    // Measured from the start of this read, not from the start of the request.
                    if (firstByteMs == 0) {
                        firstByteMs = (System.currentTimeMillis()-start);
                    }
                    if (!request.cancelled) {
                        bytes.write(temp, 0, read);
                    } else {
                        // a cancelled request stops reading and keeps an empty body
                        bytes.close();
                        bytes = new ByteArrayOutputStream();
                        break;
                    }
                }

                bodyBytes = bytes.toByteArray();
                bytes.close();
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            } finally {
                try {
                    // Runs whether or not the read succeeded, so the stream is released either
                    // way; after an exception bodyBytes stays null.
                    closeStreamAsync();
                } catch (Exception ex) {
                    ErrorLogger.log(ex);
                }
            }
        }
        return bodyBytes;
    }

    public String getBodyString() {
        if (bodyString == null) {
            try {
                bodyString = new String(getBodyBytes(), "utf-8");
            } catch (Exception e) {
                // Used when the bytes are null, since the String constructor throws on null. The
                // canned body has success false and failure code 509, so with status 200
                // updateError takes its error from that body.
                bodyString = "{\"failure\": {\"code\": 509, \"message\":\"Couldn't connect to servers. Please, try again later\"}, \"success\": false}";
            }
        }
        return bodyString;
    }

    public JSONObject getJson() {
        if (json == null) {
            try {
                String bodyString = getBodyString();
                // An empty or unparsable body leaves json null, and parse errors are swallowed.
                if (bodyString != null && bodyString.length() > 0) {
                    json = new JSONObject(bodyString);
                }
            } catch (Exception ex) {

            }
            // Runs on every call while json is still null.
            updateError();
        }
        return json;
    }
    public int getStatusCode() { return statusCode; }
    public Failure getError() {
        return error;
    }

    public void setError(Failure error) {
        this.error = error;
    }

    public JSONObject getExtras() {
        return getJson() != null ? getJson().optJSONObject("extras") : null;
    }

    public JSONObject getResult() {
        return getJson() != null ? getJson().optJSONObject("result") : null;
    }

    public JSONArray getResultArray() {
        return getJson() != null ? getJson().optJSONArray("result") : null;
    }
    public JSONObject fetchJson(JsonStreamReader reader, int parseType, JsonResponseUtils.JsonParseCallback callback) {
        JsonResponseUtils.JsonParseCallback innerCallback = new JsonResponseUtils.JsonParseCallback() {
            @Override
            public void onNamedArrayParsed(JSONArray array, String name) {
                if (callback != null) {
                    callback.onNamedArrayParsed(array, name);
                }
            }

            @Override
            public void onListStart(String keyName) {
                if (callback != null) {
                    callback.onListStart(keyName);
                }
            }

            @Override
            public void onExtras(JSONObject extras) {
                if (callback != null) {
                    callback.onExtras(extras);
                }
            }

            @Override
            public void onItem(JSONObject item) {
                if (callback != null) {
                    callback.onItem(item);
                }
            }

            @Override
            public void onArrayParsed(JSONArray array) {
                if (callback != null) {
                    callback.onArrayParsed(array);
                }
            }

            @Override
            public void onComplete(JSONObject json) {
                if (callback != null) {
                    callback.onComplete(json);
                }
            }
        };
        // Parse types 5, 4 and 6 pick the sectioned, object and array parsers; any other value
        // keeps the current json.
        if (parseType == 5) {
            json = JsonResponseUtils.parseSectionedResult(reader, innerCallback);
        } else if (parseType == 4) {
            json = JsonResponseUtils.parseObjectResult(reader, innerCallback);
        } else if (parseType == 6) {
            json = JsonResponseUtils.parseArrayResult(reader, innerCallback);
        }
        updateError();
        return json;
    }

    private void updateError() {
        // The order matters. A non-200 status or a cancelled request always wins, so a 404 gives
        // Failure.fromCode(404) even with a JSON body. Next, parsed JSON whose success is missing
        // or false gives its failure object. A 200 with neither JSON nor text gives 412. Otherwise
        // the current error is kept.
        if (statusCode != 200  || request.cancelled) {
            error = Failure.fromCode(statusCode);
        } else if (json != null && !json.optBoolean("success")) {
            error = Failure.fromJson(json.optJSONObject("failure"));
        } else if (json == null && bodyString == null){
            error = Failure.fromCode(412);
        }
    }

    public void closeStreamAsync() {
        if (stream != null) {
            final InputStream s = stream;
            // The close runs on its own thread, so the caller returns without waiting, and close
            // errors are only logged.
            new Thread(() -> closeQuietly(s)).start();
        }
    }
    private static void closeQuietly(InputStream closeable) {
        try {
            closeable.close();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }
}
