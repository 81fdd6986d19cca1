/*
 * Shows friend search results for a query handed over by start(). onCreate takes the query from
 * the saved state if there is one, otherwise from the launching intent. showSearchResults then
 * either hosts a results fragment for that query or shows a not-found toast and closes.
 */
package com.garralix.android.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.garralix.android.R;
import com.garralix.android.fragments.SearchResultsFragment2;
import com.garralix.android.util.ErrorLogger;
import com.garralix.android.util.ToastUtils;

public class FindFriendsActivity extends BaseActivity {

    String query = "";
    SearchResultsFragment2 fragment;

    public static void start(Context context, String query) {
        Intent intent = new Intent(context, FindFriendsActivity.class);
        intent.putExtra("query", query);
        context.startActivity(intent);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_friends);
        // Saved state takes priority, so a recreated activity keeps the query it was showing.
        if (savedInstanceState != null) {
            query = savedInstanceState.getString("query");
        } else if (getIntent() != null) {
            query = getIntent().getStringExtra("query");
        }

        showSearchResults();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // A failure while saving is logged and reported instead of thrown, and the superclass
        // still saves its own state.
        try {
            outState.putString("query", query);
        } catch (Exception e) {
            Log.e("craft", "error saving instance", e);
            ErrorLogger.log(e);
        }
        super.onSaveInstanceState(outState);
    }

    public void showSearchResults() {
        // isEmpty also catches null, which getStringExtra returns when the extra is absent.
        if (TextUtils.isEmpty(query)) {
            ToastUtils.showToastRes(getApplicationContext(), R.string.item_not_found);
            finish();
        } else {
            fragment = SearchResultsFragment2.newInstance(query);
            // replace removes any fragment already in the container before adding the new one.
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment, "list").commit();
        }
    }
}
