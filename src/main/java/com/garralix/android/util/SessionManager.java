/*
 * Keeps the signed-in user's session and many device-local settings in one SharedPreferences file
 * named "session_preferences", reached through a singleton that is created on first use. Most
 * getters read a value or JSON string from those preferences, parse it once and keep the result in
 * a field so later calls reuse it. Setters update that cache and write back with apply, with
 * commit, or on CraftApplication.singleExecutor. Offline items are held in four linked maps that
 * loadOfflineItems builds together, that putOfflineItem and the remove methods keep consistent,
 * and that are saved as one JSON array. Logout removes the stored credentials and resets the
 * cached user state along with many other caches.
 */
package com.garralix.android.util;

import android.app.backup.BackupManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.TextUtils;

import androidx.core.util.Pair;

import com.garralix.android.CraftApplication;
import com.garralix.android.SharedObjects;
import com.garralix.android.activities.CommunityActivity;
import com.garralix.android.activities.HomeActivity;
import com.garralix.android.common.JsonResponseUtils;
import com.garralix.android.common.i18n.LocaleInfo;
import com.garralix.android.receivers.CraftAuthIntentReceiver;
import com.garralix.android.services.ApiService;
import com.garralix.android.services.AppIndexingService;
import com.garralix.android.util.cache.CacheManager;
import com.garralix.android.util.cache.FolderCache;
import com.garralix.android.views.AvatarItem;
import com.google.firebase.auth.FirebaseAuth;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static fields hold caches shared by every caller; only prefs, context and currentUser belong to
 * the one instance.
 */
public class SessionManager {
	/**
	 * Upper bound on the number of entries saveClipboardHistory writes.
	 */
	private static final int MAX_CLIPBOARD_SIZE = 50;
	/**
	 * Volatile so the unlocked first check in getInstance sees a fully constructed object.
	 */
	private static volatile SessionManager instance;
	/**
	 * Parallel with searchHistoryItems: index i there is the JSON form of the query at index i
	 * here, and addSearchQuery keeps the two in step.
	 */
	private static List<String> searchHistory;
	private static List<JSONObject> searchHistoryItems;
	private static List<JSONObject> pendingDeleteMediaFiles;
	private static List<JSONObject> offlineCollections;
	private static ArrayList<String> clipboardHistory;
	public static HashSet<Long> pendingCraftItemIds = new HashSet<>();
	/**
	 * In memory only; nothing here persists it, so it starts empty in each process.
	 */
	private static final Set<Long> craftItemIds = new HashSet<>();
	/**
	 * Maps a collection id to its name and media list, as filled by cacheMediaList; in memory
	 * only.
	 */
	private static final Map<Long, Pair<String, List<AvatarItem>>> cachedMediaLists = new HashMap<>();
	/**
	 * Guarded by its own lock in the add and remove methods.
	 */
	private static final Set<Long> pendingLongIds = new HashSet<>();
	/**
	 * Language parts of the user's locales; getLanguageCodes rebuilds them after setLocales sets
	 * this to null.
	 */
	private static Set<String> localeCodes;
	/**
	 * Offline items keyed by "offlineId"; this and the next three maps stay null until
	 * loadOfflineItems fills them together.
	 */
	private static LinkedHashMap<Long, JSONObject> offlineItems = null;
	/**
	 * Items with a positive "id", keyed by that id; getItemsByRemoteId returns this map.
	 */
	private static LinkedHashMap<Long, JSONObject> syncedItems = null;
	/**
	 * Items without a positive "id" whose mode CraftItemUtils2.isModeEnabled accepts, keyed by
	 * "offlineId".
	 */
	private static LinkedHashMap<Long, JSONObject> localOnlyItems = null;
	/**
	 * Every item without a positive "id", keyed by "offlineId"; its size is getUnsyncedCount.
	 */
	private static LinkedHashMap<Long, JSONObject> unsyncedItems = null;
	private static LinkedHashMap<Long, JSONObject> itemsByRemoteId = null;
	/**
	 * Holds values returned or written by getBooleanPref and setBooleanPref.
	 */
	private static HashMap<String, Boolean> booleanPrefCache = new HashMap<>();
	/**
	 * The user's "diet" field, filled by getDiet and cleared on logout.
	 */
	private static String dietCache = null;

	/**
	 * Read lazily from the "user" preference; saveUser refills this object in place instead of
	 * replacing it.
	 */
	JSONObject currentUser;
	private SharedPreferences prefs;
	private final Context context;
	/**
	 * Cached "token" of the stored auth token, shared by all callers and cleared on logout.
	 */
	public static String accessToken;

	/**
	 * Memory copy of the "device_id" preference, filled by getDeviceId.
	 */
	static String deviceId = null;
	/**
	 * Top searches for the current locale, kept both as the stored array and as its object list.
	 */
	static JSONArray topSearchesArray = null;
	static ArrayList<JSONObject> topSearches = null;
	/**
	 * Cached result of isSuperUser; null means it has not been computed yet.
	 */
	static Boolean superUserFlag;
    /**
     * Per-thread preferences keyed by the thread id string; loaded by getForumThreadPreferences
     * and saved as a whole.
     */
    static JSONObject forumThreadPreferences;
	/**
	 * Labels waiting to be followed, saved under "pending_follow_queries"; methods that change the
	 * list lock on the list itself.
	 */
	public static ArrayList<String> pendingFollowQueries;
	/**
	 * Ids of stories the user has opened, in insertion order, saved under "opened_stories_ids".
	 */
	public static LinkedHashSet<Long> openedStoryIds;

