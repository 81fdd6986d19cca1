/*
 * Shows the onboarding list of top search queries the user can mark to follow, and moves the user
 * on through skip or continue. Tapping an item toggles it in the session's pending follow set; for
 * a query that is already followed, it instead unfollows it through FollowManager after login.
 * Each tap recounts pending plus followed queries and slides the submit bar in once that total
 * passes three. The host reveals the list with showContentWhenReady, which queues the call until
 * the view exists, and hides it with hideContent; skip and customize go to the
 * FollowActionListener or finish the activity. Broadcasts refresh the list, and trackSkip stops a
 * second skip event when the view is destroyed.
 */
package com.garralix.android.fragments.onboarding;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.garralix.android.CraftApplication;
import com.garralix.android.R;
import com.garralix.android.activities.BaseActivity;
import com.garralix.android.activities.ContentSettingsActivity;
import com.garralix.android.common.LocalizedStrings;
import com.garralix.android.common.ResourceUtils;
import com.garralix.android.fragments.BaseFragment;
import com.garralix.android.http.api.Failure;
import com.garralix.android.util.AndroidVersions;
import com.garralix.android.util.AnalyticsHelper;
import com.garralix.android.util.BroadcastManagerHelper;
import com.garralix.android.util.DeviceUtils;
import com.garralix.android.util.ErrorLogger;
import com.garralix.android.util.FollowManager;
import com.garralix.android.util.InputMethodUtils;
import com.garralix.android.util.RelatedQueryUtils;
import com.garralix.android.util.SessionManager;
import com.garralix.android.util.ViewAnimations;
import com.garralix.android.views.HomeAdapter;
import com.garralix.android.views.holders.ExploreCardViewHolder;
import com.garralix.android.views.lists.TopQueriesAdapter;
import com.google.android.material.appbar.AppBarLayout;

import java.util.ArrayList;
import java.util.LinkedList;

import org.json.JSONObject;

public class OnboardingFollowFragment extends BaseFragment {

    View skipButton;
    View submitContainer;
    View submitView;
    TextView submitText;
    RecyclerView recyclerView;
    /**
     * Static, so setSource on any instance changes the analytics and follow source used by every
     * instance and by the static follow callbacks.
     */
    public static String sourceName = "onboardingsquare";

    private CoordinatorLayout contentContainer;
    private FollowActionListener followListener;

    private AppBarLayout appBarLayout2;
    HomeAdapter.NewsletterHolder checkboxFollow;
    private FrameLayout checkboxContainer;
    TopQueriesAdapter adapter;
    private View rootView;
    /**
     * How far the submit bar sits below its shown position while hidden; also used as the list's
     * bottom padding while the bar is shown.
     */
    int submitOffset;

    /**
     * Holds a showFollowList call made before the view existed; onCreateView posts it once the
     * container has been found.
     */
    Runnable pendingAction;

    FinishCallback finishCallback;

    /**
     * Cleared by each path that sends its own skip or customize event, so onDestroyView reports a
     * skip only when the user left without one.
     */
    boolean trackSkip = true;

    public static boolean debugFlag;

    /**
     * Set when a server-side follow change starts from this screen; read and cleared by
     * consumePendingResult.
     */
    boolean pendingResult;

    public static OnboardingFollowFragment focusCurrentView() {
        return new OnboardingFollowFragment();
    }

    @Override
    public boolean handleModalBackPress() {
        trackSkip = false;
        // Sends the back-press skip event itself; trackSkip is cleared first so onDestroyView does
        // not send another.
        sendSkipAnalytics();
        return super.handleModalBackPress();
    }

    public void sendSkipAnalytics() {
        AnalyticsHelper.trackEventAsync("Onboard Follow Skip",
                "Type", sourceName,
                "profilefollowings", FollowManager.followCount("search_query"),
                "Method", "backPressed");
    }

