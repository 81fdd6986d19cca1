/*
 * Sends and receives in-process app events (item, forum, comment, media upload, notification,
 * session and refresh events) through LocalBroadcastManager. Each trigger method builds its Intent
 * with IntentBuilder, stamps the current session user id, writes extras under agreed keys and
 * sends it. ActionReceiver subclasses receive these intents, and onReceive turns the extras back
 * into typed arguments for one overridable hook per action. The action strings, the Extra keys and
 * the bare literal keys are the contract between a trigger and its branch in onReceive, so both
 * sides must use the same names and types. registerReceiver builds the IntentFilter from the given
 * actions, and unregisterReceiver or detachReceiver removes the receiver.
 */
package com.garralix.android.util;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garralix.android.CraftApplication;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static members and nested types. Nothing here creates an instance, so all shared
 * state lives in SessionManager and in the broadcast manager, not in this class.
 */
public class BroadcastManagerHelper {
    /**
     * Fluent builder for one outgoing broadcast. withAction must come first because it creates the
     * Intent. Every put method and send checks intent for null and silently does nothing until it
     * exists, so a putString before withAction is dropped. If the constructor's resolved context
     * is null, withAction never creates an intent and the whole chain, send included, does
     * nothing.
     */
    public static class IntentBuilder {
        /**
         * Resolved once in the constructor. Both withAction and send need it to be non-null.
         */
        Context context;
        /**
         * Stays null until withAction runs with a non-null context. A null here is what turns
         * every put method and send into a no-op.
         */
        Intent intent;

        /**
         * Stores whatever ContextUtils.getContextOrDefault returns for the argument. The returned
         * value, not the argument's own nullness, decides whether the chain can send.
         */
        public IntentBuilder(Context activity) {
            context = ContextUtils.getContextOrDefault(activity);
        }

        /**
         * Builds a fresh Intent on each call, so calling it again replaces the earlier intent and
         * drops its extras. With limitedByUser false, the user id goes under "limitFrom", which
         * onReceive compares with the receiving side's current user, so delivery depends on the
         * user. With limitedByUser true, it goes under "from", which onReceive never reads, so
         * delivery is not filtered by user.
         */
        public IntentBuilder withAction(String intentAction, boolean limitedByUser) {
            if (context != null) {
                intent = new Intent(intentAction);
                // The id is read when the intent is built, not when send runs, so a user change
                // between withAction and send does not change the stamp.
                String currentUserId = BroadcastManagerHelper.getCurrentUserId();
                if (!limitedByUser) {
                    // Example: user "42" sends with limitedByUser false, so limitFrom is "42". A
                    // receiver that sees getCurrentUserId return "42" dispatches the intent; one
                    // that sees "43" ignores it. A null id is stored as a null value,
                    // getStringExtra reads it back as null, and onReceive then lets the intent
                    // through.
                    intent.putExtra("limitFrom", currentUserId);
                } else {
                    intent.putExtra("from", currentUserId);
                }
            }
            return this;
        }

        /**
         * Hands the JSON object and the intent to CraftDataStore.putItemInWeakCache instead of
         * writing a string extra, so how the object is attached is decided there. onReceive reads
         * nothing it stores.
         */
        public IntentBuilder putPayload(JSONObject itemJson) {
            if (this.intent != null) {
                CraftDataStore.putItemInWeakCache(this.intent, itemJson);
            }
            return this;
        }

        /**
         * A null value is still written as a key with a null value, and getStringExtra reads it
         * back as null.
         */
        public IntentBuilder putString(String extra, String value) {
            if (this.intent != null) {
                this.intent.putExtra(extra, value);
            }
            return this;
        }

        /**
         * A boxed Long matches Intent's Serializable overload before the primitive long one. The
         * stored object is still a Long, so getLongExtra reads it back, and a null value behaves
         * like a missing key, giving the reader's default.
         */
        public IntentBuilder putLong(String extra, Long value) {
            if (this.intent != null) {
                this.intent.putExtra(extra, value);
            }
            return this;
        }

        /**
         * Like putLong, the boxed Integer is stored through the Serializable overload. getIntExtra
         * reads it back, and a null value gives the reader's default.
         */
        public IntentBuilder putInteger(String extra, Integer value) {
            if (this.intent != null) {
                this.intent.putExtra(extra, value);
            }
            return this;
        }

        /**
         * The boxed Boolean is also stored through the Serializable overload. getBooleanExtra
         * reads it back, and a null value gives the reader's default.
         */
        public IntentBuilder putBoolean(String extra, Boolean value) {
            if (this.intent != null) {
                this.intent.putExtra(extra, value);
            }
            return this;
        }

        /**
         * Delivery goes through LocalBroadcastManager, so only receivers registered with that
         * manager in this process get the intent. When context or intent is null, nothing is sent
         * and nothing reports it.
         */
        public void send() {
            if (this.context != null && this.intent != null) {
                LocalBroadcastManager.getInstance(this.context).sendBroadcast(this.intent);
            }
        }

        /**
         * Delegates to CraftDataStore.putCollectionInIntent. triggerCollectionsUpdate passes its
         * craftItem argument here and its collection argument to putPayload.
         */
        public IntentBuilder putJsonObject(JSONObject collection) {
            if (this.intent != null) {
                CraftDataStore.putCollectionInIntent(this.intent, collection);
            }
            return this;
        }
    }

    /**
     * Read from the session on every call. Senders stamp this id in withAction, and onReceive
     * compares it again at delivery.
     */
    public static String getCurrentUserId() {
        // The sender's stamp and the receiver's comparison both come from this one call, so they
        // compare values in the same string form.
        return SessionManager.getInstance().getUserIdString();
    }

    /**
     * Base receiver with one empty hook per action. Subclasses override only the hooks they need,
     * and onReceive calls at most one hook per intent. The IntentFilter given to registerReceiver
     * decides which actions arrive; the actions array stored here does not.
     */
    public static class ActionReceiver extends BroadcastReceiver {
        /**
         * Only getActions returns this array; onReceive never reads it.
         */
        String[] actions;

        /**
         * An empty varargs call stores a zero-length array. An explicitly passed array is stored
         * as given, so later changes to it show up in getActions.
         */
        public ActionReceiver(String... actions) {
            this.actions = actions;
        }

        public String[] getActions() {
            return this.actions;
        }

        /**
         * Called only when the "extras" string is present, non-empty and parses as a JSON object.
         * A parse failure is logged and the hook is skipped.
         */
        public void onTopQueriesUpdated(Intent intent, JSONObject itemJson) {
        }

        public void onTopQueriesShouldRefresh(Intent intent) {
        }

        public void onTopQueriesRefreshed(Intent intent) {
        }

        /**
         * type is whatever the sender wrote under "type" and is null when the sender passed null.
         */
        public void onShowDraftTooltip(Intent intent, String type) {
        }

        public void onHideMainFragment(Intent intent) {
        }

        /**
         * hasChanged comes from the "hasChanged" extra and is false when that extra is missing.
         */
        public void onLanguageListUpdate(Intent intent, boolean hasChanged) {
        }

        /**
         * subjectJson is parsed from the "subject" string. If parsing fails, or this hook throws,
         * the exception is logged and nothing else happens.
         */
        public void onToggleReaction(Intent intent, JSONObject subjectJson, String emojionePng, boolean isDeleted) {
        }

        /**
         * id arrives as a String, exactly as triggerToggleFollow wrote it. following is false when
         * missing.
         */
        public void onToggleFollow(Intent intent, String subjectType, String id, boolean following) {
        }

        public void onReactionsManagerUpdated(Intent intent) {
        }

        /**
         * Unlike most hooks, this and onUserCraftItemsError get no Intent, so they cannot read any
         * other extras.
         */
        public void onUserCraftItemsSuccess() {
        }

        public void onUserCraftItemsError(String errorMessage) {
        }

        /**
         * The first argument is the "forumThreadId" extra, -1 when absent. The hook runs only when
         * "forumThreadComment" is present and parses as JSON.
         */
        public void onCommentCreate(long craftItemOnlineId, JSONObject forumComment) {
        }

