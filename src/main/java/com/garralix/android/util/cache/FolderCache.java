/*
 * Caches the user's collection folders, with each index entry keeping only lastUpdated, id and
 * folderType, ordered by lastUpdated with the newest first. putAll mirrors the server's full list
 * and removes any folder the server no longer returns.
 */
package com.garralix.android.util.cache;

import com.garralix.android.CraftApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class FolderCache extends CacheManager {
	private static volatile FolderCache instance;
	private Comparator<JSONObject> comparator;

	public static FolderCache getInstance() {
		if (instance != null)
			return instance;

		synchronized (FolderCache.class) {
			if (instance != null)
				return instance;

			// Throws NullPointerException when the application instance is unavailable; otherwise
			// the cache is created once under the class lock.
			if (CraftApplication.requireInstance() != null)
				instance = new FolderCache();
			else
				throw new NullPointerException("Can't get Session instance because application context is null");
		}

		return instance;
	}

	@Override
	protected String getDirName() {
		return  "collection_folder";
	}

	@Override
	public ArrayList<JSONObject> getSorted() {
		ArrayList<JSONObject> items = super.getSorted();
		// Re-sorts the superclass result with the newest lastUpdated first, counting a missing
		// value as 0.
		Collections.sort(items, new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject one, JSONObject two) {
				return compareItems(one, two);
			}

			public int compareItems(JSONObject one, JSONObject two) {
				Long po1 = one.optLong("lastUpdated", 0);
				Long po2 = two.optLong("lastUpdated", 0);
				return po2.compareTo(po1);
			}
		});

		return items;
	}

	/**
	 * The server's list holds every folder of the signed-in user: the ones it no longer holds
	 * (deleted, left) are taken out.
	 */
	@Override
	public void putAll(JSONArray folders) {
		// Ids are captured before super.putAll adds the new ones. Example: the index holds 1, 2
		// and 3 and the server sends 2, 3 and 4; gone ends as 1, which is removed.
		Set<String> gone = new HashSet<>(filter(null).keySet());
		super.putAll(folders);
		for (int i = 0; i < folders.length(); i++)
			gone.remove(String.valueOf(folders.optJSONObject(i).optLong("id")));
		for (String id : gone)
			remove(id);
	}

	@Override
	public JSONObject toJsonEntry(String key, JSONObject object) throws Exception {
		JSONObject out = new JSONObject();
		// Any missing field is written as 0.
		out.put("lastUpdated", object.optLong("lastUpdated"));
		out.put("id", object.optLong("id"));
		out.put("folderType", object.optLong("folderType"));
		return out;
	}

	@Override
	public Comparator<JSONObject> getComparator() {
		if (comparator == null) {
			comparator = new Comparator<JSONObject>() {

				@Override
				public int compare(JSONObject one, JSONObject two) {
					return compareItems(one, two);
				}

				public int compareItems(JSONObject one, JSONObject two) {
					if (one == null || two == null)
						return 0;

					Long po1 = one.optLong("lastUpdated", 0);
					Long po2 = two.optLong("lastUpdated", 0);
					int pcomp = po2.compareTo(po1);
					return pcomp;
				}
			};
		}
		return comparator;
	}
}
