/*
 * Shows the user's notification list, opens the screen that matches a tapped notification, and
 * marks it read on the server. onCreateView() binds the views; onActivityCreated() creates the
 * adapter, its listeners and a broadcast receiver, which onDestroyView() removes. A notification
 * broadcast arriving while the screen is resumed raises a count in a pending header; otherwise it
 * reloads the list. Tapping the header or pulling to refresh hides the header and clears the
 * count. listLoaded controls when system notifications are cleared: first when the list first
 * reports its state, then on each resume.
 */
package com.garralix.android.fragments;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.garralix.android.R;
import com.garralix.android.activities.BaseActivity;
import com.garralix.android.activities.CollectionItemsActivity;
import com.garralix.android.activities.ForumThreadCommentsListActivity;
import com.garralix.android.activities.StatsPageActivity;
import com.garralix.android.common.AppConstants;
import com.garralix.android.common.LocalizedStrings;
import com.garralix.android.common.i18n.LocaleInfo;
import com.garralix.android.http.api.Api;
import com.garralix.android.http.api.ApiCallback;
import com.garralix.android.http.api.ApiResponse;
import com.garralix.android.http.api.Failure;
import com.garralix.android.util.BroadcastManagerHelper;
import com.garralix.android.util.ErrorLogger;
import com.garralix.android.util.IntentLauncher;
import com.garralix.android.util.SessionManager;
import com.garralix.android.util.ToastUtils;
import com.garralix.android.util.gcm.GcmNotifications;
import com.garralix.android.views.UserAvatarImageView;
import com.garralix.android.views.lists.BaseRecyclerAdapter;
import com.garralix.android.views.lists.NotificationAdapter;
import com.google.android.material.appbar.AppBarLayout;

import org.json.JSONObject;

public class NotificationsFragment extends BaseFragment {

    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefresh;
    private Toolbar toolbar;
    private View pendingHeader;
    private TextView pendingText;

    /**
     * count of new notifications received through local broadcast
     */
    int newCount = 0;
    /**
     * Turns true the first time the adapter reports its list state and is never set back; until
     * then onResume() leaves system notifications alone.
     */
    private boolean listLoaded = false;

    private NotificationAdapter notificationAdapter;

    /**
     * Unlike onRefresh(), this also reloads the adapter, so it needs notificationAdapter, which
     * exists only after onActivityCreated().
     */
    private void reset() {
        newCount = 0;
        hidePendingHeader();
        notificationAdapter.reload();
    }

    public static NotificationsFragment focusCurrentView() {
        return new NotificationsFragment();
    }

