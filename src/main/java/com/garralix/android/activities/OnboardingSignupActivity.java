package com.garralix.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.ViewCompat;

import com.garralix.android.R;
import com.garralix.android.fragments.WelcomeFragment;
import com.garralix.android.fragments.onboarding.OnboardingRegisterFragment;
import com.garralix.android.util.AnalyticsHelper;
import com.garralix.android.util.CraftDataStore;
import com.garralix.android.util.DeviceUtils;
import com.garralix.android.util.ViewUtils;
import com.garralix.android.views.actions.SignupFlow;

/**
 * Sign-up and log-in host. Runs the SignupFlow screens (welcome, email, password, register) in
 * signup_container, edge to edge, and closes once the user is authenticated.
 */
public class OnboardingSignupActivity extends BaseActivity implements WelcomeFragment.LoginResultListener {

    private SignupFlow signupFlow;
    private boolean userInteracted;

    public static void launch(Activity activity) {
        launch(activity, false);
    }

    /**
     * showSkip offers the "maybe later" choice; it is set on the first-run onboarding, where the
     * user did not ask to log in.
     */
    public static void launch(Activity activity, boolean showSkip) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        Intent intent = new Intent(activity, OnboardingSignupActivity.class);
        intent.putExtra("showSkip", showSkip);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboarding_signup);

        // Drawn under the status and navigation bars; the screens pad themselves through
        // applyInsets.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);

        boolean showSkip = getIntent() != null && getIntent().getBooleanExtra("showSkip", false);
        signupFlow = new SignupFlow(this, findViewById(R.id.signup_container), getSupportFragmentManager(), showSkip, true);

        AnalyticsHelper.trackEvent("Onboarding");
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        userInteracted = true;
    }

    public boolean hasUserInteracted() {
        return userInteracted;
    }

    /**
     * Pads view by the system bars, on top of the padding it already has. The top inset is added
     * only when withTop is set.
     */
    public void applyInsets(View view, final boolean withTop) {
        if (view == null) {
            return;
        }
        final int left = view.getPaddingLeft();
        final int top = view.getPaddingTop();
        final int right = view.getPaddingRight();
        final int bottom = view.getPaddingBottom();
        ViewCompat.setOnApplyWindowInsetsListener(view, (v, insets) -> {
            v.setPadding(left + insets.getSystemWindowInsetLeft(),
                    top + (withTop ? insets.getSystemWindowInsetTop() : 0),
                    right + insets.getSystemWindowInsetRight(),
                    bottom + insets.getSystemWindowInsetBottom());
            return insets;
        });
        ViewCompat.requestApplyInsets(view);
    }

    /**
     * Sets up the content of an onboarding step: padded by the system bars, and held to the
     * container width on wide tablets.
     */
    public void setupContentInnerLayout(View content) {
        if (content == null) {
            return;
        }
        applyInsets(content, true);
        if (DeviceUtils.isTabletWiderThanContainer(this) && content instanceof ViewGroup) {
            ViewUtils.applyInnerContainerStyle(this, (ViewGroup) content, false);
        }
    }

    @Override
    public void onLoginResult(boolean loginWithExternalAuth, CraftDataStore.LoginAccount account) {
        // An unknown social account continues to the register step with its details; a known one
        // is authenticated and the broadcast closes this screen.
        if (!loginWithExternalAuth && account != null) {
            CraftDataStore.setCurrentAccount(account);
            signupFlow.showStep("signup", "register", account.userKey, account.provider);
        }
    }

    @Override
    public void onUserAuthenticated() {
        super.onUserAuthenticated();
        // A new account (made on the register step) opens home, which asks for the spoken languages.
        if (getSupportFragmentManager().findFragmentById(R.id.signup_container) instanceof OnboardingRegisterFragment) {
            HomeActivity.start(this, true, false, null);
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        if (signupFlow != null && signupFlow.handleBack()) {
            return;
        }
        super.onBackPressed();
    }
}
