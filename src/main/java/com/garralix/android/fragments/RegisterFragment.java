/*
 * Collects name, email, username and password to create an account, optionally pre-filled from a
 * social login. newInstance stores a provider key in the arguments; when it is set, onCreate takes
 * the current social account from CraftDataStore. onCreateView then uses that account to fill
 * fields, hide the password fields behind a random password and show the avatar.
 * submitRegistration checks the fields, posts the signup, saves the returned user and token in
 * SessionManager, and notifies the hosting activity through RegisterListener before logging
 * analytics. The listener is taken from the context in onAttach and cleared in onDetach.
 */
package com.garralix.android.fragments;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Toast;

import com.garralix.android.CraftApplication;
import com.garralix.android.R;
import com.garralix.android.common.LocalizedStrings;
import com.garralix.android.http.api.Api;
import com.garralix.android.http.api.ApiRequest;
import com.garralix.android.http.api.ApiResponse;
import com.garralix.android.http.api.HttpCallback;
import com.garralix.android.util.AnalyticsHelper;
import com.garralix.android.util.AppTextUtils;
import com.garralix.android.util.CraftDataStore;
import com.garralix.android.util.DeviceUtils;
import com.garralix.android.util.DialogUtils;
import com.garralix.android.util.LoadingOverlay;
import com.garralix.android.util.SessionManager;
import com.garralix.android.views.components.CustomImageView;
import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;

import java.util.Set;
import java.util.TimeZone;

import org.json.JSONObject;

public class RegisterFragment extends BaseFragment {
    private EditText nameField;
    private AutoCompleteTextView emailField;
    private EditText usernameField;
    private EditText passwordField;
    private EditText passwordConfirmField;
    private CustomImageView avatarView;

    /**
     * Filled from resources in onCreateView, so submitRegistration must not run before the view
     * exists or the errors would be null.
     */
    private String nameError;
    private String emailError;
    private String usernameError;
    private String genderError;
    private String passwordError;
    private String passwordMatchError;
    /**
     * Only assigned from the social account in onCreateView; for a plain email signup it stays
     * null and is posted as null.
     */
    private String gender;
    private String[] genders = {"female", "male"};

    private RegisterListener listener;
    private LoadingOverlay tracker;
    /**
     * Non-null only when the fragment was created with a provider key; each social branch below
     * checks it before use.
     */
    private CraftDataStore.LoginAccount socialAccount;

    private Set<String> emailSuggestions;

    public RegisterFragment() {

    }

    public static RegisterFragment newInstance(String accountType) {
        RegisterFragment fragment = new RegisterFragment();
        Bundle data = new Bundle();
        // A null or empty provider leaves the bundle empty, so onCreate treats the screen as a
        // plain email signup.
        if (!TextUtils.isEmpty(accountType)) {
            data.putString("com.garralix.android.activities.RegisterActivity.PROVIDER", accountType);
        }
        fragment.setArguments(data);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null && !TextUtils.isEmpty(getArguments().getString(
                "com.garralix.android.activities.RegisterActivity.PROVIDER", null))) {
            socialAccount = CraftDataStore.getCurrentAccount();
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_register, container,
                false);
        tracker = new LoadingOverlay(getContext());

        avatarView = (CustomImageView) rootView.findViewById(R.id.image_view);
        nameField = (EditText) rootView.findViewById(R.id.tf_name);
        emailField = (AutoCompleteTextView) rootView.findViewById(R.id.tf_email);
        usernameField = (EditText) rootView.findViewById(R.id.tf_username);
        passwordField = (EditText) rootView.findViewById(R.id.tf_password);
        passwordConfirmField = (EditText) rootView.findViewById(R.id.tf_password_confirm);

