/*
 * Tracks which subjects the signed-in user follows, grouped by subject type, and keeps that local
 * view in step with the server. follow and unfollow change the follows map first, then queue the
 * request on a single background thread through submitFollowRequest. sendFollowRequest posts the
 * outcome to the main thread, where a wrapper callback either rolls the local change back on
 * failure or broadcasts and tracks it on success, and then calls the caller's callback.
 * bindFollowButton uses these for optimistic button toggles, and syncPendingFollows uploads stored
 * search-query follows in one batch request.
 */
package com.garralix.android.util;

import android.view.View;
import android.widget.Button;

import com.garralix.android.CraftApplication;
import com.garralix.android.activities.BaseActivity;
import com.garralix.android.common.JsonResponseUtils;
import com.garralix.android.fragments.onboarding.OnboardingFollowFragment;
import com.garralix.android.http.api.Api;
import com.garralix.android.http.api.ApiResponse;
import com.garralix.android.http.api.Failure;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

public class FollowManager {

	/**
	 * Keyed by subject type, such as "user" or "search_query", with each set holding subject ids
	 * as strings. The write methods lock on this map; the read methods do not.
	 */
	public static HashMap<String, Set<String>> follows = new HashMap<>();

	/**
	 * Counts search_query follow requests that were submitted but have not yet had a response. It
	 * is incremented in submitFollowRequest, decremented in sendFollowRequest, and clamped at
	 * zero.
	 */
	public static final AtomicInteger pendingSearchRequests = new AtomicInteger(0);

	/**
	 * Adds up the sizes of all type sets, so {user: 3 ids, search_query: 2 ids} gives 5; null sets
	 * count as zero.
	 */
	public static int totalFollowCount() {
		int result = 0;
		for (Map.Entry<String, Set<String>> entry : follows.entrySet()) {
			Set<String> value = entry.getValue();
			if (value != null) {
				result += value.size();
			}
		}
		return result;
	}

	public static int followCount(String subjectType) {
		Set<String> values = follows.get(subjectType);
		return values != null ? values.size() : 0;
	}

	public static void clearFollows() {
		synchronized (follows) {
			follows.clear();
		}
	}

	/**
	 * Builds the new map without holding the lock, then replaces the contents inside one
	 * synchronized block, so the other locking writers never see a half-filled map. Keys whose
	 * value is not an array or is an empty array are dropped, which makes followCount 0 for them.
	 * A null result leaves the current follows untouched.
	 */
	public static void loadFollows(JSONObject result) {
		if (result != null) {
			HashMap<String, Set<String>> newFollows = new HashMap<>();

			Iterator<String> iter = result.keys();
			while(iter.hasNext()) {
				String key = (String)iter.next();
				JSONArray array = result.optJSONArray(key);
				if (array != null && array.length() > 0) {
					Set<String> values = JsonResponseUtils.toStringSet(array);
					newFollows.put(key, values);
				}
			}

			synchronized (follows) {
				follows.clear();
				follows.putAll(newFollows);
			}
		}
	}

	/**
	 * Creates the set for a type on first use; adding an id that is already present changes
	 * nothing.
	 */
	private static void addFollowLocal(String subjectType, String subjectId) {
		synchronized (follows) {
			Set<String> values = follows.get(subjectType);
			if (values == null) {
				values = new HashSet<>();
				follows.put(subjectType, values);
			}

			values.add(subjectId);
		}
	}

	/**
	 * Also creates an empty set for a type not seen before, so after a remove the type key exists
	 * even when it holds no ids.
	 */
	private static void removeFollowLocal(String subjectType, String subjectId) {
		synchronized (follows) {
			Set<String> values = follows.get(subjectType);
			if (values == null) {
				values = new HashSet<>();
				follows.put(subjectType, values);
			}

			values.remove(subjectId);
		}
	}

	public static boolean isFollowing(String subjectType, String subjectId) {
		Set<String> values = follows.get(subjectType);
		return values != null ? values.contains(subjectId) : false;
	}

	/**
	 * A null id is treated as not followed instead of being converted to a string.
	 */
	public static boolean isFollowing(String subjectType, Long subjectId) {
		return subjectId != null ? isFollowing(subjectType, subjectId.toString()) : false;
	}

	public static boolean isUserFollowed(Long userId) {
		return isFollowing("user", userId);
	}

	public static void followUser(Long userId, String trackingName, FollowResultCallback callback) {
		follow("user", Long.toString(userId), trackingName, callback);
	}

	public static void unfollowUser(Long userId, String trackingName, FollowResultCallback callback) {
		unfollow("user", Long.toString(userId), trackingName, callback);
	}

