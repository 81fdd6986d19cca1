/*
 * Runs the onboarding screens inside R.id.signup_container. The constructor shows a welcome screen
 * that hosts the splash screen, and the splash action starts the email step. The email check then
 * leads to the password step for an existing account or to registration otherwise. Each step
 * replaces the container and is pushed on the back stack, so handleBack pops steps before asking
 * the welcome screen to close its modal. Splash, email and password fragments are created once and
 * reused, while each registration step gets a new fragment.
 */
package com.garralix.android.views.actions;

import android.view.View;

import androidx.fragment.app.FragmentManager;

import com.garralix.android.R;
import com.garralix.android.activities.BaseActivity;
import com.garralix.android.fragments.BaseFragment;
import com.garralix.android.fragments.OnboardingSplashFragment;
import com.garralix.android.fragments.WelcomeFragment;
import com.garralix.android.fragments.onboarding.OnboardingEmailFragment;
import com.garralix.android.fragments.onboarding.OnboardingPasswordFragment;
import com.garralix.android.fragments.onboarding.OnboardingRegisterFragment;

public class SignupFlow implements OnboardingSplashFragment.ActionListener {

	private SignupFlowListener listener;
	private final BaseActivity activity;
	private final boolean standalone;
	private OnboardingSplashFragment signupFragment;
	private OnboardingEmailFragment loginFragment;
	private OnboardingPasswordFragment passwordFragment;
	private OnboardingRegisterFragment registerFragment;
  private WelcomeFragment welcomeFragment;
  private FragmentManager fragmentManager;
  private boolean loginFirst = true;
	private View rootView;

	public interface SignupFlowListener {
	}

	public SignupFlow(BaseActivity activity, View rootView, FragmentManager supportFragmentManager,
										boolean loginFirst, boolean standalone) {
		this.activity = activity;
		this.rootView = rootView;
		fragmentManager = supportFragmentManager;
		this.loginFirst = loginFirst;
		this.standalone = standalone;
    // The splash fragment is built with its description hidden and handed to the welcome screen.
    // Both fragments report their action to this object's onAction.
    OnboardingSplashFragment onboardingSplashFragment = getStartFragment(false);
    welcomeFragment = WelcomeFragment.newInstance();
    welcomeFragment.setPromoListener(this);
    welcomeFragment.setPromoFragment(onboardingSplashFragment);
    // Skips the transaction when there is no activity or it is finishing.
    if (activity != null && !activity.isFinishing()) {
      fragmentManager.beginTransaction().replace(R.id.signup_container, welcomeFragment, "signup").commit();
	  }
	}

	public void setListener(SignupFlowListener listener) {
		this.listener = listener;
	}

	/**
	 * Returns true when a step was popped or the welcome screen handled the press. false leaves
	 * the back press to the caller.
	 */
	public boolean handleBack() {
		if (fragmentManager.getBackStackEntryCount() > 0) {
			fragmentManager.popBackStack();
			return true;
		} else if (welcomeFragment != null) {
      boolean handled = welcomeFragment.handleModalBackPress();
      if (handled) {
        return handled;
      }
    }
    return false;
	}

	public OnboardingPasswordFragment getPasswordFragment() {
		if (passwordFragment == null) {
			passwordFragment = OnboardingPasswordFragment.newInstance();
		}
		return passwordFragment;
	}

	public OnboardingRegisterFragment createRegisterFragment(String username, String email) {
		registerFragment = OnboardingRegisterFragment.newInstance(username, email);
		return registerFragment;
	}

	/**
	 * descriptionVisible only affects the first call, since the fragment is cached afterwards.
	 */
	public OnboardingSplashFragment getStartFragment(boolean descriptionVisible) {
		if (signupFragment == null) {
			signupFragment = OnboardingSplashFragment.newInstance(loginFirst, descriptionVisible, standalone);
			signupFragment.setPromoListener(this);
		}
		return signupFragment;
	}

	public void startFlow(String name, String entryPoint) {
		showStep(name, entryPoint, null, null);
	}

	/**
	 * Builds the fragment for entryPoint "email", "password" or "register"; any other value adds
	 * nothing. backStackName names the back-stack entry.
	 */
	public void showStep(final String backStackName, String entryPoint, String email, String username) {
		BaseFragment fragment = null;
		if ("email".equals(entryPoint)) {
			if (null == loginFragment) {
				// The email fragment and its check listener are created once. Later visits only
				// clear the typed email.
				loginFragment = OnboardingEmailFragment.focusCurrentView();
				loginFragment.setCheckListener(new OnboardingEmailFragment.EmailCheckListener() {
					@Override
					public void onEmailChecked(String email, boolean accountExists) {
						// An existing account goes to the password step with the email set.
						// Otherwise registration opens with the email.
						if (accountExists) {
							getPasswordFragment().setSignupMethod(email);
							startFlow("email", "password");
						} else {
							showStep("email", "register", email, null);
						}
					}
				});
			} else {
				loginFragment.clearEmail();
			}
			fragment = loginFragment;
		} else if ("password".equals(entryPoint)) {
			getPasswordFragment().focusCurrentView();
			fragment = getPasswordFragment();
		} else if ("register".equals(entryPoint)) {
			fragment = createRegisterFragment(username, email);
		}
		if (fragment != null && activity != null && !activity.isFinishing()) {
			// Slides forward on entry and backward when the step is popped.
			fragmentManager.beginTransaction()
							.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
											R.anim.slide_in_left, R.anim.slide_out_right)
							.replace(R.id.signup_container, fragment, entryPoint)
							.addToBackStack(backStackName)
							.commit();
		}
	}

	public void resetWelcome() {
		if (welcomeFragment != null) {
			welcomeFragment.cancelSlide();
		}
	}

	@Override
	public void onAction() {
		startFlow("signup", "email");
	}

}
