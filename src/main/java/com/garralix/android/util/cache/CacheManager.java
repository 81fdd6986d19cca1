package com.garralix.android.util.cache;

import android.content.Context;

import com.garralix.android.CraftApplication;

import java.util.Comparator;

import org.json.JSONObject;

/**
 * The user's own craft items kept on disk for offline use (drafts, projects, photo reports), and
 * the base of the other id-keyed JSON caches. Subclasses pick their directory, index entry and
 * order.
 */
public class CacheManager extends JsonStore {
	private static volatile CacheManager instance;

	/**
	 * Drafts: items not published. A missing "published" reads as 0.
	 */
	public static final JsonIndexCache.IndexFilter DEFAULT_FILTER = new JsonIndexCache.IndexFilter() {
		@Override
		public boolean onFilterIndex(String key, JSONObject value) {
			return value.optLong("published", 0) <= 0;
		}
	};

	/**
	 * Photo reports: items posted under another item, so with a positive parentRootId.
	 */
	public static final JsonIndexCache.IndexFilter indexFilter = new JsonIndexCache.IndexFilter() {
		@Override
		public boolean onFilterIndex(String key, JSONObject value) {
			return value.optLong("parentRootId", 0) > 0;
		}
	};

	/**
	 * Projects: published items that are not photo reports.
	 */
	public static final JsonIndexCache.IndexFilter PROJECT_FILTER = new JsonIndexCache.IndexFilter() {
		@Override
		public boolean onFilterIndex(String key, JSONObject value) {
			return value.optLong("published", 0) > 0 && value.optLong("parentRootId", 0) <= 0;
		}
	};

	private Comparator<JSONObject> comparator;

	/**
	 * Loads the item store from disk. Called once at application start.
	 */
	public static void initialize() {
		getInstance();
	}

	public static JsonStore getInstance() {
		return getInstance(null);
	}

	/**
	 * Lazy singleton. The context is used only to check that the application instance exists.
	 * Without one this throws.
	 */
	public static JsonStore getInstance(Context context) {
		if (instance != null)
			return instance;

		synchronized (CacheManager.class) {
			if (instance != null)
				return instance;

			if (CraftApplication.getInstance(context) != null)
				instance = new CacheManager();
			else
				throw new NullPointerException("Can't get Session instance because application context is null");
		}

		return instance;
	}

	@Override
	protected String getDirName() {
		return "craft_items";
	}

	@Override
	public Comparator<JSONObject> getComparator() {
		// Newest lastUpdated comes first. A null entry compares equal to anything.
		if (comparator == null) {
			comparator = new Comparator<JSONObject>() {
				@Override
				public int compare(JSONObject one, JSONObject two) {
					if (one == null || two == null)
						return 0;

					Long po1 = one.optLong("lastUpdated", 0);
					Long po2 = two.optLong("lastUpdated", 0);
					return po2.compareTo(po1);
				}
			};
		}
		return comparator;
	}
}
