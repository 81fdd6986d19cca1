/*
 * Hosts CollectionSettingsFragment for one collection read from the intent or saved state, closing
 * with a toast when none is found. Its collection and id are saved back to the bundle on save.
 * start launches it from a fragment with request code 1004, the code CollectionItemsActivity
 * checks in onActivityResult.
 */
package com.garralix.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.garralix.android.R;
import com.garralix.android.fragments.CollectionSettingsFragment;
import com.garralix.android.util.CraftDataStore;
import com.garralix.android.util.ErrorLogger;
import com.garralix.android.util.LoadingOverlay;
import com.garralix.android.util.ToastUtils;

import org.json.JSONObject;

public class CollectionSettingsActivity extends BaseActivity {
    private CollectionSettingsFragment settingsFragment;
    private LoadingOverlay loadingIndicator;

    private JSONObject collection;
    private Long collectionId;

    public static void start(Fragment fragment, JSONObject cItem) {
        Intent intent = new Intent(fragment.getContext(), CollectionSettingsActivity.class);
        CraftDataStore.putCollectionInIntent(intent, cItem);
        fragment.startActivityForResult(intent, 1004);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        try {
            // A null collection or id throws here; the exception is logged and super still saves
            // the rest.
            outState.putString("collection", collection.toString());
            outState.putLong("collectionId", collectionId);
        } catch (Exception e) {
            Log.e("craft", "error saving instance", e);
            ErrorLogger.log(e);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_collection_settings);

        loadingIndicator = new LoadingOverlay(this);

        collection = CraftDataStore.getCollectionFromIntent(getIntent(), savedInstanceState);

        if (collection != null) {
            // optLong yields 0 when the JSON lacks an id.
            collectionId = collection.optLong("id");

            settingsFragment = CollectionSettingsFragment.newInstance(collection);

            // The "settings" tag lets the fragment be found again through the fragment manager.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, settingsFragment, "settings")
                    .commit();
        } else {
            ToastUtils.showToastRes(this, R.string.item_not_found);
            finish();
        }
    }
}