	/**
	 * The local add happens before the request, so isFollowing reports true at once, and the
	 * wrapper undoes the add if the server call fails. callback must be non-null, because the
	 * wrapper calls it on every outcome.
	 */
	public static void follow(final String subjectType, final String subjectId, final String trackingName, final FollowResultCallback callback) {
		addFollowLocal(subjectType, subjectId);

		submitFollowRequest(subjectType, "/api/secure/graph/follow/create.json", subjectId, new FollowResultCallback() {

			@Override
			public void onFinish(JSONObject result, Failure failure) {
				if (failure != null) {
					removeFollowLocal(subjectType, subjectId);
				} else {
					BroadcastManagerHelper.triggerToggleFollow(CraftApplication.requireInstance(), subjectType, subjectId, true);

					AnalyticsHelper.trackEventAsync("Follow",
						"Type", subjectType,
						"Subject Id", subjectId,
						"From", trackingName);
				}

				callback.onFinish(result, failure);
			}

		});
	}

	/**
	 * Mirrors follow: removes the follow locally first and re-adds it on failure; on success it
	 * broadcasts false and tracks an Unfollow event.
	 */
	public static void unfollow(final String subjectType, final String subjectId, final String trackingName, final FollowResultCallback callback) {
		removeFollowLocal(subjectType, subjectId);

		submitFollowRequest(subjectType, "/api/secure/graph/follow/delete.json", subjectId, new FollowResultCallback() {

			@Override
			public void onFinish(JSONObject result, Failure failure) {
				if (failure != null) {
					addFollowLocal(subjectType, subjectId);
				} else {
					BroadcastManagerHelper.triggerToggleFollow(CraftApplication.requireInstance(), subjectType, subjectId, false);

					AnalyticsHelper.trackEventAsync("Unfollow",
						"Type", subjectType,
						"Subject Id", subjectId,
						"From", trackingName);
				}

				callback.onFinish(result, failure);
			}

		});
	}

	/**
	 * Created lazily on the first request. With a single thread, follow and unfollow requests are
	 * sent one at a time in the order they were submitted.
	 */
	static ExecutorService executor = null;

	private static void submitFollowRequest(String subjectType, String endpoint, String subjectId, FollowResultCallback callback) {
		// Only search_query requests are counted in pendingSearchRequests.
		final boolean queuePendingSearchFollows = "search_query".equals(subjectType);

		if (queuePendingSearchFollows) {
			pendingSearchRequests.incrementAndGet();
		}

		if (executor == null) {
			executor = Executors.newSingleThreadExecutor();
		}

		executor.submit(
			() -> sendFollowRequest(endpoint, subjectType, subjectId, queuePendingSearchFollows, callback)
		);
	}

	private static void sendFollowRequest(String endpoint, String subjectType, String subjectId, final boolean queuePendingSearchFollows, FollowResultCallback callback) {
        // Runs on the executor thread, so the blocking execute call does not hold up the caller.
        // userId is read from the session when the request is sent, not when it was submitted.
        ApiResponse response = Api.getUncached(endpoint,
				"subjectType", subjectType,
				"subjectId", subjectId,
				"userId", SessionManager.getInstance().getUserIdString()
		).execute();
		// Parsed first, so that a failure in the answer sets the error checked below.
		response.getJson();

		if (response.getError() != null) {
			if (queuePendingSearchFollows) {
				// Clamped so an extra decrement cannot leave the count negative: 0 - 1 gives -1,
				// which is set back to 0.
				if (pendingSearchRequests.decrementAndGet() < 0) {
					pendingSearchRequests.set(0);
				}
			}
			if (callback != null) {
				// Callbacks are posted to the main thread, so the wrappers in follow and unfollow,
				// and the button code in bindFollowButton, run there.
				MainThreadExecutor.mainHandler.post(() -> notifyResult(callback, response));
			}
		} else {
			if (queuePendingSearchFollows) {
				if (pendingSearchRequests.decrementAndGet() < 0) {
					pendingSearchRequests.set(0);
				}
			}
			JSONObject result = response.getResult();
			if (callback != null) {
				MainThreadExecutor.mainHandler.post(() -> notifyJson(callback, result));
			}
		}
	}

	private static void notifyResult(FollowResultCallback callback, ApiResponse response) {
		callback.onFinish(null, response.getError());
	}

	private static void notifyJson(FollowResultCallback callback, JSONObject result) {
		callback.onFinish(result, null);
	}

