package com.garralix.android.util;

import android.content.Context;

import com.garralix.android.common.flavor.Flavor;
import com.garralix.android.http.api.okhttp.HttpClientProvider;

import java.io.IOException;

import org.json.JSONObject;

public class BranchHelper {

    private static io.branch.referral.c branchInstance;
    private static Context appContext;

    /**
     * Only the application context is kept, so this static field never pins an Activity. The first
     * context passed wins.
     */
    public static void init(Context context) {
        if (appContext == null) {
            appContext = context.getApplicationContext();
        }
        branchInstance = getBranch();
    }

    /**
     * appContext is set only by init, so init must run before the first call here.
     */
    public static io.branch.referral.c getBranch() {
        if (branchInstance == null) {
            branchInstance = io.branch.referral.c.a(appContext);
        }
        return branchInstance;
    }

    /**
     * The listener may be null. A failure while building or sending reports an error with code -1.
     * A successful response reaches the listener only when its body parses as JSON, and a missing
     * "url" yields "".
     */
    public static void createCraftItemLink(Flavor flavor, JSONObject item, final io.branch.referral.c.b_2 listener) {
        try {
            JSONObject baseObject = new JSONObject();
            baseObject.put("branch_key", flavor.getBranchKey());
            baseObject.put("feature", "open_craft_item");
            baseObject.put("channel", "app");
            baseObject.put("identity", SessionManager.getInstance().getUserIdString());
            JSONObject data = new JSONObject();
            data.put("craft_item_id", item.optString("id"));
            data.put("craft_item_json", item.toString());
            baseObject.put("data", data);
            okhttp3.ab requestBoy2 = okhttp3.ab.a(HttpClientProvider.JSON_MEDIA_TYPE, baseObject.toString());
            final okhttp3.aa request = new okhttp3.aa.a_2()
                    .a("https://api.branch.io/v1/url")
                    .a(requestBoy2)
                    .c();

            HttpClientProvider.getClient().a(request).a(new okhttp3.f() {

                @Override
                public void a(okhttp3.e e, final IOException ioe) {
                    if (listener != null) {
                        listener.a(null, new io.branch.referral.e(ioe.getLocalizedMessage(), -1));
                    }
                }

                @Override
                public void a(okhttp3.e e, okhttp3.ac response) throws IOException {
                    try {
                        okhttp3.ad responseBody = response.g();
                        String result = responseBody.e();
                        responseBody.close();
                        JSONObject jsonObject = new JSONObject(result);
                        if (listener != null) {
                            listener.a(jsonObject.optString("url"), null);
                        }
                    } catch (Exception e2) {

                    }
                }
            });
        } catch (final Exception e) {
            if (listener != null) {
                listener.a(null, new io.branch.referral.e(e.getLocalizedMessage(), -1));
            }
        }
    }

    /**
     * If reading the current user fails, the error is reported and the invite is still sent with
     * whatever fields were already set.
     */
    public static void sendFacebookInvite(Context context, io.branch.referral.c.b_2 listener) {

        JSONObject data = new JSONObject();
        try {
            JSONObject me = SessionManager.getInstance().getUser();
            data.put("referring_user_id", me.optString("id"));
            data.put("referring_user_name", me.optString("username"));

        } catch (Exception e) {
            ErrorReporter.report(e);
        }
        new io.branch.referral.g(context).a(data)
                .b("facebook")
                .c("app_invite")
                .a(listener);
    }

}