    public void showFollowList() {
        // Null before onCreateView, so the request is kept in pendingAction and replayed from
        // there.
        if (checkboxContainer == null) {
            pendingAction = new Runnable() {
                @Override
                public void run() {
                    showFollowList();
                }
            };
        } else {
            if (checkboxFollow == null) {
                // Created once and reused, so later calls only make sure the container is visible.
                checkboxFollow = HomeAdapter.NewsletterHolder.create(getBaseActivity2(), checkboxContainer, R.layout.list_item_home_header_checkbox_follow_fragment);
            }
            if (checkboxContainer.getVisibility() != View.VISIBLE) {
                checkboxContainer.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_onboarding_follow, container, false);
        checkboxContainer = (FrameLayout) rootView.findViewById(R.id.subscribe_checkbox_container);
        // Posted rather than run, so the replay happens after this method has returned the view.
        if (pendingAction != null) {
            rootView.post(pendingAction);
            pendingAction = null;
        }

        final View dietView = rootView.findViewById(R.id.text_view_diet);
        appBarLayout2 = (AppBarLayout) rootView.findViewById(R.id.app_bar_layout);
        contentContainer = (CoordinatorLayout) rootView.findViewById(R.id.main_content_container);
        // Before Lollipop the container is made fully opaque here instead of waiting for
        // showContent.
        if (!AndroidVersions.lollipopOrLater) {
            contentContainer.setAlpha(1.0f);
        }
        if (CraftApplication.getInstance(getActivity()).getConfiguration().isDietEnabled()) {
            dietView.setVisibility(View.VISIBLE);
            dietView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getActivity() instanceof BaseActivity) {
                        ((BaseActivity) getActivity()).runWhenLoggedIn(new Runnable() {
                            @Override
                            public void run() {
                                ContentSettingsActivity.start(getActivity());
                            }
                        });
                    }
                }
            });
        } else {
            dietView.setVisibility(View.GONE);
        }

        skipButton = rootView.findViewById(R.id.btn_skip);
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cleared before the event is sent, so onDestroyView does not send its own skip
                // event.
                trackSkip = false;
                AnalyticsHelper.trackEventAsync("Onboard Follow Skip",
                        "Type", sourceName,
                        "profilefollowings", FollowManager.followCount("search_query"),
                        "Method", "topButton");
                if (followListener != null) {
                    followListener.onSkip();
                } else {
                    finishActivity();
                }
            }
        });

        submitContainer = rootView.findViewById(R.id.btn_submit_container);
        submitView = rootView.findViewById(R.id.btn_submit);
        submitView.setOnClickListener(view -> onCustomizeClick(view));
        submitText = (TextView) rootView.findViewById(R.id.btn_submit_text_view);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        adapter = new TopQueriesAdapter(recyclerView, sourceName, false);
        adapter.setOnItemClickListener((object, index, holder) -> onItemBound(object, index, holder));
        // For example, a 48px button size gives a 96px offset; the bar starts shifted down by this
        // amount and gone until updateSubmitButton shows it.
        submitOffset = 2 * ResourceUtils.getDimensionPixelSize(R.dimen.button_size_larger);
        submitContainer.setTranslationY(submitOffset);
        submitContainer.setVisibility(View.GONE);

        return rootView;
    }

    private void onCustomizeClick(View view) {
        trackSkip = false;
        AnalyticsHelper.trackEventAsync("Onboard Follow Customize",
                "Type", sourceName,
                "profilefollowings", FollowManager.followCount("search_query"));
        if (followListener != null) {
            followListener.onCustomize();
        } else {
            finishActivity();
        }
    }

    private void onItemBound(JSONObject object, int i, RecyclerView.ViewHolder viewHolder) {
        if (adapter instanceof TopQueriesAdapter) {
            // Selection is checked with the id from getRelatedQueryId, while the pending set below
            // is updated with the id from getOrCreateRelatedQueryId.
            final String relatedId = RelatedQueryUtils.getRelatedQueryId(object);
            final boolean wasFollowing = FollowManager.isFollowing("search_query", relatedId);
            try {
                boolean isSelected;
                // Synchronizes on the pending set itself while checking membership.
                synchronized (SessionManager.getInstance().getPendingFollowQueries()) {
                    // An item counts as selected if it is pending or already followed.
                    isSelected = SessionManager.getInstance().hasPendingFollowQuery(relatedId) || wasFollowing;
                }
                TopQueriesAdapter.CategoryViewHolder holder = (TopQueriesAdapter.CategoryViewHolder) viewHolder;
                // The holder is flipped to the opposite of its current state before the stored
                // state changes.
                holder.animateVisibility(!isSelected);
                final String newRelatedId = RelatedQueryUtils.getOrCreateRelatedQueryId(object);
                if (isSelected) {
                    SessionManager.getInstance().removePendingFollowQuery(newRelatedId);
                    // A query that was really followed is also unfollowed on the server; one that
                    // was only pending just leaves the set.
                    if (wasFollowing) {
                        toggleFollow("search_query", relatedId, object, wasFollowing, holder);
                    }
                } else {
                    SessionManager.getInstance().addPendingFollowQuery(newRelatedId);
                }
            } catch (Exception ex) {
                // Exceptions, including a failed holder cast, are logged, and the submit button is
                // still recomputed below.
                ErrorLogger.log(ex);
            }
        } else {
            ExploreCardViewHolder holder = (ExploreCardViewHolder) viewHolder;
            holder.clickFollow();
        }
        updateSubmitButton();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs the showContent calls that showContentWhenReady queued before the view existed,
        // emptying the queue in arrival order.
        synchronized (pendingRunnables) {
            if (pendingRunnables.size() > 0) {
                while (!pendingRunnables.isEmpty()) {
                    Runnable runnable = pendingRunnables.poll();
                    runnable.run();
                }
            }
        }
    }

    private void updateSubmitButton() {
        // The total is pending selections plus queries already followed. For example, 2 pending
        // and 2 followed gives 4, which shows the bar labelled with the next_continue string,
        // while a total of 3 or fewer hides it.
        int followCount = SessionManager.getInstance().getPendingFollowQueries().size();
        followCount += FollowManager.followCount("search_query");
        if (followCount > 3) {
            showSubmitButton();
            if (followCount == 1) {
                submitText.setText(
                        LocalizedStrings.getString(R.string.follow_n_categoriy,
                                String.valueOf(followCount)));
            } else {
                submitText.setText(
                        LocalizedStrings.getString(R.string.next_continue));
            }
        } else {
            hideSubmitButton();
        }
    }

    @Override
    public BroadcastManagerHelper.ActionReceiver getScreenState() {
        return new BroadcastManagerHelper.ActionReceiver(
                "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_TOP_QUERIES_SHOULD_REFRESH",
                "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_TOP_QUERIES_REFRESHED",
                "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_ON_TOGGLE_FOLLOW",
                "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_FOLLOWINGS_UPDATE") {

            @Override
            public void onFollowingsUpdate(Intent intent) {
                // Updates are ignored while the content is hidden; showContent recomputes the
                // button when the content becomes visible.
                if (contentVisible) {
                    adapter.notifyDataSetChanged();
                    updateSubmitButton();
                }
            }
        };
    }

    public void showSubmitButton() {
        // submitShown makes repeated calls no-ops, so the animation restarts only on a real
        // change.
        if (submitShown) return;
        submitShown = true;
        // Bottom padding equal to the offset keeps the last items scrollable above the bar.
        recyclerView.setPadding(0, 0, 0, submitOffset);
        submitContainer.setVisibility(View.VISIBLE);
        submitContainer.animate().cancel();
        // The view's animator keeps its listener between animations, so the hide listener is
        // removed to stop it setting the bar to GONE at the end of this slide-in.
        submitContainer.animate().setListener(null);
        submitContainer.animate().translationY(0).setDuration(200);
    }

    public void hideSubmitButton() {
        if (!submitShown) return;
        submitShown = false;
        recyclerView.setPadding(0, 0, 0, 0);
        submitContainer.animate().cancel();
        submitContainer.animate().setListener(null);
        // Slides the bar down by the offset, and the bar becomes GONE whether the slide ends or is
        // cancelled.
        submitContainer.animate().translationY(submitOffset).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {
                submitContainer.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                submitContainer.setVisibility(View.GONE);
            }
        }).setDuration(200);
    }

    boolean submitShown = false;

    public interface FollowActionListener {
        void onSkip();

        void onCustomize();
    }

    public void setFollowListener(FollowActionListener followListener) {
        this.followListener = followListener;
    }

    void toggleFollow(String searchQueryType, String searchQueryText, JSONObject object, boolean wasFollowing, TopQueriesAdapter.CategoryViewHolder holder) {
        // Marks that a follow change happened so the host can pick it up through
        // consumePendingResult; it is set before the login-gated work runs.
        pendingResult = true;
        ((BaseActivity) getActivity()).runWhenLoggedIn(() -> applyFollowChange(holder, wasFollowing, searchQueryType, searchQueryText));
    }

    private static void applyFollowChange(TopQueriesAdapter.CategoryViewHolder holder, boolean wasFollowing, String searchQueryType, String searchQueryText) {
        // Shows the new state right away, and the result callbacks restore the old state on
        // failure; being static, the callbacks capture only the holder and values, not the
        // fragment.
        holder.animateVisibility(!wasFollowing);
        if (wasFollowing) {
            FollowManager.unfollow(searchQueryType, searchQueryText, sourceName, (object, failure) -> onFollowResult(holder, wasFollowing, object, failure));
        } else {
            FollowManager.follow(searchQueryType, searchQueryText, sourceName, (object, failure) -> onUnfollowResult(holder, wasFollowing, object, failure));
        }
    }

    private static void onFollowResult(TopQueriesAdapter.CategoryViewHolder holder, boolean wasFollowing, JSONObject object, Failure failure) {
        // On failure the holder returns to its pre-tap state; on success nothing changes.
        if (failure != null) {
            holder.animateVisibility(wasFollowing);
        }
    }

    private static void onUnfollowResult(TopQueriesAdapter.CategoryViewHolder holder, boolean wasFollowing, JSONObject object, Failure failure) {
        if (failure != null) {
            holder.animateVisibility(wasFollowing);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Notifies the callback, if one was set, once the activity has been created.
        if (finishCallback != null) {
            finishCallback.onFinished();
        }
    }

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        try {
            // Registers for three top-queries actions and is paired with unregisterReceiver in
            // onDestroy; failures are logged so attaching still completes.
            BroadcastManagerHelper.registerReceiver(context, broadcastListener, BroadcastManagerHelper.BROADCAST_RECEIVER_TOP_QUERIES_SHOULD_REFRESH,
                    BroadcastManagerHelper.BROADCAST_RECEIVER_TOP_QUERIES_UPDATED, BroadcastManagerHelper.BROADCAST_RECEIVER_TOP_QUERIES_REFRESHED);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * A refresh request reloads the adapter, while updated and refreshed events reload it from the
     * cached list.
     */
    BroadcastManagerHelper.ActionReceiver broadcastListener = new BroadcastManagerHelper.ActionReceiver() {

        @Override
        public void onTopQueriesShouldRefresh(Intent intent) {
            if (adapter != null) {
                adapter.onRefresh();
            }
        }

        @Override
        public void onTopQueriesUpdated(Intent intent, JSONObject newFeedObject) {
            refreshCategories();
        }

        @Override
        public void onTopQueriesRefreshed(Intent intent) {
            refreshCategories();
        }
    };

    @Override
    public void onDestroyView() {
        // Reports a skip only when the list was shown and no other exit path already sent an
        // event.
        if (contentVisible && trackSkip) {
            AnalyticsHelper.trackEventAsync("Onboard Follow Skip",
                    "Type", sourceName,
                    "profilefollowings", FollowManager.followCount("search_query"),
                    "Method", "onDestroy");
        }
        super.onDestroyView();
    }

    /**
     * Filled by showContentWhenReady while contentContainer is null, and drained in onResume.
     */
    LinkedList<Runnable> pendingRunnables = new LinkedList<>();

    /**
     * True between showContent and hideContent; it gates follow-update refreshes and the skip
     * event in onDestroyView.
     */
    private boolean contentVisible;

    public void showContentWhenReady(final boolean animate) {
        // contentContainer is null until onCreateView, so the call is queued for onResume.
        if (contentContainer == null) {
            pendingRunnables.add(() -> showContentNow(animate));
        } else {
            showContent(animate);
        }
    }

    private void showContentNow(final boolean animate) {
        showContent(animate);
    }

    private void showContent(final boolean animate) {
        if (appBarLayout2 != null) {
            // Expands the app bar without animation and scrolls to the top, so the list opens at
            // its start.
            appBarLayout2.setExpanded(true, false);
            recyclerView.scrollToPosition(0);
        }
        contentVisible = true;
        // When animating, the adapter reset and button update wait until the fade-in ends.
        if (animate) {
            ViewAnimations.show(contentContainer, new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    resetAdapter();
                    updateSubmitButton();
                }
            });
        } else {
            contentContainer.setAlpha(1.0f);
            resetAdapter();
            updateSubmitButton();
        }
        InputMethodUtils.hideKeyboard(getActivity());
    }

    public void hideContent(boolean animate) {
        // Cleared first, so broadcasts and onDestroyView treat the list as hidden immediately.
        contentVisible = false;
        if (animate) {
            ViewAnimations.fadeOut(contentContainer);
        } else {
            if (contentContainer != null) {
                contentContainer.setAlpha(0.0f);
            }
        }
    }

    public View getContentView() {
        return contentContainer;
    }

    public void setSource(String source) {
        this.sourceName = source;
    }

    public void sendFollowAnalytics() {
        AnalyticsHelper.trackEventAsync("Onboard Follow", "Type", sourceName);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only tablets rebuild the adapter layout on a configuration change.
        if (adapter != null && DeviceUtils.isTablet(getActivity())) {
            adapter.configureLayout();
            adapter.notifyDataSetChanged();
        }
    }

    public interface FinishCallback {
        void onFinished();
    }

    public void resetAdapter() {
        if (adapter != null) {
            // Puts the adapter into its refreshing state each time the content is shown.
            adapter.showRefreshing();
        }
    }

    @Override
    public void onDestroy() {
        try {
            BroadcastManagerHelper.unregisterReceiver(getActivity(), broadcastListener);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
        super.onDestroy();
    }

    /**
     * Read-and-clear: a second call returns false until toggleFollow runs again.
     */
    public boolean consumePendingResult() {
        boolean result = pendingResult;
        pendingResult = false;
        return result;
    }

    private void refreshCategories() {
        if (adapter != null) {
            ArrayList<JSONObject> objects = CraftApplication.requireInstance().getJsonObjects();
            // Reloads from the adapter's cache only when the application holds a non-empty object
            // list; a null or empty list leaves the adapter unchanged.
            if (objects != null && objects.size() > 0) {
                adapter.loadCachedTopQueries();
            }
        }
    }
}
