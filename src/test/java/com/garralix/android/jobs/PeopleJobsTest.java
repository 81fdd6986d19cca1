/*
 * Runs Robolectric tests of the app's people screens against a backend reached through Host:
 * profiles, following and unfollowing, follower lists and their paging, the own-profile tabs and
 * badges, profile editing and picture cropping, e-mail subscription settings, notifications and
 * push messages, admin deletion and approval, and the sign-in sync. Each test makes its accounts
 * and crafts on the backend with Host.call, or logs in seeded accounts, then puts one into
 * SessionManager with signIn before it opens screens. Screens opened through show are kept in
 * screens so tearDown can destroy them, and tearDown also resets SessionManager's static state.
 * Assertions check both what the views show, by walking view trees and adapter rows, and what the
 * backend stores afterwards. ApiService commands the app starts are only recorded by Robolectric,
 * so runStartedServices executes them wherever a test needs their effect.
 */
package com.garralix.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.transition.Transition;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.garralix.android.R;
import com.garralix.android.activities.ContentSettingsActivity;
import com.garralix.android.fragments.DraftsFragment;
import com.garralix.android.fragments.FavoritesListFragment;
import com.garralix.android.fragments.HomeTabsFragment;
import com.garralix.android.fragments.UserCollectionsFragment;
import com.garralix.android.activities.FragmentWrapperActivity;
import com.garralix.android.activities.HomeActivity;
import com.garralix.android.activities.ImageCropActivity;
import com.garralix.android.activities.ImagePreviewActivity;
import com.garralix.android.activities.NewEditorActivity;
import com.garralix.android.activities.NotificationListActivity;
import com.garralix.android.activities.TopActivity;
import com.garralix.android.activities.UserProfileEditActivity;
import com.garralix.android.http.api.ApiCall;
import com.garralix.android.http.api.ApiResponse;
import com.garralix.android.http.api.Failure;
import com.garralix.android.services.ApiService;
import com.garralix.android.util.CraftItemUtils2;
import com.garralix.android.util.gcm.CraftGcmListenerService;
import com.garralix.android.views.components.SegmentView;
import com.garralix.android.views.holders.UserDetailsViewHolder;
import com.garralix.android.activities.UserProfileActivity;
import com.garralix.android.activities.UsersToFollowListActivity;
import com.garralix.android.views.lists.BaseRecyclerAdapter;
import com.garralix.android.views.lists.TabPagerAdapter;
import com.garralix.android.views.components.CommentView;
import com.garralix.android.fragments.CraftItemFragment;
import com.garralix.android.util.IntentLauncher;
import com.garralix.android.views.lists.TabPagerAdapter2;
import com.garralix.android.fragments.UserCraftItemsFragment;
import com.garralix.android.util.cache.CacheManager;
import androidx.viewpager.widget.ViewPager;
import com.garralix.android.views.lists.WaitingApprovalAdapter;
import com.google.android.material.tabs.TabLayout;
import com.lyft.android.scissors.CraftCropView;
import com.garralix.android.host.Host;
import com.garralix.android.util.CraftDataStore;
import com.garralix.android.util.FollowManager;
import com.garralix.android.util.SessionManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.google.firebase.messaging.RemoteMessage;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/** People and settings; admin, background and debug. */
@RunWith(RobolectricTestRunner.class)
public class PeopleJobsTest {
    /**
     * Counter shared by every test in the class; it is appended to generated user names and craft
     * titles so two of them never collide, even when the nanoTime part of a name repeats.
     */
    private static final AtomicInteger SEQ = new AtomicInteger();
    private String url;
    /**
     * Every activity controller opened through show, in opening order, so tearDown can pause, stop
     * and destroy each one.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    /**
     * Each test starts signed out, so it acts only as the accounts it signs in itself.
     */
    @Before
    public void setUp() throws Exception {
        url = Host.backend().url();
        SessionManager.getInstance().logout(null);
    }

    /**
     * Closes this test's screens, so their receivers hear no later test. As on a device's next start, the
     * session and its offline items (an editor saves its craft there as it closes) don't outlive them.
     */
    @After
    public void tearDown() {
        // Screens are torn down in the order they were opened; a screen that already finished
        // itself, such as the crop screen after confirming, throws a RuntimeException on these
        // calls, which is ignored.
        for (ActivityController<?> c : screens) {
            try {
                c.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already finished
            }
        }
        // Clearing the static singleton makes the next getInstance build a fresh SessionManager,
        // so no user or token leaks into the next test.
        ReflectionHelpers.setStaticField(SessionManager.class, "instance", null);
        // The offline item store is cleared too, so crafts that editors saved as they closed are
        // not seen by the next test.
        ReflectionHelpers.setStaticField(SessionManager.class, "offlineItems", null);
    }

    /**
     * The controller is registered before setup runs, so tearDown still destroys it if setup
     * throws; setup drives the activity through resume, and visible attaches its window so the
     * isShown checks in find and shows can pass.
     */
    private <A extends Activity> A show(Class<A> type, Intent intent) {
        ActivityController<A> c = Robolectric.buildActivity(type, intent);
        screens.add(c);
        return c.setup().visible().get();
    }

    // ------------------------------------------------------------------ helpers


    /** A fresh account: [0] the user, [1] the auth token object. */
    private JSONObject[] signUp(String prefix) throws Exception {
        // Builds a unique user name: for prefix "fan", nanoTime 12345678901234 and SEQ reaching 5,
        // the name is "fan678901234_5"; the e-mail, password and display name are all derived from
        // it.
        String name = prefix + System.nanoTime() % 1_000_000_000L + "_" + SEQ.incrementAndGet();
        // The sign-up call is made without a token; its "result" object holds both the new user
        // and its auth token object.
        JSONObject r = Host.call(null, "/api/user/signup-android.json", "username", name, "email", name + "@example.com",
                "password", "pw-" + name, "name", "User " + name).getJSONObject("result");
        // Every helper relies on this order: index 0 is the user record, index 1 the auth token
        // object.
        return new JSONObject[]{r.getJSONObject("user"), r.getJSONObject("authToken")};
    }

    /**
     * Same shape as signUp, for accounts that already exist on the backend, such as the seeded
     * ones.
     */
    private JSONObject[] login(String user, String password) throws Exception {
        JSONObject r = Host.call(null, "/api/user/login-android.json", "usernameOrEmail", user, "password", password).getJSONObject("result");
        return new JSONObject[]{r.getJSONObject("user"), r.getJSONObject("authToken")};
    }

    /** Signs the app in as this account, as LoginHelper does after a log-in. */
    private void signIn(JSONObject[] account) {
        SessionManager.getInstance().saveUserAndToken(account[0], account[1]);
    }

    /**
     * optString returns an empty string rather than throwing when the token object has no "token"
     * field.
     */
    private static String token(JSONObject[] account) {
        return account[1].optString("token");
    }

    private UserProfileActivity openProfile(JSONObject user) throws Exception {
        // The profile screen gets its user from the intent; tests pass full records, partial stubs
        // or edited copies to see what the screen loads by itself.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserProfileActivity.class);
        CraftDataStore.putUserInIntent(intent, user);
        // Asks the screen to open on its projects tab.
        intent.putExtra("tabToOpen", "projects");
        return show(UserProfileActivity.class, intent);
    }

