/*
 * Lists items waiting for approval, asking for up to 10000 in one request, with each row shown as
 * a collection holder on a white background. Editing on a row is enabled only when the current
 * session belongs to an admin.
 */
package com.garralix.android.views.lists;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.garralix.android.R;
import com.garralix.android.http.api.Api;
import com.garralix.android.http.api.ApiCall;
import com.garralix.android.util.SessionManager;
import com.garralix.android.views.holders.BaseItemViewHolder;
import com.garralix.android.views.holders.CollectionHolderFactory;

public class WaitingApprovalAdapter extends RemoteListAdapter {

	public WaitingApprovalAdapter(RecyclerView recyclerView, SwipeRefreshLayout swipeRefreshLayout) {
		
		super(recyclerView, swipeRefreshLayout, true);
	}

	@Override
	public ApiCall createRequest() {
		// The request is built again for each load, so the flag takes the value of
		// isLoadingStateFour() at that moment.
		return Api.getWithFlag("/api/admin/item/waiting-approval.json", isLoadingStateFour() ,"size", "10000");
	}

	@Override
	public BaseItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {

		CollectionHolderFactory holder = CollectionHolderFactory.create(parent, getHelper(), "" );
		holder.setEditEnabled(SessionManager.getInstance().isAdmin());
		holder.itemView.setBackgroundResource(R.color.white);
		return holder;
	}

	
}
