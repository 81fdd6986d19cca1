/*
 * Lists a user's crafts on their profile, twenty per request, with one synthetic collections row
 * kept in the item list next to the loaded items. That row is a marker JSONObject: onRefresh
 * inserts it, getRowType maps it to view type 28, and createItemViewHolder turns it into a
 * CollectionsRowViewHolder. The listener on that holder can remove the marker and clear
 * showCollectionsRow, after which onRefresh and onDetach no longer put it back. forceRefresh, true
 * for the logged-in user's own profile, is copied onto the marker at each refresh.
 */
package com.garralix.android.views.lists;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.garralix.android.R;
import com.garralix.android.http.api.Api;
import com.garralix.android.http.api.ApiCall;
import com.garralix.android.http.api.Failure;
import com.garralix.android.util.CraftItemUtils2;
import com.garralix.android.util.ErrorLogger;
import com.garralix.android.util.SessionManager;
import com.garralix.android.views.holders.BaseItemViewHolder;
import com.garralix.android.views.holders.CollectionHolderFactory;
import com.garralix.android.views.holders.CollectionsRowViewHolder;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProfileCraftsAdapter extends RemoteListAdapter {

	private Long userId;

	/**
	 * True only when a session is logged in and userId equals the session's user id; it is passed
	 * to the collections row holder and marks the marker object on refresh.
	 */
	private boolean forceRefresh = false;

	/**
	 * Set back to true by refresh and cleared by the first onItemsLoaded, so cover media are
	 * refreshed only for pages after the first.
	 */
	boolean firstPage = true;

	boolean showCollectionsRow = true;

	private JSONObject collectionsRowJson2;

	public ProfileCraftsAdapter(RecyclerView recyclerView,
								SwipeRefreshLayout swipeRefreshLayout,
								Long userId) {

		super(recyclerView, swipeRefreshLayout, false);

		try {

			collectionsRowJson2 = new JSONObject();
			collectionsRowJson2.put("type", "collectionsRow");

		} catch (Exception e) {
			ErrorLogger.log(e);
		}

		this.userId = userId;

        boolean loggedIn = SessionManager.getInstance().isLoggedIn();

		if (loggedIn)
			forceRefresh = userId == SessionManager.getInstance().getUserId();

		onRefresh();
		
        notifyDataSetChanged();
		
		// The marker row is already in the list by this point; a fetch starts here only when no
		// session is logged in.
		if(SessionManager.getInstance().isLoggedIn())
			return;

		refresh();
	}

    void onRefresh() {
		if (showCollectionsRow) {
			// The indexOf check keeps the marker from being added twice when onRefresh runs again,
			// as it does from onDetach.
			if (getItems() != null
					&& getItems().indexOf(collectionsRowJson2) == -1) {

				getItems().add(collectionsRowJson2);
			}
		}
	}

	@Override
	public int getRowType(int position) {

		List<JSONObject> dataSource = getItems();
		int viewType;

		// 28 is the view type of the collections row
		if (dataSource != null && dataSource.size() > 0
				&& "collectionsRow".equals(dataSource.get(position).optString("type"))) {
			viewType = 28;
		} else {
			viewType = super.getRowType(position);
		}

		return viewType;
	}

	@Override
	public BaseItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {

		BaseItemViewHolder holder = null;

		switch (viewType) {

		case 28:

            holder =  CollectionsRowViewHolder.create(parent,
                    userId,
                    forceRefresh,
                    4,
                    new ListStateListener() {

                        // Only the first callback can remove the row, because removeCollectionsRow
                        // clears first on every call, whether or not it removed anything.
                        boolean first = true;

                        @Override
                        public void onEmptyChanged(boolean fromCache) {
                            removeCollectionsRow(fromCache);
                        }

                        private void removeCollectionsRow(boolean fromCache) {

                            // Removal needs fromCache. A first empty result that is not from cache
                            // leaves the row in place and still closes the first-call window. Load
                            // failures pass true, so a failure that arrives as the first callback
                            // removes the row.
                            if (fromCache && first) {
                                try {
                                    getItems().remove(collectionsRowJson2);
                                } catch (Exception e) {
                                    ErrorLogger.log(e);
                                }

                                notifyDataSetChanged();

                                // Clearing the flag stops onRefresh and onDetach from putting the
                                // marker back later.
                                showCollectionsRow = false;
                            }

                            first = false;

                        }

						@Override
						public void onLoadFailure(Failure failure) {
							removeCollectionsRow(true);
						}

						@Override
                        public void onLoadStart() {

                        }
                    });

			break;
		default:
			// Every other view type gets a regular craft holder with a white background.
			holder = CollectionHolderFactory.create(parent, false, getHelper(), "user_crafts_list" );
			holder.itemView.setBackgroundResource(R.color.white);
			break;

		}

		return holder;

	}

	@Override
	public ApiCall createRequest() {

		return Api.getUncached("/api/item/list-for-profile.json",
							   "userId", userId,
							   "size", "20", "refreshCache", true);

	}

	@Override
	public int getStatus() {
		return 1;
	}

	@Override
	public int getSpanCount() {
		return 1;
	}

	@Override
	public void refresh(boolean keepData) {

		if (forceRefresh) {

			try {

				this.collectionsRowJson2.put("_forceRefresh", true);

			} catch (Exception e) {
				ErrorLogger.log(e);
			}

		}

		firstPage = true;

		super.refresh(keepData);

	}

	@Override
	public void reload() {

		refresh();

	}

	@Override
	public void onHandleSuccess(JSONObject response, boolean resetData) {

		super.onHandleSuccess(response, resetData);

	}

	@Override
	public void detachLoadMoreListener() {

		// Detaching the load-more listener here means setting this adapter on the RecyclerView
		// again.
		getRecyclerView().setAdapter(this);

	}

	@Override
	public void onDetach() {

		super.onDetach();

		// Puts the marker back after the base detach, unless the collections row was already
		// dropped as empty or failed.
		if (showCollectionsRow) {
			onRefresh();
		}
	}

	@Override
	public void onItemsLoaded(JSONArray result, boolean isRefresh, JSONObject json) {

		if (!this.firstPage)
			CraftItemUtils2.refreshCoverMedia(result);

		this.firstPage = false;

	}

}