    /**
     * Nothing opens when fromFragment.getContentFragment() returns null.
     */
    public static void showIn(BaseFragment fromFragment) {
        if (fromFragment.getContentFragment() != null) {
            BaseFragment fragment = focusCurrentView();
            // The new fragment is added under its own session key.
            fromFragment.getContentFragment().addFragment(fragment, fragment.getSessionKey());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_notification_list, null);
        pendingHeader = rootView.findViewById(R.id.pending_notifications_header_view);
        pendingHeader.setOnClickListener(this::onHeaderClick);
        pendingText = (TextView) rootView.findViewById(R.id.pending_notifications_text_view);
        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        swipeRefresh.setOnRefreshListener(this::onRefresh);
        toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        AppBarLayout appBarLayout = (AppBarLayout) rootView.findViewById(R.id.app_bar_layout);
        setAppBarLayout(appBarLayout);
        // Swipe-to-refresh is enabled only while the app bar is fully expanded (offset 0), so a
        // pull while the bar is partly collapsed does not start a refresh.
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {

            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                swipeRefresh.setEnabled(verticalOffset == 0);
            }
        });
        // The toolbar is set up only when the host is a BaseActivity; other hosts keep it as
        // inflated.
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).setupToolbar(toolbar, R.string.notifications, true);
        }
        return rootView;
    }

    private void onHeaderClick(View view) {
        reset();
    }

    /**
     * A pull-to-refresh hides the header and drops newCount.
     */
    private void onRefresh() {
        newCount = 0;
        hidePendingHeader();
    }

    private void hidePendingHeader() {
        // Visibility is changed only when the header is not already GONE, so repeated calls make
        // no change.
        if (pendingHeader.getVisibility() != View.GONE) {
            pendingHeader.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        notificationAdapter = new NotificationAdapter(recyclerView, swipeRefresh);
        notificationAdapter.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener() {

            @Override
            public void onItemClick(final JSONObject notification, int position, RecyclerView.ViewHolder viewHolder) {
                final UserAvatarImageView imageView;
                // -1 means the notification has never been opened; only in that case is it stamped
                // locally and a read request sent.
                long oldOpen = notification.optLong("open", -1L);
                // The avatar view is used only by the profile launches below and is null for any
                // other holder type.
                if (viewHolder instanceof NotificationAdapter.NotificationViewHolder) {
                    imageView = ((NotificationAdapter.NotificationViewHolder) viewHolder).getAvatarView();
                } else {
                    imageView = null;
                }
                // The system notification with the same collapseKey is cancelled before anything
                // opens.
                GcmNotifications.cancelNotification(getContext(), notification.optString("collapseKey"));
                JSONObject subject = notification.optJSONObject("subject");
                boolean isItemInfoNotification = notification.optString("collapseKey").startsWith(AppConstants.REACTION_ITEM_ID_PREFIX);
                if (isItemInfoNotification) {
                    if (notification.optJSONObject("from") != null) {
                        StatsPageActivity.open(getActivity(), subject);
                    } else if (subject != null && "craft_item".equals(subject.optString("type"))) {
                        IntentLauncher.openCraftItem(getActivity(), subject);
                    }
                } else if (subject != null) {
                    if ("forum_thread".equals(subject.optString("type"))) {
                        // The thread opens with -1 and the subject's languageTag, falling back to
                        // the default locale's text when the tag is absent.
                        ForumThreadCommentsListActivity.startWithThread(getActivity(), subject, -1, subject.optString("languageTag", LocaleInfo.getDefault().toString()));
                    } else if ("user".equals(subject.optString("type"))) {
                        // Follower notifications open the profile with the extra "followings"
                        // argument; other user notifications open it plainly.
                        if (notification.optString("collapseKey").startsWith(AppConstants.FOLLOWER_ID_PREFIX)) {
                            IntentLauncher.openUserProfile(getActivity(), subject, -1, imageView, "followings");
                        } else {
                            IntentLauncher.openUserProfile(getActivity(), subject, -1, imageView);
                        }
                    } else if ("collection_folder".equals(subject.optString("type"))) {
                        CollectionItemsActivity.startFromActivity(getActivity(), subject);
                    } else if ("craft_item".equals(subject.optString("type"))) {
                        IntentLauncher.openCraftItem(getActivity(), subject);
                    } else {
                        ToastUtils.showToastRes(getActivity(), R.string.couldnt_open_item);
                    }
                } else {
                    ToastUtils.showToastRes(getActivity(), R.string.couldnt_find_item);
                }
                // The open time is set to now and the row redrawn, so it shows as opened before
                // the server replies.
                if (oldOpen == -1) {
                    try {
                        notification.put("open", System.currentTimeMillis());
                        notificationAdapter.refreshItem(position);
                    } catch (Exception e) {
                        ErrorLogger.log(e);
                    }
                }
                if (oldOpen == -1) {
                    try {
                        notification.put("open", System.currentTimeMillis());
                        notificationAdapter.refreshItem(position);
                    } catch (Exception e) {
                        ErrorLogger.log(e);
                    }
                    // Uncached GET that marks this collapseKey read for the current user; it is
                    // sent only on a first open.
                    Api.getUncached("/api/secure/notification/read.json",
                            "userId", SessionManager.getInstance().getUserIdString(),
                            "collapseKey", notification.optString("collapseKey"))
                            .enqueue(new ApiCallback() {

                                @Override
                                public void onResponse(ApiResponse apiResponse) {
                                    try {
                                        JSONObject result = apiResponse.getResult();
                                        if (result != null) {
                                            JSONObject n = result.optJSONObject("notification");
                                            // The server's read time replaces the local value, and
                                            // a missing value becomes 0 through optLong.
                                            notification.put("read", n.optLong("read"));
                                            // An open time of 0 or missing in the reply keeps the
                                            // local timestamp set on tap; only a positive server
                                            // value replaces it.
                                            long open = n.optLong("open", 0);
                                            if (open > 0) {
                                                notification.put("open", open);
                                            }
                                            // Broadcasts the server's unread count, which is 0
                                            // when the reply has none.
                                            BroadcastManagerHelper.triggerUnreadNotificationsCount(getActivity(), result.optInt("unreadCount"));
                                        }
                                    } catch (Exception e) {
                                        ErrorLogger.log(e);
                                    }
                                }

                                @Override
                                public void onComplete(ApiResponse apiResponse) {
                                }
                            });
                }
            }
        });
        notificationAdapter.setListener(new BaseRecyclerAdapter.ListStateListener() {

            @Override
            public void onEmptyChanged(boolean isRefreshing) {
                // The first load clears the notification status here. Later returns to the screen
                // clear it in onResume().
                if (!listLoaded) {
                    listLoaded = true;
                    clearNotificationStatus();
                }
                hidePendingHeader();
            }

            @Override
            public void onLoadFailure(Failure error) {
            }

            @Override
            public void onLoadStart() {
            }
        });
        // Registered here and unregistered in onDestroyView().
        BroadcastManagerHelper.registerReceiver(getActivity(), notificationReceiver,
                "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_NOTIFICATION_RECEIVED",
                "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_CLOSE_ALL_INFO_NOTIFICATIONS");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Before the first load the adapter listener does this clearing itself, so resume skips
        // it.
        if (listLoaded) {
            clearNotificationStatus();
        }
    }

    private void clearNotificationStatus() {
        // Clears by sending the close-all broadcast rather than cancelling directly;
        // onCloseAllInfoNotifications() below acts on that action while the receiver is
        // registered.
        BroadcastManagerHelper.triggerCloseAllInfoNotifications(getContext());
    }

    private BroadcastReceiver notificationReceiver = new BroadcastManagerHelper.ActionReceiver() {
        @Override
        public void onNotificationReceived(Intent intent, String authType,
                                           final String notificationType) {
            // while the list is in use, only count the new notifications; otherwise reload it
            int needsRefresh;
            // needsRefresh is 1 when resumed and 0 otherwise. A resumed, non-transparent screen
            // adds one to newCount and shows the header. Any other state, such as the fragment not
            // resumed, reloads the list instead. Example: three broadcasts while resumed give
            // newCount 3 and header text built from 3.
            if (!NotificationsFragment.this.isActivityTransparent() && (needsRefresh = NotificationsFragment.this.isResumed() ? 1 : 0) != 0) {
                newCount += needsRefresh;
                showNewNotifications();
            } else {
                reset();
            }
            // Unless the type equals pendingTrigger, the unread badge count is broadcast as 0.
            boolean isPend = AppConstants.pendingTrigger.equals(notificationType);
            if (!isPend) {
                BroadcastManagerHelper.triggerUnreadNotificationsCount(NotificationsFragment.this.getContext(), 0);
            }
        }

        @Override
        public void onCloseAllInfoNotifications(Intent intent) {
            // System notifications are cancelled only when isAttached() is true.
            if (!NotificationsFragment.this.isAttached()) {
                return;
            }
            // Cancels every notification of the app, not only the ones in this list.
            GcmNotifications.cancelAllNotifications(NotificationsFragment.this.getContext());
        }
    };

    @Override
    public void onDestroyView() {
        // Unregistered before super.onDestroyView(), matching the registration made in
        // onActivityCreated().
        BroadcastManagerHelper.unregisterReceiver(getActivity(), notificationReceiver);
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        // notificationAdapter is null when onActivityCreated() never ran, hence the check before super.onDetach().
        if (notificationAdapter != null) {
            notificationAdapter.refreshSafely();
        }
        super.onDetach();
    }

    /**
     * Makes the header visible and fills the localized tap-to-refresh string with newCount; for
     * example, newCount 2 supplies 2 as its argument. It needs the views bound in onCreateView().
     */
    public void showNewNotifications() {
        if (pendingHeader.getVisibility() != View.VISIBLE) {
            pendingHeader.setVisibility(View.VISIBLE);
        }
        String text = LocalizedStrings.getString(R.string.new_notifications_tap_to_refresh, newCount);
        pendingText.setText(text);
    }

    @Override
    public String getTrackingName() {
        return "Notifications List";
    }
}
