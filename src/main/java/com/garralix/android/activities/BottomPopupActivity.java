/*
 * Presents a bottom popup for adding content. With no link extra it shows an options menu offering
 * a new craft or a new link; with a link extra it opens straight into a link input prefilled with
 * that link. Submitting a link validates it and sends it to the crawler import endpoint. On a
 * result it broadcasts the update, indexes the item, optionally files it into the collection
 * passed at start, then opens the imported object and finishes. The link and collectionId fields,
 * read once in onCreate, decide which panel appears first and how closing the link input behaves.
 */
package com.garralix.android.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.garralix.android.CraftApplication;
import com.garralix.android.R;
import com.garralix.android.http.api.ApiCallback;
import com.garralix.android.http.api.ApiResponse;
import com.garralix.android.http.api.Api;
import com.garralix.android.services.AppIndexingService;
import com.garralix.android.util.CollectionCache;
import com.garralix.android.util.DeviceUtils;
import com.garralix.android.util.ErrorLogger;
import com.garralix.android.util.InputMethodUtils;
import com.garralix.android.util.IntentLauncher;
import com.garralix.android.util.LoadingOverlay;
import com.garralix.android.util.MainThreadExecutor;
import com.garralix.android.util.ToastUtils;
import com.garralix.android.util.BroadcastManagerHelper;
import com.garralix.android.util.ViewAnimations;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONObject;

public class BottomPopupActivity extends BaseActivity {

    private View mainContainer;
    private View optionsOverlay;
    private View optionsContainer;
    private View closeButton;
    private View newCraftOption;
    private View newLinkOption;
    private View linkContainer;
    private View linkCloseButton;
    private View linkAddButton;
    private TextInputLayout linkInputLayout;
    private TextInputEditText linkInputEditText;
    private View loadingView;

    private LoadingOverlay loadingDialog;

    /**
     * Link passed in the start intent: null means menu mode, while non-null means link mode, where
     * closing the input finishes the activity.
     */
    private String link;
    /**
     * Target collection for the imported item: -1 when none was given, and only values above zero
     * trigger the add-to-collection step in submitLink.
     */
    private long collectionId;

    public static void start(Context context) {
        start(context, null);
    }

    public static void start(Context context, String url) {
        // -1 marks no target collection, matching the default used when the extra is read in
        // onCreate.
        start(context, url, -1l);
    }

