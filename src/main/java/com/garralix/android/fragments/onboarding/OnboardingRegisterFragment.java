/*
 * Runs the registration step of onboarding: it collects name, username, email and password, checks
 * them, and posts a signup request. When a provider argument is present, the current stored login
 * account prefills the form, including name, email, password, gender and avatar, and
 * onActivityCreated submits it at once. On success the returned user and token are saved and
 * broadcast, analytics and a Facebook registration event are logged, the avatar is updated when
 * the account has a picture URL, and a toast confirms signup. Field errors are shown on their
 * input layouts and focus moves to one failing field.
 */
package com.garralix.android.fragments.onboarding;

import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.garralix.android.CraftApplication;
import com.garralix.android.R;
import com.garralix.android.activities.OnboardingSignupActivity;
import com.garralix.android.common.LocalizedStrings;
import com.garralix.android.fragments.BaseFragment;
import com.garralix.android.http.api.Api;
import com.garralix.android.http.api.ApiRequest;
import com.garralix.android.http.api.ApiResponse;
import com.garralix.android.http.api.HttpCallback;
import com.garralix.android.util.AnalyticsHelper;
import com.garralix.android.util.AppTextUtils;
import com.garralix.android.util.BroadcastManagerHelper;
import com.garralix.android.util.CraftDataStore;
import com.garralix.android.util.CraftDataStore.LoginAccount;
import com.garralix.android.util.DialogUtils;
import com.garralix.android.util.ErrorLogger;
import com.garralix.android.util.InputMethodUtils;
import com.garralix.android.util.LoadingOverlay;
import com.garralix.android.util.SessionManager;
import com.garralix.android.views.components.CustomImageView;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.TimeZone;

import org.json.JSONObject;

public class OnboardingRegisterFragment extends BaseFragment {

    private LoadingOverlay loadingOverlay;
    private CustomImageView avatarView;
    private TextInputEditText nameInput;
    private TextInputEditText usernameInput;
    private TextInputEditText passwordInput;
    private TextInputEditText emailInput;
    private TextInputLayout nameLayout;
    private TextInputLayout usernameLayout;
    private TextInputLayout passwordInputLayout;
    private TextInputLayout emailLayout;
    private TextInputLayout passwordHintLayout;
    private View submitButton;

    /**
     * Validation messages loaded from resources in onCreateView and shown on the matching input
     * layout when a field fails.
     */
    private String nameError;
    private String usernameError;
    private String passwordError;
    private String emailError;
    /**
     * Non-null only when a provider argument was passed; its presence switches the form to prefill
     * and auto-submit mode.
     */
    private LoginAccount socialAuth;
    private String email;
    private String gender;

    /**
     * The account's provider when one exists, otherwise "email"; it goes into analytics, the
     * Facebook event and the tracking args.
     */
    private String signupMethod;

