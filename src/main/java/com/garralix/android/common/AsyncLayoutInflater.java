/*
 * Inflates layouts on one shared low-priority background thread and hands each result back through
 * a Handler on the thread that built the inflater. Each call fills a pooled InflateRequest and
 * puts it on the worker's bounded queue. The worker inflates requests one at a time and posts each
 * to the handler, which retries a failed inflate, calls the listeners and returns the request to
 * the pool. A shared sequence counter lets callers invalidate queued work, and the static paused
 * flag briefly holds the worker.
 */
package com.garralix.android.common;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;

import java.util.concurrent.ArrayBlockingQueue;

/**
 * Helper class for inflating layouts asynchronously (off the UI thread)
 */
public final class AsyncLayoutInflater {
    private static final String TAG = "craft";
    /**
     * Application context; the LayoutInflater below is built from the context passed in instead.
     */
    Context context;
    LayoutInflater inflater;
    Handler handler;
    OnInflateFinishedListener inflateListener;

    /**
     * Read by the worker thread between requests; it affects every inflater because the worker is
     * a single static thread.
     */
    static boolean paused;

    /**
     * Callback that warns once inflating is done the {@link #inflate(int, ViewGroup, OnInflateFinishedListener)} call.
     */
    public interface OnInflateFinishedListener {
        void onInflateFinished(View view, int resid, ViewGroup parent);
    }

    public AsyncLayoutInflater(Context context) {
        this.context = context.getApplicationContext();
        inflater = new PrefixedLayoutInflater(context);
        // Binds to the looper of the constructing thread, which must have one, so callbacks arrive
        // there; handlerCallback is already set because field initializers run before the
        // constructor body.
        handler = new Handler(handlerCallback);
        inflateThread = InflateThread.getInstance();
    }

    /**
     * Inflate a new view hierarchy from the specific xml resource.
     * <p>
     * It is safe to call this method from a non-UI thread. The inflation will
     * be executed on a background thread and the listener will be called on the
     * UI thread.
     * <p>
     *
     * @param resid    The resource ID of the layout to inflate.
     * @param parent   The parent that this view will eventually be attached to.
     * @param callback The callback to be invoked when inflation is complete.
     */
    public void inflate(@LayoutRes int resid, ViewGroup parent,
                        OnInflateFinishedListener callback) {
        // Delegates with attachToRoot false, so the parent only supplies layout params.
        inflateAsync(resid, parent, false, callback);
    }

    public void inflateAsync(@LayoutRes int resid, ViewGroup parent, boolean b,
                        OnInflateFinishedListener callback) {
        // Rejected up front because the handler calls the callback unconditionally.
        if (callback == null) {
            throw new NullPointerException("callback argument may not be null!");
        }
        InflateRequest request = inflateThread.obtainRequest(context);
        request.inflater = this;
        request.resourceId = resid;
        request.parent = parent;
        request.callback = callback;
        // Stamps the request with the current sequence; if nextSequence runs before the worker
        // reaches it, the request is discarded.
        request.sequence = InflateThread.getInstance().sequence;
        request.attachToRoot = b;
        // Blocks the caller when 1000 requests are already queued; an interrupt while waiting
        // becomes a RuntimeException.
        inflateThread.enqueueRequest(request);
    }

    public static void setPaused(boolean value) {
        paused = value;
    }

    public int getActiveCount() {
        // Reports the current value of the shared sequence counter.
        return inflateThread.sequence;
    }

    public int getQueuedCount() {
        return inflateThread.requestQueue.size();
    }

    public int nextSequence() {
        // Incrementing invalidates every request still queued with the old value, across all
        // inflaters, since the counter lives on the single worker.
        if(inflateThread != null) InflateThread.getInstance().sequence++;
        return InflateThread.getInstance().sequence;
    }

    public boolean isCurrentSequence(int value) {
        return value == InflateThread.getInstance().sequence;
    }

    /**
     * Sleeps in 5 ms steps while paused, adding 30 to the counter each time: after three sleeps
     * the counter is 90, past 70, so the wait ends after about 15 ms and the flag is forced back
     * to false.
     */
    public static void waitForPause(Thread thread) throws InterruptedException {
        int sleepCounter = 0;
        while (paused) {
            Thread.sleep(5);
            sleepCounter += 30;

            if (sleepCounter > 70) {
                Log.i(TAG, "waitForPause BREAK SLEEPING... " + sleepCounter);
                paused = false;
                break;
            }
        }
    }

    public void setInflateListener(OnInflateFinishedListener listener) {
        this.inflateListener = listener;
    }

