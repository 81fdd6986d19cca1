/*
 * Offers channels for inviting people to a collection and reports the chosen one back to the
 * calling activity through the result code. The users channel returns at once. Every other channel
 * first asks the server to create an invite token and turns it into a Branch short link carrying
 * collection and inviter metadata. It then returns a subject and a body ending in that link. The
 * collection is looked up in CollectionCache once in onCreate, and its name feeds the subject,
 * body and link metadata that shareInvite uses later.
 */
package com.garralix.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.Nullable;

import com.garralix.android.CraftApplication;
import com.garralix.android.R;
import com.garralix.android.common.LocalizedStrings;
import com.garralix.android.http.api.Api;
import com.garralix.android.http.api.ApiRequest;
import com.garralix.android.http.api.ApiResponse;
import com.garralix.android.http.api.HttpCallback;
import com.garralix.android.util.AppTextUtils;
import com.garralix.android.util.CollectionCache;
import com.garralix.android.util.DeviceUtils;
import com.garralix.android.util.DialogUtils;
import com.garralix.android.util.LoadingOverlay;
import com.garralix.android.util.ErrorLogger;
import com.garralix.android.util.SessionManager;
import com.garralix.android.util.ToastUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class CollectionInviteOptionsActivity extends BaseActivity {

    /**
     * Extra keys: the caller supplies the collection id, and the result intent carries the subject
     * and the full message.
     */
    public static String EXTRA_COLLECTION_ID = "com.garralix.android.activities.CollectionInviteOptionsActivity.COLLECTION_ID";
    public static String EXTRA_MESSAGE_SUBJECT = "com.garralix.android.activities.CollectionInviteOptionsActivity.MESSAGE_SUBJECT";
    public static String EXTRA_MESSAGE_BODY = "com.garralix.android.activities.CollectionInviteOptionsActivity.MESSAGE_BODY";
    /**
     * These codes are passed to setResult as result codes, so the caller tells channels apart by
     * result code rather than by a success code.
     */
    public static int REQUEST_USERS = 9981;
    public static int REQUEST_EMAIL = 9982;
    public static int REQUEST_SMS = 9983;
    public static int REQUEST_COPY_LINK = 9984;
    public static int REQUEST_FACEBOOK = 9985;
    public static int REQUEST_MESSENGER = 9986;
    public static int REQUEST_WHATSAPP = 9987;
    public static int REQUEST_OTHERS = 9988;

    private Button closeButton;
    private Button usersButton;
    private Button emailButton;
    private Button smsButton;
    private Button copyLinkButton;
    private Button facebookButton;
    private Button messengerButton;
    private Button whatsappButton;
    private Button othersButton;

    /**
     * -1 when the extra is absent; it is sent unchanged to the invite endpoint.
     */
    private Long collectionId;
    private JSONObject collection;
    /**
     * Defaults to an empty string, so subject and body can still be built when the collection is
     * not cached.
     */
    private String collectionName = "";

    private String subject = "";
    private String body = "";

    private LoadingOverlay loadingDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_collection_invite_options);

        // Stretches the window to fill the screen in both directions.
        getWindow().setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        loadingDialog = new LoadingOverlay(this);

        collectionId = getIntent().getLongExtra(EXTRA_COLLECTION_ID, -1l);

        // A missing cache entry leaves collection null, which also skips the cover image in
        // shareInvite.
        collection = CollectionCache.findCollection(collectionId);
        if (collection != null) {
            collectionName = collection.optString("name", "");
        }

        // The configuration name, with its first letter capitalised, is inserted into both message
        // strings.
        String vertical = AppTextUtils.capitalizeFirst(CraftApplication.requireInstance().getConfiguration().getName());

        subject = LocalizedStrings.getString(R.string.collection_invite_email_subject, collectionName, vertical);
        body = LocalizedStrings.getString(R.string.collection_invite_body, collectionName, vertical);

        closeButton = (Button) findViewById(R.id.btn_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        usersButton = (Button) findViewById(R.id.btn_users);
        usersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The users channel passes an empty feature because it never builds a link.
                shareInvite(REQUEST_USERS, "");
            }
        });

        emailButton = (Button) findViewById(R.id.btn_email);
        emailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareInvite(REQUEST_EMAIL, "email");
            }
        });

        smsButton = (Button) findViewById(R.id.btn_sms);
        smsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareInvite(REQUEST_SMS, "sms");
            }
        });

        copyLinkButton = (Button) findViewById(R.id.btn_copy_link);
        copyLinkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareInvite(REQUEST_COPY_LINK, "copy_link");
            }
        });

        facebookButton = (Button) findViewById(R.id.btn_facebook);
        // The facebook button is hidden, though its listener below is still attached.
        facebookButton.setVisibility(View.GONE);
        facebookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareInvite(REQUEST_FACEBOOK, "facebook");
            }
        });

        messengerButton = (Button) findViewById(R.id.btn_messenger);
        messengerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareInvite(REQUEST_MESSENGER, "messenger");
            }
        });

        whatsappButton = (Button) findViewById(R.id.btn_whatsapp);
        whatsappButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareInvite(REQUEST_WHATSAPP, "whatsapp");
            }
        });

        othersButton = (Button) findViewById(R.id.btn_others);
        othersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareInvite(REQUEST_OTHERS, "others");
            }
        });
    }

    private void shareInvite(final int requestCode, final String feature) {
        // The overlay is shown before any branch. It is dismissed when the link is created or when
        // the request completes.
        loadingDialog.show();

        // Users is special. Forward and return immediately.
        if (requestCode == REQUEST_USERS) {
            // The users case returns a null data intent, so the caller gets only the result code.
            setResult(requestCode, null);
            finish();
            return;
        }

        // Asks the server for an invite token for this collection; the share link is built from
        // that token.
        Api.getUncached(
                "/api/secure/collection/folder/create-invite.json",
                "folderId", collectionId
        ).enqueue(new HttpCallback() {
            @Override
            public void onRequest(ApiRequest apiRequest) {
            }

            @Override
            public void onResponse(ApiResponse apiResponse) {
                final JSONObject result = apiResponse.getResult();
                // With no result nothing happens here; onComplete reports the error.
                if (result != null) {
                    // optString returns an empty string if the token is missing.
                    String token = result.optString("token");

                    // The link's canonical id is collection-invite/ followed by the token. Its
                    // metadata records the token, the collection id and name, and the signed-in
                    // user's id taken from the session.
                    io.branch.indexing.BranchUniversalObject linkProperties = new io.branch.indexing.BranchUniversalObject()
                            .setCanonicalIdentifier("collection-invite/" + token)
                            .setTitle(subject)
                            .setContentDescription(body)
                            .setContentIndexingMode(io.branch.indexing.BranchUniversalObject.CONTENT_INDEX_MODE.PUBLIC)
                            .addContentMetadata("collection_invite_token", token)
                            .addContentMetadata("collection_id", Long.toString(collectionId))
                            .addContentMetadata("collection_name", collectionName)
                            .addContentMetadata("user_id", SessionManager.getInstance().getUser().optString("id"));

                    if (collection != null) {
                        // When the collection has covers, the first cover media's url becomes the
                        // link's preview image.
                        JSONArray coverMedias = collection.optJSONArray("coverMedias");
                        if (coverMedias != null && coverMedias.length() > 0) {
                            String coverImageUrl = coverMedias.optJSONObject(0).optString("url");
                            if (coverImageUrl != null) {
                                linkProperties.setContentImageUrl(coverImageUrl);
                            }
                        }
                    }

                    // The channel is the feature string of the button pressed, such as sms or
                    // whatsapp, while the feature is always collection_invite.
                    io.branch.referral.util.LinkProperties shareOptions = new io.branch.referral.util.LinkProperties()
                            .setChannel(feature)
                            .setFeature("collection_invite");

                    linkProperties.generateShortUrl(CollectionInviteOptionsActivity.this, shareOptions,
                            new io.branch.referral.Branch.BranchLinkCreateListener() {
                                @Override
                                public void onLinkCreate(String url, io.branch.referral.BranchError error) {
                                    loadingDialog.dismiss();

                                    // On success the activity returns its result. On failure it
                                    // shows the error message in a toast and stays open, so
                                    // another channel can be tried.
                                    if (error == null) {
                                        // Handle copy to clipboard
                                        if (requestCode == REQUEST_COPY_LINK) {
                                            // Copy link also puts the url on the clipboard and
                                            // confirms with a toast, then still returns the result
                                            // like the other channels.
                                            DeviceUtils.copyToClipboard(CollectionInviteOptionsActivity.this, url);
                                            ToastUtils.showToastRes(CollectionInviteOptionsActivity.this, R.string.link_copied_to_clipboard);
                                        }

                                        // The message is the body, a space-dash-space separator,
                                        // then the short url.
                                        String fullMessage = body + " - " + url;

                                        // Return with result object
                                        Intent data = new Intent();
                                        data.putExtra(EXTRA_MESSAGE_SUBJECT, subject);
                                        data.putExtra(EXTRA_MESSAGE_BODY, fullMessage);
                                        setResult(requestCode, data);
                                        finish();
                                    } else {
                                        // Show error
                                        ToastUtils.showToast(CollectionInviteOptionsActivity.this, error.getMessage());
                                    }
                                }
                            });
                }
            }

            @Override
            public void onComplete(ApiResponse apiResponse) {
                // Dismisses the overlay and logs the raw response body under an onFailure label.
                // It shows a request-error dialog only when an error is present.
                loadingDialog.dismiss();
                ErrorLogger.log("onFailure - " + apiResponse.getBodyString());

                if (apiResponse.getError() != null) {
                    DialogUtils.showRequestError(CollectionInviteOptionsActivity.this, apiResponse.getError());
                }
            }
        });
    }

}
