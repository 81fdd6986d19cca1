/*
 * Builds and starts Android intents for picking, capturing and editing media, sharing text,
 * opening web links in custom tabs, and moving between craft items, search results, profiles and
 * the editor, either inside this app or in another vertical's app. Item routing starts from a JSON
 * object whose "vertical" and "type" fields choose the target: the "woodwork" vertical opens
 * screens in this app, and any other vertical becomes an action string sent to that flavor's
 * package. When no activity answers such an action, a confirm dialog offers a Branch link instead,
 * and created links are kept in a static cache keyed by item id. Custom tab colors and icons are
 * loaded lazily into static fields that the tab builder reads, so they must be filled before the
 * builder runs. Results from pickers come back through the host's onActivityResult and are handed
 * to handleImagePickResult, which copies the chosen file into app storage.
 */
package com.garralix.android.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.transition.Fade;
import android.view.View;
import android.widget.LinearLayout;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;

import com.garralix.android.R;
import com.garralix.android.activities.AttachmentPreviewActivity;
import com.garralix.android.activities.BaseActivity;
import com.garralix.android.activities.CollectionItemsActivity;
import com.garralix.android.activities.CraftItemTabActivity;
import com.garralix.android.activities.NewEditorActivity;
import com.garralix.android.activities.OnboardingSignupActivity;
import com.garralix.android.activities.OpenCraftItemActivity;
import com.garralix.android.activities.SearchResultsActivity;
import com.garralix.android.activities.UserProfileActivity;
import com.garralix.android.common.LocalizedStrings;
import com.garralix.android.common.ResourceUtils;
import com.garralix.android.common.flavor.Flavor;
import com.garralix.android.common.i18n.LocaleInfo;
import com.garralix.android.config.AppConfig;
import com.garralix.android.fragments.BaseFragment;
import com.garralix.android.fragments.CraftItemFragment;
import com.garralix.android.fragments.NavigationFragment;
import com.garralix.android.http.api.Api;
import com.garralix.android.http.api.ApiCall;
import com.garralix.android.http.api.ApiCallback;
import com.garralix.android.http.api.ApiResponse;
import com.garralix.android.http.api.Failure;
import com.garralix.android.http.api.HttpCallback;
import com.garralix.android.views.components.IconFontDrawable;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Every member is static, so the caches and lazily loaded resources below are shared by every
 * caller for the life of the process, with no locking around them.
 */
public class IntentLauncher {

    /**
     * Maps an item id to a Branch link that was already created, so a second request for the same
     * item reuses it; 50 is only the initial capacity and entries are never removed.
     */
    private static final Map<Long, String> branchLinkCache = new HashMap<>(50);

    /**
     * Action strings under this app's own package; buildVerticalIntent builds the same suffixes
     * under another flavor's package.
     */
    public static final String openCraftItemAction = AppConfig.packageName() + ".OPEN_CRAFT_ITEM";
    public static final String openSearchResultsAction = AppConfig.packageName() + ".OPEN_SEARCH_RESULTS";

    /**
     * Filled from a string resource the first time a profile is opened with a shared view, then
     * reused.
     */
    public static String profilePictureTransitionName = null;

    /**
     * Read from resources on the first share to the messenger app, then kept for later shares.
     */
    private static String facebookAppId;
    /**
     * Drawn from the icon font on first use by openTranslatedLink; createCustomTabBuilder reads
     * backIconBitmap as the close button icon.
     */
    static Bitmap backIconBitmap;
    static Bitmap translateIconBitmap;

    /**
     * Receives the outcome of handleImagePickResult: a cancelled pick, the copied local file, or
     * the exception raised while copying.
     */
    public interface ImagePickCallback {
        void onCancelled();

        void onImageSelected(Uri imageUri, File imageFile, boolean isVideo);

        void onError(Exception ex);
    }

    /**
     * Zero means not yet loaded; openTranslatedLink fills both before building a tab, and a
     * resource that really resolves to zero is simply looked up again each time.
     */
    static int accentColor = 0;
    static int coreDarkColor = 0;

    /**
     * Always uses request code 1000, the only code handleImagePickResult accepts.
     */
    public static void pickImage(Fragment fragment) {
        Intent i = buildDefaultImagePickIntent();
        // request code handled by handleImagePickResult
        fragment.startActivityForResult(i, 1000);
    }

    /**
     * Unlike pickImage, the caller chooses the request code, so the result must be handled by the
     * caller and not by handleImagePickResult unless it passes 1000; image false allows videos as
     * well.
     */
    public static void pickMedia(Fragment fragment, int requestCode, boolean image) {
        Intent i = buildImagePickIntent(image);
        fragment.startActivityForResult(i, requestCode);
    }

    public static void pickImage(Activity activity) {
        Intent i = buildDefaultImagePickIntent();
        activity.startActivityForResult(i, 1000);
    }

    /**
     * Any failure while building or starting the camera intent, such as no camera app being
     * present, shows the message as a toast and is logged instead of being thrown.
     */
    public static void captureImage(Fragment fragment, int requestCode, Uri imageFile) {
        try {
            Intent i = buildCaptureIntent(fragment.getContext(), imageFile);
            fragment.startActivityForResult(i, requestCode);
        } catch (Exception e) {
            ToastUtils.showToast(fragment.getContext(), e.getLocalizedMessage());
            ErrorLogger.log(e);
        }
    }

