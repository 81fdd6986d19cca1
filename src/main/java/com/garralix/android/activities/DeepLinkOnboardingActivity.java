/*
 * Reads the deep-link parameters that the Branch SDK resolves when the activity starts and routes
 * them by their "~feature" value. A "collection_invite" link with a non-empty token starts an
 * uncached fetch of the user named by "user_id". A non-null result opens
 * CollectionInviteOnboardingActivity and stores the link parameters in CraftDataStore, while
 * "open_craft_item" links are stored directly. A broadcast receiver registered in onCreate listens
 * for the user-authenticated broadcast. The receiverRegistered flag makes sure it is unregistered
 * once, whether that happens in the receiver or in onDestroy.
 */
package com.garralix.android.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.garralix.android.http.api.Api;
import com.garralix.android.http.api.ApiRequest;
import com.garralix.android.http.api.ApiResponse;
import com.garralix.android.http.api.HttpCallback;
import com.garralix.android.util.BroadcastManagerHelper;
import com.garralix.android.util.CraftDataStore;
import com.garralix.android.util.DialogUtils;
import com.garralix.android.util.ErrorLogger;
import com.garralix.android.util.AppFlags;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import org.json.JSONObject;

public class DeepLinkOnboardingActivity extends BaseActivity {

    /**
     * True between registration in onCreate and the first unregister; both the receiver and
     * onDestroy check and clear it, so unregisterReceiver runs at most once.
     */
    private boolean receiverRegistered;

    private BroadcastReceiver authReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A null intent or any other action is ignored, and the receiver stays registered.
            if (intent != null && "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_USER_AUTHENTICATED".equals(intent.getAction())) {
                // user authenticated, unregister receiver
                if (receiverRegistered) {
                    BroadcastManagerHelper.unregisterReceiver(getSelf(), authReceiver);
                    // Clearing the flag here keeps onDestroy from unregistering a second time.
                    receiverRegistered = false;
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered in onCreate and paired with onDestroy rather than onStart/onStop, so it stays
        // active while the activity is stopped in the background.
        BroadcastManagerHelper.registerReceiver(this, authReceiver, BroadcastManagerHelper.BROADCAST_RECEIVER_USER_AUTHENTICATED);
        receiverRegistered = true;
    }

    /**
     * Branch session init runs on every start, so returning to the activity reads the link again;
     * the intent's data URI is passed so a link that launched the activity is the one resolved.
     */
    @Override
    public void onStart() {
        super.onStart();

        //  Branch init
        Branch.getInstance().initSession(new Branch.BranchReferralInitListener() {
            @Override
            public void onInitFinished(JSONObject referringParams, BranchError error) {
                // On a Branch error nothing is routed or logged; referringParams is only read when
                // error is null.
                if (error == null) {
                    String feature = referringParams.optString("~feature");

                    final boolean isFeatureEmpty = TextUtils.isEmpty(feature);
                    final boolean isCollectionInviteFeature = (isFeatureEmpty == false && "collection_invite".equals(feature));

                    // Only invite links go through the network; every other feature is checked
                    // against "open_craft_item" below, and any other feature is only logged.
                    if (isCollectionInviteFeature) {
                        final String inviteToken = referringParams.optString("collection_invite_token");
                        // A missing token ends the invite path silently: optString returns an
                        // empty string for absent keys, so no request is made and no screen opens.
                        if (TextUtils.isEmpty(inviteToken) == false) {
                            // This value is sent as the "id" parameter of the user lookup below.
                            final String name = referringParams.optString("user_id");
                            referringParams.optString("collection_id");

                            // get user data for display name, avatar, cover photo
                            Api.getUncached("/api/user/get.json",
                                    "id",
                                    name).enqueue(new HttpCallback() {
                                @Override
                                public void onRequest(ApiRequest request) {

                                }

                                @Override
                                public void onResponse(ApiResponse response) {
                                    // The invite screen opens and the Branch parameters are cached
                                    // only when the response carries a result object; a null
                                    // result leaves the user here, and any error is reported from
                                    // onComplete.
                                    JSONObject userObj = response.getResult();
                                    if (userObj != null) {
                                        // show the activity with the user data and invite token
                                        CollectionInviteOnboardingActivity.start(getSelf(), userObj, inviteToken);

                                        // cache the branch data
                                        CraftDataStore.setCurrentUserData(referringParams);
                                    }
                                }

                                @Override
                                public void onComplete(ApiResponse response) {
                                    // Errors are shown from onComplete, so a failed request
                                    // surfaces a dialog even though onResponse opened nothing.
                                    if (response.getError() != null) {
                                        DialogUtils.showRequestError(getSelf(), response.getError());
                                    }
                                }
                            });
                        }
                    } else {
                        // Item links are only cached for later screens to read; no navigation
                        // happens here.
                        if ("open_craft_item".equals(feature)) {
                            // cache the branch data so we can access it anywhere
                            CraftDataStore.setCurrentUserData(referringParams);
                        }
                    }

                    // Every successful init is logged, including links with no feature.
                    ErrorLogger.log("=========BRANCH - OnboardingBaseActivity - deep link data: " + referringParams.toString());
                    // The full parameter dump goes to logcat only when the debug flag is on.
                    if (AppFlags.debugEnabled) {
                        Log.d(AppFlags.TAG, "OnboardingBaseActivity params[" + referringParams.toString() + "]");
                    }
                }
            }
        }, this.getIntent().getData(), this);
    }

    @Override
    protected void onDestroy() {
        // Clears the viewer data in CraftDataStore every time this activity is destroyed.
        CraftDataStore.setCurrentViewerData((JSONObject) null);

        // Skips the unregister when the receiver already removed itself after authentication.
        if (receiverRegistered) {
            BroadcastManagerHelper.unregisterReceiver(this, authReceiver);
            receiverRegistered = false;
        }

        super.onDestroy();
    }
}
