/*
 * Sends app analytics events to the Facebook app events logger, Firebase Analytics and Answers,
 * and sends raw stats to a stats endpoint. initialize must run first, since trackEvent, sendEvent,
 * resetSession and trackUser do nothing while getInstance returns null. trackEventAsync queues
 * events on one worker thread that waits until the Facebook user-properties callback set up by
 * activateApp has set initialized, then calls sendEvent. sendEvent builds a flat key/value list of
 * caller data plus locale, device and session fields and turns it into a Bundle, a JSONObject and
 * Answers attributes. All state lives in static fields shared by every caller.
 */
package com.garralix.android.util;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.garralix.android.CraftApplication;
import com.garralix.android.common.JsonResponseUtils;
import com.garralix.android.common.i18n.LocaleInfo;
import com.garralix.android.http.api.Api;
import com.garralix.android.http.api.ApiResponse;
import com.crashlytics.android.answers.AddToCartEvent;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.AnswersEvent;
import com.crashlytics.android.answers.CustomEvent;
import com.crashlytics.android.answers.PurchaseEvent;
import com.crashlytics.android.answers.ShareEvent;
import com.crashlytics.android.answers.SignUpEvent;
import com.crashlytics.android.answers.StartCheckoutEvent;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class AnalyticsHelper {

	// cache for normalized key lookups
	final static HashMap<String, String> eventNameCache = new HashMap<>();

	// single thread so stats get sent in sequence
	static final ExecutorService statsExecutor = Executors.newSingleThreadExecutor();

	private static AnalyticsHelper instance;
	private static com.facebook.appevents.AppEventsLogger facebookLogger;
	public static FirebaseAnalytics analytics;
	/**
	 * Set true only by facebookCompletionCallback; trackEventAsync's worker polls it, so queued
	 * events stay blocked until the first Facebook user-properties update completes.
	 */
	static boolean initialized;

	public static void initialize(Context context) {
		instance = new AnalyticsHelper(context);
	}

	public static AnalyticsHelper getInstance() {
		return instance;
	}

	public static void initSdk() {
		activateApp(null);
	}

	// exceptions from FB are reported, not rethrown
	public static void activateApp(com.facebook.appevents.AppEventsLogger logger) {
		// Builds a Bundle of user properties (vertical, app type, language count and, when logged
		// in, id, name and username), sets the Facebook user id to the anonymous id and sends the
		// properties; the completion callback of that send sets initialized.
		try {
			Bundle params = new Bundle();
			params.putString("Vertical", "woodwork");
			try {
				boolean isInstant = ContextUtils.isInstantApp(CraftApplication.requireInstance());
				if (isInstant) {
					params.putString("app_type", "instant");
				} else {
					params.putString("app_type", "installed");
				}
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
			// The language count is stored as a string and only when the set is non-empty, so a
			// session with two locales gives UserLanguages "2".
			Set<LocaleInfo> userLanguages = SessionManager.getInstance().getLocales();
			if (userLanguages != null && userLanguages.size() > 0) {
				params.putString("UserLanguages", String.valueOf(userLanguages.size()));
			}

			com.facebook.appevents.AppEventsLogger.setUserID(getAnonymousId());
			if (logger != null) {
				com.facebook.appevents.AppEventsLogger.setUserID(getAnonymousId());
			}
			if (SessionManager.getInstance().hasPushToken()) {
				com.facebook.appevents.AppEventsLogger.setPushNotificationsRegistrationId(SessionManager.getInstance().getPushToken());
			}

			if (SessionManager.getInstance().isLoggedIn()) {
				JSONObject user = SessionManager.getInstance().getUser();
				String userId = SessionManager.getInstance().getUserIdString();
				getInstance().getFirebaseAnalytics().setUserId(userId);
				params.putString("UserID", userId);
				params.putString("Name", user.optString("name"));
				params.putString("Username", user.optString("username"));
			}

			com.facebook.appevents.AppEventsLogger.updateUserProperties(params, facebookCompletionCallback);
			if (logger != null) {
				com.facebook.appevents.AppEventsLogger.updateUserProperties(params, facebookCompletionCallback);
			}
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	/**
	 * Runs when the Facebook user-properties request finishes and does not inspect the response,
	 * so a failed request also unblocks queued events; this is the only place initialized becomes
	 * true.
	 */
	static com.facebook.GraphRequest.Callback facebookCompletionCallback = new com.facebook.GraphRequest.Callback() {
		@Override
		public void onCompleted(com.facebook.GraphResponse response) {
			initialized = true;
		}
	};

	/**
	 * Holds no state; the instance only serves as the non-null marker that getInstance checks.
	 */
	public AnalyticsHelper(Context context) {
	}



	private static List<String> eventNames = new ArrayList<String>(9) {{
		add("Signup");
		add("Item Language Changed");
		add("Item Created");
		add("Item Published");
		add("Item Translate");
		add("Item Create Translation");
		add("Collection Redeem Invite");
		add("Personal Collection Created");
		add("Favorite Collection Created");
		add("Editor View");
		add("Onboarding");
	}};

	/**
	 * Queues an event with no caller data; it does nothing before initialize, and errors while
	 * submitting are only logged.
	 */
	public static void trackEvent(String event) {
		try {
			if (AnalyticsHelper.getInstance() != null) {
				trackEventAsync(event, (Object[]) new String[0]);
			}
		} catch (Exception e) {
			Log.e("craft", "error logging " + event, e);
		}
	}

	/**
	 * One worker keeps events in submission order and confines the initialized wait to a single
	 * thread.
	 */
	static ExecutorService eventExecutor = Executors.newSingleThreadExecutor();

	/**
	 * Events submitted before initialized becomes true wait in the queue while the worker sleeps
	 * in 200 ms steps, so nothing is sent until the Facebook callback has run.
	 */
	public static void trackEventAsync(final String eventName, final Object... data) {
		eventExecutor.submit(new Runnable() {
			@Override
			public void run() {
				try {
					// wait until the Facebook user properties update has completed
					while (!initialized) {
						Thread.sleep(200);
					}
					sendEvent(eventName, data);
				} catch (Exception e) {
					ErrorLogger.log(e);
				}
			}
		});
	}

	/**
	 * Filled lazily by getCachedAppId from the application config and reused as the Vertical value
	 * for every event.
	 */
	static String cachedAppId = null;

	/**
	 * Picks an Answers event type from the exact event name, appends standard fields to the
	 * caller's pairs and fans them out to Facebook, Firebase and Answers; any Throwable is logged
	 * rather than thrown.
	 */
	public static void sendEvent(String eventName, Object... data) {
		try {
			if (AnalyticsHelper.getInstance() != null) {
				AnswersEvent e = null;
				if ("Add To Cart".equals(eventName)) {
					// Cart, checkout and purchase events carry fixed values (price 1.0 USD and a
					// fixed item name, type and id), not anything taken from data.
					e = new AddToCartEvent()
							.putItemPrice(BigDecimal.valueOf(1.0))
							.putCurrency(Currency.getInstance("USD"))
							.putItemName("Craft Item")
							.putItemType("craft-item")
							.putItemId("sku-craft-item");

				} else {
					boolean isStartCheckout = "Start checkout".equals(eventName) ? true : false;
					if (isStartCheckout) {
						e = new StartCheckoutEvent()
								.putTotalPrice(BigDecimal.valueOf(1.0))
								.putCurrency(Currency.getInstance("USD"))
								.putItemCount(isStartCheckout ? 1 : 0);
					} else {
						boolean isPurchase = "Purchase".equals(eventName);
						if (isPurchase) {
							e = new PurchaseEvent()
									.putItemPrice(BigDecimal.valueOf(1.0))
									.putCurrency(Currency.getInstance("USD"))
									.putItemName("Craft Item")
									.putItemType("craft-item")
									.putItemId("sku-craft-item")
									.putSuccess(isPurchase);
						} else {
							boolean isSignup = "Signup".equals(eventName);
							if (isSignup) {
								e = new SignUpEvent()
										.putSuccess(isSignup);
							} else if ("Share Craft Item".equals(eventName) || "Share Experience".equals(eventName)) {
								String method = "Share Craft Item".equals(eventName) ? "share" : "share_experience";
								e = new ShareEvent()
										.putMethod(method)
										.putContentType("craft-item");
							} else {
								e = new CustomEvent(eventName);
							}
						}
					}
				}
				// data is read as alternating keys and values, and the standard pairs go after it,
				// so data ("Item ID", 42) gives [Item ID, 42, Vertical, appId, User Locale, tag,
				// app_type, ...].
				List params = new ArrayList();
				if (data != null) {
					params.addAll(Arrays.asList(data));
				}
				Bundle params2 = new Bundle();
				JSONObject jsonObject = new JSONObject();
				params.add("Vertical");
				params.add(getCachedAppId());

				params.add("User Locale");
				params.add(SessionManager.getInstance().getCurrentLocale().getLanguageTag());

				// Each group of standard fields sits in its own try, so an exception drops only
				// the rest of that group and the event is still sent.
				try {
					boolean isInstant = ContextUtils.isInstantApp(CraftApplication.requireInstance());
					if (isInstant) {
						params.add("app_type");
						params.add("instant");
					} else {
						params.add("app_type");
						params.add("installed");
					}
				} catch (Exception x) {
					ErrorLogger.log(x);
				}

				try {
					if ("Signup Action".equals(eventName)) {
						params.add("Has Facebook App");
						params.add(DeviceUtils.isFacebookInstalled(CraftApplication.requireInstance()));
					}
					params.add("Android Version");
					params.add(Build.VERSION.SDK_INT);
					params.add("Device Id");
					params.add(SessionManager.getInstance().getDeviceId(CraftApplication.requireInstance()));
					params.add("Device Manufacturer");
					params.add(Build.MANUFACTURER);
					params.add("Device Model");
					params.add(Build.MODEL);
				} catch (Exception e2) {
					ErrorLogger.log(e2);
				}

				// Username and User ID come from the stored user JSON; optString yields an empty
				// string for a missing key.
				try {
					boolean loggedIn = SessionManager.getInstance().isLoggedIn();
					params.add("Registered");
					params.add(loggedIn);
					if (loggedIn) {
						params.add("Username");
						String username = SessionManager.getInstance().getUser().optString("username");
						params.add(username);
						params.add("User ID");
						params.add(SessionManager.getInstance().getUser().optString("id"));
					}
				} catch (Exception e2) {
					ErrorLogger.log(e2);
				}

				// params is a flat list of key/value pairs
				for (int j = 0; j < params.size(); j++) {
					if (j % 2 > 0 && params.get(j) != null && params.get(j - 1) != null) {
						String key = params.get(j - 1).toString();
						Object value = params.get(j);
						if (value instanceof Collection) {
							value = JsonResponseUtils.toJsonArray((Collection) value);
						} else {
							String normalizedName = normalizeEventName(key);
							params2.putString(normalizedName, value.toString());
						}
						try {
							if (value != null) {
								jsonObject.putOpt(key, value);
							}
							if (value != null) {
								e.putCustomAttribute(key, value.toString());

								// For share events, Item ID and Item Title also fill the content
								// id and content name.
								if (e != null && e instanceof ShareEvent) {
									if ("Item ID".equals(key)) {
										((ShareEvent) e).putContentId(value.toString());
									} else if ("Item Title".equals(key)) {
										((ShareEvent) e).putContentName(value.toString());
									}
								}
							}
						} catch (Exception e2) {
							ErrorLogger.log(e2);
						}
					}
				}


				// These names map to standard Facebook events, filling required fields from
				// normalized Bundle keys with empty-string defaults; Signup copies SignupMethod
				// into fb_registration_method, and Search Results reads the key query as is.
				// Purchase is logged as an amount of 1 USD. Any other name is logged under its
				// normalized form, so Item Created becomes ItemCreated.
				if ("Signup".equals(eventName)) {
					params2.putString("fb_registration_method", params2.getString(normalizeEventName("Signup Method"), ""));
					getFacebookLogger().logEvent("fb_mobile_complete_registration", params2);
				} else if ("Item View".equals(eventName)) {
					params2.putString("fb_content_id", params2.getString(normalizeEventName("Item ID"), ""));
					params2.putString("fb_content_type", "craft_item");
					getFacebookLogger().logEvent("fb_mobile_content_view", params2);
				} else if ("Search Results".equals(eventName)) {
					params2.putString("fb_search_string", params2.getString("query", ""));
					getFacebookLogger().logEvent("fb_mobile_search", params2);
				} else if ("Add To Cart".equals(eventName)) {
					getFacebookLogger().logEvent("fb_mobile_add_to_cart", params2);
				} else if ("Start checkout".equals(eventName)) {
					getFacebookLogger().logEvent("fb_mobile_initiated_checkout", params2);
				} else if ("Purchase".equals(eventName)) {
					getFacebookLogger().logPurchase(BigDecimal.ONE, Currency.getInstance("USD"), params2);
				} else {
					getFacebookLogger().logEvent(normalizeEventName(eventName), params2);
				}

				// Firebase always gets the normalized name and the same Bundle that Facebook
				// received.
				getInstance().getFirebaseAnalytics().logEvent(normalizeEventName(eventName), params2);

				// These casts hold because the branches test the same names that chose the event
				// type at the top; Signup takes its method from the original Signup Method key in
				// the JSON.
				if ("Signup".equals(eventName)) {
					SignUpEvent event = (SignUpEvent) e;
					event.putMethod(jsonObject.optString("Signup Method"));
					Answers.getInstance().logSignUp(event);
				} else if ("Add To Cart".equals(eventName)) {
					Answers.getInstance().logAddToCart((AddToCartEvent) e);
				} else if ("Start checkout".equals(eventName)) {
					Answers.getInstance().logStartCheckout((StartCheckoutEvent) e);
				} else if ("Purchase".equals(eventName)) {
					Answers.getInstance().logPurchase((PurchaseEvent) e);
				} else if ("Share Craft Item".equals(eventName) || "Share Experience".equals(eventName)) {
					Answers.getInstance().logShare((ShareEvent) e);
				} else {
					Answers.getInstance().logCustom((CustomEvent) e);
				}
			}
		} catch (Throwable e) {
			ErrorLogger.log(e);
		}
	}

	/**
	 * Returns Object so the value drops straight into the untyped params list; the config is read
	 * again only while it has returned null.
	 */
	private static Object getCachedAppId() {
		if (cachedAppId == null) {
			cachedAppId = CraftApplication.requireInstance().getConfigValue();
		}
		return cachedAppId;
	}

	/**
	 * Creates the logger on first use and at once reruns activateApp with it, so the first
	 * Facebook event in a process pushes user properties again.
	 */
	public static com.facebook.appevents.AppEventsLogger getFacebookLogger() {
		if (facebookLogger == null) {
			facebookLogger = com.facebook.appevents.AppEventsLogger.newLogger(CraftApplication.requireInstance());
			activateApp(facebookLogger);
		}
		return facebookLogger;
	}

	public static void touch() {
		getInstance();
	}

	/**
	 * Reverts the Firebase user id to the anonymous id, flushes the error log, clears the Facebook
	 * user id and pushes fresh properties through initSdk.
	 */
	public static void resetSession() {
		if (AnalyticsHelper.getInstance() != null) {
			if (AnalyticsHelper.getInstance().getFirebaseAnalytics() != null) {
				AnalyticsHelper.getInstance().getFirebaseAnalytics().setUserId(getAnonymousId());
			}
			ErrorLogger.flush();
			com.facebook.appevents.AppEventsLogger.clearUserID();
			initSdk();
		}
	}

	/**
	 * Prefixes the device id with aid_, so device id abc gives aid_abc.
	 */
	public static String getAnonymousId() {
		return "aid_" + SessionManager.getInstance().getDeviceId(CraftApplication.requireInstance());
	}

	public static FirebaseAnalytics getFirebaseAnalytics() {
		return analytics;
	}

	/**
	 * Hands the user JSON to the error logger and re-sends user properties through initSdk; a null
	 * json is ignored.
	 */
	public static void trackUser(JSONObject json) {
		if (json == null) {
			return;
		}
		if (AnalyticsHelper.getInstance() != null) {
			Long.toString(json.optLong("id"));
			ErrorLogger.setUser(json);
			AnalyticsHelper.getInstance();
			initSdk();
		}
	}

	/**
	 * Wraps the API error's cause so a logged stats failure carries the query that failed.
	 */
	public static class TrackStatsException extends Exception {
		public TrackStatsException(String message, Throwable cause) {
			super(message, cause);
		}
	}

	/**
	 * Removes every space and caches the result per input, so "Signup Method" becomes
	 * "SignupMethod"; trim then strips only other edge whitespace such as tabs. A null name throws
	 * NullPointerException.
	 */
	public static String normalizeEventName(String name) {
		String normalizedName = eventNameCache.get(name);

		if (normalizedName == null) {
			normalizedName = name.replaceAll(" ", "").trim();
			eventNameCache.put(name, normalizedName);
		}

		return normalizedName;
	}

	/**
	 * Sends the params to the stats endpoint on statsExecutor, one request at a time in submission
	 * order; a failed request is logged with the query built from params and is not retried.
	 */
	public static void trackStats(final Object... params) {
		statsExecutor.submit(new Runnable() {
			@Override
			public void run() {
				ApiResponse response = Api.getUncached("/api/stats/track.json", params).execute();
				if (response.getError() != null) {
					ErrorLogger.log(new TrackStatsException("Error tracking stats - params: " + AppTextUtils.buildQuery(params), response.getError().getCause()));
				}
			}
		});
	}

	/**
	 * Maps milliseconds to coarse second-based labels with inclusive bounds: 3000 gives "<3", 3001
	 * gives "<5", 45000 gives "<60" and anything over 600000 gives ">600"; negative values land in
	 * "<3".
	 */
	public static String bucketDuration(long millis) {
		// make buckets that are low granularity for large values
		String timerName;
		if (millis <= 3000) {
			timerName = "<3";
		} else if (millis <= 5000) {
			timerName = "<5";
		} else if (millis <= 10000) {
			timerName = "<10";
		} else if (millis <= 15000) {
			timerName = "<15";
		} else if (millis <= 20000) {
			timerName = "<20";
		} else if (millis <= 30000) {
			timerName = "<30";
		} else if (millis <= 40000) {
			timerName = "<40";
		} else if (millis <= 60000) {
			timerName = "<60";
		} else if (millis <= 600000) {
			timerName = "<600"; // 10 mins
		} else {
			timerName = ">600"; // 10 mins
		}
		return timerName;
	}

}
