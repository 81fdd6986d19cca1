/*
 * Lets the user switch email content subscriptions on and off. onCreate fetches the subscription
 * list once and folds rows that share a definition group into a single SubscriptionRow with one
 * option per member. It then builds one settings row with a SegmentView for each SubscriptionRow
 * and fades the list in over the progress bar. Choosing a segment hands the change to a
 * single-thread executor, which runs the blocking unsubscribe and subscribe calls in order and
 * posts UI work and refresh broadcasts back to the main thread. onDestroy cancels an unfinished
 * list request and shuts the executor down.
 */
package com.garralix.android.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;

import com.garralix.android.R;
import com.garralix.android.common.LocalizedStrings;
import com.garralix.android.fragments.onboarding.OnboardingFollowFragment;
import com.garralix.android.http.api.Api;
import com.garralix.android.http.api.ApiCall;
import com.garralix.android.http.api.ApiCallback;
import com.garralix.android.http.api.ApiResponse;
import com.garralix.android.util.AnalyticsHelper;
import com.garralix.android.util.BroadcastManagerHelper;
import com.garralix.android.util.ErrorLogger;
import com.garralix.android.util.ToastUtils;
import com.garralix.android.util.ViewAnimations;
import com.garralix.android.views.components.SegmentView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContentSettingsActivity extends BaseActivity {
    ProgressBar progressBar;
    NestedScrollView scrollView;
    LinearLayout contentLayout;
    /**
     * groupRows maps a group name to its merged row so later members of that group are added to
     * it. rows keeps the display order, in which a group sits at the position of its first member.
     */
    HashMap<String, SubscriptionRow> groupRows = new HashMap<>();
    ArrayList<SubscriptionRow> rows = new ArrayList<>();

    Toolbar toolbar;
    private TextView toolbarTitle;

    /**
     * A single thread keeps subscription changes in tap order, and each change waits on a request,
     * so this work stays off the main thread.
     */
    ExecutorService executor = Executors.newSingleThreadExecutor();
    ApiCall pendingRequest;

    public static void start(Context context) {
        Intent intent = new Intent(context, ContentSettingsActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_content_settings);

        progressBar = (ProgressBar)findViewById(R.id.progress_bar);
        scrollView = (NestedScrollView)findViewById(R.id.content_scroll_view);
        contentLayout = (LinearLayout)findViewById(R.id.content_layout);

        // Hidden until populateRows has filled it; refreshRows then fades it in.
        contentLayout.setAlpha(0);

        toolbar = (Toolbar)findViewById(R.id.toolbar);
        setupToolbar(toolbar, true);
        toolbarTitle = (TextView)toolbar.findViewById(R.id.toolbar_title_text_view);
        toolbarTitle.setText(R.string.settings);

        pendingRequest = Api.getUncached("/api/email/content/subscriptions.json");
        pendingRequest.submitAsync(new ApiCallback() {
            @Override
            public void onResponse(ApiResponse resp) {
                pendingRequest = null;

                JSONArray rawRows = resp.getResultArray();
                if (rawRows != null) {
                    int count = rawRows.length();
                    for (int i=0; i<count; i++) {
                        JSONObject row = rawRows.optJSONObject(i);

                        if (row != null) {
                            JSONObject def = row.optJSONObject("definition");
                            String group = def.optString("group");

                            // Example: members A and B of group g arrive in that order. A creates
                            // the row with labels Off and A's label, and B is appended through
                            // applyStatus, giving three options with values none, A's type and B's
                            // type.
                            if (TextUtils.isEmpty(group)) {
                                rows.add(new SubscriptionRow(row));
                            } else {
                                SubscriptionRow groupRow = groupRows.get(group);
                                if (groupRow == null) {
                                    groupRow = new SubscriptionRow(row);
                                    groupRows.put(group, groupRow);
                                    rows.add(groupRow);
                                } else {
                                    groupRow.applyStatus(row);
                                }
                            }
                        }
                    }

                    // With no rows the progress bar keeps spinning and the list stays hidden.
                    if (rows.size() > 0) {
                        // refreshRows inflates and animates views, so it is posted to the main
                        // thread.
                        runOnUiThread(() -> refreshRows());
                    }
                }
            }

            private void refreshRows() {
                populateRows();
                ViewAnimations.fadeOut(progressBar);
                contentLayout.animate().setDuration(200).alpha(1);
            }

            @Override
            public void onComplete(ApiResponse resp) {
                // Clearing pendingRequest keeps onDestroy from cancelling it; the error is then
                // shown and the screen closes.
                pendingRequest = null;
                ToastUtils.showErrorToast(getApplicationContext(), resp.getError());
                finish();
            }
        });

        AnalyticsHelper.trackEvent("Onboard Follow Content Settings");
    }

    private void populateRows() {
        LayoutInflater inflater = LayoutInflater.from(getSelf());

        for (SubscriptionRow row : rows) {
            // Inflating with attachToRoot false and then calling addView applies the container's
            // layout parameters while adding the view explicitly.
            View view = inflater.inflate(R.layout.list_item_settings_row, contentLayout, false);

            contentLayout.addView(view);

            TextView title = (TextView)view.findViewById(R.id.text_view_title);
            TextView subtitle = (TextView)view.findViewById(R.id.text_view_subtitle);
            SegmentView segmentView = (SegmentView)view.findViewById(R.id.segment_view);

            if (row != null) {
                title.setText(row.title);
                subtitle.setText(row.description);
                segmentView.setOptions(row.labels);

                segmentView.setOnItemSelectedListener(new SegmentView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(int position, int oldPosition, View view) {
                        OnboardingFollowFragment.debugFlag = true;
                        // A negative position is skipped for analytics, and a bad index throws
                        // into the catch, so a tracking failure does not stop the change below
                        // from being queued.
                        if (position >= 0) {
                            try {
                                AnalyticsHelper.trackEventAsync("Onboard Follow Content Settings Action", new Object[]{"definition", row.values.get(position)});
                            } catch (Exception e) {
                                ErrorLogger.log(e);
                            }
                        }
                        // The change is queued instead of run here because it makes blocking
                        // requests; row, position and oldPosition are captured at tap time.
                        executor.submit(() -> {
                            unsubscribeOrSubscribe(row, position, oldPosition, segmentView);
                        });
                    }

                    private void changeSubscription(int position, int oldPosition) {
                        // Off, or no position, subscribes to nothing and only triggers a
                        // top-queries refresh.
                        if (position <= 0) {
                            runOnUiThread(() -> refreshTopQueries());
                            return;
                        }

                        // The model takes the new index before the request and is rolled back to
                        // oldPosition if the request fails, with the segment reset on the main
                        // thread.
                        row.selectedIndex = position;

                        ApiResponse subResp = Api.getUncached("/api/email/content/subscribe.json", "type", row.values.get(position)).execute();
                        subResp.getJson();

                        if (subResp.getError() != null) {
                            row.selectedIndex = oldPosition;
                            runOnUiThread(() -> showSubscribeError(subResp, segmentView, oldPosition));
                        } else {
                            // On success only a top-queries refresh is broadcast here; the home
                            // refresh below is posted either way.
                            runOnUiThread(() -> refreshAfterFailure());
                        }

                        runOnUiThread(() -> refreshHome());
                    }

                    private void refreshTopQueries() {
                        BroadcastManagerHelper.triggerTopQueriesShouldRefresh(getSelf());
                    }

                    private void showSubscribeError(ApiResponse resp, SegmentView segmentView, int oldPosition) {
                        ToastUtils.showErrorToast(getSelf(), resp.getError());
                        segmentView.setSelectedIndex(oldPosition);
                    }

                    private void refreshAfterFailure() {
                        BroadcastManagerHelper.triggerTopQueriesShouldRefresh(getSelf());
                    }

                    private void refreshHome() {
                        BroadcastManagerHelper.triggerHomeRefresh(getSelf());
                    }

                    private void unsubscribeOrSubscribe(SubscriptionRow row, int position, int oldPosition, SegmentView segmentView) {
                        try {
                            // Example with options Off, Daily and Weekly and Daily stored: picking
                            // Weekly unsubscribes values[oldPosition] and then subscribes Weekly,
                            // while picking Off only unsubscribes. With Off or no stored choice (0
                            // or -1), nothing is unsubscribed and changeSubscription alone runs.
                            if (row.selectedIndex > 0) {
                                boolean wasEnabled = position > 0;

                                row.selectedIndex = position;

                                ApiResponse unsubResp = Api.getUncached("/api/email/content/unsubscribe.json", "type", row.values.get(oldPosition)).execute();
                                unsubResp.getJson();

                                // Both refreshes are broadcast right after the unsubscribe call,
                                // whether or not it failed.
                                runOnUiThread(() -> refreshAll());

                                if (unsubResp.getError() != null) {
                                    row.selectedIndex = oldPosition; // if the unsubscribe failed, assume they're still subscribed
                                    runOnUiThread(() -> showUnsubscribeError(unsubResp, segmentView, oldPosition));
                                } else if (wasEnabled) {
                                    // The subscribe step runs only after a successful unsubscribe
                                    // and only when the new choice is not Off.
                                    changeSubscription(position, oldPosition);
                                }
                            } else {
                                changeSubscription(position, oldPosition);
                            }
                        } catch (Exception e) {
                            ErrorLogger.log(e);
                        }
                    }

                    private void refreshAll() {
                        BroadcastManagerHelper.triggerTopQueriesShouldRefresh(getSelf());
                        BroadcastManagerHelper.triggerHomeRefresh(getSelf());
                    }

                    private void showUnsubscribeError(ApiResponse resp, SegmentView segmentView, int oldPosition) {
                        ToastUtils.showErrorToast(getSelf(), resp.getError());
                        segmentView.setSelectedIndex(oldPosition);
                    }
                });

                // A stored choice wins; otherwise a known default is preselected, and with neither
                // the segment is left as inflated. Because selectedIndex is -1 in this branch, the
                // comparison amounts to a check that defaultIndex is not -1.
                if (row.selectedIndex != -1)
                    segmentView.setSelectedIndex(row.selectedIndex);
                else {
                    if (row.defaultIndex != row.selectedIndex)
                        segmentView.setSelectedIndex(row.defaultIndex);
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Only a request still in flight is cancelled; onResponse and onComplete both set the
        // field to null.
        if (pendingRequest != null && !pendingRequest.isFinished()) {
            pendingRequest.cancel();
        }
        // shutdown refuses new tasks but lets subscription changes already queued run to
        // completion.
        executor.shutdown();
        super.onDestroy();
    }

    /**
     * labels and values are parallel lists, and index 0 is always Off. For selectedIndex and
     * defaultIndex, -1 means none. Ungrouped rows take selectedIndex from "status"; their
     * defaultIndex stays -1.
     */
    public static class SubscriptionRow {
        /**
         * title and description fill the row's two text views; label and type come from the
         * definition, and type is set only for ungrouped rows.
         */
        String title;
        String description;
        String label;

        String type;

        ArrayList<String> labels = new ArrayList<>();
        ArrayList<String> values = new ArrayList<>();

        int selectedIndex = -1;
        int defaultIndex = -1;

        String group;
        boolean grouped;

        public SubscriptionRow(JSONObject json) {
            JSONObject definition = json.optJSONObject("definition");

            this.title = definition.optString("title");
            this.description = definition.optString("description");
            this.label = definition.optString("label");
            // The null fallback leaves group null when the definition has none; empty and null
            // both count as ungrouped.
            this.group = definition.optString("group", null);

            grouped = !TextUtils.isEmpty(group);

            if (grouped) {
                labels.add(LocalizedStrings.getString(R.string.off));
                values.add("none");

                applyStatus(json);
            } else {
                this.type = definition.optString("type");

                values.add("");
                values.add(type);

                labels.add(LocalizedStrings.getString(R.string.off));
                labels.add(LocalizedStrings.getString(R.string.on));

                // The stored status selects On or Off, so a subscription on by default can be
                // turned off.
                JSONObject status = json.optJSONObject("status");
                if (status != null) {
                    selectedIndex = status.optBoolean("enabled", false) ? 1 : 0;
                }
            }
        }

        /**
         * Adds one group member as a new option at the end, so after the add its index is
         * labels.size() minus one.
         */
        public void applyStatus(JSONObject json) {
            JSONObject definition = json.optJSONObject("definition");
            JSONObject status = json.optJSONObject("status");

            String label = definition.optString("label");
            String type = definition.optString("type");
            boolean enabledByDefault = definition.optBoolean("enabledDefault", false);

            this.values.add(type);
            this.labels.add(label);

            // An enabled member becomes the selection and returns before defaultIndex is touched.
            // Example: after Off and one member, labels.size() is 2, so selectedIndex becomes 1.
            if (status != null) {
                boolean enabled = status.optBoolean("enabled", false);
                if (enabled) {
                    this.selectedIndex = this.labels.size() - (enabled ? 1 : 0);
                    return;
                }
            }

            // Every call that reaches here rewrites defaultIndex: a default-on member with no
            // selection yet sets it to its own index, and any other member sets 0, so the last
            // member to reach this point decides it.
            if (this.selectedIndex == -1 && enabledByDefault) {
                this.defaultIndex = this.labels.size() - (enabledByDefault ? 1 : 0);
            } else {
                this.defaultIndex = 0;
            }
        }
    }
}
