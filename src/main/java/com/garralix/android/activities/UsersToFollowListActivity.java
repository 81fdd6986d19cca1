/*
 * Shows a find-people screen: a toolbar titled with R.string.find_people and a
 * ProfileMediaFragment placed in the container under the tag "list". open() starts it with no
 * extras, and the activity passes no data to the fragment.
 */
package com.garralix.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import com.garralix.android.R;
import com.garralix.android.fragments.ProfileMediaFragment;

public class UsersToFollowListActivity extends BaseActivity {
    private ProfileMediaFragment peopleFragment;


    public static void open(Activity activity) {
        activity.startActivity(new Intent(activity, UsersToFollowListActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_default_fragment);

        Toolbar toolbar = findViewById(R.id.toolbar);

        setupToolbar(toolbar, R.string.find_people, true);

        peopleFragment = ProfileMediaFragment.newInstance();

        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, peopleFragment, "list").commit();
    }
}