    /**
     * Throws ActivityNotFoundException when no installed app answers the vertical action;
     * openVerticalObject catches it to offer a Branch link.
     */
    public static void openVertical(Context context, String vertical, JSONObject object) {
        Intent intent = buildVerticalIntent(vertical, object);
        context.startActivity(intent);
    }

    public static void openVerticalForResult(Activity activity, String vertical, JSONObject object) {
        Intent intent = buildVerticalIntent(vertical, object);
        activity.startActivityForResult(intent, requestCodeFor(object));
    }

    public static void openVerticalForResult(Fragment fragment, String vertical, JSONObject object) {
        Intent intent = buildVerticalIntent(vertical, object);
        fragment.startActivityForResult(intent, requestCodeFor(object));
    }

    /**
     * Maps the object type to the request code used when another vertical is opened for a result:
     * "craft_item" gives 1007, "search_query" gives 1029, and a null object or any other type
     * gives 0.
     */
    public static int requestCodeFor(JSONObject object) {
        int requestCode = 0;
        if (object != null) {
            String type = object.optString("type");
            if ("craft_item".equals(type)) {
                requestCode = 1007;
            } else if ("search_query".equals(type)) {
                requestCode = 1029;
            }
        }
        return requestCode;
    }

    /**
     * Shows a cancel or confirm dialog naming the vertical; onOKClick runs only when the user
     * confirms.
     */
    public static void showLaunchVerticalDialog(Context context, String vertical, DialogInterface.OnClickListener onOKClick) {
        final String message = LocalizedStrings.getString(R.string.launch_vertical_message, vertical);
        DialogUtils.showCancelConfirm(context, message, onOKClick);
    }

    /**
     * Returns null when the vertical names no known flavor or the type is neither "search_query"
     * nor "craft_item"; item must be non-null once a flavor is found because its type is read at
     * once.
     */
    public static Intent buildVerticalIntent(String vertical, JSONObject item) {
        Intent intent = null;
        Flavor flavor = Flavor.forName(vertical);
        if (flavor != null) {
            String action = null;
            String type = item.optString("type");
            if ("search_query".equals(type)) {
                // The action uses the target flavor's package, so the intent reaches that
                // vertical's app and not this one, for example a flavor package P yields
                // "P.OPEN_SEARCH_RESULTS".
                action = flavor.packageName() + ".OPEN_SEARCH_RESULTS";
            } else if ("craft_item".equals(type)) {
                action = flavor.packageName() + ".OPEN_CRAFT_ITEM";
            }

            if (action != null) {
                intent = new Intent(action);
                // NEW_TASK lets the intent be started from a non-activity context, as openVertical
                // may be.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // Each type carries the full JSON plus the fields the receiving screen reads
                // directly: the query for searches, and the root id and language tag for craft
                // items.
                if ("search_query".equals(type)) {
                    intent.putExtra("com.garralix.android.SUBJECT_ITEM_JSON", item.toString());
                    intent.putExtra("com.garralix.android.SUBJECT_TYPE", type);
                    intent.putExtra("com.garralix.android.QUERY", item.optString("query"));
                } else if ("craft_item".equals(type)) {
                    intent.putExtra("com.garralix.android.CRAFT_ITEM_JSON", item.toString());
                    intent.putExtra("com.garralix.android.EXTRA_CRAFT_ITEM_ROOT_ID", item.optLong("rootId"));
                    intent.putExtra("com.garralix.android.EXTRA_CRAFT_ITEM_LANGUAGE_TAG", item.optString("languageTag"));
                }
                // A fixed version code is sent so the receiving app can see which build of the
                // sender launched it.
                intent.putExtra("com.garralix.android.VERSION_CODE", 1000905);
            }
        }
        return intent;
    }

    /**
     * Routes an item from an activity: "woodwork" opens the item tab in this app, any other
     * vertical is sent to that app for a result, and a missing handler leads to the confirm dialog
     * whose OK opens a Branch link.
     */
    public static void openVerticalObject(final Activity activity, final JSONObject object) {
        if (object == null) return;

        final String vertical = object.optString("vertical");
        // optString returns an empty string, not null, for a missing key, so an object without a
        // vertical still enters this branch and is routed as a foreign vertical.
        if (vertical != null) {
            try {
                final boolean openSelf = "woodwork".equals(vertical);
                if (openSelf) {
                    IntentLauncher.openCraftItemTab(activity, object, openSelf);
                } else {
                    IntentLauncher.openVerticalForResult(activity, vertical, object);
                }
            } catch (ActivityNotFoundException e) {
                // The dialog is only shown when no activity resolves the vertical action; other
                // exceptions become a toast with their message.
                IntentLauncher.showLaunchVerticalDialog(activity, vertical, (dialog, which) -> {
                    IntentLauncher.openBranchLinkFallback(activity, object, dialog, which);
                });
            } catch (Exception e) {
                ToastUtils.showToast(activity, e.getLocalizedMessage());
            }
        }
    }

    /**
     * Dialog and button arguments are ignored; the listener signature only needs them to match the
     * dialog callback.
     */
    private static void openBranchLinkFallback(Activity activity, JSONObject object, DialogInterface dialog, int which) {
        openBranchLink(activity, object);
    }

