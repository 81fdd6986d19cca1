/*
 * Opens a list of craft items defined by a title, language tag, next-page URL, section type and
 * optional parent root id, all passed to a CraftItemListFragment. start packs these values into
 * intent extras. onCreate reads them back from the intent, or from saved state when there is no
 * intent. It creates the fragment only when the container does not already hold one restored by
 * the system.
 */
package com.garralix.android.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.garralix.android.R;
import com.garralix.android.fragments.CraftItemListFragment;
import com.garralix.android.util.ErrorLogger;

/**
 * Activity that houses the craft item list.
 *
 */
public class CraftItemListActivity extends BaseActivity {

    String nextUrl;
    String title;
    String languageTag;
    String sectionType;
    long parentRootId;

    private CraftItemListFragment listFragment;

    public static void start(
            Context context,
            String title,
            String languageTag,
            String nextUrl,
            String sectionType) {
        start(context, title, languageTag, nextUrl, sectionType, null);
    }

    public static void start(
            Context context,
            String title,
            String languageTag,
            String nextUrl,
            String sectionType,
            Long parentRootId) {
        Intent intent = new Intent(context, CraftItemListActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("languageTag", languageTag);
        intent.putExtra("nextUrl", nextUrl);
        intent.putExtra("sectionType", sectionType);
        // parentRootId may be null; onCreate reads it back with a default of 0.
        intent.putExtra("parentRootId", parentRootId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_craft_item_list);

        // Intent values take priority, and saved state is used only when getIntent returns null.
        if ((getIntent() != null) || (savedInstanceState != null)) {
            if (getIntent() != null) {
                Intent intent = getIntent();
                this.nextUrl = intent.getStringExtra("nextUrl");
                this.title = intent.getStringExtra("title");
                this.languageTag = intent.getStringExtra("languageTag");
                this.sectionType = intent.getStringExtra("sectionType");
                this.parentRootId = intent.getLongExtra("parentRootId", 0L);
            } else if (savedInstanceState != null) {
                // Restored strings default to empty, while intent extras may come back null.
                this.nextUrl = savedInstanceState.getString("nextUrl", "");
                this.title = savedInstanceState.getString("title", "");
                this.languageTag = savedInstanceState.getString("languageTag", "");
                this.sectionType = savedInstanceState.getString("sectionType", "");
                this.parentRootId = savedInstanceState.getLong("parentRootId", 0L);
            }

            // The fragment is built from these fields when no restored instance exists.
            this.listFragment = (CraftItemListFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            // After recreation the system restores the existing fragment, so a new one is created
            // only when the container is empty.
            if (this.listFragment == null) {
                this.listFragment = CraftItemListFragment.newInstance(title, languageTag, nextUrl, sectionType, this.parentRootId);
                getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, this.listFragment)
                    .commit();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // parentRootId is not written here, so a restore from saved state alone gives the 0
        // default.
        try {
            outState.putString("title", this.title);
            outState.putString("languageTag", this.languageTag);
            outState.putString("nextUrl", this.nextUrl);
            outState.putString("sectionType", this.sectionType);
        } catch (Exception e) {
            Log.e("craft", "error saving instance", e);
            ErrorLogger.log(e);
        }
        super.onSaveInstanceState(outState);
    }
}
