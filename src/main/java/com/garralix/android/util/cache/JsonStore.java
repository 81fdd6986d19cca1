package com.garralix.android.util.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Id-keyed store of JSON items kept on disk, with lookups over the whole store. Index entries
 * carry the fields the lookups and the list filters read: id, rootId, lastUpdated, published and
 * parentRootId.
 */
public abstract class JsonStore extends IdKeyedCache {

	@Override
	public JSONObject toJsonEntry(String key, JSONObject object) throws Exception {
		JSONObject out = new JSONObject();
		out.put("id", object.optLong("id"));
		out.put("rootId", object.optLong("rootId"));
		out.put("lastUpdated", object.optLong("lastUpdated"));
		out.put("published", object.optLong("published"));
		out.put("parentRootId", object.optLong("parentRootId"));
		return out;
	}

	/**
	 * All stored items in index order. Entries whose file is missing are left out.
	 */
	public ArrayList<JSONObject> getSorted() {
		List<String> keys;
		synchronized (index) {
			keys = new ArrayList<>(index.keySet());
		}
		return new ArrayList<>(getAll(keys.toArray(new String[0])));
	}

	/**
	 * The stored item with this rootId, or null.
	 */
	public JSONObject getById(long rootId) {
		return findBy("rootId", rootId);
	}

	/**
	 * All stored items except those whose id is excludedId or otherExcludedId. Ids that are not
	 * positive exclude nothing.
	 */
	public JSONArray getCachedItems(long excludedId, long otherExcludedId) {
		JSONArray out = new JSONArray();
		for (JSONObject item : getSorted()) {
			long id = item.optLong("id");
			if ((excludedId > 0 && id == excludedId) || (otherExcludedId > 0 && id == otherExcludedId))
				continue;
			out.put(item);
		}
		return out;
	}

	/**
	 * The stored items whose rootId is in rootIds, in index order.
	 */
	public List<JSONObject> getCachedItems(Collection<Long> rootIds) {
		List<JSONObject> out = new ArrayList<>();
		if (rootIds == null || rootIds.isEmpty())
			return out;

		List<String> keys = new ArrayList<>();
		synchronized (index) {
			for (Map.Entry<String, JSONObject> entry : index.entrySet()) {
				if (rootIds.contains(entry.getValue().optLong("rootId")))
					keys.add(entry.getKey());
			}
		}
		out.addAll(getAll(keys.toArray(new String[0])));
		return out;
	}

	/**
	 * Unpublished items (CacheManager.DEFAULT_FILTER).
	 */
	public int getDraftCount() {
		return filter(CacheManager.DEFAULT_FILTER).size();
	}

	/**
	 * Photo reports (CacheManager.indexFilter).
	 */
	public int getPhotoCount() {
		return filter(CacheManager.indexFilter).size();
	}

	/**
	 * Published items that are not photo reports.
	 */
	public int getProjectCount() {
		return filter(CacheManager.PROJECT_FILTER).size();
	}
}
