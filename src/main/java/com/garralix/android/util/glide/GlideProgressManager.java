/*
 * Builds one OkHttpClient for Glide whose network interceptor wraps each network response body in
 * a ProgressResponseBody, and fans the resulting read progress out to registered listeners. Every
 * wrapped body reports to the single static dispatcher, which forwards each report to every
 * listener that is still reachable. Listeners are held only through WeakReference, so a caller
 * must keep its own strong reference for as long as it wants callbacks. Registration matches by
 * identity and ignores null and duplicates.
 */
package com.garralix.android.util.glide;

import com.bumptech.glide.load.engine.GlideException;
import com.garralix.android.http.api.okhttp.HttpClientProvider;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Glide自定义网络请求数据，
 */
public class GlideProgressManager {
    private static OkHttpClient client;
    private static List<WeakReference<ProgressListener>> listeners = Collections.synchronizedList(new ArrayList<WeakReference<ProgressListener>>());;

    /**
     * Created lazily on first call from the shared HttpClientProvider client via newBuilder, so it
     * keeps that client's settings plus one extra network interceptor. Later calls return the same
     * instance.
     */
    public static OkHttpClient getClient(){
        if(client == null){
            client = HttpClientProvider.getClient().newBuilder()
                    .addNetworkInterceptor(chain -> {
                        Request request = chain.request();
                        Response response = chain.proceed(request);

                        //封装的Body
                        ProgressResponseBody progressResponseBody = new ProgressResponseBody(request.url().toString(), response.body(), dispatcher); //网络监听器

                        // Glide reads the body through the wrapper, so progress is reported as
                        // Glide consumes bytes rather than when headers arrive.
                        return response.newBuilder().body(progressResponseBody).build();
                    })
                    .build();
        }
        return client;
    }

    //监听分发器
    private final static ProgressListener dispatcher = new ProgressListener() {
        // Receives the progress of every download made through getClient and forwards it
        // unchanged. Clearing dead references happens here, while progress is being dispatched,
        // not on a timer.
        @Override
        public void onProgress(String url, long currentProgress, long totalProgress, boolean done, GlideException e) {
            // With nothing registered, no snapshot is copied for each chunk read.
            if(listeners == null || listeners.size() == 0){
                return;
            }

            // Iterate over a copy taken under the list lock; cleared references are removed from
            // the shared list by identity, so concurrent changes cannot shift the wrong entry out.
            List<WeakReference<ProgressListener>> snapshot;
            synchronized (listeners){
                snapshot = new ArrayList<>(listeners);
            }
            for(int i = 0; i<snapshot.size(); i++){
                WeakReference<ProgressListener> reference = snapshot.get(i);
                ProgressListener listener = reference.get();
                if(listener == null){
                    listeners.remove(reference);
                    continue;
                }
                listener.onProgress(url, currentProgress, totalProgress, done, e);
            }
        }
    };

    public static void addListener(ProgressListener listener){
        if(listener == null){
            return;
        }
        if(findReference(listener) == null){ //加入新的，外面要持有监听器别被垃圾回收了，否则无用
            listeners.add(new WeakReference<ProgressListener>(listener));
        }
    }

    public static void removeListener(ProgressListener listener){
        if(listener == null){
            return;
        }
        WeakReference<ProgressListener> reference = findReference(listener);
        if(reference != null){
            listeners.remove(reference);
        }
    }

    /**
     * Linear scan under the list lock that compares referents with ==, not equals. A cleared
     * reference never matches, so a collected listener is never found.
     */
    private static WeakReference<ProgressListener> findReference(ProgressListener listener){
        if(listener == null){
            return null;
        }
        if(listeners == null || listeners.size() == 0){
            return null;
        }
        synchronized (listeners){
            for (int i = 0; i < listeners.size(); i++){
                WeakReference<ProgressListener> item = listeners.get(i);
                if(item.get() == listener){
                    return item;
                }
            }
        }
        return null;
    }
}
