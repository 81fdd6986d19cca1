/*
 * Starts share flows through intents: craft items and users as text with a link, craft item files
 * as a video stream through a chooser, and a Facebook app invite built on a Branch link.
 */
package com.garralix.android.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.garralix.android.CraftApplication;
import com.garralix.android.R;
import com.garralix.android.common.LocalizedStrings;
import com.garralix.android.http.api.HttpCallback;

import org.json.JSONObject;

public class ShareUtils {
    public static void shareCraftItem(Context context, JSONObject craftItem) {
        String appTitle = AppTextUtils.capitalizeFirst( CraftApplication.requireInstance().getConfiguration().getName() );
        JSONObject author = craftItem.optJSONObject("author");
        String owner = author != null ? author.optString("username") : "";
        String msg = craftItem.optString("title");
        String url = "https://app.example/@" + owner;
        String title = msg;

        msg = LocalizedStrings.getString(R.string.share_item_message_body, '"' + msg + '"', appTitle) + " - " + url;

        IntentLauncher.shareText(context, title, msg);
    }

    public static void shareCraftItemFile(Context context, JSONObject craftItem, Uri uri) {

        String appName = AppTextUtils.capitalizeFirst(CraftApplication.requireInstance().getConfiguration().getName());
        String title = craftItem.optString("title");
        String describe = LocalizedStrings.getString(R.string.share_item_message_body_small, title);

        String link = craftItem.optString("url");
        // The converted link is used only in the text-only branch.
        link = LinkUtils.toCraftUrl(link);

        if (uri != null) {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);

            String mediaType = "video/*";

            shareIntent.setType(mediaType);
            // The subject is the last path segment of the uri.
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, uri.getLastPathSegment());
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            shareIntent.putExtra(Intent.EXTRA_TEXT, describe);
            shareIntent.putExtra(Intent.EXTRA_TITLE, describe);

            // grant read access to the shared uri on Nougat and later
            int flags = AndroidVersions.nougatOrLater ? Intent.FLAG_GRANT_READ_URI_PERMISSION : 0;
            if (flags != 0) {
                shareIntent.addFlags(flags);
            }

            // let the user choose the target app
            Intent wrappedIntent = Intent.createChooser(shareIntent, title);
            context.startActivity(wrappedIntent);

        } else {

            String msg = describe + " - " + link;
            IntentLauncher.shareText(context, title, msg);
        }

        AnalyticsHelper.trackEventAsync("Share Craft Item",
                "Item ID", craftItem.optLong("id"),
                "Item Title", craftItem.optString("title"));
    }

    /**
     * Does nothing when AppInviteDialog cannot show, and the callback is then not called.
     * Otherwise the overlay stays up while Branch creates the link. On success the invite dialog
     * opens and callback.onResponse(null) runs; on error a toast shows the message and
     * callback.onComplete(null) runs.
     */
    public static void shareWithBranch(Activity activity, LoadingOverlay loadingOverlay, HttpCallback callback) {
        if (com.facebook.share.widget.AppInviteDialog.canShow()) {

            loadingOverlay.show();

            BranchHelper.sendFacebookInvite(activity, new io.branch.referral.Branch.BranchLinkCreateListener() {
                @Override
                public void onLinkCreate(String url, io.branch.referral.BranchError error) {
                    loadingOverlay.dismiss();
                    if (error == null) {

                        com.facebook.share.model.AppInviteContent shareLinkContent = new com.facebook.share.model.AppInviteContent.Builder()
                                .setApplinkUrl(url)
                                .setPreviewImageUrl("https://app.example/static/img/vertical/woodwork/featured.png")
                                .build();

                        com.facebook.share.widget.AppInviteDialog.show(activity, shareLinkContent);
                        if (callback != null) callback.onResponse(null);
                    } else {
                        ToastUtils.showToast(activity, error.getMessage());
                        if (callback != null) callback.onComplete(null);
                    }
                }
            });
        }
    }

    /**
     * Shares the user's name and profile URL as text.
     */
    public static void shareUser(Context context, JSONObject user) {
        if (user == null) {
            return;
        }
        String username = user.optString("username");
        // Falls back to the username when name is absent, so the text reads name - link either
        // way.
        String name = user.optString("name", username);
        String url = "https://app.example/@" + username;
        IntentLauncher.shareText(context, name, name + " - " + url);
    }
}
