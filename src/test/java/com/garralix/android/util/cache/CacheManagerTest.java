package com.garralix.android.util.cache;

import static org.junit.Assert.assertEquals;

import com.garralix.android.CraftApplication;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * The user's crafts kept offline, which the profile's projects and drafts tabs list and count: the
 * sync stores the server's list on an HTTP worker while a save job stores its craft on its own
 * thread and the profile counts on the main thread.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheManagerTest {

    @Test
    public void storesOnTwoThreadsKeepEveryCraftWhileTheProfileCounts() throws Exception {
        CacheManager store = new CacheManager();
        JSONArray synced = new JSONArray();
        for (int id = 1; id <= 100; id++) {
            synced.put(new JSONObject().put("id", id).put("lastUpdated", id).put("published", id % 2));
        }
        ExecutorService threads = Executors.newFixedThreadPool(2);
        Future<?> sync = threads.submit(() -> {
            for (int round = 0; round < 30; round++) {
                store.putAll(synced);
            }
        });
        Future<?> job = threads.submit(() -> {
            for (int round = 0; round < 300; round++) {
                int id = 101 + round % 30;
                store.put(String.valueOf(id), new JSONObject().put("id", id).put("lastUpdated", id).put("published", 1));
            }
            return null;
        });
        while (!sync.isDone() || !job.isDone()) {
            store.getDraftCount();
            store.getProjectCount();
        }
        sync.get();
        job.get();
        threads.shutdown();
        assertEquals(50, store.getDraftCount());
        assertEquals(80, store.getProjectCount());
        // the stores' file writes are queued on the app's executor; they end before the next test
        CraftApplication.singleExecutor.submit(() -> { }).get();
    }
}
