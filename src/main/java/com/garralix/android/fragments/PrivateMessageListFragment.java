/*
 * Lists the user's private forum threads, opens a thread on tap, deletes one after confirmation on
 * long press, and clears private-message notifications. The adapter's first empty-state callback
 * sets loaded and calls markAllRead; after that, each onResume calls it again. A tap cancels that
 * thread's notification and stores the row in lastChangedPosition, so onResume can redraw the row
 * on return. The receiver registered in onActivityCreated and removed in onDetach updates comment
 * stats for newer forum comments and cancels shared notifications on a close-all signal.
 */
package com.garralix.android.fragments;

import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.garralix.android.R;
import com.garralix.android.activities.ForumThreadCommentsListActivity;
import com.garralix.android.common.AppConstants;
import com.garralix.android.common.i18n.LocaleInfo;
import com.garralix.android.http.api.Api;
import com.garralix.android.http.api.ApiCall;
import com.garralix.android.http.api.ApiCallback;
import com.garralix.android.http.api.ApiResponse;
import com.garralix.android.http.api.Failure;
import com.garralix.android.util.BroadcastManagerHelper;
import com.garralix.android.util.DialogUtils;
import com.garralix.android.util.ErrorLogger;
import com.garralix.android.util.SessionManager;
import com.garralix.android.util.gcm.GcmNotifications;
import com.garralix.android.views.lists.BaseRecyclerAdapter;
import com.garralix.android.views.lists.ForumPrivateThreadAdapter;
import com.google.android.material.appbar.AppBarLayout;

import org.json.JSONObject;

public class PrivateMessageListFragment extends BaseFragment {
    private ForumPrivateThreadAdapter adapter;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefresh;
    private AppBarLayout appBarLayout3;
    private Toolbar toolbar;
    /**
     * Row of the last opened thread; onResume redraws it and then resets it to -1, the value
     * meaning nothing is pending.
     */
    int lastChangedPosition;

    public PrivateMessageListFragment() {

    }

    public static PrivateMessageListFragment newInstance() {
        return new PrivateMessageListFragment();
    }

