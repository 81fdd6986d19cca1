/*
 * Runs one ApiRequest over a shared OkHttp client. buildRequest turns the request into an OkHttp
 * Request, with query parameters, headers and a form or multipart body, and memoizes the result.
 * performNetworkCall may first swap in a server-issued upload URL. It then builds the call,
 * executes it synchronously and wraps the status code and body stream in an ApiResponse. The live
 * call and response are kept in fields, so cancel can abort the call and onComplete can close the
 * response.
 */
package com.garralix.android.http.api.okhttp;

import android.net.Uri;

import androidx.core.os.OperationCanceledException;

import com.garralix.android.CraftApplication;
import com.garralix.android.http.ProgressRequestBody;
import com.garralix.android.http.ProgressResponseBody;
import com.garralix.android.http.api.Api;
import com.garralix.android.http.api.ApiCall;
import com.garralix.android.http.api.ApiRequest;
import com.garralix.android.http.api.ApiResponse;
import com.garralix.android.http.api.Failure;
import com.garralix.android.util.ErrorLogger;
import com.garralix.android.util.FileUtils;
import com.garralix.android.util.SessionManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.ConnectionPool;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class HttpClientProvider extends ApiCall {

    public static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");
    public static final MediaType FORM_MEDIA_TYPE = MediaType.parse("application/x-www-form-urlencoded; charset=utf-8");

    /**
     * Shared by every client built from CLIENT, including the per-call builders in
     * performNetworkCall; it keeps up to 10 idle connections, each for 2 minutes.
     */
    private static ConnectionPool CONNECTION_POOL = new ConnectionPool(10, 2, TimeUnit.MINUTES);

    /**
     * A single static client with 60-second connect, read and write timeouts.
     */
    private static OkHttpClient CLIENT = new OkHttpClient.Builder().connectTimeout(60, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS).writeTimeout(60, TimeUnit.SECONDS)
            .connectionPool(CONNECTION_POOL).build();

    public static OkHttpClient getClient() {
        return CLIENT;
    }

    /**
     * Memoized result of buildRequest; it is reset to null whenever the URL changes.
     */
    private Request cachedRequest;
    /**
     * Kept so onComplete can close the body after the stream handed to ApiResponse has been read.
     */
    private Response response2;
    Call call;


    public HttpClientProvider(ApiRequest request) {
        super(request);
    }


    /**
     * Returns the cached Request if one exists, so repeated calls reuse the same URL and body.
     */
    public Request buildRequest() {
        if (cachedRequest != null) {
            return cachedRequest;
        }

        // GET params are appended to the query string
        HttpUrl.Builder urlBuilder = HttpUrl.parse(request.getUrl()).newBuilder();

        // Only GET puts params in the query string; POST and PUT send them in the body below.
        if (Api.HttpMethod.GET.equals(request.method) && request.params.length > 0) {
            for (Map.Entry<String, String> e : request.getParams().entrySet()) {
                urlBuilder.addQueryParameter(e.getKey(), e.getValue());
            }
        }

        // Every request carries version=4, and logged-in users also send their diet.
        urlBuilder.addQueryParameter("version", "4");

        if(SessionManager.getInstance().isLoggedIn()) {
            urlBuilder.addQueryParameter("diet", SessionManager.getInstance().getDiet());
        }

        HttpUrl url = urlBuilder.build();

        Request.Builder requestBuilder = new Request.Builder().url(url);
        // Missing headers are only logged; the request is still built without them.
        if (request.headers == null) {
            ErrorLogger.log("HEADERS NULL!!!! - "+request.path);
        } else {
            requestBuilder.headers(Headers.of(request.headers));
        }


        // POST and PUT params get set as form fields, or a file is sent as multipart
        RequestBody body = null;
        if (Api.HttpMethod.POST.equals(request.method) || Api.HttpMethod.PUT.equals(request.method)) {
            // A file param takes precedence: the body becomes multipart form data with one part
            // named by fileParam.first, typed by the file's MIME type.
            if(request.fileParam != null) {
                File file = request.fileParam.second;

                String type = FileUtils.getMimeType(CraftApplication.requireInstance().getApplicationContext(), Uri.fromFile(file));
                String filename = file.getName();

                MultipartBody.Builder builder = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM);

                RequestBody requestBody = RequestBody.create(MediaType.parse(type), request.fileParam.second);

                builder.addFormDataPart(request.fileParam.first, filename, requestBody);

                body = builder.build();

            } else {
                // Set params if there are any
                if (request.params.length > 0) {
                    // Params are a flat key/value array, handled by buildFormBody.
                    body = buildFormBody(request.params);
                } else {
                    // POST or PUT without params still gets an empty form body.
                    body = FormBody.create(FORM_MEDIA_TYPE, "");
                }
            }
        }

        // Wraps the body so the listener can observe upload progress.
        if(request.listener != null ) {
            body = new ProgressRequestBody(body, request.listener);
        }

        // Set the method and body
        switch (request.method) {
            // GET and DELETE are built without the body prepared above.
            case GET:
                requestBuilder.get();
                break;
            case POST:
                requestBuilder.post(body);
                break;
            case PUT:
                requestBuilder.put(body);
                break;
            case DELETE:
                requestBuilder.delete();
                break;
        }

        cachedRequest = requestBuilder.build();
        return cachedRequest;
    }


    @Override
    public ApiResponse performNetworkCall() {
        // Timing starts before the upload-link fetch, so the elapsed time passed to ApiResponse
        // includes it.
        final long BENCHMARK_TOTAL_START = System.currentTimeMillis();

        try {
            // Uploads fetch a target URL synchronously; if any step fails or the result has no
            // "url", the request's own URL is kept.
            if(request.isUpload) {
                // Uploads go to a URL handed out by the server
                ApiResponse url = Api.getUncached("/api/secure/upload/create-link.json").execute();
                if(url.getError() == null) {
                    JSONObject json = url.getJson();
                    if(json != null) {
                        JSONObject result = json.optJSONObject("result");
                        if(result != null) {
                            String uploadUrl = result.optString("url", null);
                            if(uploadUrl != null) {
                                // Appends with the right separator; for example, "/u?a=1" becomes
                                // "/u?a=1&type=" plus maxRetries, and "/u" becomes "/u?type=" plus
                                // maxRetries.
                                if(uploadUrl.indexOf("?") != -1) {
                                    uploadUrl += "&";
                                } else {
                                    uploadUrl += "?";
                                }
                                uploadUrl += "type="+request.maxRetries;
                                request.setUrl(uploadUrl);

                                // Drops the memoized request so buildRequest uses the new URL.
                                cachedRequest = null;
                            }
                        }
                    }
                }
            }

            // With a response handler, a derived client adds an interceptor that wraps the
            // response body for download progress; it shares CLIENT's connection pool.
            if(request.responseHandler != null) {
                call = CLIENT.newBuilder()
                        .addInterceptor(new Interceptor() {
                            @Override
                            public Response intercept(Interceptor.Chain chain) throws IOException {
                                return proceed(chain);
                            }
                        })
                        .build()
                        .newCall(buildRequest());
            } else {
                call = CLIENT.newCall(buildRequest());
            }

            // A request already marked finished returns a cancellation failure without hitting the
            // network.
            if (finished) {
                return new ApiResponse(request, Failure.fromException(new OperationCanceledException()));
            } else {
                // Blocks the calling thread until the headers arrive; the body is still open when
                // the stream is handed on.
                response2 = call.execute();

                InputStream in = response2.body().byteStream();

                final long BENCHMARK_TOTAL_END = System.currentTimeMillis();

                long elapsed = BENCHMARK_TOTAL_END - BENCHMARK_TOTAL_START;

                // Measures from when OkHttp sent the request, unlike the elapsed value, which
                // starts at the method's entry.
                request.elapsedMs = (System.currentTimeMillis() - response2.sentRequestAtMillis());

                return new ApiResponse(request, response2.code(), elapsed, in);
            }
        }
        catch(Throwable t) {
            ErrorLogger.log(t);
            // Any Throwable, including a cancelled call's IOException, becomes a Failure instead
            // of being thrown.
            return new ApiResponse(request, Failure.fromException(new Exception(t)));
        }
    }


    /**
     * Passes the request through unchanged and swaps the response body for a ProgressResponseBody
     * that reports to request.responseHandler.
     */
    private Response proceed(Interceptor.Chain chain) throws IOException {
        Request originalRequest = chain.request();
        Response response = chain.proceed(originalRequest);

        //noinspection ConstantConditions
        return response.newBuilder().body(new ProgressResponseBody(response.body(), request.responseHandler)).build();
    }


    @Override
    public void cancel() {
        super.cancel();

        // Cancels only a live call, then drops it.
        if (call != null) {
            if (!call.isCanceled()) {
                call.cancel();
                call = null;
            }
        }
        // Closes any response that has already arrived.
        onComplete();
    }


    @Override
    public void onComplete() {
        // Closing is best effort; errors are only logged.
        try {
            if(response2 != null)
                response2.close();
        } catch(Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Takes alternating keys and values. For example, ("a", 1, "b", null, "c", [x, y]) gives a=1,
     * c=x and c=y: null pairs are skipped, collections repeat the key, and a trailing key without
     * a value is ignored.
     */
    public static RequestBody buildFormBody(Object... params) {
        FormBody.Builder builder = new FormBody.Builder();

        for (int i=0; i < params.length; i++) {
            // Acts only at odd indexes, pairing each value with the key just before it.
            if (i%2 > 0 && params[i] != null && params[i-1] != null) {
                String key = params[i-1].toString();
                Object value = params[i];

                if (value instanceof Collection) {
                    for (Object o : (Collection) value) {
                        builder.add(key, o.toString());
                    }
                } else {
                    builder.add(key, value.toString());
                }
            }
        }
        return builder.build();
    }

}