        public void onCommentUpdate(long craftItemOnlineId, JSONObject forumComment) {
        }

        public void onCommentDelete(long craftItemOnlineId, JSONObject forumComment) {
        }

        /**
         * craftItemOfflineId is the "offlineId" extra, -1 when absent. errorMessage comes from the
         * "error" key, not from "errorMessage".
         */
        public void onMediaUploadError(Intent intent, long craftItemOfflineId, String errorMessage) {
        }

        public void onMediaUploadSuccess(Intent intent, long craftItemOfflineId) {
        }

        /**
         * Both numbers are -1 when their extras are missing, so -1 progress means no value was
         * sent.
         */
        public void onMediaProgress(Intent intent, long craftItemOfflineId, int progress) {
        }

        public void onUserUpdate(Intent intent) {
        }

        /**
         * The count is not unpacked here. triggerUnreadNotificationsCount writes it as an int
         * under "unreadCount" in the intent.
         */
        public void onUnreadNotificationsCount(Intent intent) {
        }

        public void onUnreadForumThreadsUpdate(Intent intent) {
        }

        public void onUnreadNotifications(Intent intent) {
        }

        /**
         * Both strings are read straight from their extras and may be null.
         */
        public void onNotificationReceived(Intent intent, String collapseKey, String notificationType) {
        }

        /**
         * The boxed Long receives an auto-boxed long from onReceive, so it is never null there. It
         * is -1 when "forumThreadId" is missing.
         */
        public void onForumThreadDelete(Intent intent, Long forumThreadId) {
        }

        /**
         * Only the id is passed. The "forumThread" JSON string written by triggerForumThreadUpdate
         * stays in the intent for an override to read.
         */
        public void onForumThreadUpdate(Intent intent, long forumThreadId) {
        }

        /**
         * forumThread is whatever CraftDataStore.parseJsonExtra returns for the "forumThread" key.
         * The id is -1 when missing.
         */
        public void onForumThreadCreate(Intent intent, Long forumThreadId, JSONObject forumThread) {
        }

        /**
         * The reaction object comes from CraftDataStore.parseJsonExtra on
         * "forumThreadReactionResult", which triggerForumThreadReaction writes as a JSON string.
         * emoji comes from "forumThreadReactionEmoji".
         */
        public void onForumThreadReaction(Intent intent, Long forumThreadId, JSONObject forumThreadReaction, String emoji) {
        }

        /**
         * Nothing is unpacked. triggerForumComment leaves the thread id under "forumThreadId" and
         * the raw comment string under "forumThreadComment".
         */
        public void onForumComment(Intent intent) {
        }

        public void onUserGraphUpdate(Intent intent) {
        }

        public void onCollectionsUpdate(Intent intent) {
        }

        public void onFollowingsUpdate(Intent intent) {
        }

        /**
         * offlineId is -1 when triggerItemPublished left it out, which happens when the JSON's
         * offlineId is 0 or less. The language tag and folder ids stay in the intent.
         */
        public void onItemPublished(Intent intent, long id, long rootId, long offlineId) {
        }

        /**
         * Example: triggerItemUpdateDetailed with JSON {"id":10,"rootId":3,"parentId":7} and
         * parentOfflineId 5 arrives here as id 10, rootId 3, offlineId 5, parentRootId 7. The last
         * argument is filled from the "parentId" extra, not from "parentRootId".
         */
        public void onItemUpdate(Intent intent, long id, long rootId, long offlineId, long parentRootId) {
        }

        /**
         * Filled from the same four extras as onItemUpdate, with -1 for any that are missing.
         */
        public void onItemUpdateError(Intent intent, long id, long rootId, long offlineId, long parentRootId) {
        }

        /**
         * canSync is the Extra.CRAFT_ITEM_PUBLISHED flag, false when missing. offlineId is -1 for
         * deletes sent through triggerItemDelete.
         */
        public void onItemDelete(Intent intent, long id, long rootId, long offlineId, boolean canSync, long parentRootId) {
        }

        /**
         * Both values default to 0 here, unlike the -1 the other item branches use.
         */
        public void onItemWillFirstSave(Intent intent, long offlineId, int modes) {
        }

        /**
         * The user and token JSON strings are not unpacked. They stay under Extra.USER_JSON and
         * Extra.AUTH_TOKEN_JSON.
         */
        public void onUserAuthenticated(Intent intent) {
        }

        public void onUserLogout(Intent intent) {
        }

        /**
         * connected is the negation of the "noConnectivity" extra, so a missing extra reports
         * true.
         */
        public void onConnectivityChanged(Intent intent, boolean connected) {
        }

        public void onSystemLocaleChanged(Intent intent) {
        }

        public void onUserPhotoReportSuccess(Intent intent) {
        }

        /**
         * errorMessage comes from the "errorMessage" extra and may be null.
         */
        public void onUserPhotoReportError(Intent intent, String errorMessage) {
        }

        public void onRefreshLastOpenedFavorites(Intent intent) {
        }

        public void onCloseAllInfoNotifications(Intent intent) {
        }

        public void onCloseAllPmNotifications(Intent intent) {
        }

        public void onHomeShouldRefresh(Intent intent) {
        }

