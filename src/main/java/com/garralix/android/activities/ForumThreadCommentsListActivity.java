/*
 * Hosts a forum thread's comment list in ForumThreadCommentsFragment and is started for a result
 * through static helpers that all end in buildIntentFull. A positive userId extra makes onCreate
 * fetch a private thread from the API before anything is shown. Otherwise the thread comes from
 * the intent or saved state through CraftDataStore. showComments then reads the display options,
 * applies the requested locale and installs the fragment, or shows a not-found toast and finishes
 * when there is no thread. Back presses and permission results go to the fragment first.
 */
package com.garralix.android.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.garralix.android.R;
import com.garralix.android.common.i18n.LocaleInfo;
import com.garralix.android.fragments.ForumThreadCommentsFragment;
import com.garralix.android.http.api.Api;
import com.garralix.android.http.api.ApiCallback;
import com.garralix.android.http.api.ApiResponse;
import com.garralix.android.util.CraftDataStore;
import com.garralix.android.util.ErrorLogger;
import com.garralix.android.util.ToastUtils;
import com.garralix.android.util.ViewAnimations;

import org.json.JSONObject;

public class ForumThreadCommentsListActivity extends BaseActivity {

    /**
     * Shown while a private thread is being fetched and faded out when the response arrives.
     */
    protected ProgressBar progressBar;



    private ForumThreadCommentsFragment commentsFragment;
    /**
     * Thread JSON given to the fragment; null until it is read from the intent, the saved state or
     * the API result.
     */
    private JSONObject forumThread;

    /**
     * Taken from the thread's id field in showComments and kept in the saved state.
     */
    private long forumThreadId;
    private long forumId;
    private String languageTag;
    /**
     * The builders store -1 when no parent comment is given; showComments falls back to 0 only
     * when the extra is missing.
     */
    private long parentId;
    /**
     * -1 means there is no comment to scroll to.
     */
    private long forumThreadCommentIdToScroll;
    /**
     * Resolved from languageTag; stays null when no tag was passed or the lookup found nothing.
     */
    private LocaleInfo language;

    /**
     * Takes the private-thread path for user id 3, with the default locale string passed on as the
     * language tag.
     */
    public static void startDefault(Activity context, String from) {
        startWithUser(context, 3, LocaleInfo.getDefault().toString());
    }

    /**
     * No thread is attached, so onCreate loads it from the API when userId is positive. The header
     * and focus are off, and the forum, parent and scroll ids are all -1.
     */
    public static void startWithUser(Activity context, long userId, String from) {
        Intent intent = buildIntentWithUser(context, null, -1, from, false, false, -1, -1, userId);
        context.startActivityForResult(intent, 1012);
    }

    public static void startWithThread(Activity context, JSONObject thread, long forumId, String from) {
        // Shows the thread header by default.
        startWithThreadHeader(context, thread, forumId, from, true);
    }

    public static void startWithThreadHeader(Activity context, JSONObject thread, long forumId, String from, boolean showHeader) {
        // Does not request input focus.
        startWithThreadOptions(context, thread, forumId, from, showHeader, false);
    }

    public static void startWithThreadOptions(Activity context, JSONObject thread, long forumId, String from, boolean showHeader, boolean requestFocus) {
        Intent intent = buildIntent(context, thread, forumId, from, showHeader, requestFocus, -1, -1);
        context.startActivityForResult(intent, 1012);
    }

    public static void startWithThreadParent(Activity context, JSONObject thread, long forumId, String from, boolean requestFocus, long parentCommentId) {
        startWithThreadScroll(context, thread, forumId, from, requestFocus, parentCommentId, -1);
    }

    public static void startWithThreadScroll(Activity context, JSONObject thread, long forumId, String from, boolean requestFocus, long parentCommentId, long commentIdToScrollTo) {
        // This path always hides the thread header.
        Intent intent = buildIntent(context, thread, forumId, from, false, requestFocus, parentCommentId, commentIdToScrollTo);
        context.startActivityForResult(intent, 1012);
    }

    public static void startFromFragment(Fragment fragment, JSONObject thread, long forumId, String from, boolean showHeader, boolean requestFocus) {
        Intent intent = buildIntent(fragment.getContext(), thread, forumId, from, showHeader, requestFocus, -1, -1);
        fragment.startActivityForResult(intent, 1012);
    }


    /**
     * A userId of -1 keeps onCreate on the path that reads the thread from the intent.
     */
    public static Intent buildIntent(Context context, JSONObject thread, long forumId, String from, boolean showHeader, boolean requestFocus, long parentCommentId, long commentIdToScrollTo) {
        return buildIntentWithUser(context, thread, forumId, from, showHeader, requestFocus, parentCommentId, commentIdToScrollTo, -1);
    }

    public static Intent buildIntentWithUser(Context context, JSONObject thread, long forumId, String from, boolean showHeader, boolean requestFocus, long parentCommentId, long commentIdToScrollTo, long userId) {
        return buildIntentFull(context, thread, forumId, from, showHeader, requestFocus, parentCommentId, commentIdToScrollTo, userId, null);
    }

