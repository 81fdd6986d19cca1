/*
 * Base for one API call. execute serves a body from the request's cache folder when a cached file
 * exists; otherwise it runs performNetworkCall, stores a 200 body in that cache file and hands the
 * response to registered listeners. submitAsync runs execute on an executor chosen by the request
 * tag and races it against an optional main-thread timeout so that only one outcome is reported.
 * enqueue builds on submitAsync to turn JSON failures into errors and deliver the callbacks
 * through the shared executor. The finished flag, set by cancel or by the timeout, makes later
 * results and enqueue calls do nothing.
 */
package com.garralix.android.http.api;

import android.os.Handler;
import android.os.Looper;

import com.garralix.android.CraftApplication;
import com.garralix.android.R;
import com.garralix.android.common.AppConstants;
import com.garralix.android.common.LocalizedStrings;
import com.garralix.android.util.ErrorLogger;
import com.garralix.android.util.AppFlags;
import com.garralix.android.util.AppTextUtils;
import com.garralix.android.util.MainThreadExecutor;
import com.garralix.android.util.FileUtils;
import com.garralix.android.util.StreamUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public abstract class ApiCall  {
    protected static MainThreadExecutor executor = new MainThreadExecutor();
    protected static Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Queues by tag: "longRequest" runs one task at a time, "default" runs four at once, and
     * "defaultSingleThread" shares the application's single executor.
     */
    static final HashMap<String, ExecutorService> executorQueues;
    static com.danikula.videocache.file.Md5FileNameGenerator proxyCache;
    static {
        executorQueues = new HashMap<>();
        executorQueues.put("longRequest", Executors.newFixedThreadPool(1));
        executorQueues.put("default", Executors.newFixedThreadPool(4));
        executorQueues.put("defaultSingleThread", CraftApplication.singleExecutor);
    }
    protected volatile boolean finished = false;
    /**
     * Filled only when AppFlags.DEBUG is set, and always accessed under the ApiCall class lock.
     */
    public static List<ApiRequest> pendingRequests;
    ApiResponse response;
    protected ApiRequest request;
    File cacheFile = null; boolean cancelledFlag;
    private boolean stopped = false;
    Future<?> future;
    /**
     * A set, so adding the same callback twice registers it once; access is guarded by the set's
     * own monitor.
     */
    final HashSet<HttpCallback> listeners = new HashSet<>();

    public ApiCall(ApiRequest request) {
        this.request = request;
    }

    public ApiRequest getRequest() {
        return request;
    }

    public File getCacheFile() {
        return cacheFile;
    }


    public ApiResponse execute() {

        if (request.cacheFolder != null) {
            try {
                // A cache hit returns at once with status 200 and the read time as elapsed. A
                // failure while reading is logged and falls through to the network.
                cacheFile = cacheFileFor(request.cacheFolder, request.path);
                if (cacheFile != null && cacheFile.exists()) {
                    byte[] bytes;
                    long start = System.currentTimeMillis();
                    bytes = FileUtils.readBytes(cacheFile);
                    return new ApiResponse(request, 200, System.currentTimeMillis()-start, new ByteArrayInputStream(bytes));
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        if (AppFlags.DEBUG) {
            synchronized (ApiCall.class) {
                if (pendingRequests == null) {
                    pendingRequests = new ArrayList<>();
                }
                pendingRequests.add(request);
            }
        }

        try {
            response = performNetworkCall();
        } finally {
            if (AppFlags.DEBUG) {
                synchronized (ApiCall.class) {
                    pendingRequests.remove(request);
                }
            }
        }

        request.setCacheEnabled(true);
        // Only a 200 is cached, and an existing file is never overwritten. If writing fails, the
        // partial file is deleted so a later execute does not serve it.
        if (cacheFile != null && response.statusCode == 200) {
            try {
                if (!cacheFile.exists()) {
                    cacheFile.createNewFile();
                    byte[] bytes = response.getBodyBytes();
                    FileOutputStream out = new FileOutputStream(cacheFile);
                    try {
                        StreamUtils.copyStream(new ByteArrayInputStream(bytes), out, 1024);
                        out.flush();
                    } finally {
                        out.close();
                    }
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
                cacheFile.delete();
            }
        }

        notifyListeners(response);
        return response;
    }

    private void notifyListeners(ApiResponse result) {
        List<HttpCallback> toNotify;
        // Copying and clearing under the lock means each listener is called at most once, and the
        // callbacks run without the lock held.
        synchronized (listeners) {
            toNotify = new ArrayList<>(listeners);
            listeners.clear();
        }
        for (HttpCallback listener : toNotify) {
            if (result.getError() == null) {
                listener.onResponse(result);
            } else {
                listener.onComplete(result);
            }
        }
    }

    /**
     * The folder comes from the tag through FileUtils and is created on first use; the file name
     * comes from the shared generator.
     */
    public File cacheFileFor(String tag, String path) {
        File dir = new File(FileUtils.getApiCachePath(CraftApplication.requireInstance(), tag));
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // The file name depends on the path and the request's params, so requests that differ only
        // in params get a cache file each. Without params it is the path's alone.
        String fname = getProxyCache().generate(path + AppTextUtils.buildQuery(request.params));
        return new File(dir, fname);
    }

    public static com.danikula.videocache.file.Md5FileNameGenerator getProxyCache() {
        if (proxyCache == null) {
            proxyCache = new com.danikula.videocache.file.Md5FileNameGenerator();

        }
        return proxyCache;
    }

    protected abstract ApiResponse performNetworkCall();

    public void enqueue(HttpCallback callback) {
        // A call that was cancelled or timed out is never submitted again.
        if (finished) return;


        submitAsync(new HttpCallback() {
            @Override
            public void onResponse(ApiResponse original) {
                // Runs on the worker thread before anything is posted. A body that is not JSON
                // becomes failure 509, and a "failure" object in the JSON becomes the error.
                JSONObject json = original.getJson();
                if (json == null) {
                    original.setError(Failure.fromCode(509));
                } else {
                    JSONObject failure = json.optJSONObject("failure");
                    if (failure != null) {
                        original.setError(Failure.fromJson(failure));
                    }
                }
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // Errors go to onComplete and then to handleFailure; success goes only to
                        // onResponse.
                        if (original.getError() != null) {
                            callback.onComplete(original);
                            handleFailure(original);
                        } else {
                            callback.onResponse(original);
                        }
                    }
                });
            }

            @Override
            public void onComplete(ApiResponse original) {
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        callback.onComplete(original);
                        handleFailure(original);
                    }
                });
            }

            @Override
            public void onRequest(ApiRequest request) {
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        callback.onRequest(request);
                    }
                });
            }
        });
    }

    public boolean isStopped() {
        if (stopped) {
            return true;
        }
        return false;
    }


    /**
     * When the response is already set, the callback runs at once on the caller's thread.
     * Otherwise it waits for notifyListeners at the end of execute.
     */
    public void addListener(HttpCallback callback) {
        if (response != null) {
            if (response.getError() == null) {
                callback.onResponse(response);
            } else {
                callback.onComplete(response);
            }
        } else {
            synchronized (listeners) {
                listeners.add(callback);
            }
        }
    }

    public void removeListener(HttpCallback callback) {
        synchronized (listeners) {
            listeners.remove(callback);
        }
    }

    public void onComplete() {

    }
    public void handleFailure(ApiResponse response) {
        Failure failure = response.getError();
        // Code 6667 clears the application's session; any other failure is left to the callback.
        if (failure != null && failure.code == 6667) {
            CraftApplication app = CraftApplication.requireInstance();
            app.clearSession();
        }
    }
    public void submitAsync(HttpCallback callback) {
        future = getExecutor(getRequest().getTag()).submit(new Runnable() {
            @Override
            public void run() {
                Runnable timeout = null;
                final AtomicBoolean reported = new AtomicBoolean(false);
                // The timeout comes from the request params in milliseconds. It is posted to the
                // main looper's handler, so it fires on the main thread.
                if (request.getParams().containsKey(AppConstants.TIMEOUT_KEY)) {
                   int timeoutMs = Integer.parseInt(request.getParams().get(AppConstants.TIMEOUT_KEY));
                    timeout = new Runnable() {
                        @Override
                        public void run() {
                            // Whichever of the timeout and the worker sets reported first is the
                            // only one that calls the callback.
                            if (!reported.compareAndSet(false, true)) {
                                return;
                            }
                            cancelledFlag = false;
                            finished = true;
                            request.cancel();
                            // The timeout result carries a localized message, and onRequest
                            // follows onComplete just as on the normal path.
                            ApiResponse timeoutResult = new ApiResponse(request, Failure.fromMessage(LocalizedStrings.getString(R.string.timeout_error_message, new Object[0])));
                            callback.onComplete(timeoutResult);
                            callback.onRequest(request);
                        }
                    };
                    mainHandler.postDelayed(timeout, timeoutMs);

                }

                try {
                    ApiResponse result = execute();
                    // the timeout already reported this call
                    if (finished || !reported.compareAndSet(false, true)) {
                        return;
                    }

                    if (timeout != null) {
                        // Removes the pending timeout once the worker has won the race.
                        mainHandler.removeCallbacks(timeout);
                    }
                    if (result.getError() != null) {
                        callback.onComplete(result);
                    } else {
                        callback.onResponse(result);
                    }
                    callback.onRequest(request);
                } catch (Exception ex) {
                    // An exception thrown before reporting, for example from execute, is reported
                    // as failure 510 unless the call is already finished or reported. onRequest is
                    // not called on this path.
                    if (!finished && reported.compareAndSet(false, true)) {
                        ApiResponse timeoutResult = new ApiResponse(request, Failure.fromCode(510));
                        callback.onComplete(timeoutResult);
                    }

                    if (timeout != null) {
                        mainHandler.removeCallbacks(timeout);
                    }
                }
            }
        });
    }

    public void cancel() {
        // Setting finished makes a result still in flight return silently. The request's cancelled
        // flag makes a body read in progress stop and keep an empty body.
        cancelledFlag = false;
        finished = true;
        request.cancel();
        if (future != null && !future.isDone() && !future.isCancelled()) {
            // Interrupts the worker if the task is still running.
            future.cancel(true);
        }
    }

    public static ExecutorService getExecutor(String tag) {
        if (tag == null) {
            tag = "default";
        }
        ExecutorService executor = executorQueues.get(tag);
        // An unknown tag is logged with a stack trace and falls back to the default queue; a null
        // tag uses the default queue directly.
        if (executor == null) {
            ErrorLogger.log("couldn't find queue "+tag, new Exception());
            executor = executorQueues.get("default");
        }
        return executor;
    }

    public ApiCall setTag(String tag) {
        // Sets the executor tag that submitAsync reads when it submits, so it must be called
        // before enqueue to take effect.
        if (request != null) {
            request.setTag(tag);
        }
        return this;
    }

    public boolean isFinished() {
        return finished;
    }
}