    /**
     * Loads an item from the server without cache and opens it through openVerticalObject once the
     * response arrives.
     */
    public static void fetchAndOpenItem(BaseFragment baseFragment, long itemId, String idType, boolean shouldOpenFavorites, boolean showProgressDialog, boolean shouldForceFinishOnBack) {
        if (showProgressDialog) {
            baseFragment.dismissDialog();
        }
        // An id type of "rootId" selects the get endpoint, any other value selects get-by-item;
        // both force the server to refresh its cache.
        final int idIndex = "rootId".equals(idType) ? 1 : 0;
        ApiCall apiCall;
        if (idIndex == 1) {
            apiCall = Api.getUncached("/api/item/get.json", "id", itemId, "refreshCache", "true");
        } else {
            apiCall = Api.getUncached("/api/item/get-by-item.json", "id", itemId, "refreshCache", "true");
        }

        // The callback is bound to the fragment's activity, so getActivity must be non-null when
        // this is called.
        apiCall.enqueue(new ApiCallback(baseFragment.getActivity(), true) {
            @Override
            public void onResponse(ApiResponse response) {
                JSONObject o = response.getResult();
                try {
                    // The two flags are written into the returned JSON so the item screen that
                    // receives it can read them; a failure to add them is logged and the item
                    // still opens.
                    o.put("shouldOpenFavorites", shouldOpenFavorites);
                    o.put("_shouldForceFinishOnBack", shouldForceFinishOnBack);
                } catch (Throwable e) {
                    ErrorLogger.log(e);
                }
                // The dialog is dismissed here and again in onComplete, so it closes whether or
                // not a result arrived.
                if (showProgressDialog) {
                    baseFragment.dismissBaseDialog();
                }
                IntentLauncher.openVerticalObject(baseFragment, o);
            }

            @Override
            public void onComplete(ApiResponse response) {
                super.onComplete(response);
                if (showProgressDialog) {
                    baseFragment.dismissBaseDialog();
                }
            }
        });
    }

    /**
     * Same routing as the activity version, but a "woodwork" item on Lollipop or later can open
     * inside the current fragment hierarchy instead of a new activity.
     */
    public static void openVerticalObject(final Fragment fragment, final JSONObject object) {
        if (object == null) return;
        final String vertical = object.optString("vertical");
        if (vertical != null) {
            try {
                final boolean openSelf = "woodwork".equals(vertical);
                if (openSelf) {
                    if (AndroidVersions.lollipopOrLater) {
                        // A navigation fragment swaps in a new item fragment tagged "item" plus
                        // the id, for example tag "item42" for id 42.
                        if (fragment != null && NavigationFragment.class.isInstance(fragment)) {
                            NavigationFragment navFragment = (NavigationFragment) fragment;
                            CraftItemFragment craftItemFragment = CraftItemFragment.newInstanceFromJson(object);
                            navFragment.replaceFragment(craftItemFragment, "item" + object.opt("id"));
                        } else if (fragment != null && BaseFragment.class.isInstance(fragment)) {
                            BaseFragment baseFragment = (BaseFragment) fragment;
                            // A base fragment with a content fragment opens the item there;
                            // without one it falls back to starting the item tab activity.
                            if (baseFragment.hasContentFragment()) {
                                CraftItemFragment.openItemFromFragment(baseFragment, object);
                            } else {
                                IntentLauncher.openCraftItemTab(fragment, object, openSelf);
                            }
                        } else {
                            IntentLauncher.openCraftItemTab(fragment, object, openSelf);
                        }
                    } else {
                        IntentLauncher.openCraftItemTab(fragment, object, openSelf);
                    }
                } else {
                    IntentLauncher.openVerticalForResult(fragment, vertical, object);
                }
            } catch (ActivityNotFoundException e) {
                // Uses the fragment's context for the dialog and for the Branch link, so the
                // fragment must still be attached when the dialog is confirmed.
                IntentLauncher.showLaunchVerticalDialog(fragment.getContext(), vertical, (dialog, which) ->
                        openBranchLinkFallback(fragment, object, dialog, which));
            } catch (Exception e) {
                ToastUtils.showToast(fragment.getContext(), e.getLocalizedMessage());
            }
        }
    }

    /**
     * Dialog and button arguments are unused; only the fragment's context and the object are
     * needed to open the link.
     */
    private static void openBranchLinkFallback(Fragment fragment, JSONObject object, DialogInterface dialog, int which) {
        openBranchLink(fragment.getContext(), object);
    }

