/*
 * Headless launcher that fetches one item from the API, turns it into clip JSON with
 * CraftItemUtils2.buildClips, and passes that to AutomationsApi.createSync, timing each stage with
 * a Stopwatch. No layout is set; the activity closes after the pipeline runs, and failures surface
 * as toasts.
 */
package com.garralix.android.activities;

import android.os.Bundle;

import com.garralix.android.CraftApplication;
import com.garralix.android.http.api.Api;
import com.garralix.android.http.api.ApiCallback;
import com.garralix.android.http.api.ApiResponse;
import com.garralix.android.util.CraftItemUtils2;
import com.garralix.android.util.ErrorLogger;
import com.garralix.android.util.Stopwatch;
import com.garralix.android.util.ToastUtils;
import com.garralix.video.automation.api.AutomationsApi;

import org.json.JSONObject;

public class VideoEditorActivityLauncher extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        CraftApplication.requireInstance().getVideoProxy();

        final Stopwatch stopwatch = new Stopwatch();

        // Marks each stage on the stopwatch and logs the timings. The activity finishes when
        // every step succeeds. Any Throwable is printed and shown, and the activity finishes.
        Api.getUncached("/api/item/get.json", "id", 231585, "languageTag", "en-US").enqueue(new ApiCallback() {
            @Override
            public void onResponse(ApiResponse result) {
                try {

                    stopwatch.mark("apiCall");

                    // result.getResult() supplies the item JSON that buildClips consumes, with
                    // this activity as context.
                    JSONObject input = result.getResult();
                    JSONObject json = CraftItemUtils2.buildClips(getSelf(), input);

                    stopwatch.mark("createJsonInput");

                    AutomationsApi.createSync(json);

                    stopwatch.mark("createAutomationsApiSync");

                    // The logged text is the stopwatch's toString, covering the three marked
                    // stages.
                    ErrorLogger.log("VideoEditorActivityLauncher - " + stopwatch.toString());

                    finish();
                } catch (Throwable e) {
                    e.printStackTrace();
                    ToastUtils.showToast(getSelf(), String.valueOf(e));
                    finish();
                }
            }

            @Override
            public void onComplete(ApiResponse result) {
                // Shows whatever error the result carries; this is separate from the try/catch in
                // onResponse.
                ToastUtils.showErrorToast(getSelf(), result.getError());
            }
        });
    }
}
