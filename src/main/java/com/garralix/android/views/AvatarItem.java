/*
 * Pairs a CustomImageView with a user's JSON object and that object's id. It also gathers the
 * positive ids from a list of such pairs into a set.
 */
package com.garralix.android.views;

import com.garralix.android.views.components.CustomImageView;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public class AvatarItem {

	public CustomImageView imageView;
	public JSONObject data;
	public long id;

	public AvatarItem(CustomImageView imageView) {
		this.imageView = imageView;
	}

	public AvatarItem(CustomImageView imageView, JSONObject user) {
		this.imageView = imageView;
		setData(user);
	}

	public void setData(JSONObject data) {
		this.data = data;
		// optLong returns 0 when "id" is missing or not a number, so an item without an id keeps
		// id 0. A null data throws here.
		this.id = data.optLong("id");
	}

	public static Set<Long> collectIds(List<AvatarItem> items) {
		Set<Long> ids = new HashSet<>();
		for (AvatarItem item : items) {
			// Ids of 0 or below are skipped, and the set merges duplicates, so ids [5, 0, 5] give
			// {5}.
			if (item.id > 0) {
				ids.add(item.id);
			}
		}
		return ids;
	}
}
