/*
 * Shows an invitation screen for a shared collection. The inviting user's name and avatar come
 * from the intent or saved state. The invite token drives a request for the collection, and the
 * response fills a card with cover images, member avatars, title and item count. The card stays
 * transparent until that response arrives, and if no user is found no request is made. Tapping the
 * sign-in button or the card closes this screen and opens the signup onboarding.
 */
package com.garralix.android.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garralix.android.R;
import com.garralix.android.common.LocalizedStrings;
import com.garralix.android.common.ResourceUtils;
import com.garralix.android.common.ScreenUtils;
import com.garralix.android.http.api.Api;
import com.garralix.android.http.api.ApiRequest;
import com.garralix.android.http.api.ApiResponse;
import com.garralix.android.http.api.HttpCallback;
import com.garralix.android.util.AvatarUtils;
import com.garralix.android.util.CraftDataStore;
import com.garralix.android.util.DialogUtils;
import com.garralix.android.util.ErrorLogger;
import com.garralix.android.util.ViewAnimations;
import com.garralix.android.views.components.CustomImageView;
import com.garralix.android.views.components.ImageViewGrid;
import com.garralix.android.views.components.ImageViewVerticalGrid;
import com.garralix.android.views.components.SquareFrameLayout;

import org.json.JSONArray;
import org.json.JSONObject;

public class CollectionInviteOnboardingActivity extends BaseActivity {

    private View cardContainer;
    private CustomImageView userAvatar;
    private TextView welcomeTitle;
    private ImageViewGrid imageGrid;
    private TextView titleTextView;
    private TextView subtitleTextView;
    private SquareFrameLayout imageContainer;
    private ImageViewVerticalGrid verticalImageGrid;
    private String token;

    private JSONObject user;
    private Long userId;

    /**
     * Passes the inviting user through CraftDataStore and the invite token as a plain extra;
     * onCreate reads both back.
     */
    public static void start(Context context, final JSONObject user, final String token) {
        Intent intent = new Intent(context, CollectionInviteOnboardingActivity.class);
        CraftDataStore.putUserInIntent(intent, user);
        intent.putExtra("token", token);
        context.startActivity(intent);
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        // A null user or userId makes its put throw. The exception is logged and the remaining
        // puts are skipped, so with a null user none of the three keys is saved.
        try {
            outState.putString("user", user.toString());
            outState.putLong("userId", userId);
            outState.putString("token", token);
        } catch (Exception e) {
            Log.e("craft", "error saving instance", e);
            ErrorLogger.log(e);
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_collection_invite_oboarding);

        cardContainer = findViewById(R.id.collection_card_container);

        // The card's inner views are forced to full width and content height, so their measured
        // height can drive the card size below.
        cardContainer.findViewById(R.id.main_layout).setLayoutParams(
                new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));