        /**
         * Returns on a missing intent or action, applies the user filter, then tests actions in a
         * fixed order and returns after the first match, so each intent reaches at most one hook.
         * Unknown actions fall through with no effect. Branches wrapped in try/catch log through
         * ErrorLogger, which also swallows exceptions thrown by the overridden hooks they call.
         * The other branches let hook exceptions reach the caller of onReceive.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent == null || intent.getAction() == null) {
                return;
            }
            String limitFrom = intent.getStringExtra("limitFrom");
            String action = intent.getAction();
            String id = getCurrentUserId();
            // Intents without "limitFrom" always pass; these are ones sent with limitedByUser true
            // or built outside IntentBuilder. A stamped intent passes only when its stamp equals
            // the current id. If the current id is null, no non-null stamp matches.
            if (limitFrom == null || limitFrom.equals(id)) {
                // isSyncIntent is true only for this first action, and that branch returns. So at
                // every later use as a getBooleanExtra default its value is false.
                boolean isSyncIntent = action.equals(BroadcastManagerHelper.BROADCAST_RECEIVER_UNREAD_FORUM_THREADS_UPDATE);
                if (isSyncIntent) {
                    onUnreadForumThreadsUpdate(intent);
                    return;
                }
                if (action.equals(BroadcastManagerHelper.BROADCAST_RECEIVER_USER_UNREAD_NOTIFICATIONS_UPDATE)) {
                    onUnreadNotifications(intent);
                    return;
                }
                if (action.equals(BroadcastManagerHelper.BROADCAST_RECEIVER_USER_UNREAD_NOTIFICATIONS_UPDATE_COUNT)) {
                    onUnreadNotificationsCount(intent);
                    return;
                }
                if (action.equals(BroadcastManagerHelper.BROADCAST_RECEIVER_USER_UPDATE)) {
                    onUserUpdate(intent);
                    return;
                }
                // Matched against the platform's connectivity action string. When "noConnectivity"
                // is missing, the false default makes the hook report connected.
                boolean connectivityChanged = action.equals("android.net.conn.CONNECTIVITY_CHANGE");
                if (connectivityChanged) {
                    boolean noConnectivity = intent.getBooleanExtra("noConnectivity", isSyncIntent);
                    onConnectivityChanged(intent, !noConnectivity);
                    return;
                }
                if (action.equals(BroadcastManagerHelper.BROADCAST_RECEIVER_USER_LOGOUT)) {
                    onUserLogout(intent);
                    return;
                }
                if (action.equals(BroadcastManagerHelper.BROADCAST_RECEIVER_USER_AUTHENTICATED)) {
                    onUserAuthenticated(intent);
                    return;
                }
                if (action.equals(BroadcastManagerHelper.BROADCAST_RECEIVER_MEDIA_PROGRESS)) {
                    // -1 marks a missing offline id or progress value, which a real progress value
                    // of -1 could not be told apart from.
                    long offlineId = intent.getLongExtra("offlineId", -1);
                    int progress = intent.getIntExtra("progress", -1);
                    onMediaProgress(intent, offlineId, progress);
                    return;
                }
                if (action.equals(BroadcastManagerHelper.BROADCAST_RECEIVER_MEDIA_UPLOAD_SUCCESS)) {
                    long offlineId = intent.getLongExtra("offlineId", -1);
                    onMediaUploadSuccess(intent, offlineId);
                    return;
                }
                if (action.equals(BroadcastManagerHelper.BROADCAST_RECEIVER_MEDIA_UPLOAD_ERROR)) {
                    long offlineId = intent.getLongExtra("offlineId", -1);
                    String errorMessage = intent.getStringExtra("error");
                    onMediaUploadError(intent, offlineId, errorMessage);
                    return;
                }
                boolean collectionChanged = action.equals(BroadcastManagerHelper.BROADCAST_RECEIVER_COLLECTIONS_UPDATE);
                if (collectionChanged) {
                    onCollectionsUpdate(intent);
                    return;
                }
                // The four ids come from three Extra keys and the literal "parentId". Example:
                // with OFFLINE_ID 5 and parentId 7, the hook gets offlineId 5 and parentRootId 7.
                boolean craftItemChanged = action.equals(BroadcastManagerHelper.BROADCAST_RECEIVER_ITEM_UPDATE);
                if (craftItemChanged) {
                    try {
                        long craftItemOfflineId = intent.getLongExtra(Extra.OFFLINE_ID, -1);
                        long craftItemOnlineId = intent.getLongExtra(Extra.CRAFT_ITEM_ID, -1);
                        long craftItemOnlineRootId = intent.getLongExtra(Extra.CRAFT_ITEM_ROOT_ID, -1);
                        long parentOfflineId = intent.getLongExtra("parentId", -1);
                        this.onItemUpdate(intent, craftItemOnlineId, craftItemOnlineRootId, craftItemOfflineId, parentOfflineId);

                    } catch (Exception e) {
                        ErrorLogger.log(e);
                    }
                    return;
                }
                craftItemChanged = action.equals(BroadcastManagerHelper.BROADCAST_RECEIVER_ITEM_UPDATE_ERROR);
                if (craftItemChanged) {
                    try {
                        long craftItemOfflineId = intent.getLongExtra(Extra.OFFLINE_ID, -1);
                        long craftItemOnlineId = intent.getLongExtra(Extra.CRAFT_ITEM_ID, -1);
                        long craftItemOnlineRootId = intent.getLongExtra(Extra.CRAFT_ITEM_ROOT_ID, -1);
                        long parentOfflineId = intent.getLongExtra("parentId", -1);
                        this.onItemUpdateError(intent, craftItemOnlineId, craftItemOnlineRootId, craftItemOfflineId, parentOfflineId);

                    } catch (Exception e) {
                        ErrorLogger.log(e);
                    }
                    return;
                }
                craftItemChanged = action.equals(BroadcastManagerHelper.BROADCAST_RECEIVER_ITEM_DELETE);
                if (craftItemChanged) {
                    try {
                        long craftItemOnlineId = intent.getLongExtra(Extra.CRAFT_ITEM_ID, -1);
                        long craftItemRootOnlineId = intent.getLongExtra(Extra.CRAFT_ITEM_ROOT_ID, -1);
                        long craftItemOfflineId = intent.getLongExtra(Extra.OFFLINE_ID, -1);
                        // canSync defaults to false when the published flag is missing, because
                        // isSyncIntent is false by this point.
                        boolean canSync = intent.getBooleanExtra(Extra.CRAFT_ITEM_PUBLISHED, isSyncIntent);
                        // Comes from the literal "parentRootId" key, which sendItemBroadcast
                        // writes for every delete.
                        long parentRootOnlineId = intent.getLongExtra("parentRootId", -1);
                        this.onItemDelete(intent, craftItemOnlineId, craftItemRootOnlineId, craftItemOfflineId, canSync, parentRootOnlineId);

                    } catch (Exception e) {
                        ErrorLogger.log(e);
                    }
                    return;
                }
                craftItemChanged = action.equals(BroadcastManagerHelper.BROADCAST_RECEIVER_ITEM_PUBLISHED);
                if (craftItemChanged) {
                    try {
                        long craftItemOfflineId = intent.getLongExtra(Extra.OFFLINE_ID, -1);
                        long craftItemOnlineId = intent.getLongExtra(Extra.CRAFT_ITEM_ID, -1);
                        long craftItemOnlineRootId = intent.getLongExtra(Extra.CRAFT_ITEM_ROOT_ID, -1);
                        this.onItemPublished(intent, craftItemOnlineId, craftItemOnlineRootId, craftItemOfflineId);

                    } catch (Exception e) {
                        ErrorLogger.log(e);
                    }
                    return;
                }
                craftItemChanged = action.equals(BroadcastManagerHelper.BROADCAST_RECEIVER_FORUM_THREAD_UPDATE);
                if (craftItemChanged) {
                    // Only the id is read; the "forumThread" extra sent alongside it is left in
                    // the intent.
                    long forumThreadId = intent.getLongExtra("forumThreadId", -1);
                    onForumThreadUpdate(intent, forumThreadId);
                    return;
                }
                craftItemChanged = action.equals(BroadcastManagerHelper.BROADCAST_RECEIVER_FORUM_COMMENT);
                if (craftItemChanged) {
                    onForumComment(intent);
                    return;
                }
                craftItemChanged = action.equals(BroadcastManagerHelper.BROADCAST_RECEIVER_FORUM_THREAD_DELETE);
                if (craftItemChanged) {
                    long forumThreadId = intent.getLongExtra("forumThreadId", -1);
                    onForumThreadDelete(intent, forumThreadId);
                    return;
                }
                craftItemChanged = action.equals(BroadcastManagerHelper.BROADCAST_RECEIVER_FORUM_THREAD_CREATE);
                if (craftItemChanged) {
                    JSONObject forumThread;
                    // Parsing is left to CraftDataStore.parseJsonExtra, so what a missing or
                    // malformed extra yields depends on that method.
                    forumThread = CraftDataStore.parseJsonExtra(intent, "forumThread");
                    long forumThreadId = intent.getLongExtra("forumThreadId", -1);
                    onForumThreadCreate(intent, forumThreadId, forumThread);
                    return;
                }
                craftItemChanged = action.equals(BroadcastManagerHelper.BROADCAST_RECEIVER_FORUM_THREAD_REACTION);
                if (craftItemChanged) {
                    JSONObject forumThreadReaction;
                    forumThreadReaction = CraftDataStore.parseJsonExtra(intent, "forumThreadReactionResult");
                    long forumThreadId = intent.getLongExtra("forumThreadId", -1);
                    String emoji = intent.getStringExtra("forumThreadReactionEmoji");
                    onForumThreadReaction(intent, forumThreadId, forumThreadReaction, emoji);
                    return;
                }
                craftItemChanged = action.equals(BroadcastManagerHelper.BROADCAST_RECEIVER_HAS_UPDATED_REACTIONS_MANAGER);
                if (craftItemChanged) {
                    onReactionsManagerUpdated(intent);
                    return;
                }
                craftItemChanged = action.equals(BroadcastManagerHelper.BROADCAST_RECEIVER_COMMENT_CREATE);
                if (craftItemChanged) {
                    try {
                        // The thread id is passed as the hook's first argument even though the
                        // hook names it craftItemOnlineId.
                        long craftItemOnlineId = intent.getLongExtra("forumThreadId", -1);
                        String forumCommentString = intent.getStringExtra("forumThreadComment");
                        // A missing comment string skips the hook without logging. Malformed JSON
                        // throws, is logged, and also skips it.
                        if (forumCommentString != null) {
                            JSONObject forumComment = new JSONObject(forumCommentString);
                            onCommentCreate(craftItemOnlineId, forumComment);
                        }
                    } catch (Exception e) {
                        ErrorLogger.log(e);
                    }
                    return;
                }
                craftItemChanged = action.equals(BroadcastManagerHelper.BROADCAST_RECEIVER_COMMENT_UPDATE);
                if (craftItemChanged) {
                    try {
                        long craftItemOnlineId = intent.getLongExtra("forumThreadId", -1);
                        String forumCommentString = intent.getStringExtra("forumThreadComment");
                        if (forumCommentString != null) {
                            JSONObject forumComment = new JSONObject(forumCommentString);
                            onCommentUpdate(craftItemOnlineId, forumComment);
                        }
                    } catch (Exception e) {
                        ErrorLogger.log(e);
                    }
                    return;
                }
                craftItemChanged = action.equals(BroadcastManagerHelper.BROADCAST_RECEIVER_COMMENT_DELETE);
                if (craftItemChanged) {
                    try {
                        long craftItemOnlineId = intent.getLongExtra("forumThreadId", -1);
                        String forumCommentString = intent.getStringExtra("forumThreadComment");
                        if (forumCommentString != null) {
                            JSONObject forumComment = new JSONObject(forumCommentString);
                            onCommentDelete(craftItemOnlineId, forumComment);
                        }
                    } catch (Exception e) {
                        ErrorLogger.log(e);
                    }
                    return;
                }
                craftItemChanged = action.equals(BroadcastManagerHelper.BROADCAST_RECEIVER_USER_CRAFT_ITEMS_SUCCESS);
                if (craftItemChanged) {
                    onUserCraftItemsSuccess();
                    return;
                }
                craftItemChanged = action.equals(BroadcastManagerHelper.BROADCAST_RECEIVER_USER_CRAFT_ITEMS_ERROR);
                if (craftItemChanged) {
                    // The message comes from "errorMessage", the key triggerUserCraftItemsError
                    // writes.
                    String errorMessage = intent.getStringExtra("errorMessage");
                    onUserCraftItemsError(errorMessage);
                    return;
                }
                craftItemChanged = action.equals(BroadcastManagerHelper.BROADCAST_RECEIVER_USER_GRAPH_UPDATE);
                if (craftItemChanged) {
                    onUserGraphUpdate(intent);
                    return;
                }
                craftItemChanged = action.equals(BroadcastManagerHelper.BROADCAST_RECEIVER_NOTIFICATION_RECEIVED);
                if (craftItemChanged) {
                    String collapseKey = intent.getStringExtra("collapseKey");
                    String notificationType = intent.getStringExtra("notificationType");
                    onNotificationReceived(intent, collapseKey, notificationType);
                    return;
                }
                craftItemChanged = action.equals(BroadcastManagerHelper.BROADCAST_RECEIVER_LANGUAGE_LIST_UPDATE);
                if (craftItemChanged) {
                    // hasChanged falls back to false, the value isSyncIntent always has here.
                    onLanguageListUpdate(intent, intent.getBooleanExtra("hasChanged", isSyncIntent));
                    return;
                }
                craftItemChanged = action.equals(BroadcastManagerHelper.BROADCAST_RECEIVER_SHOULD_SHOW_DRAFT_TOOLTIP);
                if (craftItemChanged) {
                    String type = intent.getStringExtra("type");
                    onShowDraftTooltip(intent, type);
                    return;
                }
                craftItemChanged = action.equals(BroadcastManagerHelper.BROADCAST_RECEIVER_ON_TOGGLE_REACTION);
                if (craftItemChanged) {

                    try {
                        String subjectString = intent.getStringExtra("subject");
                        // Parsing comes before reading the emoji and flag, so a bad subject skips
                        // the whole hook.
                        JSONObject subjectJson = new JSONObject(subjectString);
                        String emoji = intent.getStringExtra("emoji");
                        boolean deleted = intent.getBooleanExtra("isDeleted", isSyncIntent);
                        onToggleReaction(intent, subjectJson, emoji, deleted);

                    } catch (Exception e) {
                        ErrorLogger.log(e);
                    }
                    return;
                }
                craftItemChanged = action.equals(BroadcastManagerHelper.BROADCAST_RECEIVER_ON_TOGGLE_FOLLOW);
                if (craftItemChanged) {
                    try {
                        String followableType = intent.getStringExtra("subjectType");
                        // The id is read as a String; writing it as a long on the sending side
                        // would make this return null.
                        String followableId = intent.getStringExtra("id");
                        boolean following = intent.getBooleanExtra("following", isSyncIntent);
                        onToggleFollow(intent, followableType, followableId, following);

                    } catch (Exception e) {
                        ErrorLogger.log(e);
                    }
                    return;
                }
                craftItemChanged = action.equals(BroadcastManagerHelper.BROADCAST_RECEIVER_NOTIFICATION_SHOULD_HIDE_MAIN_FRAGMENT);
                if (craftItemChanged) {
                    onHideMainFragment(intent);
                    return;
                }
                craftItemChanged = action.equals(BroadcastManagerHelper.BROADCAST_RECEIVER_CLOSE_ALL_INFO_NOTIFICATIONS);
                if (craftItemChanged) {
                    onCloseAllInfoNotifications(intent);
                    return;
                }
                craftItemChanged = action.equals(BroadcastManagerHelper.BROADCAST_RECEIVER_CLOSE_ALL_PM_NOTIFICATIONS);
                if (craftItemChanged) {
                    onCloseAllPmNotifications(intent);
                    return;
                }
                craftItemChanged = action.equals(BroadcastManagerHelper.BROADCAST_RECEIVER_TOP_QUERIES_UPDATED);
                if (craftItemChanged) {
                    String jsonExtra = intent.getStringExtra("extras");
                    // A missing or empty "extras" string skips the hook silently. Only a present,
                    // non-empty string is parsed.
                    if (jsonExtra != null && !TextUtils.isEmpty(jsonExtra)) {
                        try {
                            onTopQueriesUpdated(intent, new JSONObject(jsonExtra));
                        } catch (Exception e) {
                            ErrorLogger.log(e);
                        }
                    }
                    return;
                }
                craftItemChanged = action.equals(BroadcastManagerHelper.BROADCAST_RECEIVER_FOLLOWINGS_UPDATE);
                if (craftItemChanged) {
                    onFollowingsUpdate(intent);
                    return;
                }
                craftItemChanged = action.equals(BroadcastManagerHelper.BROADCAST_RECEIVER_TOP_QUERIES_REFRESHED);
                if (craftItemChanged) {
                    onTopQueriesRefreshed(intent);
                    return;
                }
                craftItemChanged = action.equals(BroadcastManagerHelper.BROADCAST_RECEIVER_TOP_QUERIES_SHOULD_REFRESH);
                if (craftItemChanged) {
                    onTopQueriesShouldRefresh(intent);
                    return;
                }
                craftItemChanged = action.equals(BroadcastManagerHelper.BROADCAST_RECEIVER_HOME_SHOULD_REFRESH);
                if (craftItemChanged) {
                    onHomeShouldRefresh(intent);
                    return;
                }
                craftItemChanged = action.equals(BroadcastManagerHelper.SYSTEM_LOCALE_CHANGED);
                if (craftItemChanged) {
                    onSystemLocaleChanged(intent);
                    return;
                }
                craftItemChanged = action.equals(BroadcastManagerHelper.BROADCAST_RECEIVER_REFRESH_LAST_OPENED_FAVORITES);
                if (craftItemChanged) {
                    onRefreshLastOpenedFavorites(intent);
                    return;
                }
                craftItemChanged = action.equals(BroadcastManagerHelper.BROADCAST_RECEIVER_USER_PHOTO_REPORT_SUCCESS);
                if (craftItemChanged) {
                    onUserPhotoReportSuccess(intent);
                    return;
                }
                craftItemChanged = action.equals(BroadcastManagerHelper.BROADCAST_RECEIVER_USER_PHOTO_REPORT_ERROR);
                if (craftItemChanged) {
                    String errorMessage = intent.getStringExtra("errorMessage");
                    onUserPhotoReportError(intent, errorMessage);
                    return;
                }
                craftItemChanged = action.equals(BroadcastManagerHelper.BROADCAST_RECEIVER_ITEM_WILL_FIRST_SAVE);
                if (craftItemChanged) {
                    // Missing values fall back to 0 here, unlike the -1 used by the other item
                    // branches.
                    long offlineId = intent.getLongExtra(Extra.OFFLINE_ID, 0);

                    int modes = intent.getIntExtra(Extra.MODES, 0);
                    onItemWillFirstSave(intent, offlineId, modes);
                    return;
                }
            }
        }

    }

    /**
     * Each action is the package-qualified class name followed by the constant's own name, which
     * keeps them distinct from each other and from platform actions. onReceive compares them with
     * equals, so the text must match exactly on both sides.
     */
    public final static String BROADCAST_RECEIVER_UNREAD_FORUM_THREADS_UPDATE = "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_UNREAD_FORUM_THREADS_UPDATE";
    public final static String BROADCAST_RECEIVER_USER_UNREAD_NOTIFICATIONS_UPDATE = "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_USER_UNREAD_NOTIFICATIONS_UPDATE";
    public final static String BROADCAST_RECEIVER_USER_UNREAD_NOTIFICATIONS_UPDATE_COUNT = "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_USER_UNREAD_NOTIFICATIONS_UPDATE_COUNT";
    public final static String BROADCAST_RECEIVER_USER_UPDATE = "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_USER_UPDATE";
    public final static String BROADCAST_RECEIVER_USER_AUTHENTICATED = "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_USER_AUTHENTICATED";
    public final static String BROADCAST_RECEIVER_USER_LOGOUT = "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_USER_LOGOUT";
    public final static String BROADCAST_RECEIVER_MEDIA_PROGRESS = "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_MEDIA_PROGRESS";
    public final static String BROADCAST_RECEIVER_MEDIA_UPLOAD_SUCCESS = "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_MEDIA_UPLOAD_SUCCESS";
    public final static String BROADCAST_RECEIVER_MEDIA_UPLOAD_ERROR = "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_MEDIA_UPLOAD_ERROR";
    public final static String BROADCAST_RECEIVER_COLLECTIONS_UPDATE = "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_COLLECTIONS_UPDATE";
    public final static String BROADCAST_RECEIVER_FOLLOWINGS_UPDATE = "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_FOLLOWINGS_UPDATE";
    public final static String BROADCAST_RECEIVER_ITEM_DELETE = "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_ITEM_DELETE";
    public final static String BROADCAST_RECEIVER_ITEM_PUBLISHED = "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_ITEM_PUBLISHED";
    public final static String BROADCAST_RECEIVER_ITEM_UPDATE = "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_ITEM_UPDATE";
    public final static String BROADCAST_RECEIVER_ITEM_UPDATE_ERROR = "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_ITEM_UPDATE_ERROR";
    public final static String BROADCAST_RECEIVER_FORUM_THREAD_DELETE = "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_FORUM_THREAD_DELETE";
    public final static String BROADCAST_RECEIVER_FORUM_THREAD_CREATE = "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_FORUM_THREAD_CREATE";
    public final static String BROADCAST_RECEIVER_FORUM_COMMENT = "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_FORUM_COMMENT";
    public final static String BROADCAST_RECEIVER_FORUM_THREAD_UPDATE = "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_FORUM_THREAD_UPDATE";
    public final static String BROADCAST_RECEIVER_FORUM_THREAD_REACTION = "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_FORUM_THREAD_REACTION";
    public final static String BROADCAST_RECEIVER_USER_CRAFT_ITEMS_SUCCESS = "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_USER_CRAFT_ITEMS_SUCCESS";
    public final static String BROADCAST_RECEIVER_USER_CRAFT_ITEMS_ERROR = "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_USER_CRAFT_ITEMS_ERROR";
    public final static String BROADCAST_RECEIVER_COMMENT_CREATE = "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_COMMENT_CREATE";
    public final static String BROADCAST_RECEIVER_COMMENT_UPDATE = "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_COMMENT_UPDATE";
    public final static String BROADCAST_RECEIVER_COMMENT_DELETE = "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_COMMENT_DELETE";
    public final static String BROADCAST_RECEIVER_HAS_UPDATED_REACTIONS_MANAGER = "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_HAS_UPDATED_REACTIONS_MANAGER";
    public final static String BROADCAST_RECEIVER_USER_GRAPH_UPDATE = "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_USER_GRAPH_UPDATE";
    public final static String BROADCAST_RECEIVER_NOTIFICATION_RECEIVED = "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_NOTIFICATION_RECEIVED";
    public static final String BROADCAST_RECEIVER_LANGUAGE_LIST_UPDATE = "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_LANGUAGE_LIST_UPDATE";
    public static final String BROADCAST_RECEIVER_SHOULD_SHOW_DRAFT_TOOLTIP = "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_SHOULD_SHOW_DRAFT_TOOLTIP";
    public static final String BROADCAST_RECEIVER_ON_TOGGLE_REACTION = "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_ON_TOGGLE_REACTION";
    public static final String BROADCAST_RECEIVER_ON_TOGGLE_FOLLOW = "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_ON_TOGGLE_FOLLOW";
    public static final String BROADCAST_RECEIVER_NOTIFICATION_SHOULD_HIDE_MAIN_FRAGMENT = "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_NOTIFICATION_SHOULD_HIDE_MAIN_FRAGMENT";
    public static final String BROADCAST_RECEIVER_CLOSE_ALL_INFO_NOTIFICATIONS = "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_CLOSE_ALL_INFO_NOTIFICATIONS";
    public static final String BROADCAST_RECEIVER_CLOSE_ALL_PM_NOTIFICATIONS = "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_CLOSE_ALL_PM_NOTIFICATIONS";

