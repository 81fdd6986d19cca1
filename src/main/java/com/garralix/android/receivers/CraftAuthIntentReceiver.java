/*
 * Keeps sign-in state in step across apps signed with the same certificate by exchanging
 * broadcasts. On a request broadcast, a logged-in app replies with its token and user as JSON
 * strings. On a receive broadcast, this app adopts the incoming token, logging out first if it
 * held a different one, and then announces success. On a logout broadcast, it logs the local
 * session out. Every outgoing broadcast goes through sendToReceivers, which looks up matching
 * receivers, skips packages whose signature does not match this one, and sends each remaining one
 * an explicit copy. Instant apps send nothing.
 */
package com.garralix.android.receivers;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.garralix.android.CraftApplication;
import com.garralix.android.util.BroadcastManagerHelper;
import com.garralix.android.util.ContextUtils;
import com.garralix.android.util.ErrorLogger;
import com.garralix.android.util.SessionManager;

import java.util.List;

import org.json.JSONObject;

public class CraftAuthIntentReceiver extends BroadcastReceiver {
    /**
     * Sibling apps match on these action strings and on the extras "authToken" and "user", so
     * changing a value breaks the exchange with apps that still use the old one.
     */
    public static String requestedAtAction = "com.garralix.android.receivers.ACTION_REQUESTED_AT";
    public static String logoutAction = "com.garralix.android.receivers.ACTION_LOGOUT";
    public static String receiveAtAction = "com.garralix.android.receivers.ACTION_RECEIVE_AT";
    public static String successMultiAtAction = "com.garralix.android.receivers.ACTION_SUCCESS_MULTI_AT";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;

        try {
            String broadcastVertical = intent.getStringExtra("vertical");
            String broadcastAuthToken = intent.getStringExtra("authToken");
            String broadcastUser = intent.getStringExtra("user");
            // The current configuration name is used only in the log message written when the
            // tokens differ.
            String curVertical = CraftApplication.getInstance(context).getConfiguration().getName();
            boolean isLoggedIn = SessionManager.getInstance().isLoggedIn();
            String authToken = null;
            String user = null;
            // When logged out, authToken and user stay null; the receive branch dereferences
            // authToken only after checking isLoggedIn.
            if (isLoggedIn) {
                authToken = SessionManager.getInstance().getAuthToken().toString();
                user = SessionManager.getInstance().getUser().toString();
            }

            boolean shouldLogout = false;
            String action = intent.getAction();
            // A logged-out app stays silent, so only apps that hold a session answer a request.
            if (requestedAtAction.equals(action)) {
                if (isLoggedIn) {
                    Intent intentToSend = new Intent(receiveAtAction);
                    // FLAG_INCLUDE_STOPPED_PACKAGES lets the broadcast reach apps that are in the
                    // stopped state, for example apps never launched since install or apps that
                    // were force-stopped.
                    intentToSend.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);

                    intentToSend.putExtra("authToken", authToken);
                    intentToSend.putExtra("user", user);
                    sendToReceivers(context, intentToSend);
                }
            } else if(logoutAction.equals(action)) {
                if (isLoggedIn) {
                    SessionManager.getInstance().logout(context, shouldLogout);
                }
            } else if (receiveAtAction.equals(action)) {
                // the broadcast is taken over unless it carries the token already in use
                boolean acceptBroadcast = true;
                // A message without a token changes nothing here, not even for a logged-in
                // session.
                if (broadcastAuthToken == null) {
                    ErrorLogger.log("got empty auth token message");
                    return;
                } else if (isLoggedIn) {
                    // A different token replaces the session: the current one is logged out before
                    // the new one is saved. The same token means there is nothing to adopt, so the
                    // save and both notifications are skipped. When no one is logged in, the
                    // broadcast is accepted directly.
                    if (!authToken.equals(broadcastAuthToken)) {
                        ErrorLogger.log("different broadcast["+broadcastVertical+"] from  current["+curVertical+"]");
                        SessionManager.getInstance().logout(context);
                    } else {
                        acceptBroadcast = false;
                    }
                }

                if(acceptBroadcast) {
                    // If either string fails to parse, the exception goes to the outer catch. By
                    // then a differing token has already logged the current session out.
                    JSONObject authTokenObject = new JSONObject(broadcastAuthToken);
                    JSONObject userObject = new JSONObject(broadcastUser);

                    SessionManager.getInstance().saveUserAndToken(userObject, authTokenObject);
                    // Sibling apps get the success broadcast, and in-app listeners get the raw
                    // user and token strings.
                    broadcastAction(context, successMultiAtAction);
                    BroadcastManagerHelper.triggerUserAuthenticated(context, broadcastUser, broadcastAuthToken);
                }
            }
        } catch (Exception e) {
            // Every failure is logged and swallowed, so onReceive never throws.
            ErrorLogger.log(e);
        }
    }

    public static void broadcastAction(Context context, String action) {
        try {
            if (!ContextUtils.isInstantApp(context)) {
                Intent intentToSend = new Intent(action);
                intentToSend.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                sendToReceivers(context, intentToSend);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Makes sure this receiver (declared in the manifest, where sibling apps find it) is enabled,
     * so the shared sign-in broadcasts reach this app.
     */
    public static void register(Context context) {
        try {
            // DONT_KILL_APP keeps the app's process running while the component state changes.
            // Enabling a receiver that is already enabled leaves it as it is.
            context.getPackageManager().setComponentEnabledSetting(
                    new ComponentName(context, CraftAuthIntentReceiver.class),
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Logged-in sibling apps answer with receiveAtAction, which onReceive here turns into an
     * adopted session.
     */
    public static void sendRequestedAt(Context context) {
        broadcastAction(context, requestedAtAction);
    }

    /**
     * This has the same effect as broadcastAction(context, logoutAction).
     */
    public static void sendLogout(Context context) {
        try {
            if (!ContextUtils.isInstantApp(context)) {
                Intent intent = new Intent(logoutAction);
                intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                sendToReceivers(context, intent);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Each target gets the intent only if its signing certificate matches this package's. Instant
     * apps send nothing, even when a caller skipped its own check.
     */
    private static void sendToReceivers(Context context, Intent intentToSend) {
        try {
            boolean isInstantApp = ContextUtils.isInstantApp(context);
            if (!isInstantApp) {
                PackageManager packageManager = context.getPackageManager();
                // With flags 0 this lists the receivers declared for the intent's action in
                // installed apps' manifests.
                List<ResolveInfo> pkgAppsList = packageManager.queryBroadcastReceivers(intentToSend, 0);
                for (ResolveInfo info : pkgAppsList) {
                    String receiverPackage = info.activityInfo.applicationInfo.packageName;
                    if (packageManager.checkSignatures(context.getPackageName(), receiverPackage) != PackageManager.SIGNATURE_MATCH) {
                        continue;
                    }
                    // Each target gets its own copy with an explicit component. Android 8.0 and
                    // later do not deliver most implicit broadcasts to manifest-declared
                    // receivers, so the explicit component is what lets them arrive.
                    Intent sendToIntent = new Intent(intentToSend);
                    sendToIntent.setComponent(new ComponentName(info.activityInfo.applicationInfo.packageName, info.activityInfo.name));
                    context.sendBroadcast(sendToIntent);
                }
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }
}
