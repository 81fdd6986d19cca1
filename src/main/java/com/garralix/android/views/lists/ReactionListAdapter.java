/*
 * Lists the reactions a user has left, loaded uncached for that user id as soon as the adapter is
 * built. Each reaction is shown with a collection holder whose own reaction controls are turned
 * off. transformArray keeps only the JSON-object entries of a result array. removeReaction lets a
 * caller drop one shown reaction in place without reloading.
 */
package com.garralix.android.views.lists;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.garralix.android.common.AsyncLayoutInflater;
import com.garralix.android.http.api.Api;
import com.garralix.android.http.api.ApiCall;
import com.garralix.android.views.holders.BaseItemViewHolder;
import com.garralix.android.views.holders.CollectionHolderFactory;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReactionListAdapter extends RemoteListAdapter {
	
	protected long userId;
	
	public ReactionListAdapter(RecyclerView recyclerView, SwipeRefreshLayout swipeRefreshLayout, long userId) {
		super(recyclerView, swipeRefreshLayout, false);
		this.userId = userId;

		refresh();
	}

	@Override
	public ApiCall createRequest() {
		return Api.getUncached("/api/reaction/list-for-profile.json", "userId", userId);
	}

	@Override
	public BaseItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
		return ReactionViewHolder.create(parent, getHelper());
	}
	
	public void removeReaction(JSONObject item, String reaction) {
		if (reaction == null || item == null)
			return;
		
		// The search and the removal run under one lock on items, so the index found is the one
		// removed and reported to notifyItemRemoved, provided other writers to items take the same
		// lock.
		synchronized (items) {
			int index = -1;
			// An item without an id gives -1, while rows whose subject lacks an id read as 0, so
			// those two cases never match each other. Only the first matching row is removed: with
			// two rows for item 7 with reaction "like", only the earlier one goes.
			long itemId = item.optLong("id", -1);
	
			for (int i = 0, size = items.size(); i < size; i++) {
				JSONObject object = items.get(i);
				JSONObject subject = object.optJSONObject("subject");
				String objectReaction = object.optString("reaction", "");
				if (subject != null && subject.optLong("id", 0) == itemId
						&& reaction.equals(objectReaction)) {
					index = i;
					break;
				}
			}
	
			if (index != -1) {
				items.remove(index);
				notifyItemRemoved(index);
			}
		}
	}

    @Override
    public JSONArray transformArray(JSONArray result) {
        JSONArray transformed = new JSONArray();
        for (int i = 0, size = result.length(); i < size; i++) {
            JSONObject jsonObject = result.optJSONObject(i);
            if (jsonObject != null) {
                transformed.put(jsonObject);
            }
        }
        return transformed;
    }

    public static class ReactionViewHolder extends CollectionHolderFactory {

		public static ReactionViewHolder create(ViewGroup parent, AsyncLayoutInflater asyncLayoutInflater) {

            View itemView = CollectionHolderFactory.inflateLayout(LayoutInflater.from(parent.getContext()), parent);
            return new ReactionViewHolder(itemView, asyncLayoutInflater);
        }

        @Override
        public boolean isReactionsEnabled() {
			return false;
		}

		public ReactionViewHolder(View itemView, AsyncLayoutInflater asyncLayoutInflater) {
			super(itemView, false, asyncLayoutInflater, "user_reaction_list");
		}

	}

}
