/*
 * Runs the password step of onboarding, which signs the user in with a stored signup method and
 * the typed password. The host sets the method through setSignupMethod; the submit button and the
 * keyboard action both lead to submitPassword. While a login request is pending, the button is
 * disabled and shows a loading label. On success the keyboard is hidden and the user and token
 * JSON are broadcast as an authentication event; on error a request-error dialog is shown and the
 * button is re-enabled.
 */
package com.garralix.android.fragments.onboarding;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;

import com.garralix.android.R;
import com.garralix.android.activities.OnboardingSignupActivity;
import com.garralix.android.fragments.BaseFragment;
import com.garralix.android.http.api.Failure;
import com.garralix.android.util.BroadcastManagerHelper;
import com.garralix.android.util.DialogUtils;
import com.garralix.android.util.ErrorLogger;
import com.garralix.android.util.InputMethodUtils;
import com.garralix.android.util.LoginHelper;
import com.google.android.material.textfield.TextInputEditText;

import org.json.JSONObject;

public class OnboardingPasswordFragment extends BaseFragment {

    private TextView titleText;
    private TextInputEditText passwordInput;
    private Button submitButton;

    /**
     * Handed to LoginHelper.login unchanged; it stays null if setSignupMethod is never called.
     */
    private String signupMethod;

    public static OnboardingPasswordFragment newInstance() {
        OnboardingPasswordFragment fragment = new OnboardingPasswordFragment();
        return fragment;
    }

    /**
     * Clears the typed password; the null check covers calls made before onCreateView has run.
     */
    public void focusCurrentView() {
        if (passwordInput != null) {
            passwordInput.setText("");
        }
    }

    public void setSignupMethod(String signupMethod) {
        this.signupMethod = signupMethod;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Posting defers the focus and keyboard request until the input has been attached and laid
        // out, when showing the keyboard can take effect.
        passwordInput.post(new Runnable() {
            @Override
            public void run() {
                passwordInput.requestFocus();
                InputMethodUtils.showKeyboard(getActivity(), passwordInput);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_onboarding_password, container, false);
        titleText = (TextView) view.findViewById(R.id.text_view_title);

        passwordInput = (TextInputEditText) view.findViewById(R.id.text_input_edit_text);
        this.passwordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // While a login is in flight the button is disabled, so the keyboard action cannot
                // send a second request.
                if (submitButton.isEnabled()) {
                    submitPassword();
                }
                // Returning false leaves the keyboard action to its default handling as well.
                return false;
            }
        });
        try {
            // Tints the input background white; mutate keeps the tint on this drawable alone, and
            // a failure is logged instead of aborting view creation.
            this.passwordInput.getBackground().mutate().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }

        submitButton = (Button) view.findViewById(R.id.btn_submit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitPassword();
            }
        });

        View contentView = view.findViewById(R.id.main_content);
        // Only an OnboardingSignupActivity host sets up the inner content layout.
        if (getActivity() instanceof OnboardingSignupActivity) {
            ((OnboardingSignupActivity) getActivity()).setupContentInnerLayout(contentView);
        }
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        if (toolbar != null) {
            // The toolbar is given zero elevation and an empty title.
            ViewCompat.setElevation(toolbar, 0.0F);

            setToolbarTitle(toolbar, "", true);
        }

        return view;
    }

    private void submitPassword() {
        String password = passwordInput.getText().toString();
        // An empty password does nothing at all: no error is shown and no request is made.
        boolean fail = TextUtils.isEmpty(password);
        if (!fail) {
            // fail is false on this path, so this disables the button until the callback runs.
            submitButton.setEnabled(fail);
            submitButton.setText(R.string.loading);
            LoginHelper.login(this.signupMethod, password, new LoginHelper.LoginCallback() {
                @Override
                public void onSuccess(JSONObject user, JSONObject token) {
                    InputMethodUtils.hideKeyboard(getActivity());
                    // The user and token are broadcast as JSON strings using the application
                    // context.
                    BroadcastManagerHelper.triggerUserAuthenticated(getAppContext(), user.toString(), token.toString());
                }
                @Override
                public void onError(Failure error) {
                    DialogUtils.showRequestError(getContext(), error);
                    submitButton.setEnabled(true);
                    // The button returns to its enabled state with the "complete" label, so the
                    // user can retry.
                    submitButton.setText(R.string.complete);
                }
            });
        }
    }
}
