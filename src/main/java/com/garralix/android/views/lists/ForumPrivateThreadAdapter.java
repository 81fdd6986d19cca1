/*
 * Lists the user's private forum threads, 20 per request, on top of the base thread list with its
 * own row holder. createThreadHolder() inflates the shared thread row into a
 * ForumThreadViewHolder. That holder keeps the base binding but hides the invisible icon, shows
 * the reply label, turns voting off and forwards long presses to the adapter's longClickListener.
 */
package com.garralix.android.views.lists;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.garralix.android.R;
import com.garralix.android.http.api.Api;
import com.garralix.android.http.api.ApiCall;

import org.json.JSONObject;

public class ForumPrivateThreadAdapter extends ForumThreadListAdapter {

	public ForumPrivateThreadAdapter(RecyclerView recyclerView,
	                                 SwipeRefreshLayout swipeRefresh) {
		super(recyclerView, swipeRefresh, -1L, "");
	}

	@Override
	public ApiCall createRequest() {
		// Requests private threads, 20 per page, with isLoadingStateFour() passed as the request flag.
		return Api.getWithFlag("/api/secure/forum/thread/private/list.json", isLoadingStateFour(),
		                                      "size", "20");
	}

	@Override
	public ThreadViewHolder createThreadHolder(ViewGroup parent, String threadType) {
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		View root = inflater.inflate(R.layout.list_item_forum_thread, parent, false);
		ThreadViewHolder holder = new ForumThreadViewHolder(root);
		holder.threadType = threadType;
		return holder;
	}

	public class ForumThreadViewHolder extends ForumThreadListAdapter.ThreadViewHolder {

		public ForumThreadViewHolder(View root) {
			super(root);
			// Set in the constructor so the flag is already in place before the first bind.
			useReplyLabel = true;
		}

		@Override
		public void bind(final JSONObject item, final int itemIdx,
		                 final BaseRecyclerAdapter.OnItemClickListener itemClickListener) {
			super.bind(item, itemIdx, itemClickListener);

			// Runs after super.bind(), so this hiding overrides any visibility the base binding
			// gave the icon.
			invisibleIcon.setVisibility(View.GONE);

			// Set again on every bind because holders are recycled, so the lambda must capture the
			// item and index this holder shows now.
			itemView.setOnLongClickListener(long_view -> onItemLongPressed(item, itemIdx, long_view));
		}

		private boolean onItemLongPressed(JSONObject item, int idx, View view) {
			if (ForumPrivateThreadAdapter.this.longClickListener != null) {
				ForumPrivateThreadAdapter.this.longClickListener.onItemLongClick(item, idx, this);
			}
			// Returning false leaves the long press unconsumed, so the view's own click handling
			// can still fire when the finger lifts.
			return false;
		}

		@Override
		public boolean isVotingEnabled() {
			return false;
		}
	}

	@Override
	public int getStatus() {
		return 4;
	}
}
