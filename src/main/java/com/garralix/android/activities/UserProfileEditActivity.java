/*
 * Hosts a UserProfileEditFragment for the user passed through the intent by CraftDataStore, and
 * forwards permission results to it. When the fragment reports a save, a user-update broadcast
 * goes out and the activity closes. The user JSON and id are written to saved state.
 */
package com.garralix.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.garralix.android.R;
import com.garralix.android.fragments.UserProfileEditFragment;
import com.garralix.android.util.BroadcastManagerHelper;
import com.garralix.android.util.CraftDataStore;
import com.garralix.android.util.ErrorLogger;

import org.json.JSONObject;

public class UserProfileEditActivity extends BaseActivity implements UserProfileEditFragment.OnProfileSavedListener {

    private UserProfileEditFragment profileFragment;
    private JSONObject user;


    public static void open(Activity activity, JSONObject user) {
        Intent intent = new Intent(activity, UserProfileEditActivity.class);
        CraftDataStore.putUserInIntent(intent, user);
        activity.startActivity(intent);
    }
        @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_profile);

        // Read from the intent, or from saved state on recreation, before the fragment is built
        // with it.
        user = CraftDataStore.getUserFromIntent(getIntent(), savedInstanceState);

        profileFragment = UserProfileEditFragment.newInstance(user);
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, profileFragment).commit();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        try {

            // If user is null this throws; the exception is logged and super.onSaveInstanceState
            // still runs.
            outState.putString("user", user.toString());
            outState.putLong("userId", user.optLong("id"));

        } catch (Exception e) {
            Log.e("craft", "error saving instance", e);

            ErrorLogger.log(e);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (profileFragment != null) {
            profileFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onProfileSaved(JSONObject item) {
        // The broadcast goes out before finish(); the saved item itself is not passed along.
        BroadcastManagerHelper.triggerUserUpdate(this);

        finish();
    }
}
