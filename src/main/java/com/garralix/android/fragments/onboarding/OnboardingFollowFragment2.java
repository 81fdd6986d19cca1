/*
 * Runs an onboarding screen where the user picks search queries to follow from a list, with a
 * bottom bar that slides up to offer customizing once enough picks exist. Tapping an item toggles
 * its id in the SessionManager pending-follow collection under that collection's lock, then
 * recomputes the bar label and visibility from the collection's size. The skip and submit buttons
 * hand control to the navigation listener, or finish the activity when none is set. Skip analytics
 * are logged from the skip button, from a modal back press, and from onDestroyView; the
 * skipPending flag keeps the destroy path from logging after one of the others ran. Follow
 * broadcasts refresh the list and bar only while the fragment has been resumed.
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
import com.garralix.android.util.AndroidVersions;
import com.garralix.android.util.AnalyticsHelper;
import com.garralix.android.util.BroadcastManagerHelper;
import com.garralix.android.util.BroadcastManagerHelper.ActionReceiver;
import com.garralix.android.util.DeviceUtils;
import com.garralix.android.util.ErrorLogger;
import com.garralix.android.util.FollowManager;
import com.garralix.android.util.RelatedQueryUtils;
import com.garralix.android.util.SessionManager;
import com.garralix.android.views.lists.TopQueriesAdapter;
import com.google.android.material.appbar.AppBarLayout;

import java.util.LinkedList;

import org.json.JSONObject;

public class OnboardingFollowFragment2 extends BaseFragment {

    public interface OnCompleteListener {
        void onComplete();
    }

    public interface OnNavigationListener {
        void onSkip();
        void onCustomize();
    }

    /**
     * Invoked from onActivityCreated when set; nothing in this class assigns it.
     */
    OnCompleteListener completeListener;
    /**
     * When null, both the skip and submit buttons fall back to finishing the activity.
     */
    private OnNavigationListener navListener;
    TopQueriesAdapter adapter;

    /**
     * Passed to BroadcastManagerHelper on attach and detach, so both calls use the same reference.
     */
    ActionReceiver receiver;

    /**
     * Clears skipPending before logging so onDestroyView will not record a second skip for the
     * same exit.
     */
    @Override
    public boolean handleModalBackPress() {
        skipPending = false;
        focusCurrentView();
        return super.handleModalBackPress();
    }

    /**
     * Logs a skip with Method "backPressed" and the current count of followed search queries; it
     * is called only from the modal back press.
     */
    public void focusCurrentView() {
        AnalyticsHelper.trackEventAsync("Onboard Follow Skip", new Object[]{"Type", source, "profilefollowings", FollowManager.followCount("search_query"), "Method", "backPressed"});
    }

    /**
     * Set to "onboardingsquare" in onCreateView and passed both to the adapter and as the "Type"
     * of every analytics event here.
     */
    String source;
    View skipButton;
    View submitButton;
    TextView submitText;
    View submitContainer;
    /**
     * Guards showSubmitBar and hideSubmitBar so repeated calls with the same state do not restart
     * the slide animation or reset padding.
     */
    boolean submitVisible;
    /**
     * Distance the bar is translated off-screen when hidden, and the bottom padding the list gets
     * while the bar is shown.
     */
    int submitHeight;

    private CoordinatorLayout contentContainer;
    private AppBarLayout appBar;
    RecyclerView recyclerView;

    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.fragment_onboarding_follow, container, false);

        appBar = (AppBarLayout) rootView.findViewById(R.id.app_bar_layout);
        contentContainer = (CoordinatorLayout) rootView.findViewById(R.id.main_content_container);
        // On versions before Lollipop the content container's alpha is forced to fully opaque.
        if (!AndroidVersions.lollipopOrLater) {
            contentContainer.setAlpha(1.f);
        }

        View dietView = rootView.findViewById(R.id.text_view_diet);
        // The diet entry is shown only when the app configuration enables diet; otherwise it is
        // hidden with GONE, so it takes no space.
        if (CraftApplication.getInstance(getActivity()).getConfiguration().isDietEnabled()) {
            dietView.setVisibility(View.VISIBLE);
            dietView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The content settings screen is opened through runWhenLoggedIn only when the
                    // host is a BaseActivity; any other host ignores the tap.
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

        this.skipButton = rootView.findViewById(R.id.btn_skip);
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing skipPending keeps onDestroyView from logging a second skip with Method
                // "onDestroy".
                skipPending = false;
                // Method "topButton" distinguishes this skip from the back-press and destroy
                // variants.
                AnalyticsHelper.trackEventAsync("Onboard Follow Skip", new Object[]{"Type", source, "profilefollowings", FollowManager.followCount("search_query"), "Method", "topButton"});

                if (navListener != null) {
                    navListener.onSkip();
                } else {
                    finishActivity();
                }
            }
        });

        this.submitContainer = rootView.findViewById(R.id.btn_submit_container);
        this.submitButton = rootView.findViewById(R.id.btn_submit);

        // Like skip, it clears skipPending and logs the current follow count, then delegates to
        // onCustomize or finishes the activity.
        submitButton.setOnClickListener(v -> {
            skipPending = false;
            AnalyticsHelper.trackEventAsync("Onboard Follow Customize", new Object[]{"Type", source, "profilefollowings", FollowManager.followCount("search_query")});
            if (navListener != null) {
                navListener.onCustomize();
            } else {
                finishActivity();
            }
        });

        this.submitText = rootView.findViewById(R.id.btn_submit_text_view);

        // Configure the recycler view
        this.recyclerView = rootView.findViewById(R.id.recycler_view);
        this.source = "onboardingsquare";
        this.adapter = new TopQueriesAdapter(recyclerView, source, true);
        // Every item tap goes to toggleFollow, which updates both the pending collection and the
        // tapped holder's animation.
        adapter.setOnItemClickListener((item, position, holder) -> {
            toggleFollow(item, position, holder);
        });

        int bottomBarHeight = ResourceUtils.getDimensionPixelSize(R.dimen.bottom_bar_navigation_size);
        int height = ResourceUtils.getDimensionPixelSize(R.dimen.button_size_larger);
        // Example: a 56 px bottom bar and 48 px buttons give 56 + 48 * 2 = 152 px, so the hidden
        // bar sits 152 px below its resting place.
        this.submitHeight = bottomBarHeight + height * 2;
        // The bar starts off-screen and GONE with submitVisible false, matching the state
        // hideSubmitBar leaves behind.
        submitContainer.setTranslationY(submitHeight);
        submitContainer.setVisibility(View.GONE);
        // The bottom padding keeps the bar's button above the space of the bottom navigation bar.
        submitContainer.setPadding(0, 0, 0, bottomBarHeight);
        return rootView;
    }

    /**
     * Toggles whether the clicked item is pending to be followed.
     */
    private void toggleFollow(final JSONObject item, final int position, RecyclerView.ViewHolder holder) {

        // Locks the shared pending collection so the membership test and the add or remove that
        // follows act as one step.
        synchronized (SessionManager.getInstance().getPendingFollowQueries()) {
            // Update the holder and the pending follow list for the clicked item.
            boolean isFollowing = SessionManager.getInstance().getPendingFollowQueries().contains(RelatedQueryUtils.getOrCreateRelatedQueryId(item));
            ((TopQueriesAdapter.CategoryViewHolder) holder).animateVisibility(!isFollowing);
            final String relatedQueryId = RelatedQueryUtils.getOrCreateRelatedQueryId(item);
            if (isFollowing) {
                SessionManager.getInstance().removePendingFollowQuery(relatedQueryId);
            } else {
                SessionManager.getInstance().addPendingFollowQuery(relatedQueryId);
            }
        }
        // Runs after the lock is released; it reads the collection's size to decide the bar's
        // state.
        updateSubmitLabel();
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        // Drains queued tasks in insertion order while holding the list's lock; poll takes from
        // the head each time.
        synchronized (pendingTasks) {
            if (pendingTasks.size() > 0) {
                while (!pendingTasks.isEmpty()) {
                    pendingTasks.poll().run();
                }
            }
        }
    }

    private void updateSubmitLabel() {
        // Despite its name this holds the number of pending follow queries, not a resource id.
        int labelResId = SessionManager.getInstance().getPendingFollowQueries().size();

        // If there are more than 3 pending queries, display a button at the bottom prompting user to follow the selected queries.
        String format;
        if (labelResId > 3) {
            showSubmitBar();
            if (labelResId == 1) {
                // The count is passed as a string argument to the localized format.
                format = LocalizedStrings.getString(R.string.follow_n_categoriy, new Object[]{String.valueOf(labelResId)});
            } else {
                format = LocalizedStrings.getString(R.string.follow_n_categories, new Object[]{String.valueOf(labelResId)});
            }
            submitText.setText(format);
        } else {
            // At three or fewer pending queries the bar slides away; hideSubmitBar returns early
            // if it is already hidden.
            hideSubmitBar();
        }
    }

    /**
     * Refreshes the list and the submit bar on follow broadcasts while resumed.
     */
    @Override
    public ActionReceiver getScreenState() {
        // The receiver listens for the toggle-follow and followings-update broadcast actions.
        return new ActionReceiver("com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_ON_TOGGLE_FOLLOW",
                "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_FOLLOWINGS_UPDATE") {
            @Override
            public void onFollowingsUpdate(Intent intent) {
                // Updates arriving before onResume are ignored; resumed is set in onResume.
                if (resumed) {
                    adapter.notifyDataSetChanged();
                    updateSubmitLabel();
                }
            }
        };
    }

    // Shows the bottom button bar to follow the pending queries.
    public void showSubmitBar() {
        if (submitVisible) {
            return;
        }
        submitVisible = true;

        // Add padding to the scrollable contents and show the submit button.
        recyclerView.setPadding(0, 0, 0, submitHeight);
        submitContainer.setVisibility(View.VISIBLE);
        submitContainer.animate().cancel();
        // ViewPropertyAnimator keeps its listener across animations, so clearing it stops a hide
        // listener from setting GONE when this slide-up ends.
        submitContainer.animate().setListener(null);
        submitContainer.animate().translationY(0).setDuration(200);
    }

    // Hides the bottom button bar.
    public void hideSubmitBar() {
        if (!submitVisible) {
            return;
        }
        submitVisible = false;

        // Remove the bottom padding and hide the submit button.
        recyclerView.setPadding(0, 0, 0, 0);
        submitContainer.animate().cancel();
        submitContainer.animate().setListener(null);
        // Slides the bar down by submitHeight over 200 ms and sets it GONE when the animation ends
        // or is cancelled, so a hidden bar never takes touches.
        submitContainer.animate().translationY(submitHeight).setListener(new AnimatorListenerAdapter() {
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

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The listener is notified once the host activity is created, after the views exist.
        if (completeListener != null) {
            completeListener.onComplete();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Register the receiver.
        try {
            // The registration passes an empty action array; any exception is logged and does not
            // stop attachment.
            BroadcastManagerHelper.registerReceiver(activity, receiver, new String[]{});
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Starts true and is cleared by the back-press, skip and submit paths; only while still true
     * does onDestroyView log an exit as a skip.
     */
    boolean skipPending = true;
    private boolean resumed;

    @Override
    public void onDestroyView() {
        // Requires the fragment to have been resumed, so a view torn down before it was ever shown
        // logs nothing.
        if (resumed && skipPending) {
            AnalyticsHelper.trackEventAsync("Onboard Follow Skip", new Object[]{"Type", source, "profilefollowings", FollowManager.followCount("search_query"), "Method", "onDestroy"});
        }
        super.onDestroyView();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only tablets get the adapter layout reconfigured and the list rebound on a configuration
        // change.
        if (adapter != null && DeviceUtils.isTablet(getActivity())) {
            adapter.configureLayout();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Remove the receivers.
     */
    @Override
    public void onDetach() {
        // Unregister the receiver.
        try {
            // Exceptions from unregistering are logged so super.onDetach still runs.
            BroadcastManagerHelper.unregisterReceiver(getActivity(), receiver);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        super.onDetach();
    }

    /**
     * Drained and emptied by onResume.
     */
    LinkedList<Runnable> pendingTasks = new LinkedList<>();
}