    /**
     * @param provider Name of the login provider; left out of the arguments when empty
     * @param email Email to register with
     */
    public static OnboardingRegisterFragment newInstance(String provider, String email) {
        OnboardingRegisterFragment fragment = new OnboardingRegisterFragment();
        Bundle args = new Bundle();
        // An empty or null provider leaves the key out entirely, so onCreate reads null and
        // registers by email.
        if (!TextUtils.isEmpty(provider)) {
            args.putString("com.garralix.android.activities.RegisterActivity.PROVIDER", provider);
        }
        args.putString("email", email);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            String provider = bundle.getString("com.garralix.android.activities.RegisterActivity.PROVIDER", null);
            if (!TextUtils.isEmpty(provider)) {
                // The account comes from CraftDataStore; the provider string only decides whether
                // it is loaded.
                socialAuth = CraftDataStore.getCurrentAccount();
            }
            if (socialAuth != null && !TextUtils.isEmpty(socialAuth.provider)) {//onboarding: there was a login provider
                signupMethod = socialAuth.provider;
            } else {
                signupMethod = "email";
            }
            // This email can be replaced in onCreateView by the social account's userKey.
            email = bundle.getString("email", null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Hides the keyboard whenever the screen resumes.
        InputMethodUtils.hideKeyboard(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_onboarding_register, container, false);
        loadingOverlay = new LoadingOverlay(getContext());

        avatarView = (CustomImageView) view.findViewById(R.id.image_view);
        nameInput = (TextInputEditText) view.findViewById(R.id.tf_name);
        usernameInput = (TextInputEditText) view.findViewById(R.id.tf_username);
        passwordInput = (TextInputEditText) view.findViewById(R.id.tf_password);
        passwordHintLayout = (TextInputLayout) view.findViewById(R.id.tf_password_input_layout);
        emailInput = (TextInputEditText) view.findViewById(R.id.tf_email);

        nameLayout = (TextInputLayout) view.findViewById(R.id.tf_name_input_layout);
        // Error display is enabled on each layout so setError can show messages below its field.
        nameLayout.setErrorEnabled(true);
        usernameLayout = (TextInputLayout) view.findViewById(R.id.tf_username_input_layout);
        usernameLayout.setErrorEnabled(true);
        passwordInputLayout = (TextInputLayout) view.findViewById(R.id.tf_password_input_layout);
        passwordInputLayout.setErrorEnabled(true);
        emailLayout = (TextInputLayout) view.findViewById(R.id.tf_email_input_layout);
        emailLayout.setErrorEnabled(true);

        // Tints every input background white; one failure skips the remaining tints and is logged
        // without aborting view creation.
        try {
            nameInput.getBackground().mutate().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
            usernameInput.getBackground().mutate().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
            passwordInput.getBackground().mutate().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
            emailInput.getBackground().mutate().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }

        if (socialAuth != null) {
            View prevFocusView = null;
            // The account's userKey replaces the email passed in the arguments.
            email = socialAuth.userKey;
            if (!TextUtils.isEmpty(socialAuth.displayName)) {
                nameInput.setText(socialAuth.displayName);
            } else {
                // With no display name, the name field gets first focus; otherwise the password
                // field does.
                prevFocusView = nameInput;
            }

            if (!TextUtils.isEmpty(socialAuth.sessionToken)) {
                // gender keeps its null default unless the account's sessionToken is non-empty.
                gender = socialAuth.sessionToken;
            }

            if (TextUtils.isEmpty(email)) {
                // The email field is shown only when the account has no email, because
                // focusCurrentView uses the stored email whenever it is non-empty.
                emailLayout.setVisibility(View.VISIBLE);
            }

            View focusView = prevFocusView != null ? prevFocusView : passwordInput;
            if (focusView != null) {
                // Focus is posted so it is requested after the view is attached.
                focusView.post(new Runnable() {
                    @Override
                    public void run() {
                        focusView.requestFocus();
                    }
                });
            }

            if (socialAuth != null && !TextUtils.isEmpty(socialAuth.accessToken)) {
                // The password field is prefilled with the account's accessToken and left visible;
                // otherwise a six-character random alphanumeric value fills it and the field is
                // hidden.
                passwordInput.setText(socialAuth.accessToken);
                passwordHintLayout.setVisibility(View.VISIBLE);
            } else {
                String passwordSeed = AppTextUtils.randomAlphanumeric(6);
                passwordInput.setText(passwordSeed);
                passwordHintLayout.setVisibility(View.GONE);
            }

            // The picture URI is sized to the avatar view's layout width and height; the avatar
            // becomes visible only when a URI comes back.
            Uri pictureUri = socialAuth.getPictureUriAt(avatarView.getLayoutParams().width, avatarView.getLayoutParams().height);
            if (pictureUri != null) {
                avatarView.setVisibility(View.VISIBLE);
                avatarView.loadUri(pictureUri).setRoundedCorners().clearLoadCallback();
            }

            // In social mode the username field's keyboard action submits; in email mode the
            // password field's action does.
            usernameInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    focusCurrentView();
                    return false;
                }
            });
        } else {
            this.passwordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    focusCurrentView();
                    return false;
                }
            });
        }

        if (!TextUtils.isEmpty(email)) {
            // The username is prefilled with the text before the first '@' of the email.
            String username = email.split("@")[0];
            usernameInput.setText(username);
        }

        nameError = getResources().getString(R.string.validation_error_name);
        usernameError = getResources().getString(R.string.validation_error_username);
        passwordError = getResources().getString(R.string.validation_error_password);
        emailError = getResources().getString(R.string.validation_error_email);

        submitButton = view.findViewById(R.id.btn_submit);
        // Both submit buttons run the same validation and signup path.
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                focusCurrentView();
            }
        });
        view.findViewById(R.id.btn_submit2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                focusCurrentView();
            }
        });

        View contentView = view.findViewById(R.id.main_content);
        if (getActivity() instanceof OnboardingSignupActivity) {
            ((OnboardingSignupActivity) getActivity()).setupContentInnerLayout(contentView);
        }
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        if (toolbar != null) {
            setToolbarTitle(toolbar, "", true);
        }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (socialAuth != null) {
            // Simulates a submit tap so a prefilled social signup is sent without user input; if a
            // field fails, its error shows and focus moves to it.
            submitButton.callOnClick();
        }
    }

    /**
     * Validates the form and either focuses one failing field or sends the signup request. Despite
     * its name, fail is true only when all fields are valid: a non-empty safe username sets it,
     * and any empty email, name or password clears it. Focus goes to the username on its error, to
     * email or password only when nothing earlier failed, and always to the name when it is empty.
     * Example: empty username and empty name set both errors, and focus lands on the name.
     */
    public void focusCurrentView() {
        final String name = nameInput.getText().toString();
        final String password = passwordInput.getText().toString();
        final String username = usernameInput.getText().toString();
        // The stored email wins; the typed email is read only when none was stored.
        final String email = TextUtils.isEmpty(this.email) ? emailInput.getText().toString() : this.email;
        TextInputEditText errorViewToFocus = null;
        boolean fail = false;
        if (TextUtils.isEmpty(username)) {
            usernameLayout.setError(usernameError);
            errorViewToFocus = usernameInput;
        } else if (!AppTextUtils.isSafeIdentifier(username)) {
            usernameLayout.setError(usernameError);
            DialogUtils.showMessageRes(getActivity(), R.string.username_non_alphanumeric_error);
            errorViewToFocus = usernameInput;
        } else {
            fail = true;
        }

        if (TextUtils.isEmpty(email)) {
            emailLayout.setError(emailError);
            if (errorViewToFocus == null) {
                errorViewToFocus = emailInput;
            }
            fail = false;
        }

        if (TextUtils.isEmpty(name)) {
            nameLayout.setError(nameError);
            errorViewToFocus = nameInput;
            fail = false;
        }

        if (TextUtils.isEmpty(password)) {
            passwordInputLayout.setError(passwordError);
            if (errorViewToFocus == null) {
                errorViewToFocus = passwordInput;
            }
            fail = false;
        }

        // On failure the keyboard is shown for the chosen field, and no request is made.
        if (!fail) {
            if (errorViewToFocus != null) {
                errorViewToFocus.requestFocus();
                InputMethodUtils.showKeyboard(getContext(), errorViewToFocus);
            }
            return;
        }
        final String timezone = TimeZone.getDefault().getID();

        loadingOverlay.show();
        long loginTime;
        if (socialAuth != null) {
            // Latency is measured from the social account's loginTime, so it covers the provider
            // sign-in; email signups start the clock now.
            loginTime = socialAuth.loginTime;
        } else {
            loginTime = System.currentTimeMillis();
        }
        final long loginStartTime = loginTime;

        // The email is lowercased and trimmed, name and username are trimmed, and the password is
        // sent as typed. The Facebook fields are filled only for a Facebook account and the Google
        // token only for a Google account; otherwise they are empty strings.
        Api.post("/api/user/signup-android.json", new Object[]{
                "name", name.trim(),
                "username", username.trim(),
                "email", email.toLowerCase().trim(),
                "password", password,
                "timezone", timezone,
                "gender", gender,
                "facebookAccessToken", (socialAuth != null && socialAuth.isFacebook()) ? socialAuth.token : "",
                "facebookExpiresIn", (socialAuth != null && socialAuth.isFacebook()) ? socialAuth.expiresAt : "",
                "googleIdToken", (socialAuth != null && socialAuth.isGoogle()) ? socialAuth.idToken : ""}
        ).enqueue(new HttpCallback() {
            @Override
            public void onResponse(ApiResponse response) {
                JSONObject json = response.getResult();
                JSONObject user = json.optJSONObject("user");
                JSONObject auth = json.optJSONObject("authToken");
                // The user and auth token from the response are saved before any event or
                // broadcast runs.
                SessionManager.getInstance().saveUserAndToken(user, auth);
                AnalyticsHelper.trackEventAsync("Signup", new Object[]{
                        "Gender", gender,
                        "Signup Method", signupMethod,
                        "User ID", user.optString("id"),
                        "Name", name,
                        "Username", username,
                        "Email", email,
                        "Api Latency", AnalyticsHelper.bucketDuration(System.currentTimeMillis() - loginStartTime),
                        "Auth Provider", signupMethod,
                        "Facebook ID", signupMethod.equals("facebook") ? socialAuth.accountId : ""});

                Bundle params = new Bundle(1);
                params.putString("fb_registration_method", signupMethod);
                // Logs the Facebook SDK's standard registration event with the signup method as
                // its registration method.
                AppEventsLogger.newLogger(getActivity()).logEvent("fb_mobile_complete_registration", params);
                BroadcastManagerHelper.triggerUserAuthenticated(CraftApplication.requireInstance(), user.toString(), auth.toString());
                if (socialAuth != null && !TextUtils.isEmpty(socialAuth.pictureUrl)) {
                    CraftApplication.requireInstance().updateAvatar(socialAuth, user, auth);
                }
                // The toast is shown only while the fragment is still active, and it uses the
                // application context.
                runIfActive(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(CraftApplication.requireInstance(), LocalizedStrings.getString(R.string.signup_completed, new Object[0]), Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void onComplete(ApiResponse response) {
                // The error dialog needs an attached activity; when the fragment has been detached
                // the error is dropped.
                if (getActivity() != null && response.getError() != null) {
                    DialogUtils.showRequestError(getActivity(), response.getError());
                }
            }

            @Override
            public void onRequest(ApiRequest request) {
                // The loading overlay shown before the post is dismissed in this callback.
                loadingOverlay.dismiss();
            }
        });
    }

    @Override
    public Object[] getTrackingArgs() {
        // Supplies the signup method and email as analytics properties under the "Signup
        // Confirmation" tracking name.
        String signupMethod = this.signupMethod;
        String email = this.email;
        return new Object[] {
                "Signup Method", signupMethod,
                "Email", email,
        };
    }

    @Override
    public String getTrackingName() {
        return "Signup Confirmation";
    }
}
