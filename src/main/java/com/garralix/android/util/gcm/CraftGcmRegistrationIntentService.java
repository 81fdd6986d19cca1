/*
 * Registers this device's Firebase push token with the server. startRegistration and
 * enqueueRegistration queue work on the JobIntentService, whose onHandleWork calls registerDevice
 * on a background thread; registerDevice can also be called directly. It stores the token in
 * SessionManager, then posts it with the device id, model and time zone. A shared static lock
 * serializes concurrent registrations.
 */
package com.garralix.android.util.gcm;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import com.garralix.android.http.api.Api;
import com.garralix.android.http.api.ApiCallback;
import com.garralix.android.http.api.ApiResponse;
import com.garralix.android.util.DeviceUtils;
import com.garralix.android.util.ErrorLogger;
import com.garralix.android.util.SessionManager;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.TimeZone;

public class CraftGcmRegistrationIntentService extends JobIntentService {
	static Object registrationLock = new Object();

	@Override
	protected void onHandleWork(Intent intent) {
		registerDevice(this);
	}

	public static void startRegistration(Context context) {
		enqueueRegistration(context);
	}

    public static void enqueueRegistration(Context context) {
        try {
            // The job id 9901 must stay the same for every enqueue of this class, as
            // JobIntentService ties one id to one service class; failures to enqueue are logged,
            // not rethrown.
            enqueueWork(
                    context,
                    CraftGcmRegistrationIntentService.class,
                    9901,
                    new Intent(context, CraftGcmRegistrationIntentService.class));
        } catch (Throwable t) {
            ErrorLogger.log(t);
        }
    }

	public static void registerDevice(Context context) {

        // The lock covers only reading the token and enqueueing the request; the network call
        // completes later, outside it.
        synchronized (registrationLock) {
            try {
                String token = FirebaseInstanceId.getInstance().getToken();
                SessionManager sessionManager = SessionManager.getInstance();

                sessionManager.setPushToken(token);

                String deviceId = sessionManager.getDeviceId(context);

                Api.post(
                        "/api/secure/notification/device/register.json",
                        "type", 2,
                        "deviceId", deviceId,
                        "token", token,
                        "appVersion", "1.0.1.805",
                        "deviceModel", DeviceUtils.getDeviceModelName(),
                        "timezone", TimeZone.getDefault().getID()
                ).enqueue(new ApiCallback() {

                    // The server reply is not examined by either callback.
                    @Override
                    public void onResponse(ApiResponse response) {
                    }

                    @Override
                    public void onComplete(ApiResponse response) {

                    }

                });
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }
	}
}
