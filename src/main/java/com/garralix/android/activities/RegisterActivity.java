/*
 * Hosts the registration screen: open() passes an optional login provider through the intent,
 * onCreate hands it to a RegisterFragment, and the action button asks that fragment to submit.
 * When the fragment reports success through onRegistered, the activity closes and broadcasts the
 * new user and auth token as JSON strings.
 */
package com.garralix.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.garralix.android.R;
import com.garralix.android.fragments.RegisterFragment;
import com.garralix.android.util.BroadcastManagerHelper;

import org.json.JSONObject;

public class RegisterActivity extends BaseActivity implements RegisterFragment.RegisterListener {
    private RegisterFragment registerFragment;

    public static void open(Activity activity, String bundledLoginProvider) {
        Intent intent = new Intent(activity, RegisterActivity.class);
        // The provider extra is only added when non-empty, so onCreate reads null for both a
        // missing and an empty provider.
        if (!TextUtils.isEmpty(bundledLoginProvider)) {
            intent.putExtra("com.garralix.android.activities.RegisterActivity.PROVIDER", bundledLoginProvider);
        }
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setupToolbar(toolbar, true);

        String bundledLoginProvider = getIntent() != null ? getIntent().getStringExtra("com.garralix.android.activities.RegisterActivity.PROVIDER") : null;
        registerFragment = RegisterFragment.newInstance(bundledLoginProvider);
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, registerFragment).commit();

        findViewById(R.id.action_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Submission is delegated to the fragment; the activity keeps no form state of its
                // own.
                if (registerFragment != null) {
                    registerFragment.submitRegistration();
                }
            }
        });
    }

    @Override
    public void onRegistered(JSONObject user, JSONObject authToken) {
        finish();

        // Sent after finish() has been requested; both JSON objects are serialized with toString()
        // for the broadcast.
        BroadcastManagerHelper.triggerUserAuthenticated(getApplicationContext(), user.toString(), authToken.toString());
    }
}
