/*
 * Holds one user search suggestion for a floating search view: the query text, an html form, flags
 * for offline and find-friends entries, and the JSON object it came from. Instances come from
 * JSON, one at a time or through fromJsonArray, or from a Parcel through CREATOR. writeToParcel
 * writes the fields in the exact order the Parcel constructor reads them back.
 */
package com.garralix.android.views.lists;

import android.os.Parcel;
import android.os.Parcelable;

import com.arlib.floatingsearchview.suggestions.model.SearchSuggestion;
import com.garralix.android.util.ErrorLogger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserSearchSuggestion implements SearchSuggestion {
	public String query;

	public String html;

    private boolean offline = false;

	public JSONObject json;

	private boolean isFindFriends = false;
	
	/**
	 * Any read that fails, such as a JSON string that won't parse, is logged and ends the read.
	 * Fields not yet reached keep their defaults, so json may stay null.
	 */
	public UserSearchSuggestion(Parcel source) {
		try {
			this.query = source.readString();
			this.html = source.readString();
			this.json = new JSONObject(source.readString());
            this.offline = source.readInt() != 0;
			this.isFindFriends = source.readInt() != 0;
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	public UserSearchSuggestion(JSONObject json) {
		// Missing keys default to an empty string or false, and json keeps the object that was
		// passed in.
		this.query = json.optString("query", "");
		this.html = json.optString("html", "");
		this.offline = json.optBoolean("offline", false);
		this.isFindFriends = json.optBoolean("isFindFriends", false);
		this.json = json;
	}

	public void setQuery(String query) {
		this.query = query;
	}

	public void setHtml(String html) {
		this.html = html;
	}

    public boolean isOffline() {
        return offline;
    }

	public boolean isFindFriendsSuggestion() {
		return isFindFriends;
	}

	@Override
	public String getBody() {
		return query;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeString(query);
		parcel.writeString(html);
		parcel.writeString(json.toString());
        parcel.writeInt(offline ? 1 : 0);
		parcel.writeInt(isFindFriends ? 1 : 0);
	}
	
	public static final Parcelable.Creator<UserSearchSuggestion> CREATOR = new Creator<UserSearchSuggestion>() {
		@Override
		public UserSearchSuggestion[] newArray(int size) {
			return new UserSearchSuggestion[size];
		}
		
		@Override
		public UserSearchSuggestion createFromParcel(Parcel source) {
			return new UserSearchSuggestion(source);
		}
	};

	public static ArrayList<UserSearchSuggestion> fromJsonArray(JSONArray result) {
		// A null array gives null, not an empty list. Entries that aren't JSON objects are
		// skipped, so the result can be shorter than the input.
		if (result == null)
			return null;
		
		ArrayList<UserSearchSuggestion> models = new ArrayList<UserSearchSuggestion>(result.length());
		
		for (int i = 0, size = result.length(); i < size; i++) {
			JSONObject object = result.optJSONObject(i);
			if (object != null)
				models.add(new UserSearchSuggestion(object));
		}
		
		return models;
	}
}
