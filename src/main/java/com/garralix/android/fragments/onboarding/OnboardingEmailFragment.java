/*
 * Collects an email during signup onboarding, checks its format locally, and asks the server
 * whether it is already registered. The keyboard's editor action and the submit button both run
 * checkEmail. Valid input shows a loading overlay and sends an uncached email-check request, and
 * the reply goes to the registered EmailCheckListener along with the typed email. Invalid input
 * puts an error on the input layout instead. The host must call setCheckListener for results to be
 * delivered, and onStart moves focus and the keyboard to the field.
 */
package com.garralix.android.fragments.onboarding;

import android.graphics.PorterDuff;
import android.os.Bundle;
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
import com.garralix.android.common.LocalizedStrings;
import com.garralix.android.fragments.BaseFragment;
import com.garralix.android.http.api.Api;
import com.garralix.android.http.api.ApiCallback;
import com.garralix.android.http.api.ApiResponse;
import com.garralix.android.util.AppTextUtils;
import com.garralix.android.util.ErrorLogger;
import com.garralix.android.util.InputMethodUtils;
import com.garralix.android.util.LoadingOverlay;
import com.garralix.android.util.ToastUtils;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONObject;

public class OnboardingEmailFragment extends BaseFragment {

    /**
     * Receives the checked email and the server's "already exists" flag; when it is null, a
     * successful response only dismisses the overlay.
     */
    private EmailCheckListener checkListener;

    private TextView titleView;
    private TextInputLayout emailLayout;
    private TextInputEditText emailEditText;
    private Button submitButton;
    /**
     * Created in onCreateView and shown while the email-check request is in flight.
     */
    LoadingOverlay progressHelper;

    public static OnboardingEmailFragment focusCurrentView() {
        return new OnboardingEmailFragment();
    }

    public interface EmailCheckListener {
        void onEmailChecked(String email, boolean existedAlready);
    }

    /**
     * Guarded because the edit text exists only after onCreateView has run.
     */
    public void clearEmail() {
        if (emailEditText != null) {
            emailEditText.setText("");
        }
    }

    public void setCheckListener(EmailCheckListener checkListener) {
        this.checkListener = checkListener;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Posting defers the focus and keyboard request until the view's queued runnable runs, so
        // it targets a field that is already attached.
        emailEditText.post(new Runnable() {
            @Override
            public void run() {
                emailEditText.requestFocus();
                InputMethodUtils.showKeyboard(getActivity(), emailEditText);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_onboarding_email, container, false);
        progressHelper = new LoadingOverlay(getContext());

        titleView = (TextView) rootView.findViewById(R.id.text_view_title);

        emailLayout = (TextInputLayout) rootView.findViewById(R.id.text_input_layout);
        emailLayout.setErrorEnabled(true);

        emailEditText = (TextInputEditText) rootView.findViewById(R.id.text_input_edit_text);
        // Any editor action, such as the IME done key, triggers the check; returning false leaves
        // the default action handling in place.
        emailEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                checkEmail();
                return false;
            }
        });

        try {
            // mutate() gives this field its own drawable state, so the white filter does not
            // spread to other views sharing the background; a failure is only logged, so the view
            // is still built.
            emailEditText.getBackground().mutate().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }

        View mainContent = rootView.findViewById(R.id.main_content);
        // Only the signup activity adjusts the inner layout; other hosts keep it as inflated.
        if (getActivity() instanceof OnboardingSignupActivity) {
            ((OnboardingSignupActivity) getActivity()).setupContentInnerLayout(mainContent);
        }

        submitButton = (Button) rootView.findViewById(R.id.btn_submit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkEmail();
            }
        });

        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        if (toolbar != null) {
            ViewCompat.setElevation(toolbar, 0.0f);
            setToolbarTitle(toolbar, "", true);
        }

        return rootView;
    }

    private void checkEmail() {
        // The text is read once, so the callback reports exactly the email that was checked even
        // if the field changes meanwhile.
        String tempEmail = emailEditText.getText().toString();
        boolean isValid = AppTextUtils.isValidEmail(tempEmail);
        if (isValid) {
            progressHelper.show();
            Api.getUncached("/api/user/email-check.json", "usernameOrEmail", tempEmail).enqueue(new ApiCallback() {
                @Override
                public void onResponse(ApiResponse response) {
                    progressHelper.dismiss();
                    if (checkListener != null) {
                        JSONObject json = response.getJson();
                        // A missing "result" key counts as false, so the email is reported as new.
                        checkListener.onEmailChecked(tempEmail, json.optBoolean("result", false));
                    }
                }

                @Override
                public void onComplete(ApiResponse response) {
                    // Dismisses the overlay and shows the response's error as a toast.
                    progressHelper.dismiss();
                    ToastUtils.showErrorToast(getContext(), response.getError());
                }
            });
        } else {
            // Invalid input never reaches the server; the message shows on the layout, which had
            // errors enabled in onCreateView.
            emailLayout.setError(
                    LocalizedStrings.getString(R.string.validation_error_email));
        }
    }

    @Override
    public boolean handleModalBackPress() {
        // Hides the keyboard before the base class handles back navigation.
        InputMethodUtils.hideKeyboard(getActivity());
        return super.handleModalBackPress();
    }

    @Override
    public boolean onHomeSelected() {
        InputMethodUtils.hideKeyboard(getActivity());
        // Returning false leaves the home action unhandled here after hiding the keyboard.
        return false;
    }
}
