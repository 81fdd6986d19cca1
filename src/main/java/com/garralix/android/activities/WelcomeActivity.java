/*
 * Onboarding entry screen that shows a WelcomeFragment, logs an "Onboarding" analytics event and
 * notifies CraftAuthIntentReceiver on creation. A failed login result stores the returned account
 * and sends the user to registration with its provider. A RESULT_OK for request code 9010 asks the
 * fragment to continue the Google login.
 */
package com.garralix.android.activities;

import android.content.Intent;
import android.os.Bundle;

import com.garralix.android.R;
import com.garralix.android.fragments.WelcomeFragment;
import com.garralix.android.receivers.CraftAuthIntentReceiver;
import com.garralix.android.util.AnalyticsHelper;
import com.garralix.android.util.CraftDataStore;

public class WelcomeActivity extends DeepLinkOnboardingActivity implements WelcomeFragment.LoginResultListener {

    private WelcomeFragment welcomeFragment;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        welcomeFragment = WelcomeFragment.newInstance();

        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, welcomeFragment).commit();

        AnalyticsHelper.trackEvent("Onboarding");

        CraftAuthIntentReceiver.sendRequestedAt(this);
    }

    @Override
    public void onLoginResult(boolean success, CraftDataStore.LoginAccount account) {
        // Only the unsuccessful case is handled here; on success this method does nothing.
        if (!success) {

            CraftDataStore.setCurrentAccount(account);

            RegisterActivity.open(this, account.provider);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes or results fall through to the superclass.
        if (requestCode == 9010 && resultCode == RESULT_OK) {
            if (welcomeFragment != null) {
                welcomeFragment.loginWithGoogle();
            }
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void onOnboardingFinished() {
        finish();
    }

}
