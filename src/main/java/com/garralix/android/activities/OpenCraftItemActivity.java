/*
 * Reads an id and two flags from the launch intent and finishes at once when the id is not
 * positive. Otherwise it enqueues a single uncached request, whose endpoint depends on idType,
 * behind a loading overlay. A non-null result gets the flags copied into it before it is opened. A
 * null result closes the screen quietly, while onComplete shows the response error as a toast and
 * closes. Each callback returns early once the activity is finishing, so a callback arriving after
 * the screen was closed does nothing.
 */
package com.garralix.android.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.garralix.android.http.api.Api;
import com.garralix.android.http.api.ApiCall;
import com.garralix.android.http.api.ApiRequest;
import com.garralix.android.http.api.ApiResponse;
import com.garralix.android.http.api.HttpCallback;
import com.garralix.android.util.ErrorLogger;
import com.garralix.android.util.IntentLauncher;
import com.garralix.android.util.ToastUtils;

import org.json.JSONObject;

/**
 * Opens a craft item known only by its id: loads it behind a loading overlay, hands it to
 * IntentLauncher.openVerticalObject and closes. idType "rootId" loads by root id, anything else by
 * the per-language item id.
 */
public class OpenCraftItemActivity extends BaseActivity {

    public static void launch(Context context, long idValue, String idType, boolean shouldOpenFavorites, boolean shouldForceFinishOnBack) {
        Intent intent = new Intent(context, OpenCraftItemActivity.class);
        intent.putExtra("idValue", idValue);
        intent.putExtra("idType", idType);
        intent.putExtra("shouldOpenFavorites", shouldOpenFavorites);
        intent.putExtra("shouldForceFinishOnBack", shouldForceFinishOnBack);
        context.startActivity(intent);
    }

    /**
     * Kept in a field so the loading overlay's cancel listener can cancel the same request that
     * was enqueued.
     */
    private ApiCall call;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // The value is -1 when the extra is missing, which the check below turns into an immediate
        // finish; 0 closes the screen too.
        long idValue = intent.getLongExtra("idValue", -1L);
        String idType = intent.getStringExtra("idType");
        final boolean shouldOpenFavorites = intent.getBooleanExtra("shouldOpenFavorites", false);
        final boolean shouldForceFinishOnBack = intent.getBooleanExtra("shouldForceFinishOnBack", false);
        if (idValue <= 0) {
            finish();
            return;
        }

        // A null idType also falls through to the per-item endpoint; both requests add
        // refreshCache=true.
        if ("rootId".equals(idType)) {
            call = Api.getUncached("/api/item/get.json", "id", idValue, "refreshCache", "true");
        } else {
            call = Api.getUncached("/api/item/get-by-item.json", "id", idValue, "refreshCache", "true");
        }
        // Cancelling the overlay cancels the call and finishes, so any later callback finds
        // isFinishing() true and returns.
        showLoading(dialog -> {
            call.cancel();
            finish();
        });
        call.enqueue(new HttpCallback() {
            @Override
            public void onRequest(ApiRequest request) {
            }

            @Override
            public void onResponse(ApiResponse response) {
                JSONObject item = response.getResult();
                if (isFinishing()) {
                    return;
                }
                // With no result object, the screen closes without the error toast that onComplete
                // shows.
                if (item == null) {
                    hideLoading();
                    finish();
                    return;
                }
                try {
                    // The flags travel inside the item JSON for the screen that opens it.
                    item.put("shouldOpenFavorites", shouldOpenFavorites);
                    item.put("_shouldForceFinishOnBack", shouldForceFinishOnBack);
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
                // The overlay is hidden before the next screen opens and this one finishes.
                hideLoading();
                IntentLauncher.openVerticalObject(getSelf(), item);
                finish();
            }

            @Override
            public void onComplete(ApiResponse response) {
                if (isFinishing()) {
                    return;
                }
                hideLoading();
                ToastUtils.showErrorToast(getSelf(), response.getError());
                finish();
            }
        });
    }
}