        cardContainer.findViewById(R.id.card_view_content_container).setLayoutParams(
                new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));

        final View contentContainer = cardContainer.findViewById(R.id.card_view_content_container);
        // On every layout pass the card's height is set to the content container's measured
        // height. The listener is never removed, so it keeps applying after the grids and texts
        // are filled from the response.
        cardContainer.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        cardContainer.getLayoutParams().height = contentContainer.getMeasuredHeight();
                    }
                });

        // Stays at alpha 0 until the response handler calls ViewAnimations.show on it, so a
        // skipped or failed request leaves it transparent.
        cardContainer.setAlpha(0);

        welcomeTitle = (TextView) findViewById(R.id.tf_title);

        userAvatar = (CustomImageView) findViewById(R.id.user_avatar);
        imageGrid = (ImageViewGrid) findViewById(R.id.image_view);
        verticalImageGrid = (ImageViewVerticalGrid) findViewById(R.id.image_view_vertical_grid);
        verticalImageGrid.setCornerRadius(ScreenUtils.dpToPx(this, 40));
        titleTextView = (TextView) findViewById(R.id.title_text_view);
        subtitleTextView = (TextView) findViewById(R.id.subtitle_text_view);
        imageContainer = (SquareFrameLayout) findViewById(R.id.image_view_container);

        findViewById(R.id.icon_text_view_bookmark).setVisibility(View.GONE);
        findViewById(R.id.icon_text_view_check).setVisibility(View.GONE);

        imageContainer.setDefaultDimenSpec(0);

        // The horizontal inset per side is small plus large spacing, and cardWidth subtracts both
        // sides from the card's declared layout width. For example, a 1000px width with 8px and
        // 24px spacings gives 32 per side, 64 in total and a cardWidth of 936. The width comes
        // from layout params because nothing has been measured yet in onCreate.
        final int paddingPx = ResourceUtils.getDimensionPixelSize(R.dimen.spacing_small) + ResourceUtils.getDimensionPixelSize(R.dimen.spacing_large);
        final int totalPaddingPx = paddingPx * 2;
        final int cardWidth = cardContainer.getLayoutParams().width - totalPaddingPx;

        // The user comes from the intent or, after recreation, from the saved state bundle.
        final JSONObject user = CraftDataStore.getUserFromIntent(getIntent(), savedInstanceState);
        if (user != null) {
            this.user = user;
            // optLong yields 0 when the user has no id.
            userId = this.user.optLong("id");

            // A user without a name fills the message with an empty string.
            welcomeTitle.setText(LocalizedStrings.getString(R.string.invitation_onboarding_message, user.optString("name", "")));

            AvatarUtils.loadAvatar(userAvatar, user);

            // The token is taken from the intent whenever one exists; the saved bundle is
            // consulted only when getIntent returns null.
            if (getIntent() != null) {
                token = getIntent().getStringExtra("token");
            } else if (savedInstanceState != null) {
                token = savedInstanceState.getString("token", null);
            }

            // Without a token the card is never filled or shown.
            if (token != null) {
                Api.getUncached(
                        "/api/collection/folder/get-by-invite.json",
                        "token", token
                ).enqueue(new HttpCallback() {
                    @Override
                    public void onRequest(ApiRequest request) {
                    }

                    @Override
                    public void onResponse(ApiResponse apiResponse) {
                        final JSONObject collection = apiResponse.getResult();
                        if (collection != null) {
                            // Cover
                            final JSONArray mediasJson = collection.optJSONArray("coverMedias");
                            // Cover images fill a cardWidth by cardWidth square. With no covers
                            // the grid becomes INVISIBLE and keeps its space in the layout.
                            if (mediasJson != null && mediasJson.length() > 0) {
                                imageGrid.setVisibility(View.VISIBLE);
                                imageGrid.setImages(mediasJson, cardWidth, cardWidth);
                            } else {
                                imageGrid.setVisibility(View.INVISIBLE);
                            }

                            // Avatar
                            final JSONArray accessList = collection.optJSONArray("accessList");
                            // Member avatars appear only when more than one person has access;
                            // with one or none the grid is removed from the layout.
                            if (accessList != null && accessList.length() > 1) {
                                verticalImageGrid.setVisibility(View.VISIBLE);
                                verticalImageGrid.setAvatars(accessList, verticalImageGrid.getLayoutParams().width, verticalImageGrid.getLayoutParams().height);
                            } else {
                                verticalImageGrid.setVisibility(View.GONE);
                            }

                            // Title
                            String title = collection.optString("name");
                            if (TextUtils.isEmpty(title)) {
                                title = LocalizedStrings.getString(R.string.untitled);
                            }
                            titleTextView.setText(title);

                            // Count
                            final JSONArray items = collection.optJSONArray("craftItemRootIds");
                            // One id gives the singular string and any other count gives the
                            // plural form, so 3 ids gives n_items with 3. A missing array is shown
                            // as zero items.
                            if (items != null) {
                                subtitleTextView.setText(
                                        items.length() == 1
                                                ? LocalizedStrings.getString(R.string.one_item)
                                                : LocalizedStrings.getString(R.string.n_items, items.length()));
                            } else {
                                subtitleTextView.setText(
                                        LocalizedStrings.getString(R.string.n_items, 0));
                            }

                            ViewAnimations.show(cardContainer);
                        }
                    }

                    @Override
                    public void onComplete(ApiResponse apiResponse) {
                        // Errors are reported in a dialog, and the card remains hidden.
                        if (apiResponse.getError() != null) {
                            DialogUtils.showRequestError(getSelf(), apiResponse.getError());
                        }
                    }
                });
            }
        }

        // Both the sign-in button and the card's touch view close this screen before launching
        // signup, so going back from signup does not return here.
        View.OnClickListener finishActivity = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                OnboardingSignupActivity.launch(getSelf());
            }
        };

        findViewById(R.id.btn_signin).setOnClickListener(finishActivity);
        cardContainer.findViewById(R.id.touch_view).setOnClickListener(finishActivity);
    }
}