        // Social account
        if (null != socialAccount) {
            final View fieldToFocus;
            // focusOn ends up on the first empty field in the order name, email, username; if all
            // three are filled, it falls back to the password field.
            View focusOn = null;
            String emailOrUser = socialAccount.userKey;

            if (!TextUtils.isEmpty(socialAccount.displayName)) {
                nameField.setText(socialAccount.displayName);
            } else {
                focusOn = nameField;
            }

            if (!TextUtils.isEmpty(socialAccount.userKey)) {
                emailField.setText(socialAccount.userKey);
                // Clearing the key listener makes the provider's email read-only while keeping it
                // shown.
                emailField.setKeyListener(null);
            } else if (focusOn == null) {
                focusOn = emailField;
            }

            if (!TextUtils.isEmpty(socialAccount.sessionToken)) {
                gender = socialAccount.sessionToken;
            }

            if (!TextUtils.isEmpty(emailOrUser)) {
                // The username defaults to the part before the first "@", so a key of the form
                // name@host gives "name"; a key without "@" is used whole.
                String userName = emailOrUser.split("@")[0];
                usernameField.setText(userName);
            } else if (focusOn == null) {
                focusOn = usernameField;
            }

            if (null == focusOn) {
                focusOn = passwordField;
            }

            fieldToFocus = focusOn;
            if (null != fieldToFocus) {
                // Focus is requested through post so it runs after the pending layout pass, when
                // the field can take focus.
                fieldToFocus.post(new Runnable() {
                    @Override
                    public void run() {
                        fieldToFocus.requestFocus();
                    }
                });
            }

            // Social sign-up gets a generated password, kept out of view
            String tempPassword = AppTextUtils.randomAlphanumeric(6);
            // Both fields get the same value so the match check in submitRegistration passes, and
            // both are hidden so the user never edits them.
            passwordField.setText(tempPassword);
            passwordField.setVisibility(View.GONE);
            passwordConfirmField.setText(tempPassword);
            passwordConfirmField.setVisibility(View.GONE);

            Uri avatarUri = socialAccount.getPictureUriAt(avatarView.getLayoutParams().width, avatarView.getLayoutParams().height);
            avatarView.loadUri(avatarUri)
                    .setRoundedCorners()
                    .clearLoadCallback();

            // The avatar is made visible only when the account yields a picture URI; otherwise it
            // keeps the visibility set by the layout.
            if (null != avatarUri) {
                avatarView.setVisibility(View.VISIBLE);
            }
        }

        nameError = getResources().getString(R.string.validation_error_name);
        emailError = getResources().getString(R.string.validation_error_email);
        usernameError = getResources().getString(R.string.validation_error_username);
        genderError = getResources().getString(R.string.validation_error_gender);
        passwordError = getResources().getString(R.string.validation_error_password);
        passwordMatchError = getResources().getString(R.string.validation_error_password_match);