    /**
     * Throws ClassCastException when the view with this id is not a TextView, and
     * NullPointerException when no view has it.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The rows the screen's list holds (its first RecyclerView with the app's adapter). */
    private static List<JSONObject> rows(Activity a) {
        // Takes the first shown RecyclerView in depth-first order; when that list uses another
        // adapter, an empty list is returned even if a later RecyclerView would match.
        RecyclerView rv = find(a.getWindow().getDecorView(), RecyclerView.class);
        if (rv == null || !(rv.getAdapter() instanceof BaseRecyclerAdapter)) return new ArrayList<>();
        List<JSONObject> items = ((BaseRecyclerAdapter) rv.getAdapter()).getItems();
        // The items are copied into a new list, so later changes to the adapter's list do not
        // change what the caller holds; a null item list reads as empty.
        return items == null ? new ArrayList<>() : new ArrayList<>(items);
    }

    /**
     * Compares with optString, so a row lacking the key reads as an empty string; null rows are
     * skipped, and value must not be null.
     */
    private static boolean hasRow(Activity a, String key, String value) {
        for (JSONObject row : rows(a)) {
            if (row != null && value.equals(row.optString(key))) return true;
        }
        return false;
    }

    /**
     * Depth-first, pre-order search that returns the first view of this type that is shown; since
     * isShown also requires every ancestor to be visible, nothing under a hidden view is ever
     * returned.
     */
    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v) && v.isShown()) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Starts the screen the app asked for last (it must be of this class). */
    private <A extends Activity> A startNext(Activity from, Class<A> type) {
        // Takes the most recently requested activity intent from the shadow's record, so two calls
        // in a row return two different requests; null means the app started nothing.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen started", next);
        // Compares class names because the intent only names its component.
        assertEquals(type.getName(), next.getComponent().getClassName());
        // Opens the screen with the very intent the app built, so its extras reach the new
        // activity unchanged.
        return show(type, next);
    }

    /**
     * Asks the backend for the users that followerId follows and scans them for userId; checked
     * exceptions become AssertionError so this can run inside the lambdas passed to Host.await.
     */
    private boolean follows(long followerId, long userId) {
        try {
            JSONArray list = Host.call(null, "/api/user/followings-by-type.json", "userId", followerId, "type", "user")
                    .getJSONObject("result").getJSONArray("list");
            for (int i = 0; i < list.length(); i++) {
                if (list.getJSONObject(i).optLong("id") == userId) return true;
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return false;
    }

    // ------------------------------------------------------------------ view a profile

    @Test
    public void viewProfileShowsLoadedUser() throws Exception {
        // Logs in a seeded account only to read its full record: its id here, and its avatar URL
        // for the preview check below.
        JSONObject[] ole = login("ole", "ole-pass");
        // A stub holding just id and username, so the name and location checked next can only come
        // from the profile screen's own load.
        JSONObject stub = new JSONObject().put("id", ole[0].getLong("id")).put("username", "ole");
        UserProfileActivity a = openProfile(stub);
        View root = a.getWindow().getDecorView();
        assertTrue(Host.await(() -> "Ole Berg".equals(text(root, R.id.text_view_user_name))));
        // Read once the name has arrived, since both fields come from the same loaded user.
        assertEquals("Bergen", text(root, R.id.text_view_user_location));

        // a tap on the picture shows it large
        tappable(a.findViewById(R.id.profile_picture)).performClick();
        // The preview screen must receive the loaded user's avatar URL in its IMAGE_URL extra.
        ImagePreviewActivity preview = startNext(a, ImagePreviewActivity.class);
        assertEquals(ole[0].getString("avatarUrl"), preview.getIntent().getStringExtra(ImagePreviewActivity.IMAGE_URL));
    }

    /** From a comment's author on a craft page of the feed: the profile opens on the projects that author published. */
    @Test
    public void commentAuthorsProfileOpensOnTheirProjects() throws Exception {
        // Starts from the launcher so the feed, the craft page and the comment all come from the
        // seeded backend data.
        HomeActivity home = homeFromLauncher();
        View craftPage = DiscoverJobsTest.openStoolFromFeed(home);
        // The first CommentView anywhere in the craft page's tree; get throws if the page holds
        // none.
        CommentView comment = (CommentView) views(craftPage).stream().filter(v -> v instanceof CommentView).findFirst().get();
        // the author's picture opens the profile with a shared-picture transition
        tappable(comment.getProfilePicture()).performClick();
        // The first profile is opened from the picture tap, which carries a shared-element
        // transition.
        assertOpensOnProjects(startNext(home, UserProfileActivity.class), "Ole Berg", "Cedar birdhouse");
        // a user opened by its type (a list row) has no transition, so the first render picks the tab
        IntentLauncher.openByType(DiscoverJobsTest.fragment(home, CraftItemFragment.class), comment.getCommentJsonObject().optJSONObject("user"));
        // The second profile is opened by type from the comment's user object, with no transition.
        assertOpensOnProjects(startNext(home, UserProfileActivity.class), "Ole Berg", "Cedar birdhouse");
    }

    /**
     * Shared check for both ways into a profile: the expected name is shown, the projects page
     * lists the craft, the projects tab's badge reads "1", and the pager stays on its first page.
     */
    private static void assertOpensOnProjects(UserProfileActivity profile, String name, String craft) throws Exception {
        // Ended first, because the tab choice on a transitioned profile waits for the transition
        // to end.
        endEnterTransition(profile);
        View root = profile.getWindow().getDecorView();
        assertTrue(Host.await(() -> name.equals(text(root, R.id.text_view_user_name))));
        ViewPager pager = root.findViewById(R.id.view_pager);
        TabLayout tabs = root.findViewById(R.id.tab_layout);
        assertTrue(Host.await(() -> {
            // Idles the main looper for 100 ms on each check, so posted work such as the pager
            // filling its page runs between checks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return shows(page(pager), craft);
        }));
        assertTrue(shows(tab(tabs, "projects").getCustomView(), "1"));
        assertEquals(0, pager.getCurrentItem());
    }

    /** Ends the shared-picture transition into the screen, as the device's transition framework does (Robolectric runs none). */
    private static void endEnterTransition(Activity a) throws Exception {
        // Transition's start and end methods are not public, so they are reached by reflection
        // with setAccessible; end follows start so listeners see a start before the end, as in a
        // real run.
        Transition transition = a.getWindow().getSharedElementEnterTransition();
        for (String step : new String[]{"start", "end"}) {
            Method m = Transition.class.getDeclaredMethod(step);
            m.setAccessible(true);
            m.invoke(transition);
        }
    }

    // ------------------------------------------------------------------ follow or unfollow

    @Test
    public void followAndUnfollowFromProfileHeader() throws Exception {
        // Two fresh accounts, so the follow counts begin at zero and no other test's follows
        // affect them.
        JSONObject[] me = signUp("fan"), star = signUp("star");
        signIn(me);
        // opened from an older list row: the tap waits for the profile's own load, which shows the server's count
        UserProfileActivity a = openProfile(new JSONObject(star[0].toString()).put("followersCount", 3));
        View root = a.getWindow().getDecorView();
        TextView follow = root.findViewById(R.id.btn_follow);
        long meId = me[0].getLong("id"), starId = star[0].getLong("id");
        // Waiting for "0" proves the header has replaced the stale 3 with the server's count
        // before the first tap.
        assertTrue(Host.await(() -> "0".equals(followersCount(root))));

        // The first tap follows; the wait needs both the button re-enabled and FollowManager's
        // local state set, then the backend and the header are checked.
        follow.performClick();
        assertTrue(Host.await(() -> follow.isEnabled() && FollowManager.isUserFollowed(starId)));
        assertTrue(follows(meId, starId));
        assertEquals("1", followersCount(root));

        // The second tap on the same button unfollows, and every check flips back.
        follow.performClick();
        assertTrue(Host.await(() -> follow.isEnabled() && !FollowManager.isUserFollowed(starId)));
        assertFalse(follows(meId, starId));
        assertEquals("0", followersCount(root));
    }

    @Test
    public void failedFollowRestoresButtonAndCount() throws Exception {
        // Signs in a fresh account so the follow tap is made by a real session.
        signIn(signUp("fan"));
        // a profile from an old list whose user is gone from the server
        JSONObject gone = new JSONObject().put("id", 987654321L).put("username", "gone").put("name", "Gone")
                .put("followersCount", 5);
        // The stub carries followersCount 5, the value the header is expected to show throughout.
        UserProfileActivity a = openProfile(gone);
        View root = a.getWindow().getDecorView();
        TextView follow = root.findViewById(R.id.btn_follow);
        assertTrue(Host.await(() -> "5".equals(followersCount(root))));
        // Kept to prove the button label is back to what it was after the failed request.
        CharSequence before = follow.getText();

        follow.performClick();
        // The button is re-enabled once the request has finished, so the checks that follow see
        // the final state: not followed locally, the same label, and the count back at 5.
        assertTrue(Host.await(() -> follow.isEnabled()));
        assertFalse(FollowManager.isUserFollowed(987654321L));
        assertEquals(before, follow.getText());
        assertEquals("5", followersCount(root));
    }

    /**
     * Relies on the header's counter order: child 0 opens reactions, child 1 followers and child 2
     * followings, as the counter tests below tap them; this reads child 1's title text.
     */
    private static String followersCount(View root) {
        ViewGroup counters = root.findViewById(R.id.top_tabs_container);
        return ((TextView) counters.getChildAt(1).findViewById(R.id.text_view_title)).getText().toString();
    }

    // ------------------------------------------------------------------ followers, followings, reactions, suggestions

    @Test
    public void profileCountersOpenFollowersFollowingsAndReactions() throws Exception {
        JSONObject[] fan = signUp("fan"), star = signUp("star");
        // The follow is made directly on the backend with the fan's token, so the star's profile
        // loads with one follower.
        Host.call(token(fan), "/api/secure/graph/follow/create.json", "subjectType", "user", "subjectId", star[0].getLong("id"));
        // A seeded account is used for the reactions counter; the test only asks that its
        // reactions list is not empty.
        JSONObject[] ole = login("ole", "ole-pass");
        UserProfileActivity a = openProfile(star[0]);
        ViewGroup counters = a.findViewById(R.id.top_tabs_container);
        assertTrue(Host.await(() -> "1".equals(followersCount(a.getWindow().getDecorView()))));

        // The tap goes to the counter's inner container, the view that opens the followers list.
        counters.getChildAt(1).findViewById(R.id.container).performClick();
        FragmentWrapperActivity followers = startNext(a, FragmentWrapperActivity.class);
        // The list screen fills asynchronously; the wait ends once a row carries the fan's
        // username.
        assertTrue(Host.await(() -> hasRow(followers, "username", fan[0].optString("username"))));

        UserProfileActivity fanProfile = openProfile(fan[0]);
        ViewGroup fanCounters = fanProfile.findViewById(R.id.top_tabs_container);
        // On the fan's own profile, child 2 is the followings counter, whose list must include the
        // star.
        fanCounters.getChildAt(2).findViewById(R.id.container).performClick();
        FragmentWrapperActivity followings = startNext(fanProfile, FragmentWrapperActivity.class);
        assertTrue(Host.await(() -> hasRow(followings, "username", star[0].optString("username"))));

        UserProfileActivity oleProfile = openProfile(ole[0]);
        ViewGroup oleCounters = oleProfile.findViewById(R.id.top_tabs_container);
        // Child 0 is the reactions counter.
        oleCounters.getChildAt(0).findViewById(R.id.container).performClick();
        FragmentWrapperActivity reactions = startNext(oleProfile, FragmentWrapperActivity.class);
        assertTrue(Host.await(() -> !rows(reactions).isEmpty()));
    }

    @Test
    public void followersListPagesThroughNextUrl() throws Exception {
        JSONObject[] star = signUp("star");
        // Twenty-one fresh fans each follow the star on the backend: one more than the first page
        // holds.
        for (int i = 0; i < 21; i++) {
            Host.call(token(signUp("fan")), "/api/secure/graph/follow/create.json", "subjectType", "user", "subjectId", star[0].getLong("id"));
        }
        UserProfileActivity profile = openProfile(star[0]);
        ViewGroup counters = profile.findViewById(R.id.top_tabs_container);
        assertTrue(Host.await(() -> "21".equals(followersCount(profile.getWindow().getDecorView()))));
        counters.getChildAt(1).findViewById(R.id.container).performClick();
        FragmentWrapperActivity followers = startNext(profile, FragmentWrapperActivity.class);
        // The first page holds 20 rows, leaving the 21st for the next page.
        assertTrue(Host.await(() -> rows(followers).size() == 20));

        RecyclerView list = find(followers.getWindow().getDecorView(), RecyclerView.class);
        // scrolling down to the end asks for the next page
        assertTrue(Host.await(() -> {
            // Each check scrolls 400 px further, so the last rows get bound and the list asks for
            // its next page; 20 plus the remaining 1 gives 21 rows.
            list.scrollBy(0, 400);
            return rows(followers).size() == 21;
        }));
        assertEquals(21, rows(followers).size());
    }

    /** A next page that comes back empty (a fan left meanwhile) ends the list: its loading row goes. */
    @Test
    public void followersListEndsOnAnEmptyNextPage() throws Exception {
        // fan ends up holding the last of the 21 fans created below; that is the one who unfollows
        // later.
        JSONObject[] star = signUp("star"), fan = null;
        for (int i = 0; i < 21; i++) {
            fan = signUp("fan");
            Host.call(token(fan), "/api/secure/graph/follow/create.json", "subjectType", "user", "subjectId", star[0].getLong("id"));
        }
        UserProfileActivity profile = openProfile(star[0]);
        assertTrue(Host.await(() -> "21".equals(followersCount(profile.getWindow().getDecorView()))));
        ((ViewGroup) profile.findViewById(R.id.top_tabs_container)).getChildAt(1).findViewById(R.id.container).performClick();
        FragmentWrapperActivity followers = startNext(profile, FragmentWrapperActivity.class);
        assertTrue(Host.await(() -> rows(followers).size() == 20));
        // Unfollows after the first page of 20 has loaded, so the server now has 20 followers and
        // the next page comes back empty.
        Host.call(token(fan), "/api/secure/graph/follow/delete.json", "subjectType", "user", "subjectId", star[0].getLong("id"));

        RecyclerView list = find(followers.getWindow().getDecorView(), RecyclerView.class);
        // scrolled down to the loading row, which asks for the next page
        assertTrue(Host.await(() -> {
            list.scrollBy(0, 400);
            return find(list, ProgressBar.class) != null;
        }));
        // The empty page must remove the loading row and add nothing, leaving exactly the 20 first
        // rows.
        assertTrue(Host.await(() -> find(list, ProgressBar.class) == null));
        assertEquals(20, rows(followers).size());
    }

    @Test
    public void suggestionsFromEmptyFollowingsFollowAnAuthor() throws Exception {
        // A brand-new account follows nobody, so its followings list shows its empty view.
        JSONObject[] me = signUp("new");
        signIn(me);
        UserProfileActivity profile = openProfile(me[0]);
        ViewGroup counters = profile.findViewById(R.id.top_tabs_container);
        // Child 2 of the header counters is followings.
        counters.getChildAt(2).findViewById(R.id.container).performClick();
        FragmentWrapperActivity followings = startNext(profile, FragmentWrapperActivity.class);
        // nobody followed yet: the empty view offers "find people"
        View findPeople = followings.findViewById(R.id.onboarding_profile_button);
        assertTrue(Host.await(() -> findPeople.isShown()));
        findPeople.performClick();
        UsersToFollowListActivity people = startNext(followings, UsersToFollowListActivity.class);
        // The suggestions must include the seeded account tapped below.
        assertTrue(Host.await(() -> hasRow(people, "username", "maria")));

        // Logs in the seeded account only to learn its id.
        long mariaId = login("maria", "maria-pass")[0].getLong("id");
        RecyclerView list = find(people.getWindow().getDecorView(), RecyclerView.class);
        int row = indexOf(rows(people), "username", "maria");
        // findViewHolderForAdapterPosition returns null for rows not bound yet, so the list
        // scrolls to the row and waits until a holder exists before the follow button is tapped.
        list.scrollToPosition(row);
        Host.await(() -> list.findViewHolderForAdapterPosition(row) != null);
        ((UserDetailsViewHolder) list.findViewHolderForAdapterPosition(row)).getFollowButton().performClick();
        // The follow must show both in FollowManager's local state and on the backend.
        assertTrue(Host.await(() -> FollowManager.isUserFollowed(mariaId)));
        long meId = me[0].getLong("id");
        assertTrue(Host.await(() -> follows(meId, mariaId)));
    }

    /**
     * Index of the first non-null row whose key equals value, or -1 when none does.
     */
    private static int indexOf(List<JSONObject> rows, String key, String value) {
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i) != null && value.equals(rows.get(i).optString(key))) return i;
        }
        return -1;
    }

    /** On the own profile tab: the followers list opens in the tab, and Back shows the profile with its header. */
    @Test
    public void ownProfileTabFollowersListClosesOnBack() throws Exception {
        // The fan follows this account before sign-in, so its followers list has one known row.
        JSONObject[] me = signUp("tab"), fan = signUp("fan");
        Host.call(token(fan), "/api/secure/graph/follow/create.json", "subjectType", "user", "subjectId", me[0].getLong("id"));
        signIn(me);
        HomeActivity home = profileTabFromLauncher();
        View root = home.getWindow().getDecorView();
        // The profile tab builds its header asynchronously; the counters must exist before they
        // are tapped.
        assertTrue(Host.await(() -> root.findViewById(R.id.top_tabs_container) != null));
        String fanName = fan[0].getString("name"), myName = me[0].getString("name");
        // True while the fan's display name is shown anywhere in the window, that is, while the
        // followers list is on screen.
        BooleanSupplier listed = () -> shows(root, fanName);
        // followers, then followings: each list opens in the tab, and Back shows the profile again
        for (int counter : new int[]{1, 2}) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));   // the profile's pager fills its pages meanwhile
            ((ViewGroup) root.findViewById(R.id.top_tabs_container)).getChildAt(counter).findViewById(R.id.container).performClick();
            if (counter == 1) assertTrue(Host.await(listed));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            // Back must close the list inside the tab; the wait needs the fan's name gone and the
            // own name back in the profile header.
            home.onBackPressed();
            assertTrue(Host.await(() -> !listed.getAsBoolean() && root.findViewById(R.id.text_view_user_name) != null
                    && myName.equals(text(root, R.id.text_view_user_name))));
        }
        TabLayout tabs = home.findViewById(R.id.tabs);
        // Back from the profile tab moves home to the feed tab, and a further Back finishes the
        // home screen.
        home.onBackPressed();
        assertEquals(TabPagerAdapter2.feedTab, tabs.getSelectedTabPosition());
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    /** The home screen as the launcher opens it. */
    private HomeActivity homeFromLauncher() {
        // The launcher entry, TopActivity with ACTION_MAIN, is expected to start HomeActivity,
        // which startNext then opens.
        DiscoverJobsTest.deviceProvidersStarted();
        return startNext(show(TopActivity.class, new Intent(Intent.ACTION_MAIN)), HomeActivity.class);
    }

    /** The home screen as the launcher opens it, on its profile tab. */
    private HomeActivity profileTabFromLauncher() {
        // Selects the profile tab by the index TabPagerAdapter2 defines for it.
        HomeActivity home = homeFromLauncher();
        ((TabLayout) home.findViewById(R.id.tabs)).getTabAt(TabPagerAdapter2.profileTab).select();
        return home;
    }

    /** On the own profile tab, crafts published from another device and no draft: each tab shows its own page. */
    @Test
    public void ownProfileTabsShowProjectsBookmarksAndPhotos() throws Exception {
        JSONObject[] me = signUp("maker");
        List<String> titles = new ArrayList<>();
        for (String title : new String[]{"Oak bench ", "Ash tray "}) {
            // title += appends the next SEQ value, and the full title is kept: "Oak bench " with
            // SEQ reaching 7 becomes "Oak bench 7".
            titles.add(title += SEQ.incrementAndGet());
            publishOnServer(me, title);
        }
        // Creates a board named "Shop jigs", which the bookmarks page is expected to list.
        Host.call(token(me), "/api/secure/collection/folder/create.json", "type", 2, "name", "Shop jigs");
        signIn(me);
        runApiService();   // sign-in's sync: the own crafts for offline use, the boards
        // Both published crafts must be cached before the profile tab opens.
        assertTrue(Host.await(() -> CacheManager.getInstance().getProjectCount() == 2));
        HomeActivity home = profileTabFromLauncher();
        View root = home.getWindow().getDecorView();
        assertTrue(Host.await(() -> root.findViewById(R.id.view_pager) != null));
        ViewPager pager = root.findViewById(R.id.view_pager);
        TabLayout tabs = root.findViewById(R.id.tab_layout);
        // True only when every published title is shown on the pager's current page.
        BooleanSupplier projectsListed = () -> titles.stream().allMatch(t -> shows(page(pager), t));
        assertTrue(Host.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The profile may start ApiService commands while loading; running them on each check
            // lets their results reach the page.
            runStartedServices();
            return projectsListed.getAsBoolean();
        }));
        // The projects tab is selected by default, and its badge reads the count of 2.
        assertEquals(tab(tabs, "projects"), tabs.getTabAt(tabs.getSelectedTabPosition()));
        assertTrue(shows(tab(tabs, "projects").getCustomView(), "2"));
        tab(tabs, "bookmarks").select();
        assertTrue(Host.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The bookmarks page shows the board, and the crafts are no longer visible.
            return shows(page(pager), "Shop jigs") && !projectsListed.getAsBoolean();
        }));
        tab(tabs, "photos").select();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The photos tab's page is a UserCraftItemsFragment, and the board is gone from view.
        assertTrue(((TabPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()) instanceof UserCraftItemsFragment);
        assertFalse(shows(page(pager), "Shop jigs"));
    }

    /** With the profile tab loaded: a first draft saved from "+" brings the drafts tab, publishing it takes the tab away; each tab opens its own page. */
    @Test
    public void firstDraftFromPlusBringsTheDraftsTabAndPublishingTakesItAway() throws Exception {
        JSONObject[] me = signUp("maker");
        // One craft published on the backend before sign-in, so the projects tab has a known row.
        publishOnServer(me, "Elm pot stand");
        signIn(me);
        runApiService();
        HomeActivity home = profileTabFromLauncher();
        assertTabOpens(home, "projects", UserCollectionsFragment.class, "Elm pot stand");
        ((TabLayout) home.findViewById(R.id.tabs)).getTabAt(TabPagerAdapter2.createTab).select();
        // Selecting the create tab starts the editor as a separate screen.
        NewEditorActivity editor = startNext(home, NewEditorActivity.class);
        assertTrue(Host.await(() -> editor.findViewById(R.id.tf_title) != null));
        ((EditText) editor.findViewById(R.id.tf_title)).setText("Birch tea box");
        // Gives the draft a material and a step before it is saved.
        CreateJobsTest.addMaterialAndStep(editor, "Birch board", "Glue the sides");
        editor.findViewById(R.id.toolbar_icon_save).performClick();
        // itemCount with false counts every craft of this author, so 2 means the published one
        // plus the new draft.
        assertTrue(Host.await(() -> itemCount(me, false) == 2));
        assertTrue(Host.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Four tabs means the drafts tab has been added next to projects, bookmarks and
            // photos.
            return ((TabLayout) home.findViewById(R.id.tab_layout)).getTabCount() == 4;
        }));
        assertTabOpens(home, "drafts", DraftsFragment.class, "Birch tea box");
        assertTabOpens(home, "projects", UserCollectionsFragment.class, "Elm pot stand");
        assertTabOpens(home, "bookmarks", FavoritesListFragment.class);
        assertTabOpens(home, "photos", UserCraftItemsFragment.class);

        // published from the editor, it leaves the drafts
        CreateJobsTest.pictureThroughCamera(editor, R.id.cover_photo_icons_container_touch_feedback, "stool.jpg");
        // Publishing needs a cover picture, added just before, and a confirmed dialog; the save
        // afterwards sends the craft.
        editor.findViewById(R.id.btn_publish).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        editor.findViewById(R.id.toolbar_icon_save).performClick();
        // Two published crafts on the backend means the draft has been published.
        assertTrue(Host.await(() -> itemCount(me, true) == 2));
        assertTrue(Host.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            runStartedServices();
            // Back to three tabs once the drafts tab is gone; the started services are run so the
            // profile refreshes.
            return ((TabLayout) home.findViewById(R.id.tab_layout)).getTabCount() == 3;
        }));
        // The published draft now appears under projects next to the earlier craft.
        assertTabOpens(home, "projects", UserCollectionsFragment.class, "Elm pot stand", "Birch tea box");
        assertTabOpens(home, "bookmarks", FavoritesListFragment.class);
    }

    /** With the profile tab loaded: the only draft, deleted from its page, takes the drafts tab away; each tab still opens its own page. */
    @Test
    public void deletingTheLastDraftKeepsEachTabOnItsPage() throws Exception {
        JSONObject[] me = signUp("maker");
        // One published craft plus one saved but unpublished, so after the sync the cache holds
        // exactly one draft.
        publishOnServer(me, "Birch bowl");
        Host.call(token(me), "/api/secure/item/save.json", "title", "Oak trivet", "vertical", "woodwork");
        signIn(me);
        runApiService();
        assertTrue(Host.await(() -> CacheManager.getInstance().getDraftCount() == 1));
        HomeActivity home = profileTabFromLauncher();
        assertTabOpens(home, "drafts", DraftsFragment.class, "Oak trivet");
        // Opens the draft's page from its row on the profile.
        CreateJobsTest.profileRow(home, "drafts", "Oak trivet").findViewById(R.id.touch_feedback_view).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Removes the craft through the screen's menu, then confirms the dialog.
        shadowOf(home).clickMenuItem(R.id.action_remove_item);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // One craft left on the backend, the published one.
        assertTrue(Host.await(() -> itemCount(me, false) == 1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // back on the profile, its next refresh runs
        assertTrue(Host.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            runStartedServices();
            // The tab layout may be rebuilt during the refresh, so it is looked up again on each
            // check until only three tabs remain.
            return home.findViewById(R.id.tab_layout) != null && ((TabLayout) home.findViewById(R.id.tab_layout)).getTabCount() == 3;
        }));
        assertTabOpens(home, "projects", UserCollectionsFragment.class, "Birch bowl");
        assertTabOpens(home, "bookmarks", FavoritesListFragment.class);
        assertTabOpens(home, "photos", UserCraftItemsFragment.class);
    }

    /** How many crafts the backend keeps of this author: all of them, or only the published ones. */
    private static int itemCount(JSONObject[] author, boolean published) {
        // Lists every craft the backend keeps for offline use; with published true only those
        // whose published field is above 0 are counted, so one published craft and one draft give
        // 1 for true and 2 for false.
        try {
            JSONArray items = Host.call(token(author), "/api/secure/item/list-for-offline.json").getJSONArray("result");
            int count = 0;
            for (int i = 0; i < items.length(); i++) {
                if (!published || items.getJSONObject(i).optLong("published") > 0) count++;
            }
            return count;
        } catch (Exception e) {
            // Wrapped in AssertionError so this helper can run inside Host.await lambdas.
            throw new AssertionError(e);
        }
    }

    private static void publishOnServer(JSONObject[] author, String title) throws Exception {
        // The save answer carries the new craft's id, which the publish call needs.
        JSONObject saved = Host.call(token(author), "/api/secure/item/save.json", "title", title, "vertical", "woodwork").getJSONObject("result");
        Host.call(token(author), "/api/secure/item/publish.json", "itemId", saved.getLong("id"));
    }

    /** A tap on the own profile's tab labelled label opens a page of this type, which lists these titles. */
    private static void assertTabOpens(HomeActivity home, String label, Class<? extends Fragment> type, String... titles) throws Exception {
        // The tab layout may not exist yet and the pager needs time to fill its pages, so the test
        // waits for one and then idles 2 s.
        assertTrue(Host.await(() -> home.findViewById(R.id.tab_layout) != null));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        tab(home.findViewById(R.id.tab_layout), label).select();
        // The label is the assertion message, so a failure names the tab; the check needs both the
        // page type and every title shown on that page.
        assertTrue(label, Host.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            runStartedServices();
            Fragment page = shownPage(home);
            return type.isInstance(page) && Arrays.stream(titles).allMatch(t -> shows(page.getView(), t));
        }));
    }

    /** The page the own profile's pager shows at its current item, found by the name its adapter gives that item. */
    private static Fragment shownPage(HomeActivity home) {
        // Matches the tag FragmentPagerAdapter gives the fragments it attaches, built from the
        // pager's id and the adapter's item id, so the lookup in the tabs fragment's child manager
        // finds the page that is actually attached.
        ViewPager pager = home.findViewById(R.id.view_pager);
        return DiscoverJobsTest.fragment(home, HomeTabsFragment.class).getChildFragmentManager().findFragmentByTag(
                "android:switcher:" + pager.getId() + ":" + ((TabPagerAdapter) pager.getAdapter()).getItemId(pager.getCurrentItem()));
    }

    /** The profile pager's shown page. */
    private static View page(ViewPager pager) {
        // Before the pager has an adapter, the pager itself is returned, so shows searches an
        // empty pager and finds nothing.
        return pager.getAdapter() == null ? pager : ((TabPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getView();
    }

    /** The profile's tab labelled label. */
    private static TabLayout.Tab tab(TabLayout tabs, String label) {
        // Matches a tab by the exact text shown in its custom view; throws AssertionError when no
        // tab shows the label.
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if (shows(tabs.getTabAt(i).getCustomView(), label)) return tabs.getTabAt(i);
        }
        throw new AssertionError("no tab " + label);
    }

    /** Whether a shown view under root has this text. */
    private static boolean shows(View root, String text) {
        // Searches root and every view under it for a shown TextView whose whole text equals text;
        // partial matches do not count.
        return views(root).stream().anyMatch(v -> v.isShown() && v instanceof TextView && text.equals(((TextView) v).getText().toString()));
    }

    // ------------------------------------------------------------------ edit profile and photos

    @Test
    public void editProfileSavesFieldsAndShowsThem() throws Exception {
        JSONObject[] me = signUp("edit");
        signIn(me);
        UserProfileActivity a = openProfile(me[0]);
        View root = a.getWindow().getDecorView();
        // Waits for the loaded name, so the edit screen opens with the user's current data.
        assertTrue(Host.await(() -> me[0].optString("name").equals(text(root, R.id.text_view_user_name))));
        a.findViewById(R.id.btn_edit_profile).performClick();
        // The edit fields appear asynchronously; the await's result is not checked, and the casts
        // below fail if the fields never appear.
        Host.await(() -> a.findViewById(R.id.edit_text_name) != null);
        ((TextView) a.findViewById(R.id.edit_text_name)).setText("Kari Nordmann");
        ((TextView) a.findViewById(R.id.edit_text_location)).setText("Tromsø");
        // The right toolbar icon saves the edited fields.
        a.findViewById(R.id.toolbar_icon_right).performClick();

        // The saved name must reach the session's user and the backend's stored profile, name and
        // location alike.
        assertTrue(Host.await(() -> "Kari Nordmann".equals(SessionManager.getInstance().getUser().optString("name"))));
        JSONObject stored = Host.call(null, "/api/user/profile/get.json", "id", me[0].getLong("id")).getJSONObject("result");
        assertEquals("Kari Nordmann", stored.getString("name"));
        assertEquals("Tromsø", stored.getString("location"));
        // back on the profile, which shows the saved user
        assertTrue(Host.await(() -> a.findViewById(R.id.text_view_user_name) != null
                && "Kari Nordmann".equals(text(a.getWindow().getDecorView(), R.id.text_view_user_name))));
    }

    @Test
    public void savingWithExpiredSessionShowsErrorAndLogsOut() throws Exception {
        JSONObject[] me = signUp("late");
        // The session gets a made-up token the backend does not know, so the save request is
        // rejected for authentication.
        signIn(new JSONObject[]{me[0], new JSONObject().put("token", "expired-" + me[0].optString("username"))});
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserProfileEditActivity.class);
        CraftDataStore.putUserInIntent(intent, me[0]);
        UserProfileEditActivity a = show(UserProfileEditActivity.class, intent);
        ((TextView) a.findViewById(R.id.edit_text_name)).setText("Nobody");
        a.findViewById(R.id.toolbar_icon_right).performClick();

        // The rejection must show the expiry toast and end the session, while the backend keeps
        // the old name.
        assertTrue(Host.await(() -> ShadowToast.showedToast("Your session has expired. Please, log in again.")));
        assertFalse(SessionManager.getInstance().isLoggedIn());
        JSONObject stored = Host.call(null, "/api/user/profile/get.json", "id", me[0].getLong("id")).getJSONObject("result");
        assertEquals(me[0].getString("name"), stored.getString("name"));
    }

    @Test
    public void newAvatarFromGalleryIsCroppedAndUploaded() throws Exception {
        JSONObject[] me = signUp("photo");
        signIn(me);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserProfileEditActivity.class);
        CraftDataStore.putUserInIntent(intent, me[0]);
        UserProfileEditActivity a = show(UserProfileEditActivity.class, intent);
        // "new avatar": camera or gallery; the square crop is written back over the picked picture
        Bitmap cropped = BitmapFactory.decodeFile(newPicture(a, R.id.profile_picture, "stool.jpg").getPath());
        // The crop written back over the picked file is square.
        assertEquals(cropped.getWidth(), cropped.getHeight());
        // The upload finishes once the session user has a non-empty avatar URL, which the backend
        // then stores too.
        assertTrue(Host.await(() -> !SessionManager.getInstance().getUser().optString("avatarUrl").isEmpty()));
        String avatar = SessionManager.getInstance().getUser().optString("avatarUrl");
        long id = me[0].getLong("id");
        assertEquals(avatar, profile(id).optString("avatarUrl"));

        // a new background, once stored and answered to the app, leaves the avatar as it is
        newPicture(a, R.id.background_image, "my-stool.jpg");
        // Waits until the backend has stored a background and ApiCall's executor has no running
        // tasks, then idles the main looper so the app's callbacks for the answer run before the
        // checks.
        assertTrue(Host.await(() -> profile(id).has("backgroundMedia")
                && ((ThreadPoolExecutor) ApiCall.getExecutor(null)).getActiveCount() == 0));
        shadowOf(Looper.getMainLooper()).idle();
        // The background's URL differs from the avatar's, and the avatar stays the same on the
        // backend and in the session.
        assertNotEquals(avatar, profile(id).getJSONObject("backgroundMedia").getString("url"));
        assertEquals(avatar, profile(id).optString("avatarUrl"));
        assertEquals(avatar, SessionManager.getInstance().getUser().optString("avatarUrl"));
        // and the edit screen's avatar still shows a square picture, not the wide background
        Drawable shown = find(a.findViewById(R.id.profile_picture), ImageView.class).getDrawable();
        // The first ImageView under the edit screen's picture must still hold a square drawable.
        assertEquals(shown.getIntrinsicWidth(), shown.getIntrinsicHeight());
    }

    /** The user's profile as the backend stores it. */
    private static JSONObject profile(long id) {
        try {
            return Host.call(null, "/api/user/profile/get.json", "id", id).getJSONObject("result");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Taps the picture with this id, takes the gallery in its dialog, hands in seed's picture at
     * the system picker's result and confirms it on the crop screen; returns the cropped picture.
     */
    private File newPicture(UserProfileEditActivity a, int id, String seed) throws Exception {
        // Taps the view that carries the click listener, which may be a feedback layer over the
        // picture.
        tappable(a.findViewById(id)).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        // The gallery pick is requested for a result; its intent is needed to deliver the answer
        // back.
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), seed);
        // Copies the seed picture from the backend stub's files into the cache dir, replacing an
        // older copy, so the app reads a real file.
        Files.copy(Paths.get("stubs/backend/seed", seed), picked.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // Answers the pick with RESULT_OK and the file's URI and JPEG type, as the system picker
        // would.
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setDataAndType(Uri.fromFile(picked), "image/jpeg"));
        ShadowActivity.IntentForResult crop = shadowOf(a).getNextStartedActivityForResult();
        // The pick result must lead straight to the crop screen.
        assertEquals(ImageCropActivity.class.getName(), crop.intent.getComponent().getClassName());
        ImageCropActivity cropper = show(ImageCropActivity.class, crop.intent);
        CraftCropView cropView = cropper.findViewById(R.id.crop_view);
        // The crop view loads its bitmap asynchronously; confirming before it loads would have
        // nothing to crop.
        assertTrue(Host.await(() -> cropView.getImageBitmap() != null));
        cropper.findViewById(R.id.confirm_icon).performClick();
        assertTrue(Host.await(cropper::isFinishing));
        // Hands the cropper's result code and intent back to the edit screen, which then uploads
        // the picture.
        shadowOf(a).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        // The crop intent's data URI names the file the crop was written to.
        return new File(crop.intent.getData().getPath());
    }

    // ------------------------------------------------------------------ e-mail subscriptions

    @Test
    public void emailSubscriptionSwitchesDigestAndTurnsRepliesOff() throws Exception {
        JSONObject[] me = signUp("mail");
        signIn(me);
        ContentSettingsActivity a = show(ContentSettingsActivity.class, new Intent(RuntimeEnvironment.getApplication(), ContentSettingsActivity.class));
        ViewGroup content = a.findViewById(R.id.content_layout);
        // Four rows means the subscription settings have loaded.
        assertTrue(Host.await(() -> content.getChildCount() == 4));
        // row 0: the digest group (Off, Weekly, Daily), weekly on by default
        segment(content, 0, 2).performClick();
        // Option 2 of the digest row is Daily; choosing it turns daily on and weekly off on the
        // backend.
        assertTrue(Host.await(() -> emailEnabled(me, "digest_daily")));
        assertFalse(emailEnabled(me, "digest_weekly"));
        // row 1: replies (Off, On), on by default
        segment(content, 1, 0).performClick();
        // Option 0 of the replies row is Off.
        assertTrue(Host.await(() -> !emailEnabled(me, "replies")));
    }

    /**
     * Collects the TextViews under the row's segment view in depth-first order, so option indexes
     * follow their layout order; an index past the last option throws.
     */
    private static View segment(ViewGroup content, int row, int option) {
        SegmentView segments = content.getChildAt(row).findViewById(R.id.segment_view);
        List<TextView> buttons = new ArrayList<>();
        for (View v : views(segments)) {
            if (v instanceof TextView) buttons.add((TextView) v);
        }
        return buttons.get(option);
    }

    /**
     * Finds the subscription row whose definition type equals type and returns its enabled status;
     * throws AssertionError when no row has that type.
     */
    private boolean emailEnabled(JSONObject[] account, String type) {
        try {
            JSONArray rows = Host.call(token(account), "/api/email/content/subscriptions.json").getJSONArray("result");
            for (int i = 0; i < rows.length(); i++) {
                if (type.equals(rows.getJSONObject(i).getJSONObject("definition").getString("type"))) {
                    return rows.getJSONObject(i).getJSONObject("status").getBoolean("enabled");
                }
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("no e-mail type " + type);
    }

    // ------------------------------------------------------------------ notifications

    @Test
    public void notificationListShowsNewFollowerAndTapMarksItRead() throws Exception {
        JSONObject[] fan = signUp("fan"), star = signUp("star");
        // The fan's follow on the backend creates a notification for the star.
        Host.call(token(fan), "/api/secure/graph/follow/create.json", "subjectType", "user", "subjectId", star[0].getLong("id"));
        // The collapse key this follow's row carries, for example "follower_id_42" for a fan with
        // id 42.
        String key = "follower_id_" + fan[0].getLong("id");
        signIn(star);
        UserProfileActivity profile = openProfile(star[0]);
        // A condition that never holds makes Host.await spend its whole wait, giving the profile's
        // loads time before the bell is tapped; the result is ignored.
        Host.await(() -> false);
        profile.findViewById(R.id.btn_notifications).performClick();
        NotificationListActivity list = startNext(profile, NotificationListActivity.class);
        assertTrue(Host.await(() -> hasRow(list, "collapseKey", key)));

        RecyclerView rv = find(list.getWindow().getDecorView(), RecyclerView.class);
        int row = indexOf(rows(list), "collapseKey", key);
        // The row must be bound before its holder exists; its click marks the notification read.
        Host.await(() -> rv.findViewHolderForAdapterPosition(row) != null);
        rv.findViewHolderForAdapterPosition(row).itemView.performClick();
        // No unread notifications remain on the backend.
        assertTrue(Host.await(() -> unreadNotifications(star) == 0));
        // the tap opens the follower's profile
        Intent next = shadowOf(list).getNextStartedActivity();
        // The tap also opens the follower's profile.
        assertNotNull(next);
        assertEquals(UserProfileActivity.class.getName(), next.getComponent().getClassName());
    }

    /** On the own profile tab: the bell and messages badges show the unread counts, and each goes when its list is opened. */
    @Test
    public void ownProfileBadgesShowUnreadCountsUntilRead() throws Exception {
        JSONObject[] me = signUp("badge"), friend = signUp("pm");
        for (int i = 0; i < 2; i++) {
            // Two fresh accounts each follow this one, giving two unread notifications.
            Host.call(token(signUp("fan")), "/api/secure/graph/follow/create.json", "subjectType", "user", "subjectId", me[0].getLong("id"));
        }
        // Gets the private thread between the friend and this account, then posts one message into
        // it.
        long thread = Host.call(token(friend), "/api/secure/forum/thread/private/get.json", "userId", me[0].getLong("id")).getJSONObject("result").getLong("id");
        Host.call(token(friend), "/api/secure/forum/thread/comment/create.json", "threadId", thread, "message", "Hello");
        signIn(me);
        HomeActivity home = profileTabFromLauncher();
        View root = home.getWindow().getDecorView();
        // The unread count is read from the backend before the screen opens, and the bell badge
        // must show exactly that number.
        String unread = String.valueOf(unreadNotifications(me));   // the follows and the message
        assertTrue(Host.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The bell and messages buttons may not exist yet, so their lookups come first; the
            // messages badge must read "1".
            return root.findViewById(R.id.btn_notifications) != null && shows(root.findViewById(R.id.btn_notifications), unread)
                    && shows(root.findViewById(R.id.btn_private_messages), "1");
        }));
        // each list opens in the tab; Back shows the profile with that badge gone
        for (int[] list : new int[][]{{R.id.btn_notifications, R.id.btn_notifications_text_view_badge},
                {R.id.btn_private_messages, R.id.btn_private_messages_text_view_badge}}) {
            // Each pair is a button and its badge; after opening the list, Back must show the
            // button again with its badge hidden.
            root.findViewById(list[0]).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            home.onBackPressed();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            assertTrue(root.findViewById(list[0]).isShown());
            assertFalse(root.findViewById(list[1]).isShown());
        }
    }

    /**
     * The unread count as the backend reports it in the signed-in user's private record.
     */
    private int unreadNotifications(JSONObject[] account) {
        try {
            return Host.call(token(account), "/api/secure/user/get-private.json").getJSONObject("result").getInt("unreadNotificationCount");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void pushMessageIsShownAsNotification() throws Exception {
        // A real service instance built by Robolectric; onMessageReceived is called directly, as
        // the messaging library would.
        CraftGcmListenerService service = Robolectric.buildService(CraftGcmListenerService.class).create().get();
        Map<String, String> data = new HashMap<>();
        data.put("ck", "follower_id_7");
        data.put("notificationType", "follow");
        // The notification title and body travel as a JSON string inside the data map.
        data.put("notification", new JSONObject().put("title", "Ole Berg").put("body", "started following you").toString());
        service.onMessageReceived(new RemoteMessage.Builder("app@fcm").setData(data).build());
        // Waits for at least one posted notification; the loop below picks the one with this body
        // text.
        Host.await(() -> !shadowOf(notificationManager()).getAllNotifications().isEmpty());

        Notification shown = null;
        for (Notification n : shadowOf(notificationManager()).getAllNotifications()) {
            // If several match, the last one wins.
            if ("started following you".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))) shown = n;
        }
        assertNotNull(shown);
        assertEquals("Ole Berg", String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TITLE)));
    }

    private static NotificationManager notificationManager() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    // ------------------------------------------------------------------ admin review

    @Test
    public void adminDeletesAnyItemButOthersCannot() throws Exception {
        // A fresh author saves a craft that the two seeded accounts then try to delete.
        JSONObject[] author = signUp("author");
        JSONObject item = Host.call(token(author), "/api/secure/item/save.json", "title", "Pine bench " + SEQ.incrementAndGet())
                .getJSONObject("result");
        // The save answer may nest the craft under "item" or be the craft itself; both shapes are
        // read.
        long id = item.has("item") ? item.getJSONObject("item").getLong("id") : item.getLong("id");
        // Only the id is sent for the deletion.
        JSONObject toDelete = new JSONObject().put("id", id);

        signIn(login("ole", "ole-pass"));
        Failure[] refused = new Failure[1];
        // The first seeded account's deletion must fail with HTTP 403, reported through onFailure.
        CraftItemUtils2.deleteItem(RuntimeEnvironment.getApplication(), toDelete, callback(refused, null));
        assertTrue(Host.await(() -> refused[0] != null));
        assertEquals(403, refused[0].code);

        // Logs out before switching to the second seeded account.
        SessionManager.getInstance().logout(null);
        signIn(login("maria", "maria-pass"));
        boolean[] deleted = new boolean[1];
        CraftItemUtils2.deleteItem(RuntimeEnvironment.getApplication(), toDelete, callback(null, deleted));
        // The second account's deletion must finish, after which a fetch of the craft no longer
        // succeeds.
        assertTrue(Host.await(() -> deleted[0]));
        JSONObject gone = Host.call(null, "/api/item/get.json", "id", id);
        // optBoolean defaults to true, so an answer without a success field fails this check.
        assertFalse(gone.optBoolean("success", true));
    }

    @Test
    public void adminSeesPublishedItemsWaitingForApproval() throws Exception {
        JSONObject[] author = signUp("author");
        String title = "Ash stool " + SEQ.incrementAndGet();
        // Saved and published, so the craft joins what the waiting-approval list offers.
        JSONObject saved = Host.call(token(author), "/api/secure/item/save.json", "title", title).getJSONObject("result");
        Host.call(token(author), "/api/secure/item/publish.json", "itemId", saved.getLong("id"));

        JSONObject[] maria = login("maria", "maria-pass");
        signIn(maria);
        UserProfileActivity a = openProfile(maria[0]);
        TabLayout tabs = a.findViewById(R.id.tab_layout);
        assertTrue(Host.await(() -> tabs.getTabCount() > 0));
        // The last tab of this account's profile is the waiting-approval tab.
        TabLayout.Tab waiting = tabs.getTabAt(tabs.getTabCount() - 1);
        waiting.select();
        // The list fills asynchronously; the wait ends once a row has this title.
        assertTrue(Host.await(() -> waitingRows(a).stream().anyMatch(item -> title.equals(item.optString("title")))));
        Host.call(token(author), "/api/item/delete.json", "id", saved.getLong("id"));   // keep the shared feed as seeded
    }

    /** From the launcher: the profile's waiting-approval tab, a member's craft, its page's pencil, the Edit page's menu. */
    @Test
    public void adminApprovesAndPicksFromEditorMenu() throws Exception {
        JSONObject[] author = signUp("author");
        String title = "Oak bowl " + SEQ.incrementAndGet();
        JSONObject saved = Host.call(token(author), "/api/secure/item/save.json", "title", title, "vertical", "woodwork").getJSONObject("result");
        long id = saved.getLong("id");
        // Published, so the craft waits for approval.
        Host.call(token(author), "/api/secure/item/publish.json", "itemId", id);

        signIn(login("maria", "maria-pass"));
        // Walks from the profile's waiting-approval tab to the craft's editor.
        var pages = CreateJobsTest.pencilFromProfile("waiting approval", title);
        CreateJobsTest.authorsPage(pages, 1, com.garralix.android.fragments.EditorFragment.class);
        View menu = CreateJobsTest.toolbarButton(pages, R.id.toolbar_icon_menu);
        CreateJobsTest.chooseFromMenu(menu, R.id.action_approved);
        // Approving sets the craft's approved field on the backend; featuring then sets
        // lastStaffPick.
        assertTrue(Host.await(() -> item(id).optLong("approved", 0) > 0));
        CreateJobsTest.chooseFromMenu(menu, R.id.action_featured);
        assertTrue(Host.await(() -> item(id).optLong("lastStaffPick", 0) > 0));
        Host.call(token(author), "/api/item/delete.json", "id", id);   // keep the shared feed as seeded
    }

    /**
     * Logs in again on every call to get a token for the second seeded account; errors become
     * AssertionError so this can run inside Host.await lambdas.
     */
    private JSONObject item(long id) {
        try {
            return Host.call(token(login("maria", "maria-pass")), "/api/item/get.json", "id", id).getJSONObject("result");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Unlike rows, this takes the first RecyclerView with the waiting-approval adapter anywhere in
     * the window, whether or not it is shown.
     */
    private static List<JSONObject> waitingRows(Activity a) {
        for (View v : views(a.getWindow().getDecorView())) {
            if (v instanceof RecyclerView && ((RecyclerView) v).getAdapter() instanceof WaitingApprovalAdapter) {
                List<JSONObject> items = ((WaitingApprovalAdapter) ((RecyclerView) v).getAdapter()).getItems();
                return items == null ? new ArrayList<>() : new ArrayList<>(items);
            }
        }
        return new ArrayList<>();
    }

    /**
     * Reports through one-element arrays, since the anonymous class can only capture effectively
     * final references; either array may be null to ignore that outcome.
     */
    private static CraftItemUtils2.Callback callback(Failure[] failure, boolean[] done) {
        return new CraftItemUtils2.Callback() {
            @Override
            public void onFinished(boolean deleted, ApiResponse response) {
                // The done flag is set for any finish, whatever the deleted argument says.
                if (done != null) done[0] = true;
            }

            @Override
            public void onFailure(ApiResponse response, Failure error) {
                if (failure != null) failure[0] = error;
            }
        };
    }

    // ------------------------------------------------------------------ background sync

    @Test
    public void initialSyncLoadsFollowings() throws Exception {
        JSONObject[] me = signUp("sync"), star = signUp("star");
        // The follow exists on the backend before sign-in, so only the sync can bring it into
        // FollowManager.
        Host.call(token(me), "/api/secure/graph/follow/create.json", "subjectType", "user", "subjectId", star[0].getLong("id"));
        signIn(me);
        runApiService();
        long starId = star[0].getLong("id");
        assertTrue(Host.await(() -> FollowManager.isUserFollowed(starId)));

    }

    /**
     * Clears ApiService's sync flags, asks it to initialize, checks that a service start was
     * recorded, then runs it; Robolectric only records started services.
     */
    private static void runApiService() {
        ApiService.resetSyncFlags();
        ApiService.startInitialize(RuntimeEnvironment.getApplication());
        assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
        runStartedServices();
    }

    /** Runs the ApiService commands the app has started, as the device would. */
    static void runStartedServices() {
        // Drains the recorded starts: getNextStartedService removes each one it returns, and the
        // queue is read again after each command, so services started by a command also run.
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (ApiService.class.getName().equals(started.getComponent().getClassName())) {
                // Each ApiService start gets a fresh service instance whose startCommand receives
                // the recorded intent; starts of other services are dropped.
                Robolectric.buildService(ApiService.class, started).create().startCommand(0, 1);
            }
        }
    }

    /** The view a tap on v reaches (a picture view takes taps on its feedback layer). */
    private static View tappable(View v) {
        // The first view in pre-order, v included, that has a click listener; v itself when none
        // has.
        for (View child : views(v)) {
            if (child.hasOnClickListeners()) return child;
        }
        return v;
    }

    /**
     * Pre-order list of v and every view under it, hidden views included.
     */
    static List<View> views(View v) {
        List<View> out = new ArrayList<>();
        out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(views(((ViewGroup) v).getChildAt(i)));
        }
        return out;
    }
}
