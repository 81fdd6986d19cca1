/*
 * Builds, posts and cancels the app's status-bar notifications for push messages, forum threads,
 * digests, item publish results, collection toggles and upload progress. Each notification is
 * named by a string key that getNotificationId maps to a stable integer id, so reposting a key
 * replaces the earlier notification and cancelNotification can remove it later. Most builders go
 * through buildNotification and applyChannel, which creates each Android O channel once per
 * process. Remote images load on one shared thread and callers wait for the result. Failures are
 * logged through ErrorLogger rather than thrown.
 */
package com.garralix.android.util.gcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.text.TextUtils;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.garralix.android.R;
import com.garralix.android.activities.HomeActivity;
import com.garralix.android.common.AppConstants;
import com.garralix.android.common.LocalizedStrings;
import com.garralix.android.common.ScreenUtils;
import com.garralix.android.http.api.Api;
import com.garralix.android.http.api.ApiCallback;
import com.garralix.android.http.api.ApiResponse;
import com.garralix.android.util.AnalyticsHelper;
import com.garralix.android.util.AndroidVersions;
import com.garralix.android.util.ErrorLogger;
import com.garralix.android.util.FileUtils;
import com.garralix.android.util.SessionManager;
import com.garralix.android.views.components.CustomImageView;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class GcmNotifications {
	/**
	 * Key-to-id map for ordinary notifications; cancelAllNotifications clears only this map.
	 */
	private static final ConcurrentHashMap<String, Integer> notificationIds = new ConcurrentHashMap<>();
	/**
	 * Ids for keys posted with the AppConstants.pendingTrigger tag, kept apart so
	 * cancelAllSharedNotifications can clear them without touching the others.
	 */
	private static final ConcurrentHashMap<String, Integer> sharedNotificationIds = new ConcurrentHashMap<>();
    /**
     * Channel ids already created in this process; creation is skipped for them, so a channel
     * keeps the settings of the call that first created it.
     */
    private static final ConcurrentHashMap<String, Boolean> channelCreated = new ConcurrentHashMap<>();
	/**
	 * One counter feeds both maps, so ids never collide between them: the first new key gets 1,
	 * the next 2, and so on.
	 */
	private static AtomicInteger idCounter = new AtomicInteger(0);

    /**
     * A single worker thread, so image loads queue behind one another while each caller blocks in
     * Future.get.
     */
    public static final ExecutorService imageExecutor = Executors.newSingleThreadExecutor();

    private static NotificationManager getNotificationManager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * -1 means not yet read; the getters below cache the platform dimension on first use.
     */
    static int largeIconWidth = -1;
    static int largeIconHeight = -1;

    public static int getLargeIconHeight(Context context) {
        if (largeIconHeight == -1) {
            largeIconHeight = context.getResources().getDimensionPixelOffset(android.R.dimen.notification_large_icon_height);
        }
        return largeIconHeight;
    }

    public static int getLargeIconWidth(Context context) {
        if (largeIconWidth == -1) {
            largeIconWidth = context.getResources().getDimensionPixelOffset(android.R.dimen.notification_large_icon_width);
        }
        return largeIconWidth;
    }

    /**
     * Shows a push notification from the message data. The "notification" entry must hold a JSON
     * object with optional "title" and "body"; if it is missing or malformed, the JSONObject
     * constructor throws and the notification is skipped after logging. A "fromUser" JSON entry
     * supplies the avatar icon and the sender id.
     */
    public static void showNotification(Context context, Map<String,String> data, String notificationKey) {
        // Tag passed to getNotificationId: "pm" for private messages, and "" for other types (set
        // below).
        String channel = "pm";
        int width = getLargeIconWidth(context);
        int height = getLargeIconHeight(context);

        try {
            JSONObject notificationData = new JSONObject(data.get("notification"));
            String message = notificationData.optString("body", "");
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.drawable.ic_craft_status_bar)
                    .setContentTitle((CharSequence) notificationData.optString("title", ""))
                    .setContentText((CharSequence) message)
                    .setAutoCancel(true)
                    .setColor(ContextCompat.getColor(context, R.color.accent));


            // Only the exact string "true" adds the default notification sound.
            String beep = data.get("beep");
            if ("true".equals(beep)) {
                builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            }

            JSONObject fromUser = null;
            String vibrate = data.get("vibrate");
            if (vibrate != null) {
                boolean shouldVibrate = "false".equals(vibrate);
                if (shouldVibrate) {
                    builder.setVibrate(new long[]{0});
                }
            }

            if (data != null) {
                try {
                    if (data.containsKey("fromUser")) {
                        String fromUserJson = data.get("fromUser");
                        fromUser = new JSONObject(fromUserJson);
                    }
                } catch (Exception ex) {
                    ErrorLogger.log(ex);
                }
            }

            if (fromUser != null) {
                try {

                    String url = fromUser.optString("avatarUrl");
                    // An empty avatar URL leaves the large icon unset rather than loading a
                    // fallback.
                    boolean defaultAvatar = TextUtils.isEmpty(url);
                    if (!defaultAvatar) {
                        // Blocks until the image thread has decoded the avatar at the platform
                        // large-icon size; a failed load surfaces as an exception from get and is
                        // logged, so the notification posts without an icon.
                        builder.setLargeIcon(imageExecutor.submit(CustomImageView.createBitmapCallable(context, url, width, height, 0, defaultAvatar)).get());
                    }
                } catch (Exception ex) {
                    ErrorLogger.log(ex);
                }
            }

            // "pm" messages open the messages screen for the thread and sender, passing -1 for
            // whichever is absent; all other types open the notifications screen.
            if("pm".equals(data.get("notificationType"))){
                Intent notificationIntent = HomeActivity.messagesIntent(context,data.get("forum_thread_id")!=null?Long.parseLong(data.get("forum_thread_id")):-1,fromUser!=null?fromUser.optLong("id"):-1);
                // A unique action per post stops Intent.filterEquals from matching an earlier
                // one-shot PendingIntent, so each notification carries its own intent and extras.
                notificationIntent.setAction(Long.toString(System.currentTimeMillis()));
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 1022, notificationIntent, PendingIntent.FLAG_ONE_SHOT);
                builder.setContentIntent(pendingIntent);
                builder.setCategory("msg");
                applyChannel(context, builder, "private_message", -1);
            }
            else {
                Intent notificationIntent = HomeActivity.notificationsIntent(context);
                notificationIntent.setAction(Long.toString(System.currentTimeMillis()));
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 1023, notificationIntent, PendingIntent.FLAG_ONE_SHOT);
                builder.setContentIntent(pendingIntent);

                applyChannel(context, builder, "notification", -1);
                channel = "";
            }


            // The same key and tag always yield the same id, so a new message on the same thread
            // replaces the previous notification.
            int id = getNotificationId(notificationKey, channel);
            NotificationManager notificationManager = getNotificationManager(context);
            notificationManager.notify(id, builder.build());
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Untagged lookups always use the ordinary map.
     */
    public static int getNotificationId(String notificationKey) {
        return getNotificationId(notificationKey, null);
    }

    public static int getNotificationId(String notificationKey, String tag) {
        // Keys tagged with the pending trigger keep their ids in a separate map
        ConcurrentHashMap<String, Integer> map;
        if (AppConstants.pendingTrigger.equals(tag)) {
            map = sharedNotificationIds;
        } else {
            map = notificationIds;
        }

        // Locking the map makes lookup and insert one step, so two threads posting the same new
        // key get one id instead of two.
        synchronized (map) {
            Integer id = map.get(notificationKey);
            if (id == null) {
                id = idCounter.incrementAndGet();
                map.put(notificationKey, id);
            }
            return id;
        }

    }

	/**
	 * Shows the result of publishing an item, keyed by the item's "id" so cancelItemPublish can
	 * remove it. Type 1 uses the favorite error text as title; any other type uses the published
	 * text. A cover image, if present, becomes the large icon; otherwise buildNotification falls
	 * back to the launcher icon.
	 */
	public static void showPublishedNotification(Context context, int type, String message, JSONObject data) {
        try {
            // A missing "id" yields 0, so all such items share the key "craft_item_publish_0".
            String key = "craft_item_publish_" + data.optLong("id");

            String title = type == 1 ? LocalizedStrings.getString(R.string.error_message_favorite) : LocalizedStrings.getString(R.string.published);

            Bitmap bitmap = null;
            JSONObject coverMedia = data.optJSONObject("coverMedia");
            if (coverMedia != null) {
                String url = coverMedia.optString("url");
                int width = getLargeIconWidth(context);
                int height = getLargeIconHeight(context);
                // If the image load fails, get throws and the catch below drops the whole
                // notification, not just the icon.
                bitmap = imageExecutor.submit(CustomImageView.createBitmapCallable(context, url, width, height, -1, false)).get();
            }
            NotificationCompat.Builder builder = buildNotification(context, title, message, bitmap, -1, "craft_item");

            Intent notificationIntent = HomeActivity.editorIntent(context, data);
            notificationIntent.setAction(Long.toString(System.currentTimeMillis()));
            // The request codes 1020–1024 and 1030 keep each kind's PendingIntents apart.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 1020, notificationIntent, PendingIntent.FLAG_ONE_SHOT);

            builder.setContentIntent(pendingIntent);
            NotificationManager notificationManager = getNotificationManager(context);

            notificationManager.notify(getNotificationId(key), builder.build());
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Works like showPublishedNotification, but keys on the given id and always uses the favorite
     * title. Covers whose URL contains "/m/v" load no image and keep the launcher icon.
     */
    public static void showCollectionToggleNotification(Context context, String message, long id, JSONObject data) {
        try {
            String key = "collection_toggle_" + id;
            String title = LocalizedStrings.getString(R.string.error_message_favorite);

            Bitmap bitmap = null;
            JSONObject coverMedia = data.optJSONObject("coverMedia");
            if (coverMedia != null) {
                String url = coverMedia.optString("url");
                boolean isVideo = url.contains("/m/v");
                int width = getLargeIconWidth(context);
                int height = getLargeIconHeight(context);
                if (!isVideo) {
                    bitmap = imageExecutor.submit(CustomImageView.createBitmapCallable(context, url, width, height, -1, isVideo)).get();
                }
            }

            NotificationCompat.Builder builder = buildNotification(context, title, message, bitmap, -1, "craft_item");

            Intent notificationIntent = HomeActivity.editorIntent(context, data);
            notificationIntent.setAction(Long.toString(System.currentTimeMillis()));
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 1021, notificationIntent, PendingIntent.FLAG_ONE_SHOT);

            builder.setContentIntent(pendingIntent);
            NotificationManager notificationManager = getNotificationManager(context);

            notificationManager.notify(getNotificationId(key), builder.build());
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    public static void cancelItemPublish(Context context, long id) {
        // Must match the key built in showPublishedNotification.
        cancelNotification(context, "craft_item_publish_" + id);
    }

    public static void cancelForumThread(Context context, long threadId) {
        // Matches the "forum_thread_id_" keys that arrive in push messages.
        cancelNotification(context, "forum_thread_id_" + threadId);
    }

    public static void cancelNotification(Context context, String notificationKey) {
        cancelNotification(context, notificationKey, null);
    }

    /**
     * Removes the notification and forgets its id, so the next post with this key gets a fresh id
     * from the counter. A null or unknown key does nothing. The tag must match the one used when
     * posting; otherwise the other map is searched and nothing is cancelled.
     */
    public static void cancelNotification(Context context, String notificationKey, String tag) {
        if (notificationKey == null) {
            return;
        }

        ConcurrentHashMap<String, Integer> map;
        if (AppConstants.pendingTrigger.equals(tag)) {
            map = sharedNotificationIds;
        } else {
            map = notificationIds;
        }

        Integer id = map.get(notificationKey);


        if (id != null) {
            NotificationManager notificationManager = getNotificationManager(context);
            notificationManager.cancel(id);

            synchronized (map) {
                map.remove(notificationKey);
            }
        }
    }

    public static void cancelProgressNotification(Context context, long id) {
        cancelNotification(context, "progress_craft_item_" + id);
    }

    /**
     * Posts or updates an upload progress notification for one item. Pass a null builder on the
     * first call: it builds the title, cover thumbnail and "current of total" message, silences
     * the notification and returns the builder. Later calls pass that builder back so only the bar
     * changes, e.g. 40 sets it to 40 of 100. The builder is returned even after an error, and may
     * then be null.
     */
    public static NotificationCompat.Builder showProgressNotification(Context context, long id, JSONObject data, int totalMedia, int currentMediaCount, int percentage, NotificationCompat.Builder builder) {
        try {
            String key = "progress_craft_item_" + id;

            if (builder == null) {
                String title = data.optString("title");
                if (TextUtils.isEmpty(title)) {
                    // A missing or empty title falls back to a fixed English label.
                    title = "Uploading...";
                }

                Bitmap bitmap = null;
                JSONObject coverMedia = data.optJSONObject("coverMedia");
                if (coverMedia != null) {
                    String url = coverMedia.optString("url");
                    // Covers under "/m/v/" get no thumbnail; for the others, the flag passed to
                    // createBitmapCallable says whether the URL is a local file.
                    if (!url.contains("/m/v/")) {
                        boolean local = FileUtils.isFileUrl(url);
                        int width = getLargeIconWidth(context);
                        int height = getLargeIconHeight(context);
                        bitmap = imageExecutor.submit(CustomImageView.createBitmapCallable(context, url, width, height, -1, local)).get();
                    }
                }

                String message = LocalizedStrings.getString(R.string.medias_upload_progress_message, currentMediaCount, totalMedia);
                builder = buildNotification(context, title, message, bitmap, percentage, "craft_item");
                // No defaults and a zero vibration pattern keep repeated updates silent on
                // versions before Android O; on O and later the channel settings govern this
                // instead.
                builder.setDefaults(0);
                builder.setVibrate(new long[]{
                        0
                });

                Intent notificationIntent = HomeActivity.editorIntent(context, data);
                // Using the key as a fixed action with FLAG_CANCEL_CURRENT replaces this item's
                // previous PendingIntent with one carrying the latest data.
                notificationIntent.setAction(key);
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 1024, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                builder.setContentIntent(pendingIntent);
            } else {
                builder.setProgress(100, percentage, false);
            }
            NotificationManager notificationManager = getNotificationManager(context);

            // The same key on every call, so updates overwrite a single notification.
            notificationManager.notify(getNotificationId(key), builder.build());
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
        return builder;
    }

    /**
     * Cancels every ordinary notification posted by this process and clears their ids; shared ones
     * are untouched. A null context is a no-op.
     */
    public static void cancelAllNotifications(Context context) {
        if (context == null) {
            return;
        }

        if (notificationIds.size() > 0) {
            NotificationManager notificationManager = getNotificationManager(context);
            // Holding the lock that getNotificationId uses stops a new id from being added
            // mid-loop and then wiped by clear without its notification being cancelled.
            synchronized (notificationIds) {
                for (Integer id : notificationIds.values()) {
                    if (id != null) {
                        notificationManager.cancel(id);
                    }
                }
                notificationIds.clear();
            }
        }
    }

    /**
     * Same as cancelAllNotifications, for keys posted with the pending-trigger tag.
     */
    public static void cancelAllSharedNotifications(Context context) {
        if (context == null) {
            return;
        }

        if (sharedNotificationIds.size() > 0) {
            NotificationManager notificationManager = getNotificationManager(context);

            synchronized (sharedNotificationIds) {
                for (Integer id : sharedNotificationIds.values()) {
                    if (id != null) {
                        notificationManager.cancel(id);
                    }
                }

                sharedNotificationIds.clear();
            }
        }
    }

    /**
     * Builds an auto-cancelling notification with the status-bar icon and accent colour. A null
     * bitmap falls back to the launcher icon, and an empty title or message is left unset. A
     * progress of -1 means no bar; 0–100 sets a determinate bar. The channel is applied last so
     * that applyChannel sees the progress value.
     */
    public static NotificationCompat.Builder buildNotification(Context context, String title, String message, Bitmap bitmap, int progress, String channel) {
        if (bitmap == null) {

            bitmap = getDefaultLargeIcon(context);
        }

        NotificationCompat.Builder newBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_craft_status_bar)
                .setAutoCancel(true)
                .setLargeIcon(bitmap)
                .setColor(ContextCompat.getColor(context, R.color.accent))
                ;
        if (!TextUtils.isEmpty(title)) {
            newBuilder.setContentTitle((CharSequence) title);
        }
        if (!TextUtils.isEmpty(message)) {
            newBuilder.setContentText((CharSequence) message);
        }
        if (progress != -1) {
            newBuilder.setProgress(100, progress, false);
        }
        applyChannel(context, newBuilder, channel, progress);

        return newBuilder;
    }

    public static void applyChannel(Context context, NotificationCompat.Builder newBuilder, String channel, int progress) {
        // This overload passes shouldVibrate as false.
        applyChannel(context, newBuilder, channel, progress, false);
    }

    /**
     * On Android O and later, creates the named channel once and assigns it to the builder;
     * earlier versions and empty channel ids leave the builder unchanged. The known ids get a
     * display name, and an unknown id gets an empty one. "newsletter" channels get high
     * importance; all others get default importance.
     */
    public static void applyChannel(Context context, NotificationCompat.Builder newBuilder, String channel, int progress, boolean shouldVibrate) {
        if (AndroidVersions.oreoOrLater) {
            if (!TextUtils.isEmpty(channel)) {
                if (channelCreated.get(channel) == null) {
                    String channelName = "";
                    if ("craft_item".equals(channel)) {
                        channelName = "Craft item";
                    } else if ("notification".equals(channel)) {
                        channelName = LocalizedStrings.getString(R.string.notifications);
                    } else if ("private_message".equals(channel)) {
                        channelName = LocalizedStrings.getString(R.string.private_messages);
                    } else if ("newsletter".equals(channel)) {
                        channelName = "Newsletter";
                    }

                    int importance = NotificationManager.IMPORTANCE_DEFAULT;
                    if ("newsletter".equals(channel)) {
                        importance = NotificationManager.IMPORTANCE_HIGH;
                    }

                    NotificationChannel notificationChannel = new NotificationChannel(channel, channelName, importance);
                    // Configure the notification channel.
                    if (("craft_item".equals(channel) && progress != -1) || shouldVibrate) {
                        notificationChannel.setVibrationPattern(new long[]{0});
                        notificationChannel.setSound(null, null);

                    }

                    if (("craft_item".equals(channel) && progress != -1) || shouldVibrate) {
                        notificationChannel.enableVibration(false);
                        notificationChannel.enableLights(false);
                    }
                    NotificationManager notificationManager = getNotificationManager(context);
                    notificationManager.createNotificationChannel(notificationChannel);
                    // This is recorded only after creation succeeds, so a throwing create is
                    // retried on the next call.
                    channelCreated.put(channel, true);
                }
                newBuilder.setChannelId(channel);
            }
        }
    }

    /**
     * Returns the launcher bitmap, or null when the drawable is not a BitmapDrawable (such as an
     * adaptive icon); the notification then has no large icon.
     */
    public static Bitmap getDefaultLargeIcon(Context context) {
        Drawable iconDrawable = ContextCompat.getDrawable(context, R.mipmap.ic_launcher);
        if (iconDrawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) iconDrawable;
            return bitmapDrawable.getBitmap();
        }
        return null;
    }

    /**
     * Fetches and shows a digest notification. Only "dailydigest" and "weeklydigest" map to a
     * period; any other type gives an empty period. Nothing is shown unless SessionManager reports
     * the period as the default digest type. The title, message and image arrive asynchronously
     * from the recommendation endpoint and fill a custom layout in the callback.
     */
    public static void showDigestNotification(final Context context, final String digestType, final String from) {
        try {
            SessionManager sessionManager = SessionManager.getInstance();
            String digestPeriod = "";
            if (digestType.equals("dailydigest")) {
                digestPeriod = "daily";
            } else if (digestType.equals("weeklydigest")) {
                digestPeriod = "weekly";
            }

            if(sessionManager.isDefaultDigestType(digestPeriod) == false) return;

            // "send" is counted before the request; "show" is counted only after the notification
            // is posted.
            AnalyticsHelper.trackStats("type","kpi","id","notification","metric","send","count",1);

            Api.getUncached("/api/recommendation/home/notification.json", new Object[]{
                    "type", digestPeriod,
                    "from", from,
            }).enqueue(new ApiCallback() {
                @Override
                public void onResponse(ApiResponse response) {

                    JSONObject responseJson = response.getResult();
                    if (responseJson != null) {
                        // Removes any earlier digest of this type and forgets its id, so the post
                        // below takes a fresh id.
                        cancelNotification(context, digestType);

                        String title = responseJson.optString("title", "");
                        String content = responseJson.optString("message", "");

                        NotificationCompat.Builder builder = buildNotification(context, title, content,null, -1, "newsletter");

                        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.view_image_notification);

                        remoteViews.setTextViewText(R.id.text_view_title, title);
                        remoteViews.setTextViewText(R.id.text_view_subtitle, content);
                        remoteViews.setImageViewResource(R.id.icon_image_view, R.mipmap.ic_launcher);

                        String imageUrl = responseJson.optString("imageUrl", "");

                        int screenWidth = ScreenUtils.getScreenWidth(context);
                        // The banner uses a 2.75:1 ratio, e.g. a width of 1080 px gives a height
                        // of 392 px (392.7, truncated).
                        int screenHeight = (int) ((float) screenWidth / 2.75F);

                        try {
                            boolean defaultAvatar = TextUtils.isEmpty(imageUrl);
                            if (!defaultAvatar) {
                                // On failure, the banner image stays unset while the rest of the
                                // notification still posts.
                                Bitmap bitmap = imageExecutor.submit(CustomImageView.createBitmapCallable(context, imageUrl, screenWidth, screenHeight, -1, defaultAvatar)).get();
                                remoteViews.setImageViewBitmap(R.id.image_view, bitmap);
                            }
                        } catch (Throwable t) {
                           ErrorLogger.log(t);
                        }

                        Intent notificationIntent = HomeActivity.refreshIntent(context);
                        notificationIntent.setAction(Long.toString(System.currentTimeMillis()));

                        PendingIntent pendingIntent = PendingIntent.getActivity(context, 1030, notificationIntent, PendingIntent.FLAG_ONE_SHOT);

                        // Priority 2 is PRIORITY_MAX and defaults 2 is DEFAULT_VIBRATE; the action
                        // button reuses the same PendingIntent as tapping the notification.
                        builder.setPriority(2)
                                .setContent(remoteViews)
                                .setDefaults(2)
                                .setContentIntent(pendingIntent);
                                builder.addAction(0, LocalizedStrings.getString(R.string.view_projects), pendingIntent);

                        NotificationManager notificationManager = getNotificationManager(context);

                        notificationManager.notify(getNotificationId(digestType), builder.build());

                        AnalyticsHelper.trackStats("type","kpi","id","notification","metric","show","count",1);
                    }
                }

                @Override
                public void onComplete(ApiResponse response) {
                    super.onComplete(response);
                }

            });
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }
}
