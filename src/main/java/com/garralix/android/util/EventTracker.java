/*
 * Buffers analytics events in one in-memory session object and posts them to the search-session
 * tracking endpoint in batches. trackEvent and flush both queue work on the same single-thread
 * executor, so recording and sending run one at a time in call order. Each recorded event
 * reschedules a flush 30 seconds out, so a burst of events leads to one send after the last of
 * them. The session object is also the lock shared by recording, sending and the response handler.
 */
package com.garralix.android.util;

import android.text.TextUtils;

import com.garralix.android.CraftApplication;
import com.garralix.android.http.api.Api;
import com.garralix.android.http.api.ApiRequest;
import com.garralix.android.http.api.ApiResponse;
import com.garralix.android.http.api.HttpCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventTracker {
    static final public ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Gains one object holding the query for each searchStart event recorded.
     */
    static JSONArray searchQueries = new JSONArray();
    static TimerTask flushTask;
    static final Timer timer = new Timer();
    static JSONObject session;

    public static JSONArray getSearchQueries() {
        return searchQueries;
    }

    /**
     * Creates the session lazily, with id, created and lastUpdated set from the clock and an empty
     * events array. It is unsynchronized, and the object it returns is the monitor the other
     * methods lock on.
     */
    public static JSONObject getSession() {
        if (session == null) {
            session = new JSONObject();
            try {
                // session id is the client time at creation
                session.put("id", System.currentTimeMillis());
                session.put("created", System.currentTimeMillis());
                session.put("lastUpdated", System.currentTimeMillis());
                session.put("events", new JSONArray());
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        return session;
    }

    /**
     * Cancelling the previous task makes calls coalesce: events at 0 s and 10 s give a single
     * flush at 40 s.
     */
    public static void scheduleFlush() {
        if (flushTask != null) {
            flushTask.cancel();
        }

        flushTask = new TimerTask() {
            @Override
            public void run() {
                EventTracker.flush();
                synchronized (EventTracker.getSession()) {
                    // A newer task may have replaced this one while it ran, so the field is
                    // cleared only when it still refers to this task.
                    if (flushTask == this) {
                        flushTask = null;
                    }
                }
            }
        };
        timer.schedule(flushTask, 30000);
    }

    public static void trackPreviewRecommended(JSONObject craftItem) {
        long cid = craftItem.optLong("rootId");

        // Each rootId is tracked once; an item without rootId reads as 0, so all such items share
        // one entry.
        if (!SessionManager.pendingCraftItemIds.contains(cid)) {
            SessionManager.pendingCraftItemIds.add(cid);

            trackEvent("previewRecommended", "rootId", cid);
        }
    }

    public static void trackEvent(String eventName, Object... params) {
        // Recording runs on the executor, so callers return at once; params are handed to
        // AppTextUtils.putJsonPairs to fill the event's params object.
        executor.execute(() -> recordEvent(eventName, params));
    }

    private static void recordEvent(String eventName, Object[] params) {
        synchronized (EventTracker.getSession()) {
            try {
                JSONObject event = new JSONObject();
                event.put("name", eventName);
                event.put("created", System.currentTimeMillis());
                JSONObject eventParams = new JSONObject();

                AppTextUtils.putJsonPairs(eventParams, params);

                event.put("params", eventParams);
                JSONArray events = getSession().optJSONArray("events");
                events.put(event);

                if ("searchStart".equals(eventName)) {
                    JSONObject searchObj = new JSONObject();
                    searchObj.put("query", eventParams.optString("query"));
                    searchQueries.put(searchObj);
                }

            } catch (Throwable e) {
                ErrorLogger.log(e);

            } finally {
                // Reached even when building the event fails, so every recorded call reschedules
                // the flush.
                scheduleFlush();
            }
        }
    }

    public static void flush() {
        // Queued behind any recordings already on the executor, so the post includes them.
        executor.execute(EventTracker::sendSearchSession);
    }

    private static void sendSearchSession() {
        synchronized (EventTracker.getSession()) {

            String userId = SessionManager.getInstance().getUserIdString();
            // A logged-in user is sent as u_ plus the user id; otherwise as aid_ plus the device
            // id.
            String encodedUserId = TextUtils.isEmpty(userId) ?
                    "aid_" + SessionManager.getInstance().getDeviceId(CraftApplication.requireInstance()) :
                    "u_" + userId;

            // Snapshot of the event objects included in this post, used later to tell them apart
            // from events recorded while the request was out.
            final List<Object> sentEvents = new ArrayList<>();
            JSONArray pending = getSession().optJSONArray("events");
            for (int i = 0; i < pending.length(); i++) {
                sentEvents.add(pending.opt(i));
            }

            Api.post("/api/search/session/track.json",
                    "userId", encodedUserId,
                    "clientTime", System.currentTimeMillis(),
                    "searchSession", getSession().toString()).enqueue(new HttpCallback() {
                @Override
                public void onRequest(ApiRequest apiRequest) {
                }

                @Override
                public void onResponse(ApiResponse apiResponse) {
                    synchronized (EventTracker.getSession()) {
                        try {
                            // The sent events are removed only here, after a response. Otherwise the same
                            // events are sent again with the next flush.
                            JSONArray events = getSession().optJSONArray("events");
                            JSONArray remaining = new JSONArray();
                            for (int i = 0; i < events.length(); i++) {
                                // JSONObject does not override equals, so this matches by
                                // identity: an event recorded after the snapshot is a new object
                                // and is kept.
                                if (!sentEvents.contains(events.opt(i))) {
                                    remaining.put(events.opt(i));
                                }
                            }
                            getSession().put("events", remaining);
                        } catch (Exception e) {
                            ErrorLogger.log(e);
                        }
                    }
                }

                @Override
                public void onComplete(ApiResponse apiResponse) {
                }
            });
        }
    }

}