    public static final String BROADCAST_RECEIVER_TOP_QUERIES_UPDATED = "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_TOP_QUERIES_UPDATED";
    public static final String BROADCAST_RECEIVER_TOP_QUERIES_REFRESHED = "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_TOP_QUERIES_REFRESHED";
    public static final String BROADCAST_RECEIVER_TOP_QUERIES_SHOULD_REFRESH = "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_TOP_QUERIES_SHOULD_REFRESH";
    public static final String BROADCAST_RECEIVER_HOME_SHOULD_REFRESH = "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_HOME_SHOULD_REFRESH";

    public static final String BROADCAST_RECEIVER_USER_PHOTO_REPORT_SUCCESS = "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_USER_PHOTO_REPORT_SUCCESS";
    public static final String BROADCAST_RECEIVER_USER_PHOTO_REPORT_ERROR = "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_USER_PHOTO_REPORT_ERROR";

    public static final String BROADCAST_RECEIVER_ITEM_WILL_FIRST_SAVE = "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_ITEM_WILL_FIRST_SAVE";

    /**
     * Its suffix lacks the BROADCAST_RECEIVER_ prefix the others carry. It is still matched by
     * exact string in onReceive.
     */
    public static final String SYSTEM_LOCALE_CHANGED = "com.garralix.android.util.BroadcastManagerHelper.SYSTEM_LOCALE_CHANGED";