        rootView.findViewById(R.id.btn_create_account).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitRegistration();
            }
        });
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        emailField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // The suggestion dropdown opens only while attached, on gaining focus, and when at
                // least one suggestion exists.
                if (null != getActivity() && b && null != emailSuggestions && emailSuggestions.size() > 0) {
                    emailField.showDropDown();
                }
            }
        });
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);

        try {
            // A host that doesn't implement RegisterListener leaves listener null. Signup still
            // saves the session, but the callback, analytics and toast are skipped.
            listener = (RegisterListener) activity;
        } catch (ClassCastException e) {
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }


    public void submitRegistration() {
        String name = nameField.getText().toString();
        String email = emailField.getText().toString();
        String password = passwordField.getText().toString();
        String passwordConfirm = passwordConfirmField.getText().toString();
        String username = usernameField.getText().toString();
        String gender = this.gender;


        // Validate
        boolean valid = true;
        // All empty checks run before returning, so every empty field shows its error on the same
        // tap, not one per attempt.
        if (TextUtils.isEmpty(name)) {
            nameField.setError(nameError);
            valid = false;
        }
        if (TextUtils.isEmpty(email)) {
            emailField.setError(emailError);
            valid = false;
        }

        if (TextUtils.isEmpty(password)) {
            passwordField.setError(passwordError);
            valid = false;
        }

        if (TextUtils.isEmpty(username)) {
            usernameField.setError(usernameError);
            valid = false;
        } else if (!AppTextUtils.isSafeIdentifier(username)) {
            usernameField.setError(usernameError);
            DialogUtils.showMessageRes(getActivity(), R.string.username_non_alphanumeric_error);
            valid = false;
        }

        if (!valid) return;

        // The match is checked only after the other checks pass, so a mismatch error never appears
        // together with empty-field errors.
        final boolean passwordsMatch = password.equals(passwordConfirm);
        if (!passwordsMatch) {
            passwordConfirmField.setError(passwordMatchError);
            passwordConfirmField.post(new Runnable() {
                @Override
                public void run() {
                    passwordConfirmField.requestFocus();
                }
            });
            return;
        }

        // POST create account
        final String timeZone = TimeZone.getDefault().getID();
        tracker.show();
        // Kept to measure request latency, which is bucketed for the analytics event.
        final long startTime = System.currentTimeMillis();

        // Social fields are sent as empty strings when there is no social account; the token
        // fields are also empty unless the account's provider matches them.
        Api.post("/api/user/signup-android.json",
                "name", name.trim(),
                "username", username.trim(),
                "email", email.trim(),
                "password", password,
                "timezone", timeZone,
                "gender", this.gender,
                "avatarDownloadUrl", null != socialAccount ? socialAccount.pictureUrl : "",
                "facebookAccessToken", null != socialAccount && socialAccount.isFacebook() ? socialAccount.token : "",
                "facebookExpiresIn", null != socialAccount && socialAccount.isFacebook() ? socialAccount.expiresAt : "",
                "googleIdToken", null != socialAccount && socialAccount.isGoogle() ? socialAccount.idToken : ""
        )
                .enqueue(new HttpCallback() {
                    @Override
                    public void onRequest(ApiRequest request) {
                        tracker.dismiss();
                    }

                    @Override
                    public void onResponse(ApiResponse response) {
                        JSONObject body = response.getResult();
                        JSONObject user = body.optJSONObject("user"),
                                authToken = body.optJSONObject("authToken");

                        // The session is saved before the listener is called, so the host already
                        // sees a logged-in user when onRegistered runs.
                        SessionManager.getInstance().saveUserAndToken(user, authToken);
                        // The method is "email" when there is no social account or it has no
                        // picture URL; otherwise it is the account's provider name.
                        String signedUpMethod = null == socialAccount || TextUtils.isEmpty(socialAccount.pictureUrl) ?
                                "email" : socialAccount.provider;

                        if (null != listener) {
                            listener.onRegistered(user, authToken);

                            AnalyticsHelper.trackEventAsync("Signup", new Object[] {
                                    "Gender", RegisterFragment.this.gender,
                                    "Signup Method", signedUpMethod,
                                    "User ID", user.optString("id"),
                                    "Name", name,
                                    "Username", username,
                                    "Email", email,
                                    "Api Latency", AnalyticsHelper.bucketDuration(System.currentTimeMillis() - startTime),
                                    "Auth Provider", signedUpMethod,
                                    "Facebook ID", signedUpMethod.equals("facebook") ? socialAccount.accountId : "",
                                    "Has Facebook App", Boolean.valueOf(DeviceUtils.isFacebookInstalled(getContext())),
                            });

                            // Send FB Analytic event
                            Bundle params = new Bundle(1);
                            params.putString(AppEventsConstants.EVENT_PARAM_REGISTRATION_METHOD, signedUpMethod);
                            AppEventsLogger.newLogger(getActivity()).logEvent(AppEventsConstants.EVENT_NAME_COMPLETED_REGISTRATION, params);

                            // runIfActive gates the toast on the fragment's state, and the
                            // application context keeps the toast independent of the activity.
                            runIfActive(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(CraftApplication.requireInstance(), LocalizedStrings.getString(R.string.signup_completed), Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }

                    @Override
                    public void onComplete(ApiResponse response) {
                        // An error dialog is shown only when the response carries an error.
                        if (null != response.getError()) {
                            DialogUtils.showRequestError(getActivity(), response.getError());
                        }
                    }
                });
    }

    /**
     * Implemented by the hosting activity. It is called after a successful signup with the user
     * and authToken objects from the response body.
     */
    public interface RegisterListener {
        public void onRegistered(JSONObject user, JSONObject authToken);
    }
}
