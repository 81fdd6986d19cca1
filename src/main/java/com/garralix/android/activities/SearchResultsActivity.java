/*
 * Shows search results for one query by placing a SearchResultsFragment in the container. The
 * query and a track flag arrive through intent extras, either from open() or from an intent
 * carrying IntentLauncher.openSearchResultsAction. When there is no intent, they are restored from
 * saved state. onNewIntent reruns the same handling, so a reused activity replaces its results.
 * Each screen reports "searchStart" and "searchEnd" events, and opening, finishing and going back
 * all run with transitions turned off.
 */
package com.garralix.android.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.garralix.android.R;
import com.garralix.android.fragments.SearchResultsFragment;
import com.garralix.android.http.api.Api;
import com.garralix.android.http.api.ApiCallback;
import com.garralix.android.http.api.ApiResponse;
import com.garralix.android.util.AnalyticsHelper;
import com.garralix.android.util.ErrorLogger;
import com.garralix.android.util.EventTracker;
import com.garralix.android.util.IntentLauncher;
import com.garralix.android.util.SessionManager;
import com.garralix.android.util.ToastUtils;

public class SearchResultsActivity extends BaseActivity {

    private SearchResultsFragment resultsFragment;

    String query;
    /**
     * Defaults to true, and it is also true whenever an intent omits the "track" extra.
     */
    boolean track = true;

    public static void launchFrom(Context context, String query, String from) {
        launchTracked(context, query, null, from);
    }

    /**
     * Does nothing for an empty or null query. Otherwise it opens the results with brand passed as
     * the canonical extra and tracking on, records the query in the session, and reports an
     * analytics event with the current layout name. It then fires a request to the search tracking
     * endpoint whose callbacks ignore the outcome.
     */
    public static void launchTracked(Context context, String query, String brand, String from) {
        if (!TextUtils.isEmpty(query)) {
            open(context, query, brand, true);

            SessionManager.getInstance().addSearchQuery(query);

            AnalyticsHelper.trackEventAsync("Search Results", "query", query, "From", from, "View Mode", SessionManager.getInstance().getSearchResultsLayoutName());

            Api.getUncached("/api/search/track.json", "query", query).enqueue(new ApiCallback() {
                @Override
                public void onResponse(ApiResponse response) {
                }

                @Override
                public void onComplete(ApiResponse result) {
                }
            });
        }
    }

    public static void launch(Context context, String query) {
        open(context, query, null, true);
    }

    public static void launchWithTrack(Context context, String query, boolean track) {
        open(context, query, null, track);
    }

    public static void open(Context context, String query, String canonical, boolean track) {
        Intent intent = new Intent(context, SearchResultsActivity.class);
        // The no-animation flag and overridePendingTransition(0, 0) together suppress the opening
        // animation; the override only applies when the caller is an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("query", query);
        intent.putExtra("canonical", canonical);
        intent.putExtra("track", track);
        context.startActivity(intent);
        if (context instanceof Activity) {
            ((Activity) context).overridePendingTransition(0, 0);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Exceptions while writing state are logged and swallowed, so the super call still runs.
        try {

            outState.putString("query", query);
            outState.putBoolean("track", track);

        } catch (Exception e) {
            Log.e("craft", "error saving instance", e);

            ErrorLogger.log(e);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_results);

        // Saved state is only read when no intent is present; when there is an intent, its extras
        // win.
        if (this.getIntent() != null) {
            handleIntent(getIntent());
        } else if (savedInstanceState != null) {
            query = savedInstanceState.getString("query");
            track = savedInstanceState.getBoolean("track", true);

            showResults();
        }

        // Paired with the "searchEnd" event in onDestroy; the query may be null here if neither
        // source supplied one.
        EventTracker.trackEvent("searchStart", "query", query);
    }

    public void showResults() {
        // An empty query never reaches the fragment; the user sees a not-found toast and the
        // screen closes.
        if (TextUtils.isEmpty(query)) {
            ToastUtils.showToastRes(getApplicationContext(), R.string.item_not_found);
            finish();
        } else {
            resultsFragment = SearchResultsFragment.newInstance(query, track);
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, resultsFragment, "list").commit();
        }
    }

    @Override
    public void finish() {
        super.finish();

        overridePendingTransition(0, 0);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        overridePendingTransition(0, 0);
    }


    @Override
    protected void onDestroy() {

        EventTracker.trackEvent("searchEnd", "query", query);

        super.onDestroy();
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        handleIntent(intent);
    }

    public void handleIntent(Intent intent) {
        if (intent != null) {
            // The action-specific intent reads its query from a different extra key and always
            // tracks. Other intents read "query" and "track", with track defaulting to true.
            if ( IntentLauncher.openSearchResultsAction.equals(intent.getAction())) {
                query = intent.getStringExtra("com.garralix.android.QUERY");
                track = true;
            } else {
                query = intent.getStringExtra("query");
                    track = intent.getBooleanExtra("track", true);
            }

            showResults();
        }
    }
}