    public static final String BROADCAST_RECEIVER_REFRESH_LAST_OPENED_FAVORITES = "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_REFRESH_LAST_OPENED_FAVORITES";

    /**
     * Shared extra keys written by the trigger methods and read by onReceive. Several extras use
     * bare literal keys instead, such as "forumThreadId", "parentId" and "offlineId", and those
     * must match on both sides too.
     */
    public interface Extra {
        String AUTH_TOKEN_JSON = "Extra.AUTH_TOKEN_JSON";
        String UPDATE_CRAFT_ITEM_PAGE = "Extra.UPDATE_CRAFT_ITEM_PAGE";
        String CRAFT_ITEM_PUBLISHED = "Extra.CRAFT_ITEM_PUBLISHED";
        String CRAFT_ITEM_PERSONAL_FOLDER_IDS = "Extra.CRAFT_ITEM_PERSONAL_FOLDER_IDS";
        String CRAFT_ITEM_LANGUAGE_TAG = "Extra.CRAFT_ITEM_LANGUAGE_TAG";
        String CRAFT_ITEM_JSON = "Extra.CRAFT_ITEM_JSON";
        String CRAFT_ITEM_ROOT_ID = "Extra.CRAFT_ITEM_ROOT_ID";
        String CRAFT_ITEM_ID = "Extra.CRAFT_ITEM_ID";
        String OFFLINE_ID = "Extra.OFFLINE_ID";
        String USER_JSON = "Extra.USER_JSON";
        String MODES = "Extra.MODES";
    }