	/**
	 * Keeps per-job counters in a JSON array of {"id", "c"} under "jobs_count" and returns the new
	 * count. It is synchronized on the instance so two read-modify-write cycles cannot interleave.
	 * Example: stored c is 2 and changeCount is -2, so the sum 0 goes into changeCount, the entry
	 * is removed and 0 is returned. A job that is not found is appended when the change is
	 * positive; with a zero or negative change nothing is stored and changeCount comes back
	 * unchanged. Any exception is logged and the value reached so far is returned.
	 */
	public synchronized int adjustJobCount(String jobId, int changeCount) {
		try {
			JSONArray jobs = new JSONArray(prefs.getString("jobs_count", "[]"));
			int size = jobs.length();
			int index = 0;
			boolean found = false;
			for (; index < size; index++) {
				JSONObject job = jobs.optJSONObject(index);
				// The assignment records the match, and break leaves index on the matching entry
				// for the removal below.
				if (found = jobId.equals(job.optString("id"))) {
					int count = job.optInt("c", 0) + changeCount;
					// changeCount now holds the new total, so the checks below and the return use
					// it.
					job.put("c", changeCount = count);
					break;
				}
			}
			if (found && changeCount <= 0) jobs = JsonResponseUtils.removeElement(index, jobs);
			else if (!found && changeCount > 0) {
				JSONObject job = new JSONObject();
				job.put("id", jobId);
				job.put("c", changeCount);
				jobs.put(job);
			}
			// commit writes synchronously, so the next call reads this array.
			prefs.edit().putString("jobs_count", jobs.toString()).commit();
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
		return changeCount;
	}

	/**
	 * Double-checked locking: the common path returns without taking the class lock, and the lock
	 * lets only one thread build the instance from the application context.
	 */
	public static SessionManager getInstance() {
		if (instance != null) return instance;
		synchronized (SessionManager.class) {
			if (instance == null) {
				CraftApplication context = CraftApplication.requireInstance();
				if (context == null) throw new NullPointerException("Can't get Session instance - context is null");
				instance = new SessionManager(context);
			}
		}
		return instance;
	}

	/**
	 * In debug mode a test account is signed in as soon as the singleton is built.
	 */
	private SessionManager(Context context) {
		this.context = context;
		this.prefs = context.getSharedPreferences("session_preferences", Context.MODE_PRIVATE);
        if(AppFlags.debugMode) {
            loginTestAccount();
        }
	}

	/**
	 * Debug only. Picks one of three canned login responses by form factor (tablet in portrait,
	 * other tablet, phone) and saves its user and token the way a real login would.
	 */
	public void loginTestAccount() {
        if(!AppFlags.debugMode) return;

		if(DeviceUtils.isTabletPortrait(CraftApplication.requireInstance())) {
			try {
				JSONObject response = new JSONObject("{\"result\":{\"user\":{\"email\":\"tester2@mail.example\",\"unreadPrivateMessageCount\":0,\"preferedLanguageTag\":\"en-US\",\"followersCount\":0,\"followingCount\":0,\"reactionCount\":0,\"id\":279197,\"name\":\"Test User\",\"username\":\"tester2\",\"created\":1508372950000,\"publishedItemCount\":0,\"type\":\"user\",\"url\":\"/@tester2\"},\"authToken\":{\"token\":\"AUTH_TOKEN_PLACEHOLDER\",\"userId\":279197,\"roles\":2,\"created\":1508372960946,\"lastUsed\":1508372960946}},\"success\":true}").optJSONObject("result");
				saveUserAndToken(response.optJSONObject("user"), response.optJSONObject("authToken"));
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}
		} else if (DeviceUtils.isTablet(CraftApplication.requireInstance())) {
			try {
				JSONObject response = new JSONObject("{\"result\":{\"user\":{\"email\":\"tester1@mail.example\",\"unreadPrivateMessageCount\":0,\"avatarMediaId\":6108263,\"preferedLanguageTag\":\"en-US\",\"followersCount\":0,\"followingCount\":0,\"reactionCount\":0,\"id\":279191,\"name\":\"Test User\",\"username\":\"tester1\",\"location\":\"\",\"about\":\"\",\"created\":1508372665000,\"avatarUrl\":\"https://img.media.example/m/i/6108263\",\"publishedItemCount\":0,\"type\":\"user\",\"url\":\"/@tester1\"},\"authToken\":{\"token\":\"AUTH_TOKEN_PLACEHOLDER\",\"userId\":279191,\"roles\":2,\"created\":1508372744731,\"lastUsed\":1508372744731}},\"success\":true}").optJSONObject("result");
				saveUserAndToken(response.optJSONObject("user"), response.optJSONObject("authToken"));
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}
		} else {
			try {
				JSONObject response = new JSONObject("{\"result\":{\"user\":{\"email\":\"screenshots@mail.example\",\"unreadPrivateMessageCount\":0,\"avatarMediaId\":6102685,\"preferedLanguageTag\":\"pt-BR\",\"followersCount\":0,\"followingCount\":4,\"reactionCount\":0,\"id\":279060,\"name\":\"Test User\",\"username\":\"tester\",\"location\":\"San Francisco\",\"about\":\"\",\"created\":1508361699000,\"avatarUrl\":\"https://img.media.example/m/i/6102685\",\"publishedItemCount\":0,\"type\":\"user\",\"url\":\"/@tester\"},\"authToken\":{\"token\":\"AUTH_TOKEN_PLACEHOLDER\",\"userId\":279060,\"roles\":2,\"created\":1508361960264,\"lastUsed\":1508361960264}},\"success\":true}").optJSONObject("result");
				saveUserAndToken(response.optJSONObject("user"), response.optJSONObject("authToken"));
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}
		}
	}

	/**
	 * A null token is ignored, so any token already stored stays.
	 */
	public void saveAuthToken(JSONObject token) {
		if (token == null) return;
		prefs.edit().putString("auth_token", token.toString()).apply();
	}

	public JSONObject getAuthToken() {
		return readJsonObject("auth_token");
	}

	/**
	 * Returns the static accessToken when it is set; otherwise reads "token" from the stored auth
	 * token and caches it. The result is null when nothing is stored or the stored object has no
	 * "token", and isLoggedIn depends on that.
	 */
	public String getToken() {
		String token = accessToken;
		if (token != null) return token;
		JSONObject authToken = getAuthToken();
		if (authToken == null) return null;
		token = authToken.optString("token", null);
		// The cache is filled only if another thread has not set it in the meantime.
		if (accessToken == null) accessToken = token;
		return accessToken;
	}

	/**
	 * Reads the stored user once into currentUser. Taking the object's lock waits out a saveUser
	 * that is refilling it. The result is null when no user is stored or the stored value fails to
	 * parse.
	 */
	public JSONObject getUser() {
		if (currentUser==null) currentUser=readJsonObject("user");
        JSONObject user = currentUser;
        if(user != null) {
            synchronized (user) {
                return currentUser;
            }
        }
        return null;
	}

	/**
	 * True only when the user object has "isAdmin" set to true; false when there is no user.
	 */
	public boolean isAdmin() {
		if (getUser() != null) {
			boolean isAdmin = getUser().optBoolean("isAdmin", false);
			if (isAdmin) return isAdmin;
		}
		return false;
	}

	public String getUsername() {
		if (getUser() != null) return getUser().optString("username", "");
		return "";
	}

	/**
	 * Empty string when there is no user; "-1" when the user has no "id".
	 */
	public String getUserIdString() {
		if (getUser() == null) return "";
		return String.valueOf(getUser().optLong("id", -1));
	}

	/**
	 * 0 when there is no user but -1 for a user without "id", so callers can tell the two cases
	 * apart.
	 */
	public long getUserId() {
		if (getUser() == null) return 0;
		return getUser().optLong("id", -1);
	}

	/**
	 * Computed once from getUserId and kept until logout sets the flag back to null.
	 */
	public boolean isSuperUser() {
		if (superUserFlag == null) superUserFlag = getUserId() == 5624;
		return superUserFlag;
	}

	/**
	 * getUser() runs first so that a stored user is loaded. The existing object is then cleared
	 * and refilled in place, so references handed out earlier stay valid and see the new fields.
	 * The cached object itself (changed by a caller) is only stored, not cleared into itself.
	 */
	public void saveUser(JSONObject user) {
		if (user == null) return;
		getUser();
		synchronized (user) {
			// apply writes in the background, while currentUser is updated at once so readers do
			// not wait for the write.
			prefs.edit().putString("user", user.toString()).apply();
			if (this.currentUser != null && this.currentUser != user) {
				synchronized (this.currentUser) {
					JsonResponseUtils.clearKeys(this.currentUser);
					JsonResponseUtils.copyFields(user, this.currentUser);
				}
			} else this.currentUser = user;
		}
	}

	/**
	 * Serializes the whole static preferences object on the single executor. The object must
	 * already be loaded; setLastCommentedAt reaches it through getForumThreadPreference first.
	 */
	public void saveForumThreadPreferences() {
		CraftApplication.singleExecutor.execute(new Runnable() {
			@Override
			public void run() {
				prefs.edit().putString("forum_thread_preferences", forumThreadPreferences.toString()).commit();
			}
		});
	}

	/**
	 * Loads once from "forum_thread_preferences"; a parse error leaves an empty object, so callers
	 * never get null.
	 */
	public JSONObject getForumThreadPreferences() {
		if (forumThreadPreferences == null) {
			try {
				forumThreadPreferences = new JSONObject(prefs.getString("forum_thread_preferences", "{}"));
			} catch (JSONException e) {
				e.printStackTrace();
				forumThreadPreferences = new JSONObject();
			}
		}
		return forumThreadPreferences;
	}

	/**
	 * With returnEmpty, a missing thread entry is created and attached to the shared object, but
	 * it is saved only when saveForumThreadPreferences runs. Without returnEmpty, a missing entry
	 * gives null.
	 */
	public JSONObject getForumThreadPreference(Long threadId, boolean returnEmpty) {
		JSONObject preferences = getForumThreadPreferences();
		JSONObject threadPreferences = preferences.optJSONObject(threadId.toString());
		if (returnEmpty && threadPreferences == null) {
			threadPreferences = new JSONObject();
			try {
				getForumThreadPreferences().put(threadId.toString(), threadPreferences);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return threadPreferences;
	}

	/**
	 * Keeps only the newest comment time. Example: with 100 stored, a lastComment of 90 returns
	 * early, while 100 or 120 is written under "lc" and saved. A thread without an entry reads -1,
	 * so any non-negative time is written.
	 */
	public void setLastCommentedAt(Long threadId, long lastComment) {
		long current = getLastCommentedAt(threadId);
		try {
			if (current > lastComment) return;
			JSONObject jLastComment = getForumThreadPreference(threadId, true);
			jLastComment.put("lc", lastComment);
			saveForumThreadPreferences();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public long getLastCommentedAt(Long threadId) {
		JSONObject preferences = getForumThreadPreference(threadId, false);
		// -1 for an unknown thread; an entry without "lc" reads 0.
		return preferences == null ? -1 : preferences.optLong("lc");
	}

	public LocaleInfo getCurrentLocale() {
		return LocaleInfo.getDefault();
	}

	/**
	 * In debug mode this is the current locale alone, and the stored list is ignored.
	 */
	public String getLocaleListString() {
		if (AppFlags.debugMode) return getCurrentLocale().toString();
		return prefs.getString("locale_list", null);
	}

	/**
	 * Debug mode gives only the current locale. Otherwise the stored list is split on ";", and
	 * String.split drops the trailing empty piece, so "en-US;pt-BR;" yields two tags. Tags
	 * LocaleInfo cannot parse are skipped, and a missing list gives an empty set.
	 */
	public Set<LocaleInfo> getLocales() {
		Set<LocaleInfo> locales = new LinkedHashSet<>();
		boolean useDefault = AppFlags.debugMode;
		if (useDefault) locales.add(getCurrentLocale());
		else {
			String localeList = getLocaleListString();
			if (localeList == null) return locales;
			for (String tag : localeList.split(";")) {
				LocaleInfo locale = LocaleInfo.forLanguageTag(tag);
				if (locale != null) locales.add(locale);
			}
		}
		return locales;
	}

	/**
	 * Null or empty input changes nothing. Each locale is written followed by ";", the form
	 * getLocales splits; debug mode writes just the current locale's tag.
	 */
	public void setLocales(Set<LocaleInfo> locales) {
		if (locales != null && !locales.isEmpty()) {
			StringBuilder result = new StringBuilder();
			boolean useDefault = AppFlags.debugMode;
			if (useDefault) result.append(getCurrentLocale().getLanguageTag());
			else {
				for (LocaleInfo locale : locales) {
					if (locale != null) {
						try {
							result.append(locale.toString()).append(";");
						} catch (Exception ex) {
							ErrorLogger.log(ex);
						}
					}
				}
			}
			// Cleared so getLanguageCodes rebuilds from the new list.
			localeCodes = null;
			prefs.edit().putString("locale_list", result.toString()).apply();
		}
	}

	/**
	 * Logged in means a token exists in memory or in preferences; the user object is not checked.
	 */
	public boolean isLoggedIn() {
		return getToken() != null;
	}

	/**
	 * Saves the user first, then the token; each save ignores a null argument.
	 */
	public void saveUserAndToken(JSONObject user, JSONObject token) {
		saveUser(user);
		saveAuthToken(token);
	}

	/**
	 * Clears the stored credentials without sending logout broadcasts.
	 */
	public boolean logout(Context context) {
		return logout(context, false);
	}

	/**
	 * Removes the token, push token and user with a synchronous commit and returns whether that
	 * commit succeeded; the cleanup after it does not change the result. With postLogout and a
	 * context, the logout is broadcast to receivers first. Each group of cache resets has its own
	 * try, so a failure is logged and later groups still run, though it skips the rest of its own
	 * group.
	 */
	public boolean logout(Context context, boolean postLogout) {
		boolean removed = prefs.edit().remove("auth_token").remove("push_token").remove("user").commit();
		if (postLogout && context != null) {
			CraftAuthIntentReceiver.sendLogout(context);
			BroadcastManagerHelper.triggerUserLogout(context);
		}
		CraftApplication app = CraftApplication.requireInstance();
		// Where analytics is on by default, onboarding shows again for the next user.
		if (app.getConfiguration().isAnalyticsDefault()) {
			setSeenOnboarding(false);
		}
		try {
			CollectionCache.resetState();
			FolderCache.getInstance().clear();
			ReactionManager.clearCache();
			FollowManager.clearFollows();
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
		try {
			io.branch.referral.Branch.getInstance().logout();
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
		try {
			AnalyticsHelper.resetSession();
			CacheManager.getInstance().clear();
			AppStateCache.indexFile().clear();
			ApiService.resetSyncFlags();
			signOutExternalAccounts();
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
		// In-memory copies are dropped so the next getters read the now-cleared preferences.
		accessToken = null;
		superUserFlag = null;
		dietCache = null;
		currentUser = null;
		if (context != null) BroadcastManagerHelper.triggerCollectionsRefresh(context);
		try {
			AppIndexingService.removeAll();
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
		try {
			// Tells the Android backup service that preferences changed, except in debug mode.
			if (!AppFlags.debugMode && context != null) BackupManager.dataChanged(context.getPackageName());
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
		return removed;
	}


	/**
	 * Null when the key is absent or its value is not a JSON object; parse errors are logged.
	 */
	private JSONObject readJsonObject(String key) {
		String json = prefs.getString(key, null);
		if (json == null) return null;
		JSONObject object = null;
		try {
			object = new JSONObject(json);
		} catch (JSONException ex) {
			ErrorLogger.log(ex);
		}
		return object;
	}

	/**
	 * An absent key parses as an empty array; a value that fails to parse gives null, which
	 * getClipboardHistory checks for.
	 */
	private JSONArray readJsonArray(String key) {
		String json = prefs.getString(key, "[]");
		JSONArray array = null;
		try {
			array = new JSONArray(json);
		} catch (JSONException ex) {
			ErrorLogger.log(ex);
		}
		return array;
	}

	/**
	 * Logs out with broadcasts, then opens the home screen after 2000 ms. new Handler() binds to
	 * the calling thread's Looper, so this must run on a thread that has one, such as the main
	 * thread.
	 */
	public static void logoutAndRestart(Context context) {
		SessionManager sessionManager = getInstance();
		sessionManager.logout(context, true);
		BroadcastManagerHelper.triggerUserLogout(context);

		// Should redirect the user to the home after logging out
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				HomeActivity.start(context, false, false, null);
			}
		}, 2000);

		// Sets the flag that shouldShowSearchSplash returns, so a user who signs in again sees the
		// splash.
		sessionManager.setSearchSplashOpened(true);
		CommunityActivity.communityData=null;
	}

	/**
	 * Empty tokens are ignored, leaving any stored token in place.
	 */
	public void setPushToken(String pushToken) {
		if (TextUtils.isEmpty(pushToken)) return;
		prefs.edit().putString("push_token", pushToken).apply();
	}

	public String getPushToken() {
		return prefs.getString("push_token", null);
	}

	/**
	 * Checks only whether the key is present; logout removes it.
	 */
	public boolean hasPushToken() {
		return prefs.contains("push_token");
	}

	/**
	 * Writes the static field through this. savePref skips empty ids, so an empty id lives only in
	 * memory.
	 */
	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
		savePref("device_id", deviceId);
	}

	/**
	 * Tries memory first, then the stored id, then DeviceUtils; a newly made id is stored so later
	 * runs reuse it.
	 */
	public String getDeviceId(Context context) {
		if (deviceId == null) {
			deviceId = getPref("device_id");
			if (TextUtils.isEmpty(deviceId)) {
				deviceId = DeviceUtils.getDeviceId(context);
				setDeviceId(deviceId);
			}
		}
		return deviceId;
	}

	/**
	 * Null or empty values are not written.
	 */
	private void savePref(String key, String value) {
		if (TextUtils.isEmpty(value)) return;
		prefs.edit().putString(key, value).apply();
	}

	private String getPref(String key) {
		return prefs.getString(key, null);
	}

	public static void addCraftItemId(Long id) {
		craftItemIds.add(id);
	}

	public static boolean hasCraftItemId(Long id) {
		return craftItemIds.contains(id);
	}

	/**
	 * Records the subject's id only when the subject's "type" is "craft_item"; a subject without
	 * an id is recorded as 0.
	 */
	public static void rememberCraftItemSubject(JSONObject craftItem) {
		if(craftItem == null || !craftItem.has("subject")) return;

		JSONObject subject = craftItem.optJSONObject("subject");

		if(subject != null && "craft_item".equals(subject.optString("type"))) {
			addCraftItemId(subject.optLong("id"));
		}
	}

	/**
	 * Replaces any list already cached for the same collection id.
	 */
	public static void cacheMediaList(long collectionId, String name, List<AvatarItem> mediaList) {
		cachedMediaLists.put(collectionId, Pair.create(name, mediaList));
	}

	public static Pair<String, List<AvatarItem>> getCachedMediaList(long collectionId) {
		return cachedMediaLists.get(collectionId);
	}

	public static void addPendingLongId(long id) {
		synchronized (pendingLongIds) {
			pendingLongIds.add(id);
		}
	}

	/**
	 * Returns whether the id was present; the check and the removal both happen under the set's
	 * lock.
	 */
	public static boolean removePendingLongId(long id) {
		synchronized (pendingLongIds) {
			boolean removed = pendingLongIds.contains(id);
			if (removed) pendingLongIds.remove(id);
			return removed;
		}
	}

	/**
	 * Writes every offline item as one JSON array under "offline_items", from which
	 * loadOfflineItems rebuilds all four maps.
	 */
	private synchronized void saveOfflineItems() {
		prefs.edit().putString("offline_items", JsonResponseUtils.toJsonArray(getOfflineItems().values()).toString()).apply();
	}

	/**
	 * Items that CraftItemUtils2 reports as deleted are ignored. The item goes into the offline
	 * map under "offlineId" (-1 when missing). Without a positive "id" it is also added to the
	 * unsynced map, and to the local-only map when its mode is enabled; with a positive "id" it is
	 * taken out of both. Example: {offlineId 7, id 0} lands in the unsynced map, and saved again
	 * as {offlineId 7, id 55} it leaves that map and goes into the remote-id map under 55. The
	 * full list is then saved.
	 */
	public void putOfflineItem(JSONObject item) {
		if(CraftItemUtils2.isDeleted(item)) return;
		long offlineId = item.optLong("offlineId", -1);
		long remoteId = item.optLong("id", -1);
		synchronized (getOfflineItems()) {
			getOfflineItems().put(offlineId, item);
		}
		if (remoteId <= 0) {
			if(CraftItemUtils2.isModeEnabled(item)) {
				synchronized (getLocalOnlyItems()) {
					getLocalOnlyItems().put(offlineId, item);
				}
			}
			synchronized (getUnsyncedItems()) {
				getUnsyncedItems().put(offlineId, item);
			}
		} else {
			synchronized (getLocalOnlyItems()) {
				getLocalOnlyItems().remove(offlineId);
			}
			synchronized (getUnsyncedItems()) {
				getUnsyncedItems().remove(offlineId);
			}
		}
		long itemId = item.optLong("id", -1);
		if (itemId > -1) synchronized (getItemsByRemoteId()) {
			getItemsByRemoteId().put(itemId, item);
		}
		saveOfflineItems();
	}

	/**
	 * An item without "offlineId" looks up -1.
	 */
	public void removeOfflineItem(JSONObject item) {
		if (item == null) return;
		long offlineId = item.optLong("offlineId", -1);
		removeOfflineItemById(offlineId);
	}

	/**
	 * Finds the item through the remote-id map, drops it from all four maps, then saves. Ids of
	 * zero or less and unknown ids change nothing.
	 */
	public void removeItemByRemoteId(long remoteId) {
		if (remoteId <= 0) return;

		JSONObject item = getItemByRemoteId(remoteId);
		if(item != null) {
			long offlineId = item.optLong("offlineId");
			getOfflineItems().remove(offlineId);
			getLocalOnlyItems().remove(offlineId);
			getUnsyncedItems().remove(offlineId);
			getItemsByRemoteId().remove(remoteId);
			saveOfflineItems();
		}
	}

	/**
	 * Drops the item from every map it can be in, touching the remote-id map only when the item
	 * has a positive "id". Unknown ids change nothing and nothing is saved.
	 */
	public void removeOfflineItemById(long offlineId) {
		JSONObject item = getOfflineItem(offlineId);

		if (item != null) {
			getOfflineItems().remove(offlineId);
			getLocalOnlyItems().remove(offlineId);
			getUnsyncedItems().remove(offlineId);

			long id = item.optLong("id");
			if (id > 0) {
				getItemsByRemoteId().remove(id);
			}
			saveOfflineItems();
		}
	}

	public JSONObject getOfflineItem(long id) {
		return getOfflineItems().get(id);
	}

	public JSONObject getItemByRemoteId(long Id) {
		return getItemsByRemoteId().get(Id);
	}

	/**
	 * On first use each of these getters calls loadOfflineItems, which fills all four maps at
	 * once.
	 */
	public LinkedHashMap<Long, JSONObject> getOfflineItems() {
		if (offlineItems == null) {
			loadOfflineItems();
		}
		return offlineItems;
	}
	public LinkedHashMap<Long, JSONObject> getItemsByRemoteId() {
		if(syncedItems == null) {
			loadOfflineItems();
		}
		return syncedItems;
	}
	public LinkedHashMap<Long, JSONObject> getLocalOnlyItems() {
		if(localOnlyItems == null) {
			loadOfflineItems();
		}
		return localOnlyItems;
	}
	public LinkedHashMap<Long, JSONObject> getUnsyncedItems() {
		if(unsyncedItems == null) {
			loadOfflineItems();
		}
		return unsyncedItems;
	}
	public Collection<JSONObject> getOfflineItemValues() {
		return getOfflineItems().values();
	}

	public int getUnsyncedCount() {
		return getUnsyncedItems().size();
	}
	public int getLocalOnlyCount() {
		return getLocalOnlyItems().size();
	}

	public Collection<JSONObject> getLocalOnlyValues() {
		return getLocalOnlyItems().values();
	}

	/**
	 * Checks offlineItems twice and locks on the singleton in between, so the stored array is
	 * parsed only once. Each item goes into the offline map by "offlineId". An item with a
	 * positive "id" also goes into the remote-id map; any other goes into the unsynced map and, if
	 * its mode is enabled, the local-only map. If parsing throws, the error is logged and the
	 * items read before it are kept.
	 */
	private void loadOfflineItems() {
		if (offlineItems == null) {
			synchronized (getInstance()) {
				if (offlineItems == null) {
					LinkedHashMap<Long, JSONObject> offlineById = new LinkedHashMap<>();
					LinkedHashMap<Long, JSONObject>  syncedById = new LinkedHashMap<>();
					LinkedHashMap<Long, JSONObject>  nonSyncedById = new LinkedHashMap<>();
					LinkedHashMap<Long, JSONObject>  localOnlyById = new LinkedHashMap<>();

					String json = prefs.getString("offline_items", "[]");
					try {
						JSONArray ids = new JSONArray(json);
						int idCount = ids.length();
						JSONObject item;

						if (idCount > 0) {
							for (int i = 0; i < idCount; i++) {
								item = ids.optJSONObject(i);
								long offlineId = item.optLong("offlineId");
								offlineById.put(offlineId, item);

								long remoteId = item.optLong("id");
								if(remoteId > 0 ){
									syncedById.put(remoteId, item);
								} else {
									if(CraftItemUtils2.isModeEnabled(item)) {
										nonSyncedById.put(offlineId,
												item);
									}

									localOnlyById.put(offlineId, item);
								}
							}
						}
					} catch (Exception ex) {
						ErrorLogger.log(ex);
					}
					// The local names differ from the fields: mode-enabled items become
					// localOnlyItems and all unsynced ones become unsyncedItems, the same split
					// putOfflineItem makes.
					offlineItems = offlineById;
					SessionManager.syncedItems = syncedById;
					SessionManager.localOnlyItems = nonSyncedById;
					SessionManager.unsyncedItems = localOnlyById;
				}
			}
		}
	}

	/**
	 * Reads the size without taking the set's lock.
	 */
	public static int getPendingLongIdCount() {
		return pendingLongIds.size();
	}

	public boolean hasItemByRemoteId(long remoteId) {
		return getItemsByRemoteId().containsKey(remoteId);
	}

	public boolean hasOfflineItems() {
		return getOfflineItems().size() > 0;
	}

	/**
	 * Example: locales pt-BR and en-US give {"pt", "en"}. The set is kept until setLocales clears
	 * it.
	 */
	public Set<String> getLanguageCodes() {
		if (localeCodes == null) {
			localeCodes = new HashSet<>();
			for (LocaleInfo locale : getLocales()) localeCodes.add(locale.getLocale().getLanguage());
		}
		return localeCodes;
	}

	/**
	 * Each sign-out has its own try, so a failure in one still lets the other run.
	 */
	private void signOutExternalAccounts() {
		try {
			FirebaseAuth.getInstance().signOut();
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
		try {
			com.facebook.login.LoginManager.getInstance().logOut();
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	/**
	 * Empty queries are ignored. The query is trimmed and then moved to, or inserted at, the front
	 * of both lists, which share indexes. Example: history [b, a] with query " a " finds "a" at
	 * index 1 and becomes [a, b], with its item moving the same way. A snapshot of the strings is
	 * saved on the single executor.
	 */
	public void addSearchQuery(String query) {
		boolean invalid = TextUtils.isEmpty(query);
		if(invalid) {
			return;
		}

		// check if search history is not loaded
		if(searchHistory == null) {
			getSearchHistory();
		}

		query = query.trim();
		int index = searchHistory.indexOf(query);

		if (index == -1) {
			searchHistory.add(0, query);
			try {
				JSONObject item = new JSONObject();
				item.put("query", query);
				item.put("html", query);
				item.put("offline", true);
				searchHistoryItems.add(0, item);
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}
		} else {
			searchHistory.remove(index);
			searchHistory.add(0, query);

			JSONObject item = searchHistoryItems.get(index);
			searchHistoryItems.remove(index);
			searchHistoryItems.add(0, item);
		}

		final List<String> historyCopy = new ArrayList<>(searchHistory);
		CraftApplication.singleExecutor.execute(new Runnable() {
			@Override
			public void run() {
				// Only the query strings are persisted. The item objects are rebuilt from them on
				// load. A copy taken when the task was queued is serialized, so each task saves
				// the history as it was then.
				prefs.edit().putString("search_history", JsonResponseUtils.toJsonArray(historyCopy).toString()).commit();
			}
		});
	}

	/**
	 * Loads both lists on first use.
	 */
	public List<JSONObject> getSearchHistoryItems() {
		if(searchHistoryItems == null) getSearchHistory();

		return searchHistoryItems;
	}

	/**
	 * Rebuilds the item objects from the stored query strings, each marked offline and with the
	 * query as its html. On a parse error the entries read before it are kept.
	 */
	public List<String> getSearchHistory() {
		List<String> history = searchHistory;
		if (history == null) {
			String json = prefs.getString("search_history", null);
			searchHistory = new ArrayList<>();
			searchHistoryItems = new ArrayList<>();
			if(json != null) {
				try {
					JSONArray historyArray = new JSONArray(json);
					String query;
					JSONObject item;
					int length = historyArray.length();
					for(int i = 0; i < length; i++) {
						query = historyArray.optString(i);
						if(query != null) {
							searchHistory.add(query);
							item = new JSONObject();
							item.put("query", query);
							item.put("html", query);
							item.put("offline", true);
							searchHistoryItems.add(item);
						}
					}
				} catch (Exception ex) {
					ErrorLogger.log(ex);
				}
			}
		}
		return searchHistory;
	}

	/**
	 * No child is removed in this form.
	 */
	public LinkedHashMap<Long, JSONObject> extractMediaItems(JSONObject craftItem,
															 boolean withMediaIds) {
		return extractMediaItems(craftItem, withMediaIds, null);
	}

	/**
	 * Collects the cover media and every direction's medias into a map keyed by "offlineId", cover
	 * first, then in group, direction and media order. A later media with the same offlineId
	 * replaces the earlier value but keeps its position. childToRemove is dropped from the item
	 * instead of being collected. With withMediaIds, each direction gets a "mediaIds" array
	 * holding the ids of its remaining medias. A null item is logged and gives an empty map.
	 */
	public LinkedHashMap<Long, JSONObject> extractMediaItems(JSONObject craftItem,
															 boolean withMediaIds,
															 JSONObject childToRemove) {
		long mediaId,
				offlineId;

		LinkedHashMap<Long, JSONObject> mediaItems = new LinkedHashMap<>();

		if (craftItem == null) {
			ErrorLogger.log(new Exception("Empty craft item"));
			return mediaItems; // empty item/mediaItems
		}
		JSONObject coverMedia = craftItem.optJSONObject("coverMedia");

		if (coverMedia != null) {
			// Identity check: only the very object passed in is removed, not an equal copy.
			if(childToRemove == coverMedia) {
				try {
					// Putting null removes the "coverMedia" key from the item.
					craftItem.put("coverMedia", null);
				} catch (Exception ex) {
					ErrorLogger.log(ex);
				}
			} else {
				offlineId = coverMedia.optLong("offlineId");
				mediaItems.put(offlineId, coverMedia);
			}
		}
		JSONObject verticalDetail = craftItem.optJSONObject("verticalDetail");
		if (verticalDetail != null) {
			JSONObject directionGroups = verticalDetail.optJSONObject("directionGroups");
			if (directionGroups != null) {
				JSONArray directionGroupList = directionGroups.optJSONArray("list");
				if (directionGroupList != null) {
					JSONObject group,
							direction,
							media;

					JSONArray directions,
							directionMedias,
							mediaIds;

					int directionGroupCount = directionGroupList.length();
                    int directionMediaCount,
                            directionCount;

					for (int i = 0; i < directionGroupCount; i++) {
						group = directionGroupList.optJSONObject(i);

						if (group != null) {
							directions = group.optJSONArray("directions");
							if (directions != null) {
								directionCount = directions.length();

								for (int j = 0; j < directionCount; j++) {
									direction = directions.optJSONObject(j);
									if (direction != null) {
										mediaIds = null;
										if(withMediaIds) {
                                            mediaIds = new JSONArray();
                                        }
										directionMedias = direction.optJSONArray("medias");
										if (directionMedias != null) {
											directionMediaCount = directionMedias.length();
											for (int k = 0; k < directionMediaCount; k++) {
												media = directionMedias.optJSONObject(k);
												if (media != null) {
													if (media == childToRemove) {
														// remove the given media from the direction
														directionMedias = JsonResponseUtils.removeElement(k, directionMedias);
														// An emptied list is taken off the direction, since
														// put with null removes the "medias" key.
														if (directionMedias.length() == 0)
															try {
																direction.put("medias", null);
															} catch (Exception ex) {
																ErrorLogger.log(ex);
															}
                                                        // k and the count step back, so the loop goes on with
                                                        // the medias after the removed one and adds them to the
                                                        // result and to mediaIds.
                                                        k--;
                                                        directionMediaCount--;
													} else {
														offlineId = media.optLong("offlineId");
														mediaItems.put(offlineId, media);

														if (mediaIds != null) {
															mediaId = media.optLong("id", -1);
															// Only medias with an "id" of 0 or more are listed;
															// medias without an id are skipped.
															if (mediaId > -1) mediaIds.put(mediaId);
														}
													}
												}
											}
										}

										if (withMediaIds) {
											try {
												// A direction with no ids gets null, which removes
												// any old "mediaIds" key.
												if (mediaIds.length() <= 0) mediaIds = null;
												direction.put("mediaIds", mediaIds);
											} catch (Exception e) {
												ErrorLogger.log(e);
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}

        return mediaItems;
	}

	/**
	 * Loads the list on first use, with double-checked locking on the singleton; a parse error
	 * keeps the entries read so far. Callers share the returned list, may change it, and then call
	 * savePendingDeleteMediaFiles.
	 */
	public List<JSONObject> getPendingDeleteMediaFiles() {
		if (pendingDeleteMediaFiles == null) {
			synchronized (getInstance()) {
				if (pendingDeleteMediaFiles == null) {
					List<JSONObject> files = new ArrayList<>();

					try {
						String json = prefs.getString("pendingDeleteMediaFiles", "[]");
						JSONArray ids = new JSONArray(json);
						int idCount = ids.length();

						for (int i = 0; i < idCount; i++) {
							files.add(ids.optJSONObject(i));
						}
					} catch (Exception e) {
						ErrorLogger.log(e);
					}

					pendingDeleteMediaFiles = files;
				}
			}
		}
		return pendingDeleteMediaFiles;
	}

	/**
	 * 0 when updateLastOpened has never run.
	 */
	public long getLastOpenedTime() {
		return prefs.getLong("lastOpened", 0);
	}

	public void updateLastOpened() {
		prefs.edit().putLong("lastOpened", System.currentTimeMillis()).apply();
	}

	/**
	 * Writes the shared list synchronously with commit.
	 */
	protected void savePendingDeleteMediaFiles() {
		try {
			JSONArray array = new JSONArray(getPendingDeleteMediaFiles());
			prefs.edit().putString("pendingDeleteMediaFiles", array.toString()).commit();
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	/**
	 * Loaded once; after a parse error the list stays empty and is not read again.
	 */
	public List<JSONObject> getOfflineCollections() {
		if(offlineCollections == null) {
			offlineCollections = new ArrayList<>();

			try {
				String json = prefs.getString("offline_collections", "[]");
				JSONArray collections = new JSONArray(json);

				offlineCollections.addAll(JsonResponseUtils.toJsonObjectList(collections));
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
		}
		return offlineCollections;
	}

	/**
	 * The parameter shadows the static field, so the cached list that getOfflineCollections
	 * returns is not replaced here. The given list is serialized when the task runs, so changes
	 * made before then are saved too.
	 */
	public void setOfflineCollections(final List<JSONObject> offlineCollections) {
		if(offlineCollections == null) return;

		CraftApplication.singleExecutor.execute(new Runnable() {
			@Override
			public void run() {
				prefs.edit().putString("offline_collections", JsonResponseUtils.toJsonArray(offlineCollections).toString()).commit();
			}
		});
	}

	public void setSyncOnlyOnWifi(boolean checked) {
		prefs.edit().putBoolean("sync_only_on_wifi", checked).apply();
	}

	public boolean isSyncOnlyOnWifi() {
		return prefs.getBoolean("sync_only_on_wifi", false);
	}

	/**
	 * Debug mode reports onboarding as seen. Otherwise an unset flag defaults to not seen when
	 * analytics is on by default, and to seen when it is not.
	 */
	public boolean hasSeenOnboarding() {
		boolean showByDefault = AppFlags.debugMode;
		if (showByDefault) return showByDefault;
		CraftApplication app = CraftApplication.requireInstance();
		showByDefault = app.getConfiguration().isAnalyticsDefault();
		return prefs.getBoolean("did_show_onboarding_screen", !showByDefault);
	}

	public void setSeenOnboarding(boolean seen) {
		prefs.edit().putBoolean("did_show_onboarding_screen", seen).apply();
	}

	/**
	 * Returns the offline items whose "pendingAddPersonalFolders" holds an entry with the folder's
	 * "id". The break means each item is added at most once.
	 */
	public List<JSONObject> findPendingFolderOwners(JSONObject folder) {
		long folderId = folder.optLong("id", 0);
		List<JSONObject> pendingFolders = new ArrayList<>();

		synchronized (getOfflineItemValues()) {
			for (Object recentObj : getOfflineItemValues()) {
				if (recentObj == null) continue;
				JSONObject recent = (JSONObject) recentObj;
				JSONArray list = recent.optJSONArray("pendingAddPersonalFolders");
				if (list != null) {
					int size = list.length();
					for (int i = 0; i < size; i++) {
						JSONObject pendingFolder = list.optJSONObject(i);
						if (pendingFolder == null) continue;
						if (folderId == pendingFolder.optLong("id", 0)) {
							pendingFolders.add(recent);
							break;
						}
					}
				}
			}
		}

		return pendingFolders;
	}

	/**
	 * Loaded once from "clipboard_history"; a missing key gives an empty list.
	 */
	public ArrayList<String> getClipboardHistory() {
		if(clipboardHistory == null) {
			clipboardHistory = new ArrayList<>();

			JSONArray clipboardHistoryArr = readJsonArray("clipboard_history");

			if(clipboardHistoryArr != null) {
				ArrayList<String> urls = CollectionUtils.toList(clipboardHistoryArr);
				clipboardHistory.addAll(urls);
			}
		}
		return clipboardHistory;
	}

	public boolean isInClipboard(String url) {
		return getClipboardHistory().contains(url);
	}

	/**
	 * Entries go to the front and duplicates are kept; each call schedules a save.
	 */
	public void addToClipboard(String url) {
		getClipboardHistory().add(0, url);
		saveClipboardHistory();
	}

	/**
	 * Only the saved copy is trimmed, and the in-memory list keeps growing. Example: 51 entries
	 * save the first 50 (MAX_CLIPBOARD_SIZE), and exactly 50 save all 50.
	 */
	public void saveClipboardHistory() {
		if(clipboardHistory != null) {
			List<String> history;
			if(SessionManager.clipboardHistory.size() > MAX_CLIPBOARD_SIZE) {
				history = new ArrayList<>(SessionManager.clipboardHistory.subList(0, MAX_CLIPBOARD_SIZE));
			} else {
				history = new ArrayList<>(SessionManager.clipboardHistory);
			}

			// The copy is taken before the task is queued, so the task writes the list as it was
			// at this call.
			CraftApplication.singleExecutor.execute(new Runnable() {
				@Override
				public void run() {
					prefs.edit().putString("clipboard_history", JsonResponseUtils.toJsonArray(history).toString()).commit();
				}
			});
		}
	}

	/**
	 * Built from getTopSearchesArray on first use and reset by clearTopSearches or setTopSearches.
	 */
	public ArrayList<JSONObject> getTopSearches() {
		if(topSearches == null) {
			topSearches = JsonResponseUtils.toJsonObjectList(getTopSearchesArray());
		}
		return topSearches;
	}

	/**
	 * Removes only the current locale's key; other locales keep theirs.
	 */
	public void clearTopSearches() {
		topSearchesArray = null;
		topSearches = null;

		prefs.edit().remove(getTopSearchesKey()).commit();
	}

	/**
	 * Null is ignored. Otherwise both caches are updated and the array is stored under the current
	 * locale's key.
	 */
	public void setTopSearches(JSONArray topSearches) {
		if(topSearches != null) {
			this.topSearchesArray = topSearches;
			this.topSearches = JsonResponseUtils.toJsonObjectList(topSearches);
			savePref(getTopSearchesKey(), topSearches.toString());
		}
	}

	/**
	 * An absent or empty stored value becomes an empty array.
	 */
	public JSONArray getTopSearchesArray() {
		if(topSearchesArray == null) {
			try {
				String topSearchesValue = getPref(getTopSearchesKey());

				if(TextUtils.isEmpty(topSearchesValue)) topSearchesValue = "[]";

				topSearchesArray = new JSONArray(topSearchesValue);
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}
		}
		return topSearchesArray;
	}

	public boolean hasInviteFriendsHomeCardPref() {
		return prefs.contains("did_should_show_invite_friends_home_card");
	}

	/**
	 * Requires a signed-in user, a Facebook access token, the stored flag (false when unset) and
	 * AppInviteDialog.canShow().
	 */
	public boolean shouldShowInviteFriendsHomeCard() {
		boolean guest = !isLoggedIn();
		if(guest || com.facebook.AccessToken.getCurrentAccessToken() == null) return false;

		guest = prefs.getBoolean("did_should_show_invite_friends_home_card", false);

		guest = guest && com.facebook.share.widget.AppInviteDialog.canShow();

		return guest;
	}

	public void setShowInviteFriendsHomeCard(boolean show) {
		prefs.edit().putBoolean("did_should_show_invite_friends_home_card", show).apply();
	}

	/**
	 * Guests always get false. For a signed-in user the stored flag defaults to true, so the
	 * follow onboarding shows until setShowFollowOnboarding(false).
	 */
	public boolean shouldShowFollowOnboarding() {
		if (!isLoggedIn()) return false;
		return prefs.getBoolean("did_should_show_follow_onboarding", true);
	}

	public void setShowFollowOnboarding(boolean show) {
		prefs.edit().putBoolean("did_should_show_follow_onboarding", show).apply();
	}

	/**
	 * Editing needs a signed-in user.
	 */
	public boolean canEdit() {
		return isLoggedIn();
	}

	/**
	 * The item's own language when it is one of the user's locales, otherwise the current locale.
	 */
	public LocaleInfo getItemLanguage(JSONObject item) {
		LocaleInfo itemLocale = item != null ? LocaleInfo.fromJson(item) : null;
		Set<LocaleInfo> locales = getLocales();
		if (itemLocale != null && locales != null && locales.contains(itemLocale)) {
			return itemLocale;
		}
		return getCurrentLocale();
	}

	/**
	 * Offline items not on the server yet (no positive "id") that are not photo reports.
	 */
	public int getPendingDraftCount() {
		return countPendingItems(false);
	}

	/**
	 * Offline photo reports (a positive "parentRootId") not on the server yet.
	 */
	public int getPendingPhotoCount() {
		return countPendingItems(true);
	}

	/**
	 * An item counts when it has no positive "id" and whether it has a positive "parentRootId"
	 * equals photoReports. Example: id 0 with parentRootId 12 counts as a photo report, id 0 with
	 * no parentRootId as a draft, and id 40 as neither.
	 */
	private int countPendingItems(boolean photoReports) {
		int count = 0;
		synchronized (getOfflineItems()) {
			for (JSONObject item : getOfflineItemValues()) {
				if (item.optLong("id", 0) <= 0 && (item.optLong("parentRootId", 0) > 0) == photoReports) {
					count++;
				}
			}
		}
		return count;
	}

	/**
	 * Same checks as the home card, except that an unset flag defaults to true.
	 */
	public boolean shouldShowInviteFriendsFollowersCard() {
		// hide for guest user
		boolean user = isLoggedIn();
		if(!user) return false;

		if(com.facebook.AccessToken.getCurrentAccessToken()==null) return false;
		user = prefs.getBoolean("did_should_show_invite_friends_followers_card", user);
		user = user && com.facebook.share.widget.AppInviteDialog.canShow();
		return user;
	}

	public void setFlashDefault(String flash) {
		prefs.edit().putString("flashDefaultPref", flash).apply();
	}

	public String getFlashDefault() {
		return prefs.getString("flashDefaultPref", null);
	}

	public void setLockedOrientation(int orientation) {
		prefs.edit().putInt("locked_orientation", orientation).apply();
	}

	public int getLockedOrientation() {
		return prefs.getInt("locked_orientation", -1);
	}

	public void setCountdownTimer(int timer) {
		prefs.edit().putInt("countdown_timer", timer).apply();
	}

	public int getCountdownTimer() {
		return prefs.getInt("countdown_timer", 3000);
	}

	public void setClapToRecord(boolean enabled) {
		prefs.edit().putBoolean("clap_to_record", enabled).apply();
	}

	public boolean isClapToRecord() {
		return prefs.getBoolean("clap_to_record", false);
	}

	public void setCameraQuality(String cameraQuality) {
		prefs.edit().putString("camera_quality", cameraQuality).apply();
	}

	/**
	 * When nothing is stored, quality defaults to "high" on Oreo or later and to "medium" before
	 * that.
	 */
	public String getCameraQuality() {
		return AndroidVersions.oreoOrLater ?
				prefs.getString("camera_quality", "high") :
				prefs.getString("camera_quality", "medium");
	}

	public void setWhiteBalance(String whiteBalance) {
		prefs.edit().putString("white_balance", whiteBalance).apply();
	}

	public String getWhiteBalance() {
		return prefs.getString("white_balance", "auto");
	}

	public void setSceneMode(String sceneMode) {
		prefs.edit().putString("scene_mode", sceneMode).apply();
	}

	public void setAutoFocus(boolean value) {
		prefs.edit().putBoolean("auto_focus", value).apply();
	}

	public boolean isAutoFocus() {
		return prefs.getBoolean("auto_focus", true);
	}

	/**
	 * A null exposure is stored as Integer.MAX_VALUE and a null slider as 0.5, the values the
	 * getters treat as unset.
	 */
	public void setCameraExposure(Integer value, Float sliderValue) {
		prefs.edit()
				.putInt("camera_exposure", value == null ? Integer.MAX_VALUE : value)
				.putFloat("camera_exposure_slider", sliderValue == null ? .5f : sliderValue)
				.apply();
	}

	/**
	 * Integer.MAX_VALUE marks that no exposure is stored and comes back as null.
	 */
	public Integer getCameraExposure() {
		int value = prefs.getInt("camera_exposure", Integer.MAX_VALUE);
		return value == Integer.MAX_VALUE ? null : value;
	}

	public float getCameraExposureSlider() {
		return prefs.getFloat("camera_exposure_slider", .5f);
	}

	/**
	 * Parses the user's "languageTag". A parsable tag passes through resolveSupportedLocale;
	 * anything else gives the default locale.
	 */
	public static LocaleInfo getUserLocale(JSONObject user) {
		if (user != null) {
			LocaleInfo locale = LocaleInfo.forLanguageTag(user.optString("languageTag"));
			if (locale != null) return resolveSupportedLocale(locale);
		}
		return LocaleInfo.getDefault();
	}

	/**
	 * The preferred locale is kept only when its tag has a "-" and the part before it is one of
	 * the user's language codes. Example: "pt-BR" with codes {"pt", "en"} is kept, while "pt"
	 * alone or "de-DE" falls back to the application's current locale, or to the default when that
	 * is null.
	 */
	public static LocaleInfo resolveSupportedLocale(LocaleInfo preferedLocale) {
		LocaleInfo currentLocale = CraftApplication.requireInstance().getCurrentLocale();

		if (preferedLocale != null) {
			String preferedLocalTag = preferedLocale.getLanguageTag();

			if (!TextUtils.isEmpty(preferedLocalTag) && preferedLocalTag.contains("-")) {

				String[] tag = preferedLocalTag.split("-");

				boolean isSupportedLanguage = getInstance().getLanguageCodes().contains(tag[0]);

				if (isSupportedLanguage) {
					return preferedLocale;
				}
			}
		}

		if (currentLocale != null) return currentLocale;

		return LocaleInfo.getDefault();
	}

	/**
	 * Only for a signed-in user, a tag with "-" whose language is not among the user's codes is
	 * replaced by the current locale's tag. Example: "de-DE" with codes {"en"} becomes the current
	 * tag, while "de" without a region is returned as is.
	 */
	public static String resolveLanguageTag(String languageTag) {
		// if user is logged in, check if user locale is supported and return proper language tag
		if (getInstance().isLoggedIn()) {
			Set<String> localesList = getInstance().getLanguageCodes();

			if (languageTag.indexOf("-") != -1) {
				String[] tag = languageTag.split("-");
				if (!localesList.contains(tag[0])) {
					// fall back to the current locale
					LocaleInfo currentLocale = getInstance().getCurrentLocale();
					if (currentLocale != null)  languageTag = currentLocale.getLanguageTag();
				}
			}
		}

		return languageTag;
	}

	/**
	 * The cached value comes first. Otherwise the default is false for the two video mute keys and
	 * true for any other key. A stored value is read but not cached, so later calls read
	 * preferences again; a missing key is written with the default and cached.
	 */
	public boolean getBooleanPref(String key) {
		Boolean value = booleanPrefCache.get(key);
		if(value == null) {
			boolean videoPlayerMuteByDefault = "video_player_mute".equals(key) || "editor_video_player_mute".equals(key);
			value = videoPlayerMuteByDefault ? false : true;
			if(prefs.contains(key)) {
				value = prefs.getBoolean(key, value);
			} else {
				setBooleanPref(value, key);
			}
		}
		return value;
	}

	public void setBooleanPref(boolean value, String key) {
		booleanPrefCache.put(key, value);

		prefs.edit().putBoolean(key, value).apply();
	}

	public int getSearchResultsLayout() {
		return prefs.getInt("search_results_layout", 2);
	}

	public void setSearchResultsLayout(int option) {
		prefs.edit().putInt("search_results_layout", option).apply();
	}

	/**
	 * Maps the stored options 2, 14 and 13 to "rows", "grid" and "cards"; any other value gives an
	 * empty name.
	 */
	public String getSearchResultsLayoutName() {
		int spanOption = getSearchResultsLayout();

		return spanOption == 2 ? "rows" :
				(spanOption == 14 ? "grid" :
				(spanOption == 13 ? "cards" : ""));
	}

	public boolean isDinnerNotificationOn() {
		return prefs.getBoolean("dinner_notification", false);
	}

	/**
	 * The flag is stored first, then an analytics event records the change; any Throwable is
	 * logged, never thrown.
	 */
	public void setDinnerNotification(Context context, boolean on) {
		try {
			prefs.edit().putBoolean("dinner_notification", on).apply();

			if(on) {
				AnalyticsHelper.trackEventAsync("Subscribe Editor Splash", "User ID", getUserIdString(), "Username", getUsername());
			} else {
				AnalyticsHelper.trackEventAsync("Unsubscribe Editor Splash", "User ID", getUserIdString(), "Username", getUsername());
			}
		} catch (Throwable t) {
			ErrorLogger.log(t);
		}
	}

	/**
	 * Guests get false. For a signed-in user an unset flag defaults to true, and logoutAndRestart
	 * sets it to true.
	 */
	public boolean shouldShowSearchSplash() {
		boolean should = isLoggedIn();

		if (!should) return false;
		return prefs.getBoolean("search_splash_opened", should);
	}
	public void setSearchSplashOpened(boolean opened) {
		prefs.edit().putBoolean("search_splash_opened", opened).apply();
	}

	public void setDefaultDigestType(String value)  {
		prefs.edit().putString("default_digest_notification_type", value).apply();
	}

	/**
	 * Falls back to the shared sync interval when nothing is stored.
	 */
	public String getDefaultDigestType() {
		return prefs.getString("default_digest_notification_type", SharedObjects.shared.getSyncInterval());
	}

	public boolean isDefaultDigestType(String digestType) {
		if(TextUtils.isEmpty(digestType)) return false;
		return digestType.equals(getDefaultDigestType());
	}

	/**
	 * Appends the current locale's string form to the key, so each locale keeps its own top
	 * searches.
	 */
	public String getTopSearchesKey() {
		LocaleInfo locale = getCurrentLocale();
		String key = "top_searches";
		if(locale != null) key += "_" + locale.toString();
		return key;
	}

	public boolean hasPendingFollowQuery(String label) {
		return getPendingFollowQueries().contains(label);
	}

	/**
	 * Adds the label only once, under the list's lock, and saves only when it was added.
	 */
	public void addPendingFollowQuery(String label) {
		synchronized (getPendingFollowQueries()) {
			try {
				boolean scheduleUpdate = false;

				if (!hasPendingFollowQuery(label)) {
					scheduleUpdate = getPendingFollowQueries().add(label);
				}
				if (scheduleUpdate) saveFollowQueriesAsync();
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}
		}
	}

	/**
	 * Saves only when the label was present.
	 */
	public void removePendingFollowQuery(String label) {
		synchronized (getPendingFollowQueries()) {
			try {
				boolean scheduleUpdate = false;
				if (getPendingFollowQueries().remove(label)) {
					scheduleUpdate = true;
				}
				if (scheduleUpdate) saveFollowQueriesAsync();
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}
		}
	}

	/**
	 * Saves even when nothing was removed.
	 */
	public void removePendingFollowQueries(List<String> queries) {
		synchronized (getPendingFollowQueries()) {
			getPendingFollowQueries().removeAll(queries);
			saveFollowQueriesAsync();
		}
	}

	/**
	 * The write runs later on the single executor and copies the list under its lock before
	 * serializing.
	 */
	private void saveFollowQueriesAsync() {
		if (pendingFollowQueries == null) return;
		CraftApplication.singleExecutor.submit(() -> {
			writePendingFollowQueries();
		});
	}

	private void writePendingFollowQueries() {
		try {
			List<String> copy;

			synchronized (pendingFollowQueries) {
				copy = new ArrayList<>(pendingFollowQueries);
			}
			JSONArray followQueries = JsonResponseUtils.toJsonArray(copy);
			if (followQueries != null) {
				prefs.edit().putString("pending_follow_queries", followQueries.toString()).apply();
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	/**
	 * Loaded once. Missing, empty or unparsable data gives an empty list, so this never returns
	 * null.
	 */
	public ArrayList<String> getPendingFollowQueries() {
		if (pendingFollowQueries == null) {
			String json = getPref("pending_follow_queries");

			if (json == null || TextUtils.isEmpty(json)) {
				pendingFollowQueries = new ArrayList<>();
			} else {
				try {
					pendingFollowQueries = CollectionUtils.toList(new JSONArray(json));
				} catch (Exception ex) {
					ErrorLogger.log(ex);
				} finally {
					if (pendingFollowQueries == null) pendingFollowQueries = new ArrayList<>();
				}
			}
		}

		return pendingFollowQueries;
	}

	/**
	 * Read from the user once and cached until logout. It stays null for guests and for users
	 * without "diet", so those calls look again.
	 */
	public String getDiet() {
		if(dietCache == null && isLoggedIn()) {
			dietCache = getUser().optString("diet", null);
		}

		return dietCache;
	}

	/**
	 * Both locks are on the same set, which Java lets one thread take twice. The save is queued
	 * after the lock is released.
	 */
	public void addOpenedStoryId(Long storyId) {
		synchronized (getOpenedStoryIds()) {
			try {
				Set<Long> openedStoriesIds = getOpenedStoryIds();
				synchronized (openedStoriesIds) {
					openedStoriesIds.add(storyId);
				}
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}
		}

		saveOpenedStoriesAsync();
	}

	public boolean isStoryOpened(Long storyId) {
		if (storyId == null) return false; // invalid input
		Set<Long> openedStoryIds = getOpenedStoryIds();
		if (openedStoryIds == null) return false; // invalid state

		synchronized (openedStoryIds) {
			return openedStoryIds.contains(storyId);
		}
	}

	private void saveOpenedStoriesAsync() {
		if (openedStoryIds == null) return;

		CraftApplication.singleExecutor.submit(() -> {
			writeOpenedStories();
		});
	}

	/**
	 * Copies the set under its lock, then stores the copy as a JSON array.
	 */
	private void writeOpenedStories() {
		try {
			List<Long> copy;

			synchronized (openedStoryIds) {
				copy = new ArrayList<>(openedStoryIds);
			}

			JSONArray openedIds = JsonResponseUtils.toJsonArray(copy);
			if (openedIds != null) {
				String json = openedIds.toString();
				prefs.edit().putString("opened_stories_ids", json).apply();
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	/**
	 * Loaded once from "opened_stories_ids". Missing or unparsable data gives an empty set, so
	 * callers never get null.
	 */
	public Set<Long> getOpenedStoryIds() {
		if (openedStoryIds == null) {
			String json = getPref("opened_stories_ids");

			if (json != null && !TextUtils.isEmpty(json)) {
				try {
					openedStoryIds = CollectionUtils.toLongSet(new JSONArray(json));
				} catch (Exception ex) {
					ErrorLogger.log(ex);
				}
			}
			if (openedStoryIds == null) openedStoryIds = new LinkedHashSet<>();
		}

		return openedStoryIds;
	}

	/**
	 * Removes the first entry whose "url" equals the file's absolute path. The break ends the loop
	 * right after the removal, so the list is not iterated after it changes. The list is saved
	 * even when nothing matched.
	 */
	public void removePendingDeleteFile(File media) {
		try {
			String path = media.getAbsolutePath();

			for (JSONObject pendingDelete : getPendingDeleteMediaFiles()) {
				if (pendingDelete == null) continue;

				if (path.equals(pendingDelete.optString("url", ""))) {
					getPendingDeleteMediaFiles().remove(pendingDelete);
					break;
				}
			}

			savePendingDeleteMediaFiles();
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	/**
	 * Keys are "camera_" + device id + "_" + setting, so each device keeps its own values. A null
	 * value removes the key, and a null setting does nothing.
	 */
	public void setCameraSetting(String setting, Integer value) {
		if(setting == null) return;
		String deviceId = getDeviceId(CraftApplication.requireInstance());
		if(deviceId == null) deviceId = "";

		if(value == null) {
			prefs.edit().remove("camera_" + deviceId + "_" + setting).apply();
		} else {
			prefs.edit().putInt("camera_" + deviceId + "_" + setting, value).apply();
		}
	}

	/**
	 * Null when the setting is null or nothing is stored; Integer.MAX_VALUE serves as the unset
	 * marker.
	 */
	public Integer getCameraSetting(String setting) {
		if(setting != null) {
			String deviceId = getDeviceId(CraftApplication.requireInstance());

			if(deviceId == null) deviceId = "";

			int value = prefs.getInt("camera_" + deviceId + "_" + setting, Integer.MAX_VALUE);
			if(value != Integer.MAX_VALUE) {
				return value;
			}
		}
		return null;
	}
}
