/*
 * Drives the app's community screens (forums, thread lists, comment threads, edit forms and
 * private messages) in Robolectric against a running backend, checking each action both on screen
 * and by reading the backend back through the app's own Api. The helpers seed data with direct Api
 * calls as whichever user the SessionManager singleton currently holds, so signIn or use must run
 * before any secure call, and switching users means calling one of them again. Activities are
 * never started for real: each test reads the intent a screen recorded and builds the next
 * activity from it. Screens load asynchronously, so checks poll with Host.await and advance the
 * paused main looper by hand.
 */
package com.garralix.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.garralix.android.R;
import com.garralix.android.activities.CommunityActivity;
import com.garralix.android.activities.ForumThreadCommentFormActivity;
import com.garralix.android.activities.ForumThreadCommentsListActivity;
import com.garralix.android.activities.ForumThreadEditActivity;
import com.garralix.android.activities.ForumThreadListActivity;
import com.garralix.android.activities.HomeActivity;
import com.garralix.android.activities.PrivateMessageListActivity;
import com.garralix.android.activities.UserProfileActivity;
import com.garralix.android.host.Host;
import com.garralix.android.http.api.Api;
import com.garralix.android.http.api.ApiRequest;
import com.garralix.android.http.api.ApiResponse;
import com.garralix.android.util.CraftDataStore;
import com.garralix.android.util.SessionManager;
import com.lyft.android.scissors.CraftCropView;
import com.garralix.android.views.lists.ForumThreadListAdapter;
import com.garralix.android.views.lists.TabPagerAdapter2;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** Community: forums, threads, comments, moderation, private messages. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CommunityJobsTest {
    /**
     * Counter appended to user names and thread titles so names stay distinct even when two are
     * built within the same nanoTime tick; it is static, so it keeps counting across all tests in
     * the class.
     */
    private static final AtomicInteger SEQ = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        // Each test begins with this call; retriedCommentKeepsItsPhoto makes it again after
        // pointing ApiRequest.BASE_URL_PROPERTY at a port with nothing listening.
        Host.backend();
        // communityData is a static field on CommunityActivity, so a forum left there by one test
        // (singleForumOpensItsThreads reads it) would still be set in the next; clearing it gives
        // every test the same starting point.
        CommunityActivity.communityData = null;
    }

    /** Signs up a fresh user through the backend and keeps the session as the app does; returns user and token. */
    private static JSONObject signIn() {
        // Logging out first means the signup request goes out without the previous user's token.
        SessionManager.getInstance().logout(null);
        // The name joins the clock and the counter, e.g. nanoTime 123456789 and SEQ 7 give
        // "forum1234567897"; the same string also builds the email and the password.
        String name = "forum" + System.nanoTime() + SEQ.incrementAndGet();
        JSONObject account = call("/api/user/signup-android.json", "username", name, "email", name + "@example.com",
                "password", "pw-" + name, "name", name);
        // The signup result must hold "user" and "authToken" objects, which use() hands to the
        // session.
        return use(account);
    }

    /** Signs in as account, as a user switch does: logout first, since the session keeps its token. */
    private static JSONObject use(JSONObject account) {
        SessionManager.getInstance().logout(null);
        // Both objects come straight from a signup result; the account itself is returned
        // unchanged so callers can keep it and switch back to it later.
        SessionManager.getInstance().saveUserAndToken(account.optJSONObject("user"), account.optJSONObject("authToken"));
        return account;
    }

    private static long id(JSONObject account) {
        // optLong yields 0 when the user has no id.
        return account.optJSONObject("user").optLong("id");
    }

    /** A new thread in forum forumId by the signed-in user. */
    private static JSONObject newThread(long forumId, String title) {
        // Every thread made here carries the same opening message, which openFromList waits for to
        // know a comments screen has loaded.
        return call("/api/secure/forum/thread/create.json", "forumId", forumId, "title", title, "message", "What do you think?");
    }

    /** The comments screen of thread, opened with the intent ForumThreadListFragment's row click builds, once its comments are shown. */
    private static ForumThreadCommentsListActivity openThread(JSONObject thread) throws InterruptedException {
        // Arguments are the thread, its forumId, the language tag, two flags and two -1 ids;
        // replyInSubThread passes a comment id in the first -1 slot to open that comment's
        // sub-thread instead.
        Intent intent = ForumThreadCommentsListActivity.buildIntent(RuntimeEnvironment.getApplication(), thread,
                thread.optLong("forumId"), "en-US", true, false, -1, -1);
        // setup() runs create, start and resume; visible() attaches the window, which findText
        // needs because it only matches views for which isShown() is true.
        ForumThreadCommentsListActivity screen = Robolectric.buildActivity(ForumThreadCommentsListActivity.class, intent).setup().visible().get();
        // The thread's opening message is shown once its comments have loaded, so the returned
        // screen is ready for input.
        assertTrue(Host.await(() -> findText(screen(screen), thread.optString("message")) != null));
        return screen;
    }

    /** Types text into the screen's quick-reply bar and sends it. */
    private static void quickReply(Activity activity, String text) {
        TextView message = screen(activity).findViewById(R.id.edit_text_message);
        message.setText(text);
        // Runs the main-thread work posted by setText before the click, so the bar sends the new
        // text.
        shadowOf(Looper.getMainLooper()).idle();
        ((View) message.getParent()).performClick(); // the comment bar (R.id.buttons_container)
    }

    /** The messages of thread threadId's comments (top level, or replies under parentId), oldest first. */
    private static List<String> messages(long threadId, long parentId) {
        // parentId 0 asks for top-level comments, another id for the replies under that comment;
        // size 100 keeps every comment a test makes on one page.
        JSONArray list = call("/api/forum/thread/comment/list.json", "threadId", threadId, "parentId", parentId, "size", 100).optJSONArray("list");
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) {
            out.add(list.optJSONObject(i).optString("message"));
        }
        return out;
    }

    /** Waits until the thread list has sent its queued votes and shown the answers. */
    private static void votesSent() throws InterruptedException {
        // votesSent waits by queueing a countDown task behind whatever the adapter's executor
        // already holds.
        CountDownLatch done = new CountDownLatch(1);
        ForumThreadListAdapter.executor.execute(done::countDown);
        // The latch opens once the executor reaches this task, by which point the votes queued
        // before it are taken as sent; ten seconds bounds the wait and fails the test if it runs
        // out.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // Runs the answers the vote tasks posted back to the main thread, so the vote count shown
        // is up to date.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String latestToast() {
        // Text of the last toast shown in the test, or null when none has been shown.
        return ShadowToast.getTextOfLatestToast();
    }

    /** One backend call through the app's Api, as the signed-in user; fails the test on an error. */
    private static JSONObject call(String path, Object... params) {
        // getResult is the parsed result object of a response that response() has already checked
        // for errors.
        return response(path, params).getResult();
    }

    private static ApiResponse response(String path, Object... params) {
        // Every backend read in this class goes through here, including the ones polled repeatedly
        // inside Host.await.
        ApiResponse response = Api.getUncached(path, params).execute();
        response.getJson(); // parsing sets the failure
        // The error text is the assertion message, so a failing call reports what the backend
        // said.
        assertNull(String.valueOf(response.getError()), response.getError());
        return response;
    }

    /** The thread titled title in forum forumId, as the backend lists it for the signed-in user. */
    private static JSONObject listedThread(long forumId, String title) {
        // No size is given, so only the first page the backend returns is searched; titles must
        // match exactly.
        JSONArray list = call("/api/forum/thread/list.json", "forumId", forumId).optJSONArray("list");
        for (int i = 0; i < list.length(); i++) {
            if (title.equals(list.optJSONObject(i).optString("title"))) {
                return list.optJSONObject(i);
            }
        }
        // Null when no listed thread has the title; startThreadWithPhoto asserts on exactly that.
        return null;
    }

    /** The list row (the recycler's child) that shows text. */
    private static View row(View text) {
        View v = text;
        // Climbs from text up to the direct child of a RecyclerView, which is the whole item view
        // whose click listener and sibling views the tests use; text must lie inside a
        // RecyclerView or the climb reaches the window root and the cast fails.
        while (!(v.getParent() instanceof RecyclerView)) {
            v = (View) v.getParent();
        }
        return v;
    }

    private static JSONObject forum(String title) {
        // Forums are listed for "en-US" only, so lookups by an English title depend on that tag.
        JSONArray forums = call("/api/forum/list.json", "languageTag", "en-US").optJSONArray("list");
        for (int i = 0; i < forums.length(); i++) {
            if (title.equals(forums.optJSONObject(i).optString("title"))) {
                return forums.optJSONObject(i);
            }
        }
        // Unlike listedThread, a missing forum fails the test at once instead of returning null.
        throw new AssertionError("no forum " + title);
    }

    /** The first shown view under root whose text is text. */
    private static TextView findText(View root, String text) {
        // A depth-first search that returns the first match in child order; contentEquals compares
        // the view's CharSequence with the string, and isShown() skips hidden views and views in
        // screens that are not visible.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText()) && root.isShown()) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static View screen(Activity activity) {
        // The decor view is the root of the whole window, so searches reach the toolbar and
        // dialogs-free content alike.
        return activity.getWindow().getDecorView();
    }

    /**
     * The screen's camera button (the last in its row of pictures) opens the camera; its gallery
     * tile opens the system's picker, whose picture is cropped on the camera's crop screen and then
     * taken in the camera view.
     */
    private static void photoThroughCamera(Activity form) throws Exception {
        // Granted up front so the camera and picker steps go ahead without a permission request in
        // between.
        shadowOf(form.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ViewGroup images = form.findViewById(R.id.image_list_container);
        // The last child of the picture row is the camera button; the pictures already added come
        // before it.
        images.getChildAt(images.getChildCount() - 1).performClick();
        RecyclerView gallery = form.findViewById(R.id.modal_container_view).findViewById(R.id.gallery_recycler_view);
        // the gallery row comes a moment after the camera has opened
        assertTrue(Host.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return gallery.getChildCount() > 0;
        }));
        View tile = gallery.getChildAt(0);
        // Descends through each last child until it reaches a view with a click listener, which is
        // the tile itself; if none is found, the cast of a plain view to ViewGroup throws.
        while (!tile.hasOnClickListeners()) {
            tile = ((ViewGroup) tile).getChildAt(((ViewGroup) tile).getChildCount() - 1);
        }
        tile.performClick();
        // The picker is started for a result; Robolectric records the request instead of opening
        // it.
        ShadowActivity.IntentForResult pick = shadowOf(form).getNextStartedActivityForResult();
        // The seed picture is copied to a temp file so the picker's answer can point at a file
        // URI.
        File photo = File.createTempFile("photo", ".jpg");
        Files.copy(new File("stubs/backend/seed/avatar-ole.jpg").toPath(), photo.toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        // Delivers RESULT_OK with the picture's URI and type, as the system picker would.
        shadowOf(form).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setDataAndType(Uri.fromFile(photo), "image/jpeg"));
        CraftCropView crop = form.findViewById(R.id.crop_container_image_view);
        View cropDone = form.findViewById(R.id.crop_container_toolbar_btn_confirm);
        // The crop is ready when its bitmap has loaded and its confirm button is enabled; pressing
        // earlier would confirm nothing.
        assertTrue(Host.await(() -> crop.getImageBitmap() != null && cropDone.isEnabled()));
        cropDone.performClick();
        // A helper from CreateJobsTest finishes by taking the picture that the camera view now
        // shows.
        CreateJobsTest.takeShownPicture(screen(form));
    }

    /** The community screen lists the forums; a forum opens its threads, where a vote and a subscription are stored. */
    @Test
    public void browseForumsVoteAndSubscribe() throws Exception {
        signIn();
        CommunityActivity community = Robolectric.buildActivity(CommunityActivity.class).setup().visible().get();
        // The forum list loads asynchronously, so the row is awaited before it is clicked.
        assertTrue(Host.await(() -> findText(screen(community), "Tools & finishes") != null));
        row(findText(screen(community), "Tools & finishes")).performClick();
        // getNextStartedActivity takes the recorded intent off the queue; the activity only exists
        // once it is built from that intent.
        Intent next = shadowOf(community).getNextStartedActivity();
        assertEquals(ForumThreadListActivity.class.getName(), next.getComponent().getClassName());

        ForumThreadListActivity threads = Robolectric.buildActivity(ForumThreadListActivity.class, next).setup().visible().get();
        String title = "Hard wax oil or varnish for a kitchen table?";
        assertTrue(Host.await(() -> findText(screen(threads), title) != null));
        long forumId = forum("Tools & finishes").optLong("id");
        // The sum is read from the backend before voting so the check below does not depend on the
        // seed data's count.
        int sum = listedThread(forumId, title).optInt("voteSum");

        View thread = row(findText(screen(threads), title));
        thread.findViewById(R.id.icon_vote_arrow_up).performClick();
        // The count moves at once, e.g. a sum of 4 shows "5", before the backend has answered.
        assertEquals(String.valueOf(sum + 1), ((TextView) thread.findViewById(R.id.text_view_vote_count)).getText().toString());
        // "vote" is the signed-in user's own vote on the thread, 1 for an up vote.
        assertTrue(Host.await(() -> listedThread(forumId, title).optInt("vote") == 1));
        assertEquals(sum + 1, listedThread(forumId, title).optInt("voteSum"));

        CompoundButton subscribe = screen(threads).findViewById(R.id.switch_compat);
        // A newly signed-up user starts unsubscribed, so the switch is shown unchecked.
        assertTrue(subscribe.isShown() && !subscribe.isChecked());
        subscribe.performClick();
        // The subscription is reported in the list response's extras, not in a thread object.
        assertTrue(Host.await(() -> response("/api/forum/thread/list.json", "forumId", forumId).getExtras().optBoolean("subscribed")));
    }

    /** The forum's + button opens the thread form; empty fields are refused, a photo is uploaded, saving starts the thread. */
    @Test
    public void startThreadWithPhoto() throws Exception {
        signIn();
        JSONObject forum = forum("Workshop talk");
        Intent open = new Intent(RuntimeEnvironment.getApplication(), ForumThreadListActivity.class);
        // The thread list is opened straight from an intent carrying the forum, skipping the
        // community screen.
        CraftDataStore.putForumInIntent(open, forum);
        ForumThreadListActivity threads = Robolectric.buildActivity(ForumThreadListActivity.class, open).setup().visible().get();
        screen(threads).findViewById(R.id.fab).performClick();
        Intent next = shadowOf(threads).getNextStartedActivity();
        assertEquals(ForumThreadEditActivity.class.getName(), next.getComponent().getClassName());
        ForumThreadEditActivity form = Robolectric.buildActivity(ForumThreadEditActivity.class, next).setup().visible().get();

        // Pressing save with both fields empty sets an error on each field's layout and leaves the
        // form open.
        form.findViewById(R.id.btn_ok).performClick();
        assertNotNull(((TextInputLayout) form.findViewById(R.id.edit_text_title_container)).getError());
        assertNotNull(((TextInputLayout) form.findViewById(R.id.edit_text_message_container)).getError());
        assertTrue(!form.isFinishing());

        photoThroughCamera(form);

        String title = "Dovetail jig " + SEQ.incrementAndGet();
        ((TextView) form.findViewById(R.id.edit_text_title)).setText(title);
        ((TextView) form.findViewById(R.id.edit_text_message)).setText("Which angle for hardwood?");
        // Two children are the uploaded picture plus the camera button at the row's end; saving
        // before the picture is listed could leave it out.
        assertTrue(Host.await(() -> ((ViewGroup) form.findViewById(R.id.image_list_container)).getChildCount() == 2));
        form.findViewById(R.id.btn_ok).performClick();
        assertTrue(Host.await(form::isFinishing));
        // The form hands back RESULT_OK to the screen that opened it.
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        JSONObject created = listedThread(forum.optLong("id"), title);
        assertNotNull(created);
        assertEquals("Which angle for hardwood?", created.optString("message"));
        // The one picture taken through the camera is stored as the thread's single media.
        assertEquals(1, created.optJSONArray("medias").length());
    }

    /** A thread shows its comments and counts the view; a quick reply is stored and shown; the own comment opens the form, which edits it and adds a photo through its camera. */
    @Test
    public void readThreadCommentAndEdit() throws Exception {
        signIn();
        long forumId = forum("Tools & finishes").optLong("id");
        JSONObject thread = listedThread(forumId, "Hard wax oil or varnish for a kitchen table?");
        ForumThreadCommentsListActivity screen = openThread(thread);
        assertTrue(Host.await(() -> findText(screen(screen), "Hard wax oil, and coasters.") != null));
        // Three seconds of clock let the delayed loading work finish before the spinner is
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(screen.findViewById(R.id.progress_bar).isShown());   // no spinner over the loaded comments
        // Opening the thread raises viewCount above the value read before the screen was opened.
        assertTrue(Host.await(() -> listedThread(forumId, thread.optString("title")).optLong("viewCount") > thread.optLong("viewCount")));

        String text = "Varnish for me " + SEQ.incrementAndGet();
        quickReply(screen, text);
        // Stored as a top-level comment (parentId 0).
        assertTrue(Host.await(() -> messages(thread.optLong("id"), 0).contains(text)));
        assertTrue(Host.await(() -> findText(screen(screen), text) != null));

        // the comment opens its form once the backend has stored it
        assertTrue(Host.await(() -> {
            // Clicks only while no activity has been recorded, so repeated polls do not queue a
            // second intent; the click does nothing until the backend has stored the comment.
            if (shadowOf(screen).peekNextStartedActivity() == null) {
                findText(screen(screen), text).performClick();
            }
            return shadowOf(screen).peekNextStartedActivity() != null;
        }));
        Intent edit = shadowOf(screen).getNextStartedActivity();
        assertEquals(ForumThreadCommentFormActivity.class.getName(), edit.getComponent().getClassName());
        ForumThreadCommentFormActivity form = Robolectric.buildActivity(ForumThreadCommentFormActivity.class, edit).setup().visible().get();
        TextView message = form.findViewById(R.id.edit_text_message);
        // The form opens filled with the comment's current text.
        assertEquals(text, message.getText().toString());
        message.setText("");
        form.findViewById(R.id.btn_ok).performClick();
        // An empty message is refused with an error on its field.
        assertNotNull(((TextInputLayout) form.findViewById(R.id.edit_text_message_container)).getError());
        message.setText(text + " (edited)");
        // The photo is added after the new text is typed, and saving waits for it to appear in the
        // row below.
        photoThroughCamera(form);
        assertTrue(Host.await(() -> ((ViewGroup) form.findViewById(R.id.image_list_container)).getChildCount() == 2));
        form.findViewById(R.id.btn_ok).performClick();
        assertTrue(Host.await(form::isFinishing));
        JSONArray comments = call("/api/forum/thread/comment/list.json", "threadId", thread.optLong("id"), "size", 100).optJSONArray("list");
        // The newest comment is last in the list, and the quick reply was the latest one posted to
        // this thread.
        JSONObject edited = comments.optJSONObject(comments.length() - 1);
        assertEquals(text + " (edited)", edited.optString("message"));
        assertEquals(1, edited.optJSONArray("medias").length());
    }

    /** A comment's sub-thread lists its replies; a reply sent there with a photo from the bar's camera is shown and hangs under that comment. */
    @Test
    public void replyInSubThread() throws Exception {
        signIn();
        JSONObject thread = newThread(forum("Workshop talk").optLong("id"), "Glue-up clamps " + SEQ.incrementAndGet());
        // A top-level comment, then a reply under it, give the sub-thread one existing reply to
        // show.
        JSONObject comment = call("/api/secure/forum/thread/comment/create.json", "threadId", thread.optLong("id"), "message", "Pipe clamps?");
        call("/api/secure/forum/thread/comment/create.json", "threadId", thread.optLong("id"), "parentId", comment.optLong("id"),
                "message", "Too heavy.");
        // No forum, the second flag false, and the comment's id in the first -1 slot, so the
        // screen shows that comment's replies.
        Intent intent = ForumThreadCommentsListActivity.buildIntent(RuntimeEnvironment.getApplication(), thread, -1, "en-US", false, false,
                comment.optLong("id"), -1);
        ForumThreadCommentsListActivity sub = Robolectric.buildActivity(ForumThreadCommentsListActivity.class, intent).setup().visible().get();
        // The seeded reply on screen shows the sub-thread has loaded before the photo is taken.
        assertTrue(Host.await(() -> findText(screen(sub), "Too heavy.") != null));
        // The photo is taken before the reply so it goes out with it.
        photoThroughCamera(sub);
        quickReply(sub, "Bar clamps are faster.");
        assertTrue(Host.await(() -> findText(screen(sub), "Bar clamps are faster.") != null));
        // The reply is stored with the comment as its parent.
        assertTrue(Host.await(() -> messages(thread.optLong("id"), comment.optLong("id")).contains("Bar clamps are faster.")));
        JSONArray replies = call("/api/forum/thread/comment/list.json", "threadId", thread.optLong("id"), "parentId", comment.optLong("id")).optJSONArray("list");
        assertEquals(1, replies.optJSONObject(replies.length() - 1).optJSONArray("medias").length());
        // The top level still holds only the first comment, so the reply did not land there.
        assertEquals(List.of("Pipe clamps?"), messages(thread.optLong("id"), 0));
    }

    /** On another's thread the menu offers flagging (stored) and the switch follows it; the author may delete it. */
    @Test
    public void flagFollowAndDeleteThread() throws Exception {
        // The author's account is kept so the test can switch back to it after acting as someone
        // else.
        JSONObject author = signIn();
        JSONObject thread = newThread(forum("Workshop talk").optLong("id"), "Router table fence " + SEQ.incrementAndGet());
        long threadId = thread.optLong("id");

        // A second signIn makes a new user the session, so the thread now belongs to another user.
        signIn();
        ForumThreadCommentsListActivity other = openThread(thread);
        Menu menu = ((Toolbar) other.findViewById(R.id.toolbar)).getMenu();
        assertTrue(menu.findItem(R.id.action_flag).isVisible());
        // Delete is hidden from a user who is not the author.
        assertTrue(!menu.findItem(R.id.action_delete).isVisible());
        shadowOf(other).clickMenuItem(R.id.action_flag);
        assertTrue(Host.await(() -> other.getString(R.string.flagged).equals(latestToast())));

        CompoundButton follow = screen(other).findViewById(R.id.switch_compat);
        assertTrue(!follow.isChecked());
        follow.performClick();
        // The comment list's extras report the subscription made by the switch.
        assertTrue(Host.await(() -> response("/api/forum/thread/comment/list.json", "threadId", threadId).getExtras().optBoolean("subscribed")));

        // Switches the session back to the author, who sees delete but not flag.
        use(author);
        ForumThreadCommentsListActivity own = openThread(thread);
        menu = ((Toolbar) own.findViewById(R.id.toolbar)).getMenu();
        assertTrue(!menu.findItem(R.id.action_flag).isVisible());
        deleteFromMenu(own);
        // Api is called directly because response() would fail the test on the expected error.
        ApiResponse gone = Api.getUncached("/api/forum/thread/get.json", "threadId", threadId).execute();
        gone.getJson();
        // Reading a deleted thread answers 404.
        assertEquals(404, gone.getError().code);
    }

    /** "Message" opens a new private thread with a user; three messages stay on the sender's screen in order and reach the other's inbox. */
    @Test
    public void privateMessageAndSupport() throws Exception {
        JSONObject reader = signIn();
        // The second signIn leaves the writer as the session; the reader exists only to be
        // messaged.
        JSONObject writer = signIn();
        String readerName = reader.optJSONObject("user").optString("name");
        DiscoverJobsTest.deviceProvidersStarted();
        Activity profile = Robolectric.buildActivity(UserProfileActivity.class,
                DiscoverJobsTest.findPerson(DiscoverJobsTest.homeFromLauncher(), readerName, readerName)).setup().visible().get();
        // the message button shows once the reader is followed
        for (int button : new int[]{R.id.btn_follow, R.id.btn_private_messages}) {
            assertTrue(Host.await(() -> {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                return screen(profile).findViewById(button).isShown();
            }));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            screen(profile).findViewById(button).performClick();
        }
        // The message button starts the chat screen after a delay, so the clock is advanced until
        // an intent is recorded.
        assertTrue(Host.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return shadowOf(profile).peekNextStartedActivity() != null;
        }));
        Intent next = shadowOf(profile).getNextStartedActivity();
        ForumThreadCommentsListActivity chat = Robolectric.buildActivity(ForumThreadCommentsListActivity.class, next).setup().visible().get();
        assertTrue(Host.await(() -> chat.findViewById(R.id.edit_text_message) != null));
        List<String> sent = List.of("Hi, can I buy your plans?", "The bench ones.", "And the stool's?");
        for (String text : sent) {
            quickReply(chat, text);
            // Two seconds between sends let each message go out before the next one is typed.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        }
        // The writer is new, so the first private thread listed is the one just opened with the
        // reader.
        long threadId = call("/api/secure/forum/thread/private/list.json").optJSONArray("list").optJSONObject(0).optLong("id");
        // Three stored messages show none were lost or merged.
        assertTrue(Host.await(() -> messages(threadId, 0).size() == 3));
        assertTrue(Host.await(() -> sent.stream().allMatch(text -> findText(screen(chat), text) != null)));
        // Adapter positions must rise in sending order, e.g. 0, 1, 2; any message shown above an
        // earlier one fails with its own text.
        int last = -1;
        for (String text : sent) {
            View row = row(findText(screen(chat), text));
            int at = ((RecyclerView) row.getParent()).getChildAdapterPosition(row);
            assertTrue(text, at > last);
            last = at;
        }
        // The empty-state text must be gone once messages are listed.
        assertNull(findText(screen(chat), chat.getString(R.string.no_messages)));

        use(reader);
        // The reader, also new, has exactly one private thread: the writer's.
        assertTrue(Host.await(() -> call("/api/secure/forum/thread/private/list.json").optJSONArray("list").length() == 1));
        PrivateMessageListActivity inbox = Robolectric.buildActivity(PrivateMessageListActivity.class).setup().visible().get();
        String writerName = writer.optJSONObject("user").optString("name");
        // The inbox row is found by the writer's name.
        assertTrue(Host.await(() -> findText(screen(inbox), writerName) != null));
        row(findText(screen(inbox), writerName)).performClick();
        ForumThreadCommentsListActivity read = Robolectric.buildActivity(ForumThreadCommentsListActivity.class,
                shadowOf(inbox).getNextStartedActivity()).setup().visible().get();
        assertTrue(Host.await(() -> sent.stream().allMatch(text -> findText(screen(read), text) != null)));
    }

    /** Voting rules: a first down counts once; up after down and down after up move the sum by two; a second down takes the vote back, on the screen and in the store. */
    @Test
    public void voteSwitchAndTakeBack() throws Exception {
        signIn();
        JSONObject forum = forum("Workshop talk");
        String title = "Bench dogs " + SEQ.incrementAndGet();
        // A new thread starts with no votes, so every sum below is relative to zero.
        newThread(forum.optLong("id"), title);
        Intent open = new Intent(RuntimeEnvironment.getApplication(), ForumThreadListActivity.class);
        CraftDataStore.putForumInIntent(open, forum);
        ForumThreadListActivity threads = Robolectric.buildActivity(ForumThreadListActivity.class, open).setup().visible().get();
        assertTrue(Host.await(() -> findText(screen(threads), title) != null));
        View thread = row(findText(screen(threads), title));
        TextView count = thread.findViewById(R.id.text_view_vote_count);

        // A first down vote from no vote moves the sum from 0 to -1.
        thread.findViewById(R.id.icon_vote_arrow_down).performClick();
        assertEquals("-1", count.getText().toString());
        // Waits for the queued vote before reading the stored sum.
        votesSent();
        assertEquals(-1, listedThread(forum.optLong("id"), title).optInt("voteSum"));

        // Up after down moves by two, -1 to 1, and down after up moves back by two, 1 to -1; only
        // the last state is sent, so the store also reads -1.
        thread.findViewById(R.id.icon_vote_arrow_up).performClick();
        assertEquals("1", count.getText().toString());
        thread.findViewById(R.id.icon_vote_arrow_down).performClick();
        assertEquals("-1", count.getText().toString());
        votesSent();
        assertEquals(-1, listedThread(forum.optLong("id"), title).optInt("voteSum"));

        // A second down on a down vote takes it back, -1 to 0.
        thread.findViewById(R.id.icon_vote_arrow_down).performClick();
        assertEquals("0", count.getText().toString());
        // A taken-back vote leaves no "vote" key in the listed thread.
        assertTrue(Host.await(() -> !listedThread(forum.optLong("id"), title).has("vote")));
        assertEquals(0, listedThread(forum.optLong("id"), title).optInt("voteSum"));
    }

    /** The author edits the thread from its menu; the form comes filled and the change is stored. */
    @Test
    public void editOwnThread() throws Exception {
        signIn();
        JSONObject thread = newThread(forum("Workshop talk").optLong("id"), "Spokeshave setup " + SEQ.incrementAndGet());
        // The title is edited on the thread's own comments screen, and the backend then reports
        // the new title.
        editTitle(openThread(thread), thread.optString("title"), thread.optString("title") + " (solved)");
        assertEquals(thread.optString("title") + " (solved)",
                call("/api/forum/thread/get.json", "threadId", thread.optLong("id")).optString("title"));
    }

    /** From the launcher: the forum's list follows a comment, a title edit and a delete made on its thread. */
    @Test
    public void forumListFollowsChangesToAThread() throws Exception {
        signIn();
        String title = "Shop vac hose " + SEQ.incrementAndGet();
        newThread(forum("Workshop talk").optLong("id"), title);
        DiscoverJobsTest.deviceProvidersStarted();
        HomeActivity home = DiscoverJobsTest.homeFromLauncher();
        ((TabLayout) home.findViewById(R.id.tabs)).getTabAt(TabPagerAdapter2.favoritesTab).select();
        assertTrue(Host.await(() -> findText(screen(home), "Workshop talk") != null));
        // Two seconds of clock before the click let the list settle so the row's click is taken.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        row(findText(screen(home), "Workshop talk")).performClick();
        ForumThreadListActivity threads = Robolectric.buildActivity(ForumThreadListActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().visible().get();
        ForumThreadCommentsListActivity thread = openFromList(threads, title);
        quickReply(thread, "Fit a cyclone first.");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        editTitle(thread, title, title + " (solved)");
        // Going back returns to the thread list, which must now reflect the edit and the reply.
        thread.onBackPressed();
        // The row must show the new title and a text ending in " 1 replies" counting the quick
        // reply; PeopleJobsTest.views lists the row's views.
        assertTrue(Host.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            TextView listed = findText(screen(threads), title + " (solved)");
            return listed != null && PeopleJobsTest.views(row(listed)).stream().anyMatch(v -> v instanceof TextView
                    && ((TextView) v).getText().toString().endsWith(" 1 replies"));
        }));

        deleteFromMenu(openFromList(threads, title + " (solved)"));
        assertTrue(Host.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The forum title still shown proves the list is loaded, so the missing thread title
            // means the delete was applied.
            return findText(screen(threads), title + " (solved)") == null && findText(screen(threads), "Workshop talk") != null;
        }));
    }

    /** The thread's menu opens the edit form, which comes filled with title; it saves the title to. */
    private static void editTitle(ForumThreadCommentsListActivity screen, String title, String to) throws Exception {
        shadowOf(screen).clickMenuItem(R.id.action_edit);
        Intent edit = shadowOf(screen).getNextStartedActivity();
        assertEquals(ForumThreadEditActivity.class.getName(), edit.getComponent().getClassName());
        ForumThreadEditActivity form = Robolectric.buildActivity(ForumThreadEditActivity.class, edit).setup().visible().get();
        TextView field = form.findViewById(R.id.edit_text_title);
        // The form opens filled with the thread's current title.
        assertEquals(title, field.getText().toString());
        field.setText(to);
        form.findViewById(R.id.btn_ok).performClick();
        // The form finishes once the backend has stored the change.
        assertTrue(Host.await(form::isFinishing));
    }

    /** The thread's menu deletes it (confirmed); its screen closes. */
    private static void deleteFromMenu(ForumThreadCommentsListActivity screen) throws Exception {
        shadowOf(screen).clickMenuItem(R.id.action_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The comments screen closes after the delete.
        assertTrue(Host.await(screen::isFinishing));
    }

    /** A tap on the list's row titled title, after a pause, opens that thread's comments. */
    private static ForumThreadCommentsListActivity openFromList(ForumThreadListActivity threads, String title) throws Exception {
        assertTrue(Host.await(() -> findText(screen(threads), title) != null));
        // Two seconds of clock let the list settle before the row is tapped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        row(findText(screen(threads), title)).performClick();
        ForumThreadCommentsListActivity thread = Robolectric.buildActivity(ForumThreadCommentsListActivity.class,
                shadowOf(threads).getNextStartedActivity()).setup().visible().get();
        // Waits for the opening message every thread from newThread carries, so this only fits
        // threads made by newThread.
        assertTrue(Host.await(() -> findText(screen(thread), "What do you think?") != null));
        return thread;
    }

    /** Error path: a comment the backend refuses (the thread is gone) stays in the list marked with the retry button. */
    @Test
    public void refusedCommentShowsRetry() throws Exception {
        signIn();
        JSONObject thread = newThread(forum("Workshop talk").optLong("id"), "Honing guide " + SEQ.incrementAndGet());
        ForumThreadCommentsListActivity screen = openThread(thread);
        // The thread is deleted behind the open screen, so the reply typed next is refused.
        call("/api/secure/forum/thread/delete.json", "threadId", thread.optLong("id"));

        quickReply(screen, "Anyone?");
        // The refused comment is still listed.
        assertTrue(Host.await(() -> findText(screen(screen), "Anyone?") != null));
        View comment = row(findText(screen(screen), "Anyone?"));
        // Its error button shows that sending failed.
        assertTrue(Host.await(() -> comment.findViewById(R.id.btn_icon_error).getVisibility() == View.VISIBLE));
    }

    /** Error path: a reply with a photo sent while the server can't be reached is retried from its error button, with its photo. */
    @Test
    public void retriedCommentKeepsItsPhoto() throws Exception {
        signIn();
        JSONObject thread = newThread(forum("Workshop talk").optLong("id"), "Water stones " + SEQ.incrementAndGet());
        ForumThreadCommentsListActivity screen = openThread(thread);
        photoThroughCamera(screen);
        // Waits for the photo's upload to finish before the connection is cut.
        assertTrue(Host.await(() -> call("/api/secure/upload/list-by-user.json").optJSONArray("list").length() == 1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Binding port 0 picks a free port, and closing the socket leaves nothing listening there;
        // the regex swaps the URL's trailing port, e.g. ":8080" becomes ":54321", and the URL must
        // end in a port.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty(ApiRequest.BASE_URL_PROPERTY, Host.backend().url().replaceFirst(":\\d+$", ":" + closed.getLocalPort()));
        }
        quickReply(screen, "Which grit first?");
        assertTrue(Host.await(() -> findText(screen(screen), "Which grit first?") != null
                && row(findText(screen(screen), "Which grit first?")).findViewById(R.id.btn_icon_error).isShown()));
        // The same call setUp makes is repeated before the retry.
        Host.backend();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        row(findText(screen(screen), "Which grit first?")).findViewById(R.id.btn_icon_error).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        assertTrue(Host.await(() -> messages(thread.optLong("id"), 0).contains("Which grit first?")));
        JSONArray comments = call("/api/forum/thread/comment/list.json", "threadId", thread.optLong("id")).optJSONArray("list");
        // The retried comment still carries its one photo.
        assertEquals(1, comments.optJSONObject(comments.length() - 1).optJSONArray("medias").length());
    }

    /** Error path: messaging oneself is refused; the screen tells so and closes. */
    @Test
    public void privateThreadWithSelfCloses() throws Exception {
        JSONObject me = signIn();
        // A bare Activity stands as the screen that starts the chat.
        Activity profile = Robolectric.buildActivity(Activity.class).setup().get();
        // The user's own id is passed, so the chat is with oneself.
        ForumThreadCommentsListActivity.startWithUser(profile, id(me), "en-US");
        ForumThreadCommentsListActivity chat = Robolectric.buildActivity(ForumThreadCommentsListActivity.class,
                shadowOf(profile).getNextStartedActivity()).setup().visible().get();
        assertTrue(Host.await(chat::isFinishing));
        // The screen shows this toast and finishes.
        assertEquals("This user doesn't exist.", latestToast());
    }

    /** A long press in the inbox deletes (leaves) the private thread; it is gone from the list and the store. */
    @Test
    public void leavePrivateThreadFromInbox() throws Exception {
        JSONObject other = signIn();
        signIn();
        // Fetching the private thread with the other user makes it exist, so the inbox shows one
        // row.
        call("/api/secure/forum/thread/private/get.json", "userId", id(other));
        PrivateMessageListActivity inbox = Robolectric.buildActivity(PrivateMessageListActivity.class).setup().visible().get();
        // counts_text_view marks the inbox's thread row once it has loaded.
        assertTrue(Host.await(() -> screen(inbox).findViewById(R.id.counts_text_view) != null));
        // A long press on the row asks for confirmation before leaving the thread.
        row(screen(inbox).findViewById(R.id.counts_text_view)).performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The row disappears from the inbox once the leave is done.
        assertTrue(Host.await(() -> screen(inbox).findViewById(R.id.counts_text_view) == null));
        // The backend has no private threads left for this user.
        assertEquals(0, call("/api/secure/forum/thread/private/list.json").optJSONArray("list").length());
    }

    /** Error path: a vote the backend refuses (the session has ended) is taken back on the screen. */
    @Test
    public void refusedVoteIsTakenBack() throws Exception {
        signIn();
        JSONObject forum = forum("Tools & finishes");
        Intent open = new Intent(RuntimeEnvironment.getApplication(), ForumThreadListActivity.class);
        CraftDataStore.putForumInIntent(open, forum);
        ForumThreadListActivity threads = Robolectric.buildActivity(ForumThreadListActivity.class, open).setup().visible().get();
        String title = "Hard wax oil or varnish for a kitchen table?";
        assertTrue(Host.await(() -> findText(screen(threads), title) != null));
        View thread = row(findText(screen(threads), title));
        TextView count = thread.findViewById(R.id.text_view_vote_count);
        String before = count.getText().toString();

        // The list stays on screen while the session ends, so the vote goes out without a token
        // and is refused.
        SessionManager.getInstance().logout(null);
        thread.findViewById(R.id.icon_vote_arrow_up).performClick();
        // The count moves up at once, before the refusal arrives.
        assertEquals(String.valueOf(Integer.parseInt(before) + 1), count.getText().toString());
        assertTrue(Host.await(() -> before.equals(count.getText().toString())));
        // taken back to no vote, so up votes again
        thread.findViewById(R.id.icon_vote_arrow_up).performClick();
        // A second up vote counts again, so the screen holds no leftover vote state.
        assertEquals(String.valueOf(Integer.parseInt(before) + 1), count.getText().toString());
    }

    /** Where the language has a single forum, the community screen opens its threads at once. */
    @Test
    @Config(qualifiers = "es-rES-w360dp-h640dp-xhdpi")
    public void singleForumOpensItsThreads() throws Exception {
        signIn();
        CommunityActivity community = Robolectric.buildActivity(CommunityActivity.class).setup().visible().get();
        // A thread title from that forum shows that the community screen opened its threads at
        // once.
        assertTrue(Host.await(() -> findText(screen(community), "\u00bfQu\u00e9 aceite para tablas de cortar?") != null));
        // The screen stores the forum it opened in the static communityData, which setUp clears
        // before each test.
        assertEquals("Taller", CommunityActivity.communityData.optString("title"));
    }

    /** Another user's comment opens a menu that offers flagging it; the flag is sent and confirmed. */
    @Test
    public void flagAnotherUsersComment() throws Exception {
        signIn();
        JSONObject thread = newThread(forum("Workshop talk").optLong("id"), "Card scraper burr " + SEQ.incrementAndGet());
        // The comment is posted by the first user, so the second user sees it as another's
        // comment.
        call("/api/secure/forum/thread/comment/create.json", "threadId", thread.optLong("id"), "message", "Buy my course!");

        signIn();
        ForumThreadCommentsListActivity screen = openThread(thread);
        assertTrue(Host.await(() -> findText(screen(screen), "Buy my course!") != null));
        // A tap on another user's comment opens a dialog of options.
        findText(screen(screen), "Buy my course!").performClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView options = menu.getListView();
        String flag = screen.getString(R.string.flag_as_inappropriate);
        int position = -1;
        // The flag option is found by its text, since its place in the list is not fixed; the last
        // match is kept.
        for (int i = 0; i < options.getAdapter().getCount(); i++) {
            if (flag.equals(String.valueOf(options.getAdapter().getItem(i)))) {
                position = i;
            }
        }
        assertTrue(position >= 0);
        // performItemClick with the found position triggers the dialog's item handler.
        options.performItemClick(null, position, position);
        assertTrue(Host.await(() -> screen.getString(R.string.flagged).equals(latestToast())));
    }

    /** A refused thread save shows the error dialog, whose "Help" opens the support conversation. */
    @Test
    public void refusedSaveOffersHelp() throws Exception {
        signIn();
        JSONObject thread = newThread(forum("Workshop talk").optLong("id"), "Drawbore pins " + SEQ.incrementAndGet());
        ForumThreadCommentsListActivity screen = openThread(thread);
        shadowOf(screen).clickMenuItem(R.id.action_edit);
        ForumThreadEditActivity form = Robolectric.buildActivity(ForumThreadEditActivity.class,
                shadowOf(screen).getNextStartedActivity()).setup().visible().get();
        // The thread is deleted after the edit form has opened, so its save is refused.
        call("/api/secure/forum/thread/delete.json", "threadId", thread.optLong("id"));

        form.findViewById(R.id.btn_ok).performClick();
        // The refusal shows an error dialog and keeps the form open.
        assertTrue(Host.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()));
        assertTrue(!form.isFinishing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the button so the help intent is recorded.
        shadowOf(Looper.getMainLooper()).idle();
        Intent help = shadowOf(form).getNextStartedActivity();
        // The help intent carries the userId extra asserted here; the same id is looked up below
        // to get the name shown.
        assertEquals(3, help.getLongExtra("userId", -1));
        ForumThreadCommentsListActivity support = Robolectric.buildActivity(ForumThreadCommentsListActivity.class, help).setup().visible().get();
        String supportName = call("/api/user/get.json", "id", 3).optString("name");
        // The support conversation shows that user's name once it has loaded.
        assertTrue(Host.await(() -> findText(screen(support), supportName) != null));
        // Unlike a chat with oneself, this screen stays open.
        assertTrue(!support.isFinishing());
    }
}
