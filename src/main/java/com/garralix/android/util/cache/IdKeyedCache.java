package com.garralix.android.util.cache;

import com.garralix.android.common.JsonResponseUtils;
import com.garralix.android.util.ErrorLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Simple cache that uses the property "id" as the key, and the entire object as the value.
 */
public abstract class IdKeyedCache extends JsonIndexCache<JSONObject> {
	@Override
	public JSONObject deserialize(byte[] bytes) {
		return parse(bytes);
	}

	@Override
	public byte[] serialize(JSONObject object) {
		return toBytes(object);
	}

	/**
	 * Each element is keyed by its numeric "id", and a missing id becomes "0". The index is
	 * written once after the loop.
	 */
	public void putAll(JSONArray messages) {
		int length = messages.length();
		for (int i = 0; i < length; i++) {
			JSONObject message = messages.optJSONObject(i);
			long messageId = message.optLong("id");
			String messageIdString = String.valueOf(messageId);
			store(messageIdString, message, false);
		}
		saveIndex();
	}

	public byte[] toBytes(JSONObject object) {
		// The copy is made while holding the object's monitor, so code synchronizing on the same
		// object cannot change it mid-copy.
		synchronized (object) {
			JSONObject copy = JsonResponseUtils.copyObject(object);
			return copy.toString().getBytes();
		}
	}

	public JSONObject parse(byte[] bytes) {
		try {
			// Bytes are decoded with the platform default charset. Unparsable data returns null,
			// which get treats as a miss.
			return new JSONObject(new String(bytes));

		} catch (Exception e) {
			ErrorLogger.log(e);
		}
		return null;
	}

	@Override
	protected void saveIndex() {
		//re-order the index with the subclass comparator, if any
		Comparator<JSONObject> comparator = getComparator();
		// The index is rebuilt in comparator order and re-keyed from each entry's "id" field.
		// Index entries therefore need "id", and entries sharing an id collapse into one.
		// The map is re-filled in place under its monitor, so readers never see it half filled.
		if (comparator != null) {
			synchronized (index) {
				List<JSONObject> messages = new ArrayList<>(index.values());
				Collections.sort(messages, comparator);

				index.clear();
				for (JSONObject message : messages) {
					String id = String.valueOf(message.optLong("id"));
					index.put(id, message);
				}
			}
		}

		super.saveIndex();
	}

	public Comparator<JSONObject> getComparator() {
		return null;
	}

}
