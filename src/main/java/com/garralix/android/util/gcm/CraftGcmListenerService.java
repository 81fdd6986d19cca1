/*
 * Receives Firebase data messages and routes them by their "ck" entry. Digest keys go to
 * GcmNotifications.showDigestNotification. Forum-thread keys show a notification and broadcast
 * unread-thread and comment updates through BroadcastManagerHelper. Any other key just shows a
 * notification. Every non-digest key then triggers a notification-received broadcast. Messages
 * without "ck" are ignored, and any exception is logged rather than thrown.
 */
package com.garralix.android.util.gcm;

import android.util.Log;

import com.garralix.android.util.BroadcastManagerHelper;
import com.garralix.android.util.ErrorLogger;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class CraftGcmListenerService extends FirebaseMessagingService {
	@Override
	public void onMessageReceived(RemoteMessage message) {
		try {
		    message.getFrom();
		    Map<String, String> data = message.getData();

		    String notificationKey = data.get("ck");

            if (notificationKey != null) {
                // Digest notifications are fetched and shown later, so they clear this flag and
                // skip the received broadcast.
                boolean forceShowNotification = true;
                if (notificationKey.equals("dailydigest") || notificationKey.equals("weeklydigest")) {
                    GcmNotifications.showDigestNotification(this, notificationKey, "fcm");
                    forceShowNotification = false;
                } else if (notificationKey.startsWith("forum_thread_id_")) {
                    GcmNotifications.showNotification(this, data, notificationKey);
                    // Parsed after the notification is shown, so a missing or non-numeric id
                    // throws into the catch below: the notification still appears, but no
                    // broadcasts are sent.
                    long threadId = Long.parseLong(data.get("forum_thread_id"));
                    BroadcastManagerHelper.triggerUnreadForumThreadsIfChanged(this, threadId);
                    // Check if we got a comment posted
                    if (data.get("forum_comment") != null) {
                        BroadcastManagerHelper.triggerForumComment(this, threadId, data.get("forum_comment"));
                    }
                    else {
                        Log.i("craft", "got gcm message but forum comment was empty");
                    }
                }
                else{
                    GcmNotifications.showNotification(this, data, notificationKey);
                }
                if(forceShowNotification){
                    BroadcastManagerHelper.triggerNotificationReceived(this, notificationKey, data.get("notificationType"));
                }

            }
        } catch (Exception e) {
			ErrorLogger.log(e);
            Log.e("craft", "error receiving message", e);
        }
	}
}