    /**
     * Every extra except the thread is always written, so showComments sees the caller's values
     * instead of its own defaults. The thread is stored only when it is non-null, and from is
     * stored under languageTag.
     */
    public static Intent buildIntentFull(Context context, JSONObject thread, long forumId, String from, boolean showHeader, boolean requestFocus, long parentCommentId, long commentIdToScrollTo, long userId, String forumThreadInputMsg) {
        Intent intent = new Intent(context, ForumThreadCommentsListActivity.class);
        if (thread != null) {
            CraftDataStore.putForumThreadInIntent(intent, thread);
        }
        intent.putExtra("userId", userId);
        intent.putExtra("forumId", forumId);
        intent.putExtra("languageTag", from);
        intent.putExtra("parentId", parentCommentId);
        intent.putExtra("forumThreadCommentIdToScroll", commentIdToScrollTo);
        intent.putExtra("forumThreadInputMsg", forumThreadInputMsg);
        intent.putExtra("showHeader", showHeader);
        intent.putExtra("requestFocus", requestFocus);
        return intent;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        try {
            // If forumThread is still null, for example while the private thread loads, this
            // throws; the catch logs it and the keys after it are not saved.
            outState.putString("forumThread", forumThread.toString());
            outState.putLong("forumThreadId", forumThreadId);
            outState.putLong("forumId", forumId);
            outState.putString("languageTag", languageTag);
            outState.putLong("parentId", parentId);
            outState.putLong("forumThreadCommentIdToScroll", forumThreadCommentIdToScroll);
        } catch (Exception e) {
            Log.e("craft", "error saving instance", e);
            ErrorLogger.log(e);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * savedInstanceState is final so the API callback can pass it on to showComments.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forum_thread_comments_list);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);

        Intent intent = getIntent();


        long userId = intent != null ? intent.getLongExtra("userId", -1) : -1;
        // With a positive user id the thread is fetched first, and the comments are shown only
        // from the response callback.
        if (userId > 0) {


            progressBar.setVisibility(View.VISIBLE);
            Api.getUncached("/api/secure/forum/thread/private/get.json", "userId", userId)
                    .enqueue(new ApiCallback() {
                        @Override
                        public void onComplete(ApiResponse response) {
                            // Reports the error from the response and closes the activity.
                            ToastUtils.showErrorToast(getSelf(), response.getError());
                            finish();
                        }

                        @Override
                        public void onResponse(ApiResponse response) {
                            // A null result reaches the not-found branch in showComments.
                            forumThread = response.getResult();
                            ViewAnimations.fadeOut(progressBar);
                            showComments(savedInstanceState);

                        }
                    });

        } else {
            // A null thread here also ends in the not-found branch.
            forumThread = CraftDataStore.getForumThreadFromIntent(getIntent(), savedInstanceState);
            showComments(savedInstanceState);
        }



    }

    private void showComments(Bundle savedInstanceState) {

        // read parameters from the intent, or else from the saved state
        if (getIntent() != null) {
            Intent intent = getIntent();
            forumId = intent.getLongExtra("forumId", -1);
            languageTag = intent.getStringExtra("languageTag");
            parentId = intent.getLongExtra("parentId", 0);
            forumThreadCommentIdToScroll = intent.getLongExtra("forumThreadCommentIdToScroll", -1);
        } else if (savedInstanceState != null) {
            forumId = savedInstanceState.getLong("forumId", -1);
            languageTag = savedInstanceState.getString("languageTag");
            parentId = savedInstanceState.getLong("parentId", 0);
            forumThreadCommentIdToScroll = savedInstanceState.getLong("forumThreadCommentIdToScroll", -1);
        }

        // if language was passed in find locale info
        if (languageTag == null) {
            // With no tag, the default locale string is kept for saving, but setLocale is not
            // called.
            languageTag = LocaleInfo.getDefault().toString();
        } else {
            language = LocaleInfo.forLanguageTag(languageTag);
            // An unmatched tag leaves the current locale unchanged.
            if (language != null) {
                setLocale(language);
            }
        }
        // These defaults match the defaults of the extras and apply when there is no intent.
        boolean showHeader = true;
        boolean requestFocus = false;
        if (getIntent() != null) {
            showHeader = getIntent().getBooleanExtra("showHeader", true);
            requestFocus = getIntent().getBooleanExtra("requestFocus", false);
        }


        if (forumThread != null) {
            // optLong yields 0 when the JSON has no id.
            forumThreadId = forumThread.optLong("id");
            // create fragment with the thread and the read parameters
            commentsFragment = ForumThreadCommentsFragment.newInstance(forumThread, forumId, showHeader, requestFocus, parentId, forumThreadCommentIdToScroll);


            // display the fragment
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, commentsFragment, "list")
                    .commit();
        } else {
            ToastUtils.showToastRes(this, R.string.item_not_found);
            finish();
        }
    }

    protected void onStatusChanged(int status) {
    }

    protected void setupViews() {


    }

    @Override
    public void onBackPressed() {
        // When the fragment handles the back press, the back press is consumed and the activity stays open.
        if (commentsFragment != null && commentsFragment.handleModalBackPress()) {
            return;
        }
        // Closes with finish() instead of calling super.onBackPressed().
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Skipped while no fragment exists, such as while the private thread is still loading.
        if (commentsFragment != null) {
            this.commentsFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
