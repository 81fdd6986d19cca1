/*
 * Loads user avatars into CustomImageView instances and keeps a process-wide set of online user
 * ids. The loadAvatar overloads take the avatar URL and level from a user JSON object and pass
 * them to the seven-argument loadImage. loadImage picks a placeholder, builds a sized request,
 * then attaches the callback and sets the badge. refreshOnlineUsers replaces onlineUserIds as a
 * whole from a server text response, and isOnline reads that set.
 */
package com.garralix.android.util;

import android.text.TextUtils;
import android.view.View;

import com.garralix.android.R;
import com.garralix.android.activities.BaseActivity;
import com.garralix.android.http.api.Api;
import com.garralix.android.http.api.ApiCallback;
import com.garralix.android.http.api.ApiResponse;
import com.garralix.android.views.components.CustomImageView;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

public final class AvatarUtils {

	/**
	 * Starts empty, so isOnline returns false for every user until the first successful refresh;
	 * after that it is reassigned as a whole rather than changed in place.
	 */
	public static Set<Long> onlineUserIds = new HashSet<>();

	public static void loadImage(CustomImageView imageView, String avatarUrl, int width, int height, boolean circle, boolean level1) {
		loadImage(imageView, avatarUrl, width, height, circle, level1, null);
	}

	public static void loadImage(CustomImageView imageView, String avatarUrl, int width, int height, boolean circle, boolean level1, CustomImageView.LoadCallback callback) {
		if (imageView != null) {
			// Clears the previous media before any new request is configured on the view.
			imageView.clearMedia();

			if (!TextUtils.isEmpty(avatarUrl)) {
				// Keeps whatever the view already shows while the new image loads, and falls back
				// to the circular placeholder only when the view has no drawable.
				if (imageView.getDrawable() != null) {
					imageView.setDrawableIfLoaded(imageView.getDrawable());
				} else {
					imageView.showImageResource(R.drawable.user_picture_placeholder_circular);
				}
				if (avatarUrl.startsWith("file://")) {
					imageView.loadImageSized(avatarUrl, -1, -1).setLocalSize(width, height);
					if (circle) {
						imageView.setRoundedCorners();
					}
				} else {
					String url = avatarUrl;
					if (circle) {
						url += "=r0";
					}
					imageView.loadImageSized(url, width, height);
				}
			} else {
				imageView.showImageResource(R.drawable.user_picture_placeholder_circular);
			}
			// Runs in both branches, so the callback is attached even when only the placeholder is
			// shown; it may be null when the six-argument overload is used.
			imageView.loadWithCallback(callback);

			if (imageView.getVisibility() != View.VISIBLE) {
				imageView.setVisibility(View.VISIBLE);
			}

			// level1 comes from loadAvatar as level > 0, so a level of 0 or a missing key hides
			// the badge.
			if (level1) {
				imageView.setBadgeVisibility(View.VISIBLE);
			} else {
				imageView.setBadgeVisibility(View.GONE);
			}
		}
	}

	public static void loadAvatar(CustomImageView imageView, JSONObject json, int width, int height, boolean circle) {
		loadAvatar(imageView, json, width, height, circle, null);
	}

	public static void loadAvatar(CustomImageView imageView, JSONObject json, int width, int height, boolean circle, CustomImageView.LoadCallback callback) {
		// A null json gives a null URL and a missing key gives an empty string; loadImage shows
		// the placeholder in both cases.
		String avatarUrl = json != null ? json.optString("avatarUrl") : null;
		boolean level1 = json != null ? json.optInt("level", 0) > 0 : false;

		loadImage(imageView, avatarUrl, width, height, circle, level1, callback);
	}

	public static void loadAvatar(CustomImageView imageView, JSONObject json) {
		String avatarUrl = json != null ? json.optString("avatarUrl") : null;
		boolean level1 = json != null ? json.optInt("level", 0) > 0 : false;

		// Unlike the other overloads, this one needs a non-null view that already has layout
		// params, because it reads width and height from them. The avatar is always circular.
		loadImage(imageView, avatarUrl, imageView.getLayoutParams().width, imageView.getLayoutParams().height, true, level1);
	}

	public static void loadCurrentUserAvatar(CustomImageView imageView) {
		loadAvatar(imageView, SessionManager.getInstance().getUser());
	}

	public static boolean isOnline(Long userId) {
		return onlineUserIds != null ? onlineUserIds.contains(userId) : false;
	}

	public static void refreshOnlineUsers() {
		// The request runs asynchronously through enqueue. If parsing fails, the error is logged
		// and the previous set stays in place.
		Api.get("/ajax/graph/status/list-online-user-ids.txt").enqueue(new ApiCallback() {
			@Override
			public void onResponse(ApiResponse response) {
				try {
					onlineUserIds = AppTextUtils.parseLongSet(response.getBodyString());
				} catch (Exception e) {
					ErrorLogger.log(e);
				}
			}
			@Override
			public void onComplete(ApiResponse response) {
				// Reset in onComplete, whether or not onResponse managed to parse the list.
				BaseActivity.avatarsLoaded = false;
			}
		});
	}

}
