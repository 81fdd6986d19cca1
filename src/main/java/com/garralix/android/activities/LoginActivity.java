/*
 * Hosts LoginFragment in the shared default fragment layout under a toolbar titled from the login
 * string. As the fragment's LoginListener, it reacts to a successful login by finishing first and
 * then broadcasting.
 */
package com.garralix.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import com.garralix.android.R;
import com.garralix.android.fragments.LoginFragment;
import com.garralix.android.util.BroadcastManagerHelper;

import org.json.JSONObject;

/**
 * Email and password login (LoginFragment). A successful login closes the screen and broadcasts
 * the authenticated user.
 */
public class LoginActivity extends BaseActivity implements LoginFragment.LoginListener {

    public static void launch(Activity activity) {
        activity.startActivity(new Intent(activity, LoginActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_default_fragment);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setupToolbar(toolbar, R.string.login, true);

        // Only on a fresh start: after recreation the fragment manager restores the "login"
        // fragment itself, and replacing it again would swap in a new instance.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, new LoginFragment(), "login").commit();
        }
    }

    @Override
    public void onLoginSuccess(JSONObject user, JSONObject authInfo) {
        finish();

        // toString is called on both objects, so user and authInfo must not be null; the broadcast
        // carries them as JSON strings through the application context.
        BroadcastManagerHelper.triggerUserAuthenticated(getApplicationContext(), user.toString(), authInfo.toString());
    }
}
