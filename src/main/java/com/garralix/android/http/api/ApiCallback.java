/*
 * Gives HttpCallback implementations empty onRequest and onResponse hooks, and an onComplete that
 * can show the response's error message as a toast.
 */
package com.garralix.android.http.api;

import android.content.Context;

import com.garralix.android.util.ToastUtils;

import java.lang.ref.WeakReference;

public abstract class ApiCallback implements HttpCallback {

    private boolean showToast;
    /**
     * A weak reference, so a pending callback does not keep the context alive; if the context has
     * been collected, the toast is skipped.
     */
    private WeakReference<Context> contextRef;

    public ApiCallback() {

    }

    public ApiCallback(Context c, boolean showToast) {
        if(c == null) {
            return;
        }

        this.showToast = showToast;
        this.contextRef = new WeakReference<>(c);
    }


    @Override
    public void onRequest(ApiRequest apiRequest) {

    }

    @Override
    public void onResponse(ApiResponse apiResponse) {

    }


    @Override
    public void onComplete(ApiResponse apiResponse) {
        if(showToast && contextRef != null) {
            Context c = contextRef.get();
            if(c != null) {
                ToastUtils.showToast(c, apiResponse.getError().message);
            }
        }
    }

}
