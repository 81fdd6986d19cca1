/*
 * Collects an email and a password, checks that neither is blank, and then signs in through
 * LoginHelper while a loading overlay covers the screen. When the host activity implements
 * LoginListener it receives the user and auth JSON. That reference is taken in onAttach() and
 * cleared in onDetach(), so a success that arrives after detach goes nowhere. onCreateView() binds
 * the views and error strings. onActivityCreated() then wires the email suggestion drop-down and
 * focuses the email field after a short delay.
 */
package com.garralix.android.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import com.garralix.android.R;
import com.garralix.android.http.api.Failure;
import com.garralix.android.util.DialogUtils;
import com.garralix.android.util.InputMethodUtils;
import com.garralix.android.util.LoadingOverlay;
import com.garralix.android.util.LoginHelper;

import org.json.JSONObject;

public class LoginFragment extends BaseFragment {
    private LoadingOverlay loadingHelper;
    private AutoCompleteTextView emailField;
    private EditText passwordField;
    private String emailError;
    private String passwordError;
    private LoginListener loginListener;

    /**
     * Implemented by the host activity to learn of a successful sign-in; failures are shown as a
     * dialog and never reach it.
     */
    public interface LoginListener {
        void onLoginSuccess(JSONObject user, JSONObject authInfo);
    }

    public static LoginFragment focusCurrentView() {
        return new LoginFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_login, container, false);
        // The overlay and both error strings are made once per view and reused by every
        // attemptLogin() call.
        loadingHelper = new LoadingOverlay(getContext());
        emailError = getResources().getString(R.string.validation_error_email);
        passwordError = getResources().getString(R.string.validation_error_password);
        emailField = (AutoCompleteTextView) rootView.findViewById(R.id.tf_email);
        passwordField = (EditText) rootView.findViewById(R.id.tf_password);
        rootView.findViewById(R.id.btn_login).setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                attemptLogin();
            }
        });
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        emailField.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Focus changes while the window is hidden or the activity is finishing are
                // ignored, so the suggestion drop-down opens only on a visible, live screen.
                if (v.getWindowVisibility() != View.VISIBLE) {
                    return;
                }
                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }
                if (hasFocus) {
                    emailField.showDropDown();
                }
            }
        });
        // Focus and keyboard are requested 300 ms after activity creation instead of immediately.
        emailField.postDelayed(new Runnable() {

            @Override
            public void run() {
                emailField.requestFocus();
                InputMethodUtils.showKeyboard(getContext(), emailField);
            }
        }, 300);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement LoginListener leaves the field null, and a successful
        // login then only dismisses the overlay.
        if (context instanceof LoginListener) {
            loginListener = (LoginListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        loginListener = null;
    }

    /**
     * Both fields are trimmed and both are checked before returning, so an empty email and an
     * empty password each show their own error in one attempt. A value of only spaces counts as
     * empty, e.g. "  " trims to "" and fails.
     */
    public void attemptLogin() {
        String email = emailField.getText().toString().trim();
        String password = passwordField.getText().toString().trim();
        boolean validated = true;
        if (TextUtils.isEmpty(email)) {
            emailField.setError(emailError);
            validated = false;
        }
        if (TextUtils.isEmpty(password)) {
            passwordField.setError(passwordError);
            validated = false;
        }
        if (!validated) {
            return;
        }
        // The overlay is dismissed in both callbacks, so it stays up exactly as long as the
        // request is in flight.
        loadingHelper.show();
        LoginHelper.login(email, password, new LoginHelper.LoginCallback() {

            @Override
            public void onSuccess(JSONObject user, JSONObject authInfo) {
                loadingHelper.dismiss();
                if (loginListener != null) {
                    loginListener.onLoginSuccess(user, authInfo);
                }
            }

            @Override
            public void onError(Failure f) {
                loadingHelper.dismiss();
                DialogUtils.showRequestError(getActivity(), f);
            }
        });
    }
}