    /**
     * Does nothing when the given fragment has no content fragment; otherwise a new instance is
     * pushed under its own session key.
     */
    public static void showIn(BaseFragment fragment) {
        if (null != fragment.getContentFragment()) {
            BaseFragment messageList = newInstance();
            fragment.getContentFragment().addFragment(messageList, messageList.getSessionKey());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * The receiver below answers the close-all signal in onCloseAllPmNotifications by cancelling
     * the shared notifications.
     */
    private void markAllRead() {
        BroadcastManagerHelper.triggerCloseAllPmNotifications(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflated with a null root, so the root view's layout attributes are not turned into
        // layout params at this point.
        View rootView = inflater.inflate(
                R.layout.fragment_private_message_list, null);

        appBarLayout3 = (AppBarLayout) rootView.findViewById(R.id.app_bar_layout);

        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);

        toolbar = rootView.findViewById(R.id.toolbar);

        adapter = new ForumPrivateThreadAdapter(recyclerView, swipeRefresh);
        adapter.setOnItemClickListener(this::onMessageClick);
        adapter.setOnItemLongClickListener((object, pos, holder) -> confirmDelete(object, pos, holder));
        adapter.setListener(new BaseRecyclerAdapter.ListStateListener() {
            @Override
            public void onEmptyChanged(boolean empty) {
                // Notifications are cleared once the first page has loaded
                if (!loaded) {
                    // The flag is set before marking, so later empty-state changes, such as after
                    // a refresh, don't clear notifications again from here; onResume takes over
                    // from then on.
                    loaded = true;
                    markAllRead();
                }
            }

            @Override
            public void onLoadStart() {
            }

            @Override
            public void onLoadFailure(Failure error) {

            }
        });
        setToolbarTitleRes(toolbar, R.string.private_messages, true);

        return rootView;
    }

    /**
     * Stays false until the adapter reports its first empty-state change; onResume marks messages
     * read only once it is true.
     */
    boolean loaded = false;

    private void onMessageClick(JSONObject thread, int pos,
            RecyclerView.ViewHolder holder) {
        // A missing or non-numeric id gives 0. That skips cancelling a notification, but the
        // thread still opens.
        long threadId = thread.optLong("id", 0L);

        if (threadId > 0L) {
            // The notification key is the type followed by the id; for example, type "t" with id
            // 42 gives "t42". The empty string forces string concatenation instead of numeric
            // addition.
            String notifId = thread.optString("type") + "" + thread.optLong("id");

            GcmNotifications.cancelNotification(getContext(), notifId,
                    AppConstants.pendingTrigger);
        }

        ForumThreadCommentsListActivity.startWithThread(getActivity(),
                thread, -1L, LocaleInfo.getDefault().toString());

        // Stored after launching the thread screen, so the row is redrawn in onResume when the
        // user comes back.
        lastChangedPosition = pos;
    }

    private void confirmDelete(JSONObject thread, int pos,
            RecyclerView.ViewHolder holder) {
        DialogUtils.showConfirmDialogRes(getActivity(), R.string.are_you_sure_you_want_to_delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Runs only when the confirm button is pressed. An id of 0 or less is sent as an
                // empty string instead of a number.
                long threadId = thread.optLong("id", 0L);

                ApiCall call = Api.post("/api/secure/forum/thread/delete.json",
                        "threadId", threadId > 0L ? Long.valueOf(threadId) : ""
                );

                // Cancelling the base dialog also cancels the delete request while it is still in
                // flight.
                setOnCancelListener((dialog) -> {
                    if (null != call) call.cancel();
                });

                call.enqueue(new ApiCallback() {
                    @Override
                    public void onResponse(ApiResponse response) {
                        dismissBaseDialog();
                        // The row is removed by matching type and id, not by the long-pressed
                        // position, so the right row goes even if the list has shifted since.
                        adapter.removeItemByField(thread.optString("type"), "id", threadId);
                    }

                    @Override
                    public void onComplete(ApiResponse response) {
                        dismissBaseDialog();
                        DialogUtils.showRequestError(getActivity(), response.getError());
                    }

                });
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        BroadcastManagerHelper.registerReceiver(getActivity(), broadcastReceiver, new String[] {
        });
    }

    @Override
    public void onDetach() {
        BroadcastManagerHelper.unregisterReceiver(getActivity(), broadcastReceiver);
        // The adapter is null when the view was never created, such as a fragment detached before
        // onCreateView ran.
        if (null != adapter) {
            adapter.onDetach();
        }
        super.onDetach();
    }

    BroadcastReceiver broadcastReceiver = new BroadcastManagerHelper.ActionReceiver() {
        @Override
        public void onForumComment(Intent intent) {
            try {
                // Defaults to -1 when the intent carries no thread id.
                long forumThreadId = intent.getLongExtra("forumThreadId", -1L);
                String forumThreadComment = intent.getStringExtra("forumThreadComment");

                // A missing or malformed comment string throws here, and the empty catch drops the
                // whole update silently.
                JSONObject comment = new JSONObject(forumThreadComment);
                long lastCommentedAt = SessionManager.getInstance().getLastCommentedAt(Long.valueOf(forumThreadId));
                long commentedAt = comment.optLong("created");

                // Only comments newer than the stored last-commented time update the row, so a
                // repeated or older broadcast cannot move the stats back.
                if (commentedAt > lastCommentedAt) {
                    adapter.updateCommentStats(forumThreadId, commentedAt);
                }
            } catch (Exception e) {
            }
        }

        @Override
        public void onCloseAllPmNotifications(Intent intent) {
            GcmNotifications.cancelAllSharedNotifications(getContext());
        }
    };


    @Override
    public void onResume() {
        super.onResume();

        try {
            // The size check covers a list that shrank while the user was away, such as after a
            // delete. Any exception is logged, so resume continues to the read marking below.
            if (lastChangedPosition != -1) {
                if (adapter.getItems() != null) {
                    if (lastChangedPosition < adapter.getItems().size()) {
                        adapter.notifyItemChanged(lastChangedPosition);
                    }
                }
                lastChangedPosition = -1;
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }

        if (loaded) {
            markAllRead();
        }
    }
}