    /**
     * Sends through Context.sendBroadcast, not LocalBroadcastManager, so receivers registered
     * through registerReceiver here do not receive it. It carries no user stamp and no extras.
     */
    public static void sendLocalIntent(Context context, String intentActionName) {
        context = ContextUtils.getContextOrDefault(context);
        if (context != null) {
            Intent intent = new Intent(intentActionName);
            context.sendBroadcast(intent);
        }
    }

    /**
     * Sent with limitedByUser false, so it carries a "limitFrom" stamp. Receivers drop it if the
     * session user changes before delivery.
     */
    public static void triggerHomeRefresh(Context context) {
        IntentBuilder intentBuilder = new IntentBuilder(context);
        intentBuilder.withAction(BROADCAST_RECEIVER_HOME_SHOULD_REFRESH, false).send();
    }


    /**
     * Stamped under "limitFrom" like the home refresh, so delivery is tied to the sending user.
     */
    public static void triggerTopQueriesRefreshed(Context context) {
        IntentBuilder intentBuilder = new IntentBuilder(context);
        intentBuilder.withAction(BROADCAST_RECEIVER_TOP_QUERIES_REFRESHED, false).send();
    }

    public static void triggerTopQueriesShouldRefresh(Context context) {
        IntentBuilder intentBuilder = new IntentBuilder(context);
        intentBuilder.withAction(BROADCAST_RECEIVER_TOP_QUERIES_SHOULD_REFRESH, false).send();
    }

    /**
     * A null JSON returns before anything is built. The object travels as its toString under
     * "extras" and onReceive parses it back into a new JSONObject.
     */
    public static void triggerTopQueriesUpdated(Context context, JSONObject itemJson) {
        if(itemJson == null) {
            return;
        }
        IntentBuilder intentBuilder = new IntentBuilder(context);
        intentBuilder.withAction(BROADCAST_RECEIVER_TOP_QUERIES_UPDATED, false).putString("extras", itemJson.toString()).send();
    }

    /**
     * Sent with limitedByUser true, so the stamp goes under "from" and receivers do not filter it
     * by user.
     */
    public static void triggerCloseAllInfoNotifications(Context context) {
        IntentBuilder intentBuilder = new IntentBuilder(context);
        intentBuilder.withAction(BROADCAST_RECEIVER_CLOSE_ALL_INFO_NOTIFICATIONS, true).send();
    }

    public static void triggerCloseAllPmNotifications(Context context) {
        IntentBuilder intentBuilder = new IntentBuilder(context);
        intentBuilder.withAction(BROADCAST_RECEIVER_CLOSE_ALL_PM_NOTIFICATIONS, true).send();
    }

    /**
     * The type string travels under "type" and reaches onShowDraftTooltip unchanged, including
     * null.
     */
    public static void triggerShowDraftTooltip(Context context, String type) {
        IntentBuilder intentBuilder = new IntentBuilder(context);
        intentBuilder.withAction(BROADCAST_RECEIVER_SHOULD_SHOW_DRAFT_TOOLTIP, false).putString("type", type).send();
    }
    public static void triggerHideMainFragment(Context context) {
        IntentBuilder intentBuilder = new IntentBuilder(context);
        intentBuilder.withAction(BROADCAST_RECEIVER_NOTIFICATION_SHOULD_HIDE_MAIN_FRAGMENT, false).send();
    }
    /**
     * The flag is stored boxed under "hasChanged". onReceive reads it with a false default.
     */
    public static void triggerLanguageListUpdate(Context context, boolean hasChanged) {
        IntentBuilder intentBuilder = new IntentBuilder(context);
        intentBuilder.withAction(BROADCAST_RECEIVER_LANGUAGE_LIST_UPDATE, false).putBoolean("hasChanged", hasChanged).send();
    }

    /**
     * subjectJson is serialised with toString before the intent is sent, so a null subject throws
     * NullPointerException and nothing is broadcast.
     */
    public static void triggerToggleReaction(Context context, JSONObject subjectJson, String emojionePng, boolean isDeleted) {

        IntentBuilder intentBuilder = new IntentBuilder(context);
        intentBuilder.withAction(BROADCAST_RECEIVER_ON_TOGGLE_REACTION, false)
                .putString("subject", subjectJson.toString())
                .putString("emoji", emojionePng)
                .putBoolean("isDeleted", isDeleted)
                .send();
    }

    /**
     * Not filtered by user. The id is written as a String, which is the form onReceive reads back
     * with getStringExtra.
     */
    public static void triggerToggleFollow(Context context, String subjectType, String id, boolean following) {

        IntentBuilder intentBuilder = new IntentBuilder(context);
        intentBuilder.withAction(BROADCAST_RECEIVER_ON_TOGGLE_FOLLOW, true)
                .putString("id", id)
                .putString("subjectType", subjectType)
                .putBoolean("following", following)
                .send();
    }

    /**
     * Carries no extras. onUserCraftItemsSuccess receives no Intent either.
     */
    public static void triggerUserCraftItemsSuccess(Context context) {
        IntentBuilder intentBuilder = new IntentBuilder(context);
        intentBuilder.withAction(BROADCAST_RECEIVER_USER_CRAFT_ITEMS_SUCCESS, true).send();
    }

    /**
     * Stamped under "limitFrom", unlike the matching success trigger, which is sent unfiltered.
     */
    public static void triggerUserCraftItemsError(Context context, String errorMessage) {
        IntentBuilder intentBuilder = new IntentBuilder(context);
        intentBuilder.withAction(BROADCAST_RECEIVER_USER_CRAFT_ITEMS_ERROR, false).putString("errorMessage", errorMessage).send();
    }

    /**
     * A null comment sends nothing. Otherwise the comment travels as JSON text and onReceive
     * reparses it before calling onCommentCreate.
     */
    public static void triggerCommentCreate(Context context, long forumThreadId, JSONObject forumThreadComment) {
        if (forumThreadComment != null) {
            IntentBuilder intentBuilder = new IntentBuilder(context);
            intentBuilder.withAction(BROADCAST_RECEIVER_COMMENT_CREATE, false)
                    .putLong("forumThreadId", forumThreadId)
                    .putString("forumThreadComment", forumThreadComment.toString()).send();
        }
    }

    /**
     * Same layout as triggerCommentCreate; only the action differs, and it routes to
     * onCommentUpdate.
     */
    public static void triggerCommentUpdate(Context context, long forumThreadId, JSONObject forumThreadComment) {
        if (forumThreadComment != null) {
            IntentBuilder intentBuilder = new IntentBuilder(context);
            intentBuilder.withAction(BROADCAST_RECEIVER_COMMENT_UPDATE, false)
                    .putLong("forumThreadId", forumThreadId)
                    .putString("forumThreadComment", forumThreadComment.toString()).send();
        }
    }

    /**
     * Same layout as triggerCommentCreate; only the action differs, and it routes to
     * onCommentDelete.
     */
    public static void triggerCommentDelete(Context context, long forumThreadId, JSONObject forumThreadComment) {
        if (forumThreadComment != null) {
            IntentBuilder intentBuilder = new IntentBuilder(context);
            intentBuilder.withAction(BROADCAST_RECEIVER_COMMENT_DELETE, false)
                    .putLong("forumThreadId", forumThreadId)
                    .putString("forumThreadComment", forumThreadComment.toString()).send();
        }
    }

