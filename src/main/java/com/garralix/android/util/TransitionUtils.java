/*
 * Sets up activity window transitions so that the system bar backgrounds and the toolbar are
 * handled apart from the content. makeSceneTransitionOptions builds shared-element options that
 * include the status and navigation bar backgrounds. applyTransition installs one transition in
 * all four window transition slots with those views excluded. addSharedElementEndListener reports
 * only the first end of the shared-element enter transition.
 */
package com.garralix.android.util;

import android.app.Activity;
import android.text.TextUtils;
import android.transition.Transition;
import android.view.View;
import android.view.Window;

import androidx.core.app.ActivityOptionsCompat;
import androidx.core.util.Pair;

import com.garralix.android.R;

import java.util.ArrayList;
import java.util.List;

public class TransitionUtils {

	public static ActivityOptionsCompat makeSceneTransitionOptions(Activity activity, Pair<View, String>... sharedElements) {
		List<Pair<View, String>> sharedElementsList = new ArrayList<>();
		// On Nougat and later, the bar background views, when present, are added as shared
		// elements under the platform's standard transition names.
		if (AndroidVersions.nougatOrLater) {
			View statusBar = activity.findViewById(android.R.id.statusBarBackground);
			if (statusBar != null) {
				sharedElementsList.add(Pair.create(statusBar, Window.STATUS_BAR_BACKGROUND_TRANSITION_NAME));
			}
			View navBar = activity.findViewById(android.R.id.navigationBarBackground);
			if (navBar != null) {
				sharedElementsList.add(Pair.create(navBar, Window.NAVIGATION_BAR_BACKGROUND_TRANSITION_NAME));
			}
		}

		// Drops entries with a null view or an empty name, so Pair(null, "photo") is skipped.
		for (Pair<View, String> e : sharedElements) {
			if (e.first != null && !TextUtils.isEmpty(e.second)) {
				sharedElementsList.add(e);
			}
		}

		// makeSceneTransitionAnimation takes varargs, so the list is copied into an array.
		return ActivityOptionsCompat.makeSceneTransitionAnimation(activity, sharedElementsList.toArray(new Pair[sharedElementsList.size()]));
	}

	public static void applyTransition(Activity activity, Transition transition, Object... excludeTargets) {
		if (AndroidVersions.hasLollipopSdk()) {
			// On every supported version the bars are excluded by id; on Nougat and later they are
			// also excluded by their actual view instances when those exist.
			transition.excludeTarget(android.R.id.navigationBarBackground, true);
			transition.excludeTarget(android.R.id.statusBarBackground, true);

			if (AndroidVersions.nougatOrLater) {
				View statusBar = activity.findViewById(android.R.id.statusBarBackground);
				if (statusBar != null) {
					transition.excludeTarget(statusBar, true);
				}
				View navBar = activity.findViewById(android.R.id.navigationBarBackground);
				if (navBar != null) {
					transition.excludeTarget(navBar, true);
				}
			}

			// Accepts views, transition names given as strings, and classes; nulls and any other
			// types are ignored.
			if (excludeTargets != null) {
				for (Object object : excludeTargets) {
					if (object != null) {
						if (object instanceof View) {
							transition.excludeTarget((View) object, true);
						} else if (object instanceof String) {
							transition.excludeTarget((String) object, true);
						} else if (object instanceof Class) {
							transition.excludeTarget((Class) object, true);
						}
					}
				}
			}

			View toolbar = activity.findViewById(R.id.toolbar);
			if (toolbar != null) {
				transition.excludeTarget(toolbar, true);
			}

			activity.getWindow().setEnterTransition(transition);
			activity.getWindow().setExitTransition(transition);
			activity.getWindow().setReenterTransition(transition);
			activity.getWindow().setReturnTransition(transition);
		}
	}

	public static void addSharedElementEndListener(Activity activity, TransitionEndCallback callback) {
		// Does nothing before Lollipop or when the activity is null; otherwise the window must
		// already have a shared-element enter transition.
		if (AndroidVersions.hasLollipopSdk() && activity != null) {
			activity.getWindow().getSharedElementEnterTransition().addListener(new Transition.TransitionListener() {

				// Makes the callback fire only on the first end, even if onTransitionEnd is called
				// again later.
				boolean first = true;

				@Override
				public void onTransitionStart(Transition transition) {

				}

				@Override
				public void onTransitionEnd(Transition transition) {
					if (first) {
						first = false;
						if (callback != null) {
							callback.onEnd();
						}
					}
				}

				@Override
				public void onTransitionCancel(Transition transition) {

				}

				@Override
				public void onTransitionPause(Transition transition) {

				}

				@Override
				public void onTransitionResume(Transition transition) {

				}
			});
		}
	}

	public interface TransitionEndCallback {
		void onEnd();
	}

}