    private Handler.Callback handlerCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Only requests that passed the sequence check on the worker are posted here.
            InflateRequest request = (InflateRequest) msg.obj;
            // A null view means the background inflate threw, so inflation is retried on this
            // thread; a second failure leaves view null and the callbacks still run with it.
            if (request.view == null) {
                try {
                    request.view = inflater.inflate(
                            request.resourceId, request.parent, request.attachToRoot);

                    if (request.view == null) {
                        Log.w(TAG, "Failed to inflate resource:" + request.resourceId + " in the foreground!");
                    }
                } catch (Exception e) {
                    Log.e(TAG, "error inflating view in UIThread:" + request.resourceId, e);
                }
            }
            request.callback.onInflateFinished(
                    request.view, request.resourceId, request.parent);
            if(inflateListener != null){
                inflateListener.onInflateFinished(request.view, request.resourceId, request.parent);
            }
            // Released last: the request is reset and may be handed to another call right away, so
            // callbacks must not keep a reference to it.
            inflateThread.releaseRequest(request);
            return true;
        }
    };

    InflateThread inflateThread;

    private static class InflateThread extends Thread {
        /**
         * Created and started in the static initializer when the class is first used, as a daemon
         * so it does not keep the JVM alive.
         */
        private static final InflateThread INSTANCE = new InflateThread();

        static {
            INSTANCE.setDaemon(true);
            INSTANCE.setPriority(MIN_PRIORITY);
            INSTANCE.setName("inflateThread");
            INSTANCE.start();
        }

        public static InflateThread getInstance() {
            return INSTANCE;
        }

        /**
         * Capacity 1000; put blocks beyond that.
         */
        private ArrayBlockingQueue<InflateRequest> requestQueue =
                new ArrayBlockingQueue<InflateRequest>(1000);

        /**
         * Holds up to 1000 released requests for reuse; obtainRequest builds a new one when the
         * pool is empty.
         */
        private androidx.core.util.Pools.SynchronizedPool<InflateRequest> requestPool = new androidx.core.util.Pools.SynchronizedPool<>(1000);

        /**
         * Shared by all AsyncLayoutInflater instances.
         */
        public int sequence;

        public void processNextRequest() {
            InflateRequest request = null;
            try {
                // Blocks until a request arrives; an interrupt skips this round and run calls
                // again.
                request = requestQueue.take();
            } catch (InterruptedException ex) {
                Log.w(TAG, ex);

                // Odd, just continue
                return;
            }

            // Stale requests are taken off the queue and dropped: no callback is sent and they do
            // not go back to the pool.
            if (request != null && request.sequence == sequence) {
                try {
                    request.view = request.inflater.inflater.
                            inflate(request.resourceId, request.parent, request.attachToRoot);
                } catch (Exception e) {
                    // The failure is logged with the resource name and the view set to null, which
                    // tells the handler to retry on its thread.
                    String resName =request.context.getResources().getResourceName(request.resourceId);
                    Log.w(TAG, "Failed to inflate resource[id:" + request.resourceId + ", name:" + resName + "] in the background! Retrying on the UI thread.", e);
                    request.view = null;
                }

                // Targets the handler of the inflater that made the request, so results return to
                // that inflater's thread.
                Message msg = Message.obtain(request.inflater.handler, 0, request);
                // Asynchronous messages are not held back by sync barriers, so delivery is not
                // delayed behind pending UI traversals.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                    msg.setAsynchronous(true);
                }

                msg.sendToTarget();

            }
        }

        @Override
        public void run() {
            // Also lowers the process-level thread priority, on top of the MIN_PRIORITY set before
            // start.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            while (true) {
                try {
                    // Checks the pause flag before each take, so a pause never interrupts an
                    // inflation already under way.
                    waitForPause(this);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                processNextRequest();
            }
        }

        public InflateRequest obtainRequest(Context context) {
            InflateRequest obj = requestPool.acquire();
            if (obj == null) {
                obj = new InflateRequest(context);
            }
            return obj;
        }

        /**
         * Clears references so an idle pooled object holds no views, parents or listeners;
         * sequence and attachToRoot are overwritten on the next use.
         */
        public void releaseRequest(InflateRequest obj) {
            obj.callback = null;
            obj.view = null;
            obj.resourceId = 0;
            obj.parent = null;
            obj.inflater = null;
            requestPool.release(obj);
        }

        public void enqueueRequest(InflateRequest request) {
            try {
                requestQueue.put(request);
            } catch (InterruptedException e) {
                throw new RuntimeException(
                        "Failed to enqueue async inflate request", e);
            }
        }
    }

    private static class InflateRequest {


        int resourceId;
        ViewGroup parent;
        OnInflateFinishedListener callback;
        /**
         * Set only when a new request is built; read to name the resource in failure logs.
         */
        Context context;
        View view;
        AsyncLayoutInflater inflater;
        int sequence;
        boolean attachToRoot;

        InflateRequest(Context context) {
            this.context = context;
        }

    }

    private static class PrefixedLayoutInflater extends LayoutInflater {

        /**
         * Tried in order for tags without a package; if none matches, LayoutInflater's own lookup
         * runs, which covers android.view.
         */
        private static final String[] PREFIXES = {
                "android.widget.",
                "android.webkit.",
                "android.app."
        };

        PrefixedLayoutInflater(Context context) {
            super(context);
        }

        @Override
        public LayoutInflater cloneInContext(Context newContext) {
            // Needed so that clones keep the prefix lookup.
            return new PrefixedLayoutInflater(newContext);
        }

        @Override
        protected View onCreateView(String name, AttributeSet attrs) throws ClassNotFoundException {
            for (String prefix : PREFIXES) {
                try {
                    final View view = createView(name, prefix, attrs);
                    if (view != null) {
                        return view;
                    }
                } catch (ClassNotFoundException ignored) {
                    // In this case we want to let the base class take a crack
                    // at it.
                }
            }

            return super.onCreateView(name, attrs);
        }
    }

}