    /**
     * Context version with the same routing; foreign verticals are started with startActivity, not
     * for a result, because a bare context cannot receive results.
     */
    public static void openVerticalObject(final Context context, final JSONObject object) {
        if (object == null) return;
        final String vertical = object.optString("vertical");
        if (vertical != null) {
            try {
                final boolean openSelf = "woodwork".equals(vertical);
                if (openSelf) {
                    IntentLauncher.openCraftItemTab(context, object, openSelf);
                } else {
                    IntentLauncher.openVertical(context, vertical, object);
                }
            } catch (ActivityNotFoundException e) {
                IntentLauncher.showLaunchVerticalDialog(context, vertical, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openBranchLink(context, object);
                    }
                });
            } catch (Exception e) {
                ToastUtils.showToast(context, e.getLocalizedMessage());
            }
        }
    }

    /**
     * Accepts a Context or a Fragment; any other object, including null, starts nothing.
     */
    public static void openCraftItemTab(Object ctxObj, JSONObject object, boolean openSelf) {
        if (Context.class.isInstance(ctxObj)) {
            CraftItemTabActivity.start((Context) ctxObj, object, openSelf);
        } else if (Fragment.class.isInstance(ctxObj)) {
            Fragment fragment = (Fragment) ctxObj;
            CraftItemTabActivity.start(fragment.getContext(), object, openSelf);
        }
    }

    /**
     * Opens a cached Branch link for the item if one exists, otherwise creates one through
     * BranchHelper and caches it on success before opening it.
     */
    private static void openBranchLink(final Context context, final JSONObject object) {
        final String vertical = object.optString("vertical");
        // optLong returns 0 for a missing id, so every id-less object shares cache key 0 and
        // reuses the first link stored under it.
        final Long id = object.optLong("id");

        String url = branchLinkCache.get(id);
        if (url != null) {
            try {
                // openLink rethrows after logging, so a failure here is shown as the install-app
                // message naming the vertical.
                openLink(context, url);
            } catch (Exception ex) {
                ToastUtils.showToast(context, LocalizedStrings.getString(R.string.please_install_app, vertical));
            }
        } else {
            Flavor flavor = Flavor.forName(vertical);
            BranchHelper.createCraftItemLink(flavor, object, new Branch.BranchLinkCreateListener() {
                @Override
                public void onLinkCreate(String url1, BranchError error) {
                    // A created URL is cached before opening, so even if opening fails the next
                    // request skips link creation; when neither a URL nor an error arrives nothing
                    // is shown.
                    if (url1 != null) {
                        branchLinkCache.put(id, url1);
                        try {
                            openLink(context, url1);
                        } catch (Exception ex) {
                            ToastUtils.showToast(context, LocalizedStrings.getString(R.string.please_install_app, vertical));
                        }
                    } else if (error != null) {
                        ToastUtils.showToast(context, error.getMessage());
                    }
                }
            });
        }
    }

    /**
     * Image-only picker; the default picks pass through here to keep request code 1000 and the
     * image MIME type together.
     */
    private static Intent buildDefaultImagePickIntent() {
        return buildImagePickIntent(true);
    }

    private static Intent buildImagePickIntent(boolean image) {
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);

        // Filter to only show results that can be "opened", such as a
        // file (as opposed to a list of contacts or timezones)
        i.addCategory(Intent.CATEGORY_OPENABLE);

        // Videos are offered only when image is false and isReleaseLollipop holds;
        // EXTRA_MIME_TYPES lists both types for pickers that read it, while the combined setType
        // string covers the rest.
        if (!image && AndroidVersions.isReleaseLollipop()) {
            i.setType("image/*, video/*");
            i.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
        } else {
            i.setType("image/*");
        }
        // Wrapping in a chooser lets the user pick among every app that can serve the content.
        Intent result = Intent.createChooser(i, LocalizedStrings.getString(R.string.select_picture));
        return result;
    }

    /**
     * The camera app writes the photo to imageUri given as EXTRA_OUTPUT; the caller must supply a
     * URI the camera can write to.
     */
    private static Intent buildCaptureIntent(Context context, Uri imageUri) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);

        // On Nougat and later a read grant is added so the receiving app may open the content URI.
        if (AndroidVersions.nougatOrLater) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        return intent;
    }

    /**
     * Subject and body are URI-encoded, but the address is inserted as given, so it must already
     * be a valid mailto recipient.
     */
    public static void shareEmail(Context context, String email, String subject, String message) {
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);

        String uriText = "mailto:" + email +
                "?subject=" + Uri.encode(subject) +
                "&body=" + Uri.encode(message);

        Uri uri = Uri.parse(uriText);

        emailIntent.setData(uri);
        context.startActivity(Intent.createChooser(emailIntent, LocalizedStrings.getString(R.string.send_email)));
    }

    /**
     * The number goes straight into an smsto URI and the message text into the sms_body extra read
     * by SMS apps.
     */
    public static void sendSms(Context context, String msisdn, String body) {
        Uri uri = Uri.parse("smsto:" + msisdn);
        Intent smsIntent = new Intent(Intent.ACTION_SENDTO, uri);
        smsIntent.putExtra("sms_body", body);
        context.startActivity(smsIntent);
    }

    /**
     * Restricting the intent to one package means an ActivityNotFoundException when that app is
     * absent, which is logged and shown as a toast.
     */
    public static void shareWhatsapp(Context context, String shareText) {
        try {
            Intent waIntent = new Intent();
            waIntent.setAction(Intent.ACTION_SEND);
            waIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            waIntent.setType("text/plain");
            waIntent.setPackage("com.whatsapp");
            context.startActivity(waIntent);
        } catch (Exception e) {
            ErrorLogger.log("Error launching whatsapp", e);
            ToastUtils.showToast(context, e.getLocalizedMessage());
        }
    }

    /**
     * The app id and protocol version extras are passed along with the text to the messenger
     * package; a missing app is logged and shown as a toast.
     */
    public static void shareMessenger(Context context, String shareText) {
        try {
            if (facebookAppId == null) {
                facebookAppId = LocalizedStrings.getString(R.string.facebook_app_id);
            }

            Intent messengerIntent = new Intent(Intent.ACTION_SEND);
            messengerIntent.setPackage("com.facebook.orca");
            messengerIntent.setType("text/plain");
            messengerIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            messengerIntent.putExtra("com.facebook.orca.extra.PROTOCOL_VERSION", 20150314);
            messengerIntent.putExtra("com.facebook.orca.extra.APPLICATION_ID", facebookAppId);

            context.startActivity(messengerIntent);
        } catch (Exception e) {
            ErrorLogger.log("Error launching messenger", e);
            ToastUtils.showToast(context, e.getLocalizedMessage());
        }
    }

    public static void shareWithChooser(Context context, String shareText) {
        String chooserTitle = LocalizedStrings.getString(R.string.share_with);
        shareText(context, chooserTitle, shareText);
    }

    /**
     * Plain-text share through a chooser titled chooserTitle; nothing is caught, so a failure to
     * start reaches the caller.
     */
    public static void shareText(Context context, String chooserTitle, String shareText) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        sendIntent.setType("text/plain");
        context.startActivity(Intent.createChooser(sendIntent, chooserTitle));
    }

    /**
     * Dispatches by the "type" field: craft items, collection folders, users and search queries
     * each go to their own screen; a missing or unknown type does nothing.
     */
    public static void openByType(Fragment fragment, JSONObject object) {
        String type = object.optString("type", null);
        if (type != null) {
            if (type.equals("craft_item")) {
                openVerticalObject(fragment, object);
            } else if (type.equals("collection_folder")) {
                CollectionItemsActivity.startFromFragment(fragment, object);
            } else if (type.equals("user")) {
                // Opens the profile without a shared view and with photo index -1, so no
                // transition is set up.
                openUserProfile(fragment.getContext(), object, -1, null);
            } else if ("search_query".equals(type)) {
                openSearchResults(fragment.getActivity(), object);
            }
        }
    }

    public static void openEditorWithText(Activity activity, String text) {
        openNewEditor(activity, null, true, -1L, text);
    }

    public static void openEditor(Activity activity, JSONObject object) {
        openEditor(activity, object, false, -1L);
    }

    public static void openEditor(Activity activity, final JSONObject object, final boolean extendedBarInitializationNeeded, final long folderId) {
        openNewEditor(activity, object, extendedBarInitializationNeeded, folderId, null);
    }

    /**
     * Opening the editor needs a BaseActivity so it can wait for login; any other activity is sent
     * to signup instead and the editor is not opened.
     */
    public static void openNewEditor(Activity activity, final JSONObject object, final boolean extendedBarInitializationNeeded, final long folderId, String text) {
        if (BaseActivity.class.isInstance(activity)) {
            BaseActivity baseActivity = (BaseActivity) activity;
            baseActivity.runWhenLoggedIn(new Runnable() {
                @Override
                public void run() {
                    // The extended-bar flag is passed twice: once as a boolean and once as 1 for
                    // true or 0 for false.
                    NewEditorActivity.launchEditor(activity, object, false, extendedBarInitializationNeeded, folderId, extendedBarInitializationNeeded ? 1 : 0, text);
                }
            });
        } else {
            OnboardingSignupActivity.launch(activity);
        }
    }

    /**
     * Same login gate as openNewEditor, but the editor is given the draft JSON and its draft ids
     * so it resumes that draft.
     */
    public static void openEditorWithDraft(Activity activity, final JSONObject object, final String draftJson, final long subscribersDraftId, final long id) {
        if (BaseActivity.class.isInstance(activity)) {
            BaseActivity baseActivity = (BaseActivity) activity;
            baseActivity.runWhenLoggedIn(new Runnable() {
                @Override
                public void run() {
                    NewEditorActivity.launchEditorWithOptions(activity, object, false, true, -1L, 0, draftJson, true, subscribersDraftId, id);
                }
            });
        } else {
            OnboardingSignupActivity.launch(activity);
        }
    }

    /**
     * Asks the media scanner to index the file so galleries can show it; a null context or file
     * does nothing.
     */
    public static void scanMediaFile(Context context, File mediaFile) {
        if (context != null && mediaFile != null) {
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri fileUri = Uri.fromFile(mediaFile);
            intent.setData(fileUri);
            context.sendBroadcast(intent);
        }
    }

    public static void openUrl(Context context, String url) {
        try {
            String validUrl = url.trim().startsWith("http") ? url : "http://" + url;
            Uri uri = Uri.parse(validUrl);

            Intent i = new Intent(Intent.ACTION_VIEW).setData(uri);
            context.startActivity(i);
        } catch (Exception e) {
            ErrorLogger.log(e);
            ToastUtils.showToast(context, e.getLocalizedMessage());
        }
    }

    /**
     * Opens the URI in the first installed browser of three fixed packages, checked in order; if
     * none is installed the method returns without opening anything.
     */
    public static void openInBrowser(Context context, Uri uri) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            if (DeviceUtils.isPackageInstalled(context, "com.android.chrome")) {
                intent.setPackage("com.android.chrome");
            } else if (DeviceUtils.isPackageInstalled(context, "org.mozilla.firefox")) {
                intent.setPackage("org.mozilla.firefox");
            } else if (DeviceUtils.isPackageInstalled(context, "com.duckduckgo.mobile.android")) {
                intent.setPackage("com.duckduckgo.mobile.android");
            } else {
                return;
            }

            context.startActivity(intent);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Plain custom tab with no translate menu, since both locale arguments are null.
     */
    public static void openLink(Context context, String url) throws Exception {
        openTranslatedLink(context, url, null, null);
    }

    /**
     * Loads the shared colors and icons before the builder is made, because createCustomTabBuilder
     * reads them from static fields at call time.
     */
    public static void openTranslatedLink(Context context, String url, LocaleInfo existingLocaleInfo, LocaleInfo userLocaleInfo) throws Exception {
        try {
            String validUrl = url.trim().startsWith("http") ? url : "http://" + url;
            Uri uri = Uri.parse(validUrl);

            if (accentColor == 0) {
                accentColor = ResourceUtils.getColor(R.color.accent);
            }

            if (coreDarkColor == 0) {
                coreDarkColor = ResourceUtils.getColor(R.color.core_dark);
            }

            if (backIconBitmap == null) {
                backIconBitmap = new IconFontDrawable(context, R.string.icon_arrow_left).toBitmap();
            }

            CustomTabsIntent.Builder builder = createCustomTabBuilder(context);

            // The translate menu item and action button appear only when both locales are given.
            if (existingLocaleInfo != null && userLocaleInfo != null) {
                if (translateIconBitmap == null) {
                    translateIconBitmap = new IconFontDrawable(context, R.string.icon_translate).toBitmap();
                }

                // A second tab intent is built to carry the translation URL, so choosing the menu
                // item opens a new tab on that page.
                Intent customTabTranslateIntent = createCustomTabBuilder(context).build().intent;
                // Each language name is shown in its own language and capitalized, for example a
                // French user reading an English page gets from "English" and to "Français".
                String to = AppTextUtils.capitalizeFirst(userLocaleInfo.getLocale().getDisplayLanguage(userLocaleInfo.getLocale()));
                String from = AppTextUtils.capitalizeFirst(existingLocaleInfo.getLocale().getDisplayLanguage(existingLocaleInfo.getLocale()));
                String mTitle = LocalizedStrings.getString(R.string.translate_from_to, from, to);
                // hl is the user's language code, sl the page's language code and u the original
                // URL.
                customTabTranslateIntent.setData(Uri.parse("https://translate.google.com.br/translate?hl=" + userLocaleInfo.getLocale().getLanguage() + "&sl=" + existingLocaleInfo.getLocale().getLanguage() + "&u=" + validUrl));
                builder.addMenuItem(mTitle, PendingIntent.getActivity(context, 0, customTabTranslateIntent, 0));
                builder.setActionButton(translateIconBitmap, mTitle, PendingIntent.getActivity(context, 0, customTabTranslateIntent, 0));
            }

            CustomTabsIntent customTabsIntent = builder.build();
            customTabsIntent.launchUrl(context, uri);
        } catch (Exception e) {
            ErrorLogger.log(e);
            // The exception is logged and rethrown so callers such as openBranchLink and
            // openAttachment can show their own message.
            throw e;
        }
    }

    /**
     * Entry and exit animations, a white toolbar, the dark secondary toolbar and the back icon as
     * close button are set on every tab; coreDarkColor and backIconBitmap are read as they are
     * now, so they are 0 and null until openTranslatedLink has loaded them.
     */
    public static CustomTabsIntent.Builder createCustomTabBuilder(Context context) {
        return (new CustomTabsIntent.Builder())
                .setStartAnimations(context, R.anim.push_in, R.anim.scale_out)
                .setExitAnimations(context, R.anim.scale_in, R.anim.push_out)
                .setToolbarColor(Color.WHITE)
                .setSecondaryToolbarColor(coreDarkColor)
                .setCloseButtonIcon(backIconBitmap)
                .enableUrlBarHiding();
    }

    public static void openCraftItem(Context context, JSONObject object) {
        openCraftItemWithCallback(context, object, null);
    }

    /**
     * A craft item with a positive id opens directly and reports success at once; an id of zero or
     * less does nothing and never calls the callback.
     */
    public static void openCraftItemWithCallback(final Context context, final JSONObject object, final HttpCallback callback) {
        String type = object.optString("type");
        if ("craft_item".equals(type)) {
            long id = object.optLong("id", 0);
            if (id > 0) {
                IntentLauncher.openCraftItemBy(context, id, "id");
                if (callback != null) {
                    callback.onResponse(null);
                }
            }
        } else {
            // For any other type the "id" field holds a URL whose preview is fetched before it is
            // opened.
            String validUrl = object.optString("id");
            LinkPreviewLoader.fetchPreview(validUrl, new LinkPreviewLoader.PreviewCallback() {
                @Override
                public void onResult(JSONObject result, boolean fromCache, Failure failure) {
                    // On failure an error toast is shown and only onComplete is called; on success
                    // the attachment opens and onResponse is called, both with null.
                    if (failure != null) {
                        ToastUtils.showErrorToast(context, failure);
                        if (callback != null) {
                            callback.onComplete(null);
                        }
                    } else {
                        openAttachment(context, result, object.optString("type"));
                        if (callback != null) {
                            callback.onResponse(null);
                        }
                    }
                }
            });
        }
    }

    /**
     * shouldOpenPreview defaults to true, and then only the "link" type opens the preview screen;
     * other types with preview on are ignored.
     */
    public static void openAttachment(Context context, JSONObject attachment, String type) {
        if (attachment == null) return;

        String url;
        if (attachment.optBoolean("shouldOpenPreview", true)) {
            if ("link".equals(type)) {
                AttachmentPreviewActivity.open(context, attachment, type);
            }
        } else {
            try {
                url = attachment.optString("url", "");
                openLink(context, url);
            } catch (Exception e) {
                ErrorLogger.log(e);
                ToastUtils.showToast(context.getApplicationContext(), e.getLocalizedMessage());
            }
        }
    }

    /**
     * Returns true whenever requestCode is 1000, even when nothing was picked, so the caller knows
     * the result was consumed; other codes return false untouched.
     */
    public static boolean handleImagePickResult(Context context, int requestCode, int resultCode, Intent data, ImagePickCallback callback) {
        if (requestCode == 1000) {
            if (resultCode == Activity.RESULT_OK) {
                // A successful result without data or without a data URI returns true but calls no
                // callback method.
                if (data != null && data.getData() != null) {
                    final Uri imageUri = data.getData();
                    String mimeType = data.getType();
                    boolean isVideo = false;
                    try {
                        // A video is detected by a video MIME type or by "video" in the last path
                        // segment, for example a segment "video:123" gives true; if the segment is
                        // null the exception is logged and isVideo stays false.
                        isVideo = (mimeType != null && mimeType.startsWith("video/")) || imageUri.getLastPathSegment().toLowerCase().contains("video");

                        // no MIME type in the result: read it from the media metadata
                        if (mimeType == null && !isVideo) {
                            // Only when the result had no MIME type and no video was detected is
                            // the media metadata read, and the retriever is released even if
                            // reading fails.
                            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                            try {
                                retriever.setDataSource(context, imageUri);
                                String metaMime = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
                                if (metaMime != null) {
                                    isVideo = metaMime.startsWith("video/");
                                }
                            } finally {
                                retriever.release();
                            }
                        }
                    } catch (Exception e) {
                        ErrorLogger.log(e);
                    }

                    InputStream in = null;
                    FileOutputStream fos = null;

                    // The picked content is copied into a new app file, an mp4 for videos, so
                    // callers get a local file instead of the picker's URI.
                    try {
                        in = context.getContentResolver().openInputStream(imageUri);
                        File imageFile;
                        if (isVideo) {
                            imageFile = FileUtils.newVideoFile(context, "mp4");
                        } else {
                            imageFile = FileUtils.newImageFile(context);
                        }

                        fos = new FileOutputStream(imageFile);
                        // Copies in 4096-byte chunks; any failure while opening or copying goes to
                        // onError and both streams are closed in the finally block.
                        StreamUtils.copyStream(in, fos, 4096);

                        if (imageFile != null) {
                            if (callback != null) {
                                callback.onImageSelected(Uri.fromFile(imageFile), imageFile, isVideo);
                            }
                        } else {
                            if (callback != null) {
                                callback.onError(new Exception(LocalizedStrings.getString(R.string.gallery_image_select_error)));
                            }
                        }
                    } catch (Exception e) {
                        if (callback != null) {
                            callback.onError(e);
                        }
                    } finally {
                        FileUtils.closeQuietly(in);
                        FileUtils.closeQuietly(fos);
                    }
                }
            } else {
                if (callback != null) {
                    callback.onCancelled();
                }
            }
            return true;
        }

        return false;
    }

    public static void openCraftItem(Context context, long id) {
        openCraftItemBy(context, id, "id");
    }

    public static void openCraftItemBy(Context context, long idValue, String idType) {
        openCraftItemBy(context, idValue, idType, false);
    }

    public static void openCraftItemBy(Context context, long idValue, String idType, boolean shouldOpenFavorites) {
        openCraftItemBy(context, idValue, idType, shouldOpenFavorites, null);
    }

    public static void openCraftItemBy(Context context, long idValue, String idType, boolean shouldOpenFavorites, HttpCallback callback) {
        openCraftItemFull(context, idValue, idType, shouldOpenFavorites, false, callback);
    }

    /**
     * The callback's onResponse is called right after the activity is launched, with null, and
     * does not wait for the item to load.
     */
    public static void openCraftItemFull(Context context, long idValue, String idType, boolean shouldOpenFavorites, boolean shouldForceFinishOnBack, HttpCallback callback) {
        OpenCraftItemActivity.launch(context, idValue, idType, shouldOpenFavorites, shouldForceFinishOnBack);
        if (callback != null) {
            callback.onResponse(null);
        }
    }

    /**
     * Opens the "projects" tab by default.
     */
    public static void openUserProfile(final Context context, final JSONObject object, int initialPhotoIndex, View v) {
      openUserProfile(context, object, initialPhotoIndex, v, "projects");
    }

    public static void openUserProfile(final Context context, final JSONObject object, int initialPhotoIndex, View v, String initialTabIndex) {
        try {
            // The context must be an Activity; any other context throws ClassCastException, which
            // is caught and only logged, so nothing opens.
            Activity activity = (Activity) context;
            ActivityOptionsCompat options = null;
            // With a source view the profile picture takes part in a shared element transition
            // named by the cached transition string; without one the profile opens with no
            // options.
            if (v != null) {
                if (profilePictureTransitionName == null) {
                    profilePictureTransitionName = LocalizedStrings.getString(R.string.transition_profile_picture);
                }
                // The fade is applied to the current activity only on Lollipop or later SDKs.
                if (AndroidVersions.hasLollipopSdk()) {
                    Fade enterFade = new Fade();
                    TransitionUtils.applyTransition((Activity) context, enterFade, LinearLayout.class);
                }
                options = TransitionUtils.makeSceneTransitionOptions(activity, Pair.create(v, profilePictureTransitionName));
            }
            UserProfileActivity.openWithTransition(activity, object, initialTabIndex, initialPhotoIndex, options);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * The recognizer language is the given locale, or the default locale when info or its locale
     * is null.
     */
    public static void startSpeechRecognition(Context context, Object ctx, LocaleInfo info) {
        Locale locale = info == null
                ? Locale.getDefault()
                : info.getLocale() == null
                ? Locale.getDefault() : info.getLocale();

        Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE, locale.toLanguageTag());
        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        i.putExtra(RecognizerIntent.EXTRA_PROMPT, LocalizedStrings.getString(R.string.speech_to_text_prompt_msg));
        try {
            // ctx may be an Activity or a Fragment so the result with code 1017 comes back to it;
            // any other object starts nothing and shows no message.
            if (Activity.class.isInstance(ctx)) {
                Activity activity = (Activity) ctx;
                activity.startActivityForResult(i, 1017);
            } else if (Fragment.class.isInstance(ctx)) {
                Fragment fragment = (Fragment) ctx;
                fragment.startActivityForResult(i, 1017);
            }
        } catch (Exception e) {
            // A failure to start, such as no recognizer being installed, shows a fixed toast only
            // if a context was given.
            if (context != null)
                ToastUtils.showToast(context.getApplicationContext(), "Sorry! Speech recognition is not supported in this device.");
        }
    }

    /**
     * Only objects of type "search_query" are handled; "woodwork" searches open in this app and
     * other verticals are sent to their app for a result with code 1029.
     */
    public static void openSearchResults(Activity activity, JSONObject object) {
        if (object == null) return;
        String type = object.optString("type");
        if ("search_query".equals(type)) {
            String query = object.optString("query");
            String vertical = object.optString("vertical");
            if (vertical != null) {
                try {
                    if ("woodwork".equals(vertical)) {
                        SearchResultsActivity.launch(activity, query);
                    } else {
                        IntentLauncher.openVerticalForResult(activity, vertical, object);
                    }
                } catch (ActivityNotFoundException e) {
                    // When no activity answers the vertical action, confirming the dialog opens a
                    // Branch link for the search object.
                    IntentLauncher.showLaunchVerticalDialog(activity, vertical, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            openBranchLink(activity, object);
                        }
                    });
                } catch (Exception e) {
                    ToastUtils.showToast(activity, e.getLocalizedMessage());
                }
            }
        }
    }

    /**
     * Builds a chooser for editing imageFile in place; on Nougat and later the data is a provider
     * content URI, earlier a file URI.
     */
    public static Intent buildImageEditIntent(Context context, File imageFile, int maxWidth, int maxHeight) {
        Intent intent = new Intent(Intent.ACTION_EDIT);
        String mTempFileProviderAuthorityText = AppConfig.packageName() + ".provider";
        Uri uri = AndroidVersions.nougatOrLater ? FileUtils.getProviderUri(context, imageFile) : Uri.fromFile(imageFile);
        intent.setDataAndType(uri, "image/*");
        // The output target is always a file URI of the same path, placed under several extra keys
        // so an editor that reads any one of them writes back to imageFile.
        Uri fileUri = Uri.parse("file://" + imageFile.getAbsolutePath());
        intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
        intent.putExtra("extra-output-uri", fileUri);
        intent.putExtra("outputUri", fileUri);
        intent.putExtra("output-uri", fileUri);
        intent.putExtra("app-id", AppConfig.packageName());
        intent.putExtra(Intent.EXTRA_STREAM, fileUri);

        // Crop extras ask for a crop with the given aspect values and an output of at most
        // maxWidth by maxHeight in JPEG.
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 4.0F / 3.0F);

        intent.putExtra("outputX", maxWidth);
        intent.putExtra("outputY", maxHeight);

        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("output-format", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);

        // Grant flags on the intent only cover the data URI; the explicit grants below also cover
        // the output URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        // Read and write access to both URIs is granted to fixed packages and to every activity
        // that resolves the edit intent; any failure is logged and the intent is still returned.
        if (AndroidVersions.nougatOrLater) {
            try {
                context.getApplicationContext().grantUriPermission(mTempFileProviderAuthorityText, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                context.getApplicationContext().grantUriPermission("com.niksoftware.snapseed", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                context.getApplicationContext().grantUriPermission("com.google.android.apps.snapseed", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                context.getApplicationContext().grantUriPermission(mTempFileProviderAuthorityText, fileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                context.getApplicationContext().grantUriPermission("com.niksoftware.snapseed", fileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                context.getApplicationContext().grantUriPermission("com.google.android.apps.snapseed", fileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                // Only default-category activities are queried, matching those a chooser would
                // offer.
                List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                for (ResolveInfo resolveInfo : resInfoList) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    context.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    context.grantUriPermission(packageName, fileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                }

            } catch (Throwable e) {
                ErrorLogger.log(e);
            }
        }

        String chooserTitle = LocalizedStrings.getString(R.string.edit);
        // The chooser wraps the edit intent, so callers start it directly and the user chooses the
        // editor.
        intent = Intent.createChooser(intent, chooserTitle);
        return intent;
    }

    /**
     * Chosen once at class load from the device SDK: GET_CONTENT below KitKat, OPEN_DOCUMENT from
     * KitKat on.
     */
    public static final String pickDocumentAction = (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT ? Intent.ACTION_GET_CONTENT : Intent.ACTION_OPEN_DOCUMENT);

    /**
     * Copies the intent and sets its action to ACTION_OPEN_DOCUMENT where the device supports it,
     * ACTION_GET_CONTENT otherwise.
     *
     * @return the intent to work with the native image picker activity
     */
    public static Intent toPickDocumentIntent(Intent intent) {
        intent = new Intent(intent);
        intent.setAction(pickDocumentAction);
        intent.setType("image/*");
        // CATEGORY_OPENABLE is added only where OPEN_DOCUMENT is used, so results can be opened as
        // streams.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            intent.addCategory(Intent.CATEGORY_OPENABLE);
        }
        return intent;
    }
}
