/*
 * Signs a user in by sending the username or email and the password to the login endpoint. From a
 * response, the user and authToken objects are saved through SessionManager, a completion toast is
 * shown, and both objects go to the callback. onComplete forwards the response's error to onError.
 */
package com.garralix.android.util;

import android.widget.Toast;

import com.garralix.android.CraftApplication;
import com.garralix.android.R;
import com.garralix.android.common.LocalizedStrings;
import com.garralix.android.http.api.Api;
import com.garralix.android.http.api.ApiRequest;
import com.garralix.android.http.api.ApiResponse;
import com.garralix.android.http.api.Failure;
import com.garralix.android.http.api.HttpCallback;

import org.json.JSONObject;

public class LoginHelper {

    public interface LoginCallback {
        void onSuccess(JSONObject user, JSONObject token);
        void onError(Failure failure);
    }

    public static void login(String username, String password, final LoginCallback callback) {

        Api.getUncached("/api/user/login-android.json", "usernameOrEmail", username, "password", password).enqueue(new HttpCallback() {
            @Override
            public void onRequest(ApiRequest r) {

            }

            @Override
            public void onResponse(ApiResponse response) {
                JSONObject result = response.getResult();
                // optJSONObject yields null for a missing key, so the session save and onSuccess
                // can receive a null user or token.
                JSONObject jUser = result.optJSONObject("user");
                JSONObject jToken = result.optJSONObject("authToken");

                SessionManager.getInstance().saveUserAndToken(jUser, jToken);
                Toast.makeText(CraftApplication.requireInstance(), LocalizedStrings.getString(R.string.login_completed), Toast.LENGTH_LONG).show();

                if (callback != null) {
                    callback.onSuccess(jUser, jToken);
                }
            }

            @Override
            public void onComplete(ApiResponse response) {
                // Passes the response's error to the caller; onSuccess is not called from here.
                if (callback != null) {
                    callback.onError(response.getError());
                }
            }
        });

    }

}
