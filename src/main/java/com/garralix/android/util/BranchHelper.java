/*
 * Creates Branch deep links in two ways: one method posts JSON directly to Branch's URL API with
 * OkHttp, and the other builds a short link through the Branch SDK. init stores the application
 * context that getBranch needs to fetch the SDK singleton lazily, so init must run before
 * getBranch. Both link methods report their result through a BranchLinkCreateListener.
 */
package com.garralix.android.util;

import android.content.Context;

import com.garralix.android.common.flavor.Flavor;
import com.garralix.android.http.api.okhttp.HttpClientProvider;

import java.io.IOException;

import org.json.JSONObject;

public class BranchHelper {

    /**
     * Cached SDK instance, set by init and reused by every later getBranch call.
     */
    private static io.branch.referral.Branch branchInstance;
    /**
     * Holds the application context rather than an Activity, so this static field does not keep a
     * screen alive.
     */
    private static Context appContext;

    public static void init(Context context) {
        // Only the first call's context is kept; later calls only refresh branchInstance.
        if (appContext == null) {
            appContext = context.getApplicationContext();
        }
        branchInstance = getBranch();
    }

    public static io.branch.referral.Branch getBranch() {
        if (branchInstance == null) {
            // Uses the context stored by init. Before init, that context is still null.
            branchInstance = io.branch.referral.Branch.getInstance(appContext);
        }
        return branchInstance;
    }

    /**
     * The request is sent asynchronously, so the listener runs later on OkHttp's callback thread.
     * Exceptions while building the request reach the listener at once with code -1.
     */
    public static void createCraftItemLink(Flavor flavor, JSONObject item, final io.branch.referral.Branch.BranchLinkCreateListener listener) {
        try {
            JSONObject baseObject = new JSONObject();
            // The flavor's API key authenticates the call, feature and channel tag the link,
            // identity names the current user, and data carries the item's id plus its full JSON.
            baseObject.put("branch_key", flavor.getApiKey());
            baseObject.put("feature", "open_craft_item");
            baseObject.put("channel", "app");
            baseObject.put("identity", SessionManager.getInstance().getUserIdString());
            JSONObject data = new JSONObject();
            data.put("craft_item_id", item.optString("id"));
            data.put("craft_item_json", item.toString());
            baseObject.put("data", data);
            okhttp3.RequestBody requestBoy2 = okhttp3.RequestBody.create(HttpClientProvider.JSON_MEDIA_TYPE, baseObject.toString());
            final okhttp3.Request request = new okhttp3.Request.Builder()
                    .url("https://api.branch.io/v1/url")
                    .post(requestBoy2)
                    .build();

            HttpClientProvider.getClient().newCall(request).enqueue(new okhttp3.Callback() {

                @Override
                public void onFailure(okhttp3.Call e, final IOException ioe) {
                    if (listener != null) {
                        // A network failure reports the IOException message with code -1.
                        listener.onLinkCreate(null, new io.branch.referral.BranchError(ioe.getLocalizedMessage(), -1));
                    }
                }

                @Override
                public void onResponse(okhttp3.Call e, okhttp3.Response response) throws IOException {
                    try {
                        okhttp3.ResponseBody responseBody = response.body();
                        // The body is read in full and closed before the status check, so both
                        // outcomes release it.
                        String result = responseBody.string();
                        responseBody.close();
                        if (!response.isSuccessful()) {
                            if (listener != null) {
                                // A non-2xx reply passes the raw body text and the HTTP status as
                                // the error.
                                listener.onLinkCreate(null, new io.branch.referral.BranchError(result, response.code()));
                            }
                            return;
                        }
                        JSONObject jsonObject = new JSONObject(result);
                        if (listener != null) {
                            // optString yields an empty string when the reply has no url field.
                            listener.onLinkCreate(jsonObject.optString("url"), null);
                        }
                    } catch (Exception e2) {

                    }
                }
            });
        } catch (final Exception e) {
            if (listener != null) {
                listener.onLinkCreate(null, new io.branch.referral.BranchError(e.getLocalizedMessage(), -1));
            }
        }
    }

    /**
     * Builds a short link tagged with the facebook channel and the app_invite feature, carrying
     * the referring user's id and username. If reading the user fails, the error is logged and the
     * link is still generated with whatever fields were already added.
     */
    public static void sendFacebookInvite(Context context, io.branch.referral.Branch.BranchLinkCreateListener listener) {

        JSONObject data = new JSONObject();
        try {
            JSONObject me = SessionManager.getInstance().getUser();
            data.put("referring_user_id", me.optString("id"));
            data.put("referring_user_name", me.optString("username"));

        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        new io.branch.referral.BranchShortLinkBuilder(context).setParameters(data)
                .setChannel("facebook")
                .setFeature("app_invite")
                .generateShortUrl(listener);
    }

}