    public static void start(Context context, String url, long collectionId) {
        Intent intent = new Intent(context, BottomPopupActivity.class);
        intent.putExtra("link", url);
        intent.putExtra("collectionId", collectionId);

        context.startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Prefills an empty link input from the clipboard each time the activity resumes with the
        // input showing. Text already in the field, such as a link passed at start, is never
        // overwritten, but a link extra of an empty string leaves the field empty, so the
        // clipboard is used then.
        if (linkContainer.getVisibility() == View.VISIBLE) {
            if (TextUtils.isEmpty(linkInputEditText.getText())) {
                CharSequence clipboardText = DeviceUtils.getClipboardText(this);
                if (!TextUtils.isEmpty(clipboardText)) {
                    linkInputEditText.setText(clipboardText);
                }
            }
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_bottom_popup);

        loadingDialog = new LoadingOverlay(this);
        loadingView = findViewById(R.id.add_popup_loading_view);

        mainContainer = findViewById(R.id.add_popup_main_container);
        // Tapping the backdrop mirrors the back key: it first closes an open link input, and
        // closes the popup only when the input is not showing.
        mainContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (linkContainer.getVisibility() == View.VISIBLE) {
                    hideLinkInput();
                } else {
                    hideWithAnimation(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            finishActivity();
                        }
                    });
                }
            }
        });

        optionsOverlay = findViewById(R.id.add_popup_container_options_overlay);
        optionsContainer = findViewById(R.id.add_popup_container_options);

        closeButton = findViewById(R.id.add_popup_btn_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideWithAnimation(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        finishActivity();
                    }
                });
            }
        });

        newCraftOption = findViewById(R.id.add_popup_option_new_craft);
        newCraftOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideWithAnimation(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        IntentLauncher.openEditorWithText(getSelf(), "bottompopup");
                        finishActivity();
                    }
                });
            }
        });

        newLinkOption = findViewById(R.id.add_popup_option_new_link);
        newLinkOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows the overlay and the link panel at full opacity over the options menu. The
                // clipboard prefill in onResume does not run here; it runs only on the next
                // resume.
                optionsOverlay.setAlpha(1f);
                optionsOverlay.setVisibility(View.VISIBLE);

                linkContainer.setAlpha(1f);
                linkContainer.setVisibility(View.VISIBLE);

                linkInputLayout.requestFocus();
            }
        });

        // linkContainer is assigned after listeners above that read it. This works because those
        // listeners only run on clicks, after onCreate has returned.
        linkContainer = findViewById(R.id.add_popup_container_link);
        linkAddButton = findViewById(R.id.add_popup_link_btn_add);
        linkAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitLink();
            }
        });
        linkCloseButton = findViewById(R.id.add_popup_link_btn_close);
        linkCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideLinkInput();
            }
        });

        linkInputLayout = (TextInputLayout) findViewById(R.id.add_popup_link_input_layout);
        linkInputEditText = (TextInputEditText) findViewById(R.id.add_popup_link_input_edit_text);
        linkInputEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's send action submits the same way as the add button, and returning
                // false still lets the editor run its default handling for the action.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    submitLink();
                }

                return false;
            }
        });

        // Without a collectionId extra the default -1 disables the add-to-collection step.
        link = null;
        if (getIntent() != null) {
            Intent intent = getIntent();
            link = intent.getStringExtra("link");
            collectionId = intent.getLongExtra("collectionId", -1);
        }

        // Panels are first hidden here, and showInitialView then reveals exactly one: the options
        // when link is null, the prefilled link input otherwise.
        optionsContainer.setVisibility(View.INVISIBLE);

        if (link == null) {
            linkInputEditText.setText("");

            optionsOverlay.setVisibility(View.GONE);

            linkContainer.setVisibility(View.GONE);

            mainContainer.setVisibility(View.VISIBLE);
        }
        else {
            linkInputEditText.setText(link);

            linkContainer.setVisibility(View.INVISIBLE);
        }

        showInitialView();
    }

    /**
     * Called at the end of onCreate after visibilities have been set, so it only has to make the
     * chosen panel visible and opaque.
     */
    public void showInitialView() {
        if (link == null) {
            optionsContainer.setAlpha(1f);
            optionsContainer.setVisibility(View.VISIBLE);
        }
        else {
            linkContainer.setAlpha(1f);
            linkContainer.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes the link input when it is open, which finishes the activity in link mode,
        // and otherwise dismisses the popup.
        if (linkContainer.getVisibility() == View.VISIBLE) {
            hideLinkInput();
        }
        else {
            dismiss();
        }
    }

    private void submitLink() {
        // Empty input and text not matching the platform's web URL pattern both set isError. In
        // that case the method returns without sending a request or showing a message.
        boolean isError = false;

        String input = linkInputEditText.getText().toString();

        if (TextUtils.isEmpty(input)) {
            isError = true;
        }
        if (!isError && !Patterns.WEB_URL.matcher(input).matches()) {
            isError = true;
        }

        if (!isError) {
            if (!input.startsWith("http://") && !input.startsWith("https://")) {
                input = "http://" + input;
            }

            // The loading view stays up until onComplete fades it out.
            ViewAnimations.show(loadingView);

            // Arguments after the path appear as name-value pairs: reqVertical carries the app
            // configuration's name and url carries the normalised link.
            Api.getUncached(
                    "/api/secure/search/crawler/import.json",
                    "reqVertical",
                    CraftApplication.requireInstance().getConfiguration().getName(),
                    "url",
                    input
            ).enqueue(new ApiCallback() {
                @Override
                public void onComplete(ApiResponse apiResponse) {
                    // Hides the loading view and passes the response's error to the error toast.
                    ViewAnimations.fadeOut(loadingView);
                    ToastUtils.showErrorToast(getSelf(), apiResponse.getError());
                }

                @Override
                public void onResponse(final ApiResponse apiResponse) {
                    final JSONObject object = apiResponse.getResult();
                    // A null result shows the import error toast, and control still reaches the
                    // hide-and-open step at the end of this method with that null object.
                    if (object != null) {
                        // Listeners are notified of the imported item before any navigation
                        // happens.
                        BroadcastManagerHelper.triggerItemUpdate(getBaseContext(), object, 0);

                        // Only results with a positive id are indexed.
                        if (object != null && object.optLong("id") > 0) {
                            AppIndexingService.indexObject(object);
                        }

                        // Check if should show collection or "bookmarks"
                        boolean shouldOpenFavorites = true;
                        // shouldOpenFavorites stays true unless a target collection was given and
                        // the item was newly added to it. For example, collectionId 5 with rootId
                        // 42 not yet in collection 5 gives false. If rootId 42 is already there,
                        // or rootId is 0, the flag stays true.
                        if (collectionId > 0) {
                            boolean containsItem = true;
                            try {
                                final long rootId = object.optLong("rootId", 0);

                                // containsItem starts true, so if this lookup throws, the catch
                                // below leaves shouldOpenFavorites true.
                                containsItem = CollectionCache
                                        .containsItemInRoot(collectionId, rootId);

                                if (!containsItem && rootId > 0) {
                                    final JSONObject collectionJson = CollectionCache
                                            .findCollection(collectionId);
                                    // The item is added to the cached collection before the server
                                    // confirms it. The background request below undoes this cache
                                    // change if the save fails.
                                    CollectionCache.addItem(rootId, collectionJson);

                                    // The save uses a blocking execute call, so it runs on the
                                    // single background executor rather than on the main thread.
                                    CraftApplication.singleExecutor.submit(new Runnable() {
                                        @Override
                                        public void run() {
                                            final ApiResponse response = Api.getUncached(
                                                    "/api/secure/collection/item/save.json",
                                                    "folderId", collectionId,
                                                    "craftItemRootId", rootId
                                            ).execute();
                                            if (response.getError() != null) {
                                                // Rolls back the cache insert made above when the
                                                // server reports an error.
                                                CollectionCache.removeItem(rootId, collectionJson,
                                                        null);

                                                // The error toast is posted to the main thread
                                                // because this code runs on the executor thread.
                                                MainThreadExecutor.mainHandler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        ToastUtils.showErrorToast(getSelf(),
                                                                response.getError());
                                                    }
                                                });
                                            }
                                        }
                                    });
                                    // containsItem is false on this path, so a freshly added item
                                    // turns the flag off.
                                    shouldOpenFavorites = containsItem;
                                }
                            } catch (Exception e) {
                                ErrorLogger.log(e);
                                shouldOpenFavorites = containsItem;
                            }
                        }

                        try {
                            // The flag travels inside the JSON object that
                            // IntentLauncher.openVerticalObject receives below.
                            object.put("shouldOpenFavorites", shouldOpenFavorites);
                        } catch (Exception e) {
                            ErrorLogger.log(e);
                        }
                    } else {
                        ToastUtils.showToastRes(getApplicationContext(), 
                            R.string.error_importing_external_item);
                    }

                    // Navigation and finish happen in this listener, which hideWithAnimation
                    // invokes right away.
                    hideWithAnimation(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            IntentLauncher.openVerticalObject(getSelf(), object);
                            finishActivity();
                        }
                    });
                }

            });
        }
    }

    private void hideLinkInput() {
        // Focus is cleared and the keyboard hidden before panels change, so the keyboard does not
        // outlive the input.
        linkInputLayout.clearFocus();
        InputMethodUtils.hideKeyboard(linkInputEditText);
        // In link mode there is no options menu to return to, so closing the input finishes the
        // activity. In menu mode only the overlay and the input are hidden, leaving the options
        // visible.
        if (link != null) {
            mainContainer.setVisibility(View.GONE);
            finish();
        } else {
            optionsOverlay.setVisibility(View.GONE);
            linkContainer.setVisibility(View.GONE);
        }
    }

    private void finishActivity() {
        finish();
    }

    private void dismiss() {
        // Hides the panels without a listener, then finishes directly.
        hideWithAnimation(null);
        finishActivity();
    }

    /**
     * No animation is run: the main and options panels go GONE at once, and the listener's
     * onAnimationEnd is called synchronously with a null Animator, so listeners must not use that
     * argument. Any exception from hiding or from the listener is logged and swallowed, so a
     * listener that throws before its finish call leaves the activity open.
     */
    private void hideWithAnimation(@Nullable Animator.AnimatorListener listener) {
        try {
            mainContainer.setVisibility(View.GONE);
            optionsContainer.setVisibility(View.GONE);            

            if (listener != null) {
                listener.onAnimationEnd(null);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

}
