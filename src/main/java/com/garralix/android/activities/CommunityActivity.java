/*
 * Hosts the community screens, showing the thread list for the stored community data or, when none
 * is stored, the forum list. Because communityData is static, a value set through setCommunityData
 * outlives this activity and makes later launches open the thread list directly.
 */
package com.garralix.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.garralix.android.R;
import com.garralix.android.fragments.ForumListFragment;
import com.garralix.android.fragments.ForumThreadListFragment;

import org.json.JSONObject;

public class CommunityActivity extends BaseActivity {
    public static JSONObject communityData;
    private Fragment currentFragment;

    public static void start(Activity activity) {
        Intent intent = new Intent(activity, CommunityActivity.class);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_community);
        if (communityData != null) {
            showFragment(ForumThreadListFragment.newInstance(communityData));
        } else {
            showFragment(ForumListFragment.focusCurrentView());
        }
    }

    public void setCommunityData(JSONObject data) {
        this.communityData = data;
        showFragment(ForumThreadListFragment.newInstance(communityData));
    }

    public void showFragment(Fragment fragment) {
        this.currentFragment = fragment;
        // Each call replaces the container's fragment without adding a back-stack entry, so Back
        // does not restore the earlier fragment.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, fragment)
                .commit();
    }
}
