/*
 * Shows the items of one collection by hosting CollectionItemsFragment in the fragment container.
 * Callers launch it through the two static starters, which put the collection JSON into the
 * intent. onCreate looks the collection up in CollectionCache by id, falls back to the intent or
 * saved state, and closes with a toast when neither yields one. The collection and id are written
 * to the bundle on save so a recreated screen can find them again, and a matching result from the
 * settings screen closes this screen too.
 */
package com.garralix.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.garralix.android.R;
import com.garralix.android.fragments.CollectionItemsFragment;
import com.garralix.android.util.CollectionCache;
import com.garralix.android.util.CraftDataStore;
import com.garralix.android.util.ErrorLogger;
import com.garralix.android.util.ToastUtils;

import org.json.JSONObject;

public class CollectionItemsActivity extends BaseActivity {
    private CollectionItemsFragment listFragment;

    private JSONObject collection;
    private Long collectionId;
    private boolean restored = false;

    /**
     * Both starters use request code 1008, so the caller's onActivityResult sees that code
     * whichever starter was used.
     */
    public static void startFromActivity(Activity act, JSONObject cItem) {
        Intent i = new Intent(act, CollectionItemsActivity.class);
        CraftDataStore.putCollectionInIntent(i, cItem);
        act.startActivityForResult(i, 1008);
    }

    public static void startFromFragment(Fragment f, JSONObject cItem) {
        Intent i = new Intent(f.getContext(), CollectionItemsActivity.class);
        CraftDataStore.putCollectionInIntent(i, cItem);
        f.startActivityForResult(i, 1008);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // A null collection or id makes this block throw; the exception is only logged, and super
        // still saves the rest of the state.
        try {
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

        setContentView(R.layout.activity_collection_items);

        collectionId = null;
        // A missing extra gives -1, not null, so the id is read from the collection JSON below
        // only when there is no intent at all.
        if (getIntent() != null)
            collectionId = getIntent().getLongExtra("collectionId", -1);

        // look for the collection in the cache first
        collection = CollectionCache.findCollection(collectionId);

        if (collection == null)
            collection = CraftDataStore.getCollectionFromIntent(getIntent(), savedInstanceState);

        if (collection != null) {
            if (collectionId == null)
                collectionId = collection.optLong("id");

            // With an id of -1 no fragment is added, yet the screen stays open; the finish path is
            // taken only when no collection was found.
            if (collectionId != null && collectionId != -1) {
                listFragment = CollectionItemsFragment.newInstance(collection);
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.fragment_container, listFragment, "list")
                        .commit();
            }
        } else {
            ToastUtils.showToastRes(this, R.string.collection_not_found);
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // listFragment is set only after a collection was found, so collection is non-null inside
        // this block.
        if (listFragment != null) {
            listFragment.setTitle(collection.optString("name"));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1004 is the request code CollectionSettingsActivity.start uses.
        if (requestCode == 1004 && resultCode == 6667) {
            // the settings screen returned this result code, close this screen too
            finish();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