	/**
	 * Shortcut for a "user" subject with no tracking name and no listener; userId must be
	 * non-null.
	 */
	public static void bindFollowButton(final BaseActivity activity, final Button button, final Long userId, final boolean following, final boolean compact) {
		bindFollowButton(activity, button, "user", userId.toString(), following, compact, null);
	}

	public static void bindFollowButton(final BaseActivity activity, final Button button, final String subjectType, final String subjectId, final boolean following, final boolean compact, final String trackingName) {
		bindFollowButton(activity, button, subjectType, subjectId, following, compact, trackingName, null);
	}

	/**
	 * The method rebinds itself. Each click first rebinds the button to the opposite state, so the
	 * next click takes the other branch, and a failed request rebinds it to the original state.
	 */
	public static void bindFollowButton(final BaseActivity activity, final Button button, final String subjectType, final String subjectId, final boolean following, final boolean compact, final String trackingName, final FollowChangeListener listener) {
		ViewUtils.setFollowButton(button, following, compact);

		if (following) {
			button.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Nothing happens until runWhenLoggedIn decides to run the block.
					activity.runWhenLoggedIn(new Runnable() {
						@Override
						public void run() {
							// Show the toggled state right away
							FollowManager.bindFollowButton(activity, button, subjectType, subjectId, !following, compact, trackingName, listener);

							// The button stays disabled until the request finishes, so a second
							// toggle cannot start; it is re-enabled on both success and failure.
							button.setEnabled(false);
							FollowManager.unfollow(subjectType, subjectId, trackingName, new FollowResultCallback() {
								public void onFinish(JSONObject result, Failure failure) {
									if (failure != null) {
										FollowManager.bindFollowButton(activity, button, subjectType, subjectId, following, compact, trackingName, listener);
									}
									button.setEnabled(true);
								}
							});

							// The listener is told about the change straight away, before the
							// server answers, and is not told again if a failure reverts the
							// button.
							if (listener != null) {
								listener.onFollowChanged(subjectType, subjectId, !following);
							}
						}
					});
				}

			});
		} else {
			// Same flow as the branch above, with follow in place of unfollow.
			button.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					activity.runWhenLoggedIn(new Runnable() {
						@Override
						public void run() {
							// Show the toggled state right away
							FollowManager.bindFollowButton(activity, button,  subjectType, subjectId, !following, compact, trackingName, listener);

							button.setEnabled(false);
							FollowManager.follow(subjectType, subjectId, trackingName, new FollowResultCallback() {
								public void onFinish(JSONObject result, Failure failure) {
									if (failure != null) {
										FollowManager.bindFollowButton(activity, button, subjectType, subjectId, following, compact, trackingName, listener);
									}
									button.setEnabled(true);
								}
							});

							if (listener != null) {
								listener.onFollowChanged(subjectType, subjectId, !following);
							}
						}
					});
				}

			});
		}
	}

	public static void syncPendingFollows() {
		// Runs on the application's singleExecutor, off the caller's thread.
		CraftApplication.singleExecutor.submit(() -> FollowManager.syncFollowsNow());
	}

	private static void syncFollowsNow() {
		ArrayList<String> pendingFollowQueries = SessionManager.getInstance().getPendingFollowQueries();
		if (pendingFollowQueries != null && pendingFollowQueries.size() > 0) {
			ArrayList<String> queriesCopy;

			// Copies the list under its lock, so the request and the later removal act on the same
			// snapshot; queries added during the request stay pending for the next sync.
			synchronized (pendingFollowQueries) {
				queriesCopy = new ArrayList<>(pendingFollowQueries);
			}
			ApiResponse response = Api.post("/api/secure/graph/follow/create-multi.json", "subjectType", "search_query", "subjectId", queriesCopy).execute();
			// On any error nothing is changed locally or in the session, so the same queries stay
			// pending for the next call.
			if (response.getError() == null) {
				for (String query : queriesCopy) {
					addFollowLocal("search_query", query);

					AnalyticsHelper.trackEventAsync("Follow",
							"Type", "search_query",
							"Subject Id", query,
							"From", OnboardingFollowFragment.sourceName);
				}
				// Removes only the queries that were sent in this request.
				SessionManager.getInstance().removePendingFollowQueries(queriesCopy);

				BroadcastManagerHelper.triggerHomeRefresh(CraftApplication.requireInstance());
			}
		}
	}

	public interface FollowChangeListener {
		void onFollowChanged(String subjectType, String subjectId, boolean isFollowing);
	}

	/**
	 * failure is non-null only when the request failed, and in that case result is null.
	 */
	public interface FollowResultCallback {
		void onFinish(JSONObject result, Failure failure);
	}

}
