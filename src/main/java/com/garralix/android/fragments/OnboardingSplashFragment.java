/*
 * Sign-up splash screen that offers email, Facebook and Google sign-in, built on WelcomeFragment's
 * splash setup and login methods. onCreate() reads three flags from the arguments. onCreateView()
 * then binds the buttons, hides the maybe-later button, sets up the toolbar, and applies insets
 * and tablet styling. Each sign-in button sets authChosen. The email and Facebook buttons also
 * record an analytics event. The email button hands control to promoListener when one is set, and
 * otherwise opens LoginActivity.
 */
package com.garralix.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;

import com.garralix.android.R;
import com.garralix.android.activities.LoginActivity;
import com.garralix.android.activities.OnboardingSignupActivity;
import com.garralix.android.util.AnalyticsHelper;
import com.garralix.android.util.DeviceUtils;
import com.garralix.android.util.InputMethodUtils;
import com.garralix.android.util.ViewUtils;

public class OnboardingSplashFragment extends WelcomeFragment {

    public interface ActionListener {
        void onAction();
    }


    /**
     * Set to true by any of the three sign-in buttons; nothing in this class resets it.
     */
    boolean authChosen;

    /**
     * These defaults apply when the fragment is created without arguments.
     */
    boolean showSkip = true;
    boolean showToolbarHomeButton = true;

    private boolean fromOnboarding;

    /**
     * Creates a new onboarding splash instance.
     *
     * @param showSkip              whether the maybe-later button is requested
     * @param showToolbarHomeButton whether the toolbar shows the home button
     * @param fromOnboarding        whether the fragment is opened from the onboarding flow
     */
    public static OnboardingSplashFragment newInstance(boolean showSkip, boolean showToolbarHomeButton, boolean fromOnboarding) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("showSkip", showSkip);
        bundle.putBoolean("showToolbarHomeButton", showToolbarHomeButton);
        bundle.putBoolean("fromOnboarding", fromOnboarding);
        OnboardingSplashFragment fragment = new OnboardingSplashFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing keys fall back to the field defaults: skip and home button shown, and
        // fromOnboarding false.
        if (this.getArguments() != null) {
            showSkip = this.getArguments().getBoolean("showSkip", true);
            showToolbarHomeButton = this.getArguments().getBoolean("showToolbarHomeButton", true);
            fromOnboarding = this.getArguments().getBoolean("fromOnboarding", false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Any open keyboard is hidden each time onResume() runs.
        InputMethodUtils.hideKeyboard(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView;
        rootView = inflater.inflate(R.layout.fragment_onboarding_splash, null);

        setupSplashView(rootView);

        logoContainer = rootView.findViewById(R.id.top_logo_container);
        AppCompatImageView iconImageView = (AppCompatImageView) logoContainer.findViewById(R.id.vertical_icon_image_view);
        TextView titleView = (TextView) logoContainer.findViewById(R.id.splash_title);
        // The title colour is set in code to black, whatever colour the layout gives it.
        titleView.setTextColor(getResources().getColor(R.color.core_black));

        // the maybe-later button is always hidden, whatever the arguments say
        showSkip = false;
        if (showSkip) {
            rootView.findViewById(R.id.btn_maybe_later).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    AnalyticsHelper.trackEventAsync("Signup Action", "From", "maybelater");
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        getActivity().finish();
                    }
                }
            });
        } else {
            // INVISIBLE rather than GONE keeps the button's space in the layout, so the other
            // views do not shift.
            rootView.findViewById(R.id.btn_maybe_later).setVisibility(View.INVISIBLE);
        }

        secondaryView = rootView.findViewById(R.id.btn_email);
        secondaryView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // A promoListener set through setPromoListener() takes the email action over
                // completely; LoginActivity opens only when none is set.
                if (promoListener != null) {
                    promoListener.onAction();
                } else {
                    LoginActivity.launch(getActivity());
                }
                AnalyticsHelper.trackEventAsync("Signup Action", "Method", "email");
                authChosen = true;
            }
        });

        footerView = rootView.findViewById(R.id.btn_facebook);
        // The Facebook button's click goes to setupViewPager(), which starts the Facebook login.
        footerView.setOnClickListener(this::setupViewPager);

        googleButton = rootView.findViewById(R.id.btn_google);
        googleButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Unlike the other two buttons, Google sign-in records no analytics event here.
                loginWithGoogle();
                authChosen = true;
            }
        });

        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        // The toolbar title is left empty, and the home button follows the showToolbarHomeButton
        // argument.
        if (toolbar != null) {
            setToolbarTitle(toolbar, "", showToolbarHomeButton);
        }
        // Insets are applied to the scroll view only when the home button is shown and the host is
        // an OnboardingSignupActivity.
        if (showToolbarHomeButton) {
            View scrollView = rootView.findViewById(R.id.content_scroll_view);
            if (getActivity() instanceof OnboardingSignupActivity) {
                ((OnboardingSignupActivity) getActivity()).applyInsets(scrollView, showToolbarHomeButton);
            }
        }

        // On a tablet wider than the container, the root view gets the inner container style.
        if (DeviceUtils.isTabletWiderThanContainer(getContext())) {
            ViewUtils.applyInnerContainerStyle(getContext(), (ViewGroup) rootView, false);
        }
        return rootView;
    }

    /**
     * Starts the Facebook login, records the event and marks a sign-in choice as made.
     */
    private void setupViewPager(View view) {
        loginWithFacebook();
        AnalyticsHelper.trackEventAsync("Signup Action", "Method", "facebook");
        authChosen = true;
    }

    /**
     * Stores the listener in the inherited field that the email button checks on each click.
     */
    @Override
    public void setPromoListener(ActionListener promoListener) {
        this.promoListener = promoListener;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public boolean handleModalBackPress() {
        return super.handleModalBackPress();
    }
}
