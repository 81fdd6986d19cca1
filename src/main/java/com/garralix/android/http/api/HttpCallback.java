/*
 * Callback contract with request, response and completion hooks.
 */
package com.garralix.android.http.api;

public interface HttpCallback {
    void onRequest(ApiRequest apiRequest);
    void onResponse(ApiResponse apiResponse);

    void onComplete(ApiResponse apiResponse);
}
