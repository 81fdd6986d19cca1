/*
 * Searches mutual followers by a text query and shows the matches as a two-column list of user
 * holders. setQuery stores the text and refreshes, so each change of query fires a new request
 * built by createRequest.
 */
package com.garralix.android.views.lists;

import android.text.TextUtils;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.garralix.android.http.api.Api;
import com.garralix.android.http.api.ApiCall;
import com.garralix.android.views.holders.BaseItemViewHolder;
import com.garralix.android.views.holders.CollectionUserViewHolder;

public class MutualFollowerSearchAdapter extends RemoteListAdapter {
	
	private String query = "";

	public MutualFollowerSearchAdapter(RecyclerView recyclerView) {
		super(recyclerView, null, true);
	}

	@Override
	public ApiCall createRequest() {
		
		// TextUtils.isEmpty also treats null as empty, so setQuery(null) sends the same request as
		// the initial empty query, with q= written into the path instead of being passed as a
		// parameter.
		boolean emptyQuery = TextUtils.isEmpty(query);

		if (emptyQuery)
			return Api.getUncached("/api/secure/graph/search-mutual-follower.json?q=");
		
		return Api.getUncached("/api/secure/graph/search-mutual-follower.json", "q", query);
	}

	@Override
	public BaseItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {

		return CollectionUserViewHolder.create(parent, 2);
	}

	public void setQuery(String query) {
		this.query = query;
		
		refresh();
	}
	
	@Override
	public int getStatus() {
		return 2;
	}

	@Override
	public int getSpanCount() {
		return 2;
	}

}