    /**
     * Not filtered by user and carries no extras.
     */
    public static void triggerReactionsManagerUpdated(Context context) {
        IntentBuilder intentBuilder = new IntentBuilder(context);
        intentBuilder.withAction(BROADCAST_RECEIVER_HAS_UPDATED_REACTIONS_MANAGER, true).send();
    }

    /**
     * The message goes under "error", which is the key the media-error branch reads.
     */
    public static void triggerMediaUploadError(Context context, long offlineId, String errorMessage) {
        IntentBuilder intentBuilder = new IntentBuilder(context);
        intentBuilder.withAction(BROADCAST_RECEIVER_MEDIA_UPLOAD_ERROR, false).putLong("offlineId", offlineId).putString("error", errorMessage).send();
    }

    /**
     * The parameters come in the order id, offlineId. Both are written, but onReceive passes only
     * offlineId to the hook; "id" stays in the intent.
     */
    public static void triggerMediaUploadSuccess(Context context, long id, long offlineId) {
        IntentBuilder intentBuilder = new IntentBuilder(context);
        intentBuilder.withAction(BROADCAST_RECEIVER_MEDIA_UPLOAD_SUCCESS, false).putLong("offlineId", offlineId).putLong("id", id).send();
    }

    /**
     * progress is stored boxed as an int under "progress". A missing value reads back as -1.
     */
    public static void triggerMediaProgress(Context context, long offlineId, int progress) {
        IntentBuilder intentBuilder = new IntentBuilder(context);
        intentBuilder.withAction(BROADCAST_RECEIVER_MEDIA_PROGRESS, false).putLong("offlineId", offlineId).putInteger("progress", progress).send();
    }

    public static void triggerUserUpdate(Context context) {
        IntentBuilder intentBuilder = new IntentBuilder(context);
        intentBuilder.withAction(BROADCAST_RECEIVER_USER_UPDATE, true).send();
    }

    /**
     * The count is written under "unreadCount". onReceive does not unpack it, so overriders read
     * it from the intent.
     */
    public static void triggerUnreadNotificationsCount(Context context, int unreadCount) {
        IntentBuilder intentBuilder = new IntentBuilder(context);
        intentBuilder.withAction(BROADCAST_RECEIVER_USER_UNREAD_NOTIFICATIONS_UPDATE_COUNT, true).putInteger("unreadCount", unreadCount).send();
    }

    public static void triggerUnreadNotifications(Context context) {
        IntentBuilder intentBuilder = new IntentBuilder(context);
        intentBuilder.withAction(BROADCAST_RECEIVER_USER_UNREAD_NOTIFICATIONS_UPDATE, true).send();
    }

    /**
     * Sends the update only when SessionManager.hasCraftItemId reports the id; otherwise no
     * broadcast is made.
     */
    public static void triggerUnreadForumThreadsIfChanged(Context context, long forumThreadId) {

        SessionManager.getInstance();
        boolean hasChanged = SessionManager.hasCraftItemId(forumThreadId);
        if(hasChanged) {
            triggerUnreadForumThreadsUpdate(context);
        }
    }

    /**
     * The id is added to SessionManager before the broadcast is built, so the update goes out only
     * after the session already holds it. The broadcast is sent every time.
     */
    public static void triggerForumThreadRead(final Context context, long forumThreadId) {

        SessionManager.getInstance();
        SessionManager.addCraftItemId(forumThreadId);
        triggerUnreadForumThreadsUpdate(context);
    }

    /**
     * Not filtered by user. This action is the first one onReceive checks.
     */
    public static void triggerUnreadForumThreadsUpdate(Context context) {
        IntentBuilder intentBuilder = new IntentBuilder(context);
        intentBuilder.withAction(BROADCAST_RECEIVER_UNREAD_FORUM_THREADS_UPDATE, true).send();
    }

    /**
     * Both strings go out as given and may be null at the receiver.
     */
    public static void triggerNotificationReceived(Context context, String collapseKey, String notificationType) {
        IntentBuilder intentBuilder = new IntentBuilder(context);
        intentBuilder.withAction(BROADCAST_RECEIVER_NOTIFICATION_RECEIVED, true).putString("collapseKey", collapseKey).putString("notificationType", notificationType).send();
    }

    /**
     * The id is the only extra. onReceive boxes it into the hook's Long parameter.
     */
    public static void triggerForumThreadDelete(Context context, long forumThreadId) {
        IntentBuilder intentBuilder = new IntentBuilder(context);
        intentBuilder.withAction(BROADCAST_RECEIVER_FORUM_THREAD_DELETE, true).putLong("forumThreadId", forumThreadId).send();
    }

    /**
     * forumThread is serialised with toString, so it must be non-null. The receiver passes only
     * the id to its hook.
     */
    public static void triggerForumThreadUpdate(Context context, long forumThreadId, JSONObject forumThread) {
        IntentBuilder intentBuilder = new IntentBuilder(context);
        intentBuilder.withAction(BROADCAST_RECEIVER_FORUM_THREAD_UPDATE, true).putLong("forumThreadId", forumThreadId).putString("forumThread", forumThread.toString()).send();
    }

    /**
     * The reaction result must be non-null because toString is called on it. The receiver parses
     * it back through CraftDataStore.parseJsonExtra.
     */
    public static void triggerForumThreadReaction(Context context, final long forumThreadId, JSONObject forumThreadReactionResult, String emoji) {

        IntentBuilder intentBuilder = new IntentBuilder(context);
        intentBuilder.withAction(BROADCAST_RECEIVER_FORUM_THREAD_REACTION, true)
                .putLong("forumThreadId", forumThreadId)
                .putString("forumThreadReactionResult", forumThreadReactionResult.toString())
                .putString("forumThreadReactionEmoji", emoji).send();
    }

    /**
     * The comment is a raw string written under the same key as the comment triggers. This action
     * routes to onForumComment, which unpacks nothing.
     */
    public static void triggerForumComment(final Context context, final long forumThreadId, String forumComment) {

        IntentBuilder intentBuilder = new IntentBuilder(context);
        intentBuilder.withAction(BROADCAST_RECEIVER_FORUM_COMMENT, true)
                .putLong("forumThreadId", forumThreadId)
                .putString("forumThreadComment", forumComment).send();
    }

    /**
     * Not filtered by user, so it reaches receivers even though the session user may already have
     * changed.
     */
    public static void triggerUserLogout(Context context) {
        IntentBuilder intentBuilder = new IntentBuilder(context);
        intentBuilder.withAction(BROADCAST_RECEIVER_USER_LOGOUT, true).send();
    }

    /**
     * A refresh is a collections update with action "refreshList", collection type 0 and no JSON
     * objects attached.
     */
    public static void triggerCollectionsRefresh(Context context) {

        triggerCollectionsUpdate(context, "refreshList", 0, null, null);
    }

    /**
     * The "action" extra is the caller's string and is separate from the intent's own action. The
     * optional objects are attached through CraftDataStore only when non-null. onReceive unpacks
     * none of these extras before calling onCollectionsUpdate.
     */
    public static void triggerCollectionsUpdate(Context context, String action, int collectionType, JSONObject collection, JSONObject craftItem) {
        IntentBuilder intentBuilder = new IntentBuilder(context);
        intentBuilder.withAction(BROADCAST_RECEIVER_COLLECTIONS_UPDATE, true).putInteger("collectionType", collectionType).putString("action", action);
        if (collection != null) {
            intentBuilder.putPayload(collection);
        }
        if (craftItem != null) {
            intentBuilder.putJsonObject(craftItem);
        }
        intentBuilder.send();
    }

    public static void triggerFollowingsUpdate(Context context) {
        IntentBuilder intentBuilder = new IntentBuilder(context);
        intentBuilder.withAction(BROADCAST_RECEIVER_FOLLOWINGS_UPDATE, true).send();
    }

