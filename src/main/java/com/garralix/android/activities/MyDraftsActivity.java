/*
 * Hosts DraftsFragment in the shared default fragment layout, below a toolbar titled from the
 * drafts string; launch starts it from any Context.
 */
package com.garralix.android.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import com.garralix.android.R;
import com.garralix.android.fragments.DraftsFragment;

/**
 * The user's drafts (DraftsFragment) on a screen of their own.
 */
public class MyDraftsActivity extends BaseActivity {

    public static void launch(Context context) {
        context.startActivity(new Intent(context, MyDraftsActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_default_fragment);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setupToolbar(toolbar, R.string.drafts, true);

        // On recreation the fragment manager restores the "drafts" fragment, so a new one is added
        // only on first creation.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, DraftsFragment.newInstance(), "drafts").commit();
        }
    }
}
