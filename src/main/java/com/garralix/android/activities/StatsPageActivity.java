/*
 * Shows statistics for one item. open() stores the item JSON in the intent through CraftDataStore,
 * and onCreate reads it back from the intent or saved state and hands it to a
 * CraftItemStatsFragment under a black-titled toolbar.
 */
package com.garralix.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import com.garralix.android.R;
import com.garralix.android.common.ResourceUtils;
import com.garralix.android.fragments.CraftItemStatsFragment;
import com.garralix.android.util.CraftDataStore;

import org.json.JSONObject;

public class StatsPageActivity extends BaseActivity {
    CraftItemStatsFragment statsFragment;
    JSONObject statsData;


    public static void open(final Activity activity, JSONObject item) {
        Intent intent = new Intent(activity, StatsPageActivity.class);

        CraftDataStore.putItemInIntent(intent, item);

        activity.startActivity(intent);


    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_default_fragment);

        statsData = CraftDataStore.getItemFromIntent(getIntent(), savedInstanceState);

        // Without item data there is nothing to show, so the activity closes and returns before
        // any toolbar or fragment setup.
        if (statsData == null) {
            finish();
            return;
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setupToolbar(toolbar, R.string.statistics, true);
        toolbar.setTitleTextColor(ResourceUtils.getColor(R.color.core_black));

        statsFragment = CraftItemStatsFragment.focusCurrentView();
        // The item is set on the fragment before the transaction is committed.
        statsFragment.setCraftItem(statsData);
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, statsFragment, "stats").commit();
    }

}