    /**
     * A null context is logged and nothing is sent. json is dereferenced in that log line as well
     * as below, so it must be non-null.
     */
    public static void triggerItemPublished(Context context, JSONObject json) {
        if (context == null) {
            Log.e("craft", "context is null when triggerItemPublished " + json + " " + json.optLong("offlineId"));
            return;
        }
        IntentBuilder intentBuilder = new IntentBuilder(context);
        intentBuilder.withAction(BROADCAST_RECEIVER_ITEM_PUBLISHED, true)
                .putLong(Extra.CRAFT_ITEM_ID, json.optLong("id"))
                .putLong(Extra.CRAFT_ITEM_ROOT_ID, json.optLong("rootId"))
                .putString(Extra.CRAFT_ITEM_LANGUAGE_TAG, json.optString("languageTag"));
        // Example: with offlineId 12 in the JSON, OFFLINE_ID is 12. With 0 or no offlineId, the
        // extra is left out and the receiver sees -1.
        if (json.optLong("offlineId", 0) > 0) {
            intentBuilder.putLong(Extra.OFFLINE_ID, json.optLong("offlineId"));
        }

        // Written only for a non-empty array, as its JSON text. An empty or missing array leaves
        // the key absent.
        JSONArray personalFolderIds = json.optJSONArray("personalFolderIds");
        if (personalFolderIds != null && personalFolderIds.length() > 0) {
            intentBuilder.putString(Extra.CRAFT_ITEM_PERSONAL_FOLDER_IDS, personalFolderIds.toString());
        }

        intentBuilder.send();
    }

    /**
     * Uses true for canUpdateCraftItemPage, the value written under Extra.UPDATE_CRAFT_ITEM_PAGE.
     */
    public static void triggerItemUpdate(Context context, JSONObject json, long parentOfflineId) {
        triggerItemUpdateDetailed(context, json, parentOfflineId, true);
    }

    /**
     * Returns after logging when context or json is null, so neither null reaches IntentBuilder.
     * Most extras here, including the full JSON, "modes", "lastUpdated" and "parentRootId", are
     * not unpacked by onReceive; they stay in the intent for overriders.
     */
    public static void triggerItemUpdateDetailed(Context context, JSONObject json, long parentOfflineId, boolean canUpdateCraftItemPage) {
        if (context == null || json == null) {
            Log.e("craft", "context is null when triggerItemUpdate " + json + " " + parentOfflineId);
            return;
        }

        IntentBuilder intentBuilder = new IntentBuilder(context);
        // Extra.OFFLINE_ID is filled from the parentOfflineId argument, not from the JSON. Missing
        // parentId and parentRootId in the JSON become 0.
        intentBuilder.withAction(BROADCAST_RECEIVER_ITEM_UPDATE, true)
                .putLong(Extra.OFFLINE_ID, parentOfflineId)
                .putString(Extra.CRAFT_ITEM_JSON, json.toString())
                .putLong(Extra.CRAFT_ITEM_ID, json.optLong("id"))
                .putLong(Extra.CRAFT_ITEM_ROOT_ID, json.optLong("rootId"))
                .putString(Extra.CRAFT_ITEM_LANGUAGE_TAG, json.optString("languageTag"))
                .putLong("parentId", json.optLong("parentId", 0))
                .putLong("parentRootId", json.optLong("parentRootId", 0))
                .putInteger("modes", json.optInt("modes", 0))
                .putBoolean(Extra.UPDATE_CRAFT_ITEM_PAGE, canUpdateCraftItemPage)
                .putLong("lastUpdated", json.optLong("lastUpdated"));

        // Written only for a non-empty array, as its JSON text. An empty or missing array leaves
        // the key absent.
        JSONArray personalFolderIds = json.optJSONArray("personalFolderIds");
        if (personalFolderIds != null && personalFolderIds.length() > 0) {
            intentBuilder.putString(Extra.CRAFT_ITEM_PERSONAL_FOLDER_IDS, personalFolderIds.toString());
        }

        intentBuilder.send();
    }

    /**
     * Both JSON strings travel as they are under Extra keys. onUserAuthenticated gets them only
     * through the intent.
     */
    public static void triggerUserAuthenticated(Context context, String currentUserJson, String authTokenJson) {
        IntentBuilder intentBuilder = new IntentBuilder(context);
        intentBuilder.withAction(BROADCAST_RECEIVER_USER_AUTHENTICATED, true)
                .putString(Extra.USER_JSON, currentUserJson)
                .putString(Extra.AUTH_TOKEN_JSON, authTokenJson).send();
    }

    /**
     * Uses -1 for the offline id, the same value onReceive uses when that extra is missing.
     */
    public static void triggerItemDelete(Context context, long id, long rootId,
                                         boolean published, long parentRootId) {
        triggerItemDeleteDetailed(context, id, rootId, -1, published, parentRootId);
    }

    /**
     * Delete broadcasts are built only through sendItemBroadcast, so every delete carries the same
     * five extras.
     */
    public static void triggerItemDeleteDetailed(Context context, long id, long rootId, long parentOfflineId,
                                                 boolean published, long parentRootId) {
        BroadcastManagerHelper.sendItemBroadcast(context, BROADCAST_RECEIVER_ITEM_DELETE,
                id, rootId, parentOfflineId, published, parentRootId);
    }

    /**
     * Not filtered by user. name is the action string, and in this file only the delete action is
     * passed. The published flag travels under Extra.CRAFT_ITEM_PUBLISHED and reaches onItemDelete
     * as canSync.
     */
    private static void sendItemBroadcast(Context context, final String name,
                                          long id, long rootId, long parentOfflineId, boolean published, long parentRootId) {
        IntentBuilder intentBuilder = new IntentBuilder(context);
        intentBuilder.withAction(name, true)
                .putLong(Extra.OFFLINE_ID, parentOfflineId)
                .putLong(Extra.CRAFT_ITEM_ID, id)
                .putLong(Extra.CRAFT_ITEM_ROOT_ID, rootId)
                .putBoolean(Extra.CRAFT_ITEM_PUBLISHED, published)
                .putLong("parentRootId", parentRootId)
                .send();
    }

    /**
     * Both values are written under Extra keys. onReceive reads them with 0 as the default.
     */
    public static void triggerItemWillFirstSave(Context context, long offlineId, int modes) {
        IntentBuilder intentBuilder = new IntentBuilder(context);
        intentBuilder.withAction(BROADCAST_RECEIVER_ITEM_WILL_FIRST_SAVE, true)
                .putLong(Extra.OFFLINE_ID, offlineId)
                .putInteger(Extra.MODES, modes).send();

    }

    /**
     * Adds each action to one IntentFilter and registers it with the activity's
     * LocalBroadcastManager. With no actions, the filter lists none and no broadcast is delivered.
     * Any Throwable, whether from building the filter or registering, is swallowed, so a failed
     * registration leaves the receiver silently unregistered.
     */
    public static void registerReceiver(Activity activity, BroadcastReceiver receiver, final String ... actions) {
        try {
            IntentFilter filter = new IntentFilter();
            for (String action : actions) {
                filter.addAction(action);
            }
            LocalBroadcastManager.getInstance(activity).registerReceiver(receiver, filter);
        } catch (Throwable e) {
            // ignored
        }
    }

    /**
     * A null receiver is skipped. Any Throwable from unregistering is swallowed, so this never
     * throws to the caller.
     */
    public static void unregisterReceiver(Activity activity, BroadcastReceiver receiver) {
        if(receiver != null) {
            try {
                LocalBroadcastManager.getInstance(activity).unregisterReceiver(receiver);

            } catch (Throwable e) {
                // ignored
            }
        }
    }

    /**
     * Delegates to unregisterReceiver with the same arguments, so it has the same null handling
     * and silent failures.
     */
    public static void detachReceiver(final Activity activity, final BroadcastReceiver receiver) {

        BroadcastManagerHelper.unregisterReceiver(activity, receiver);
    }
}
