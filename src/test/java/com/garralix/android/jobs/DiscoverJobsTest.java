/*
 * Robolectric tests that drive the app's discovery screens against a running backend: the home
 * feed and its see-all list, search, people search, Explore topics, craft pages, the video player,
 * links, reactions, sharing and hand-offs to other vertical apps. Each test builds the screen it
 * needs, or builds a plain Activity and calls a static launcher on it, then takes the recorded
 * intent with nextStarted and opens the target itself with open. The view helpers walk only
 * visible views, and await advances the main looper in 50 ms steps between checks. setUp clears
 * the broadcast manager singleton, starts the Facebook SDK and signs out, so every test starts
 * signed out. Tests that need an account call signUpAndIn, and they check stored state by calling
 * the backend directly with the returned token.
 */
package com.garralix.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import com.facebook.FacebookSdk;
import com.garralix.android.R;
import com.garralix.android.activities.AttachmentPreviewActivity;
import com.garralix.android.activities.BottomPopupActivity;
import com.garralix.android.activities.CraftItemListActivity;
import com.garralix.android.activities.CraftItemTabActivity;
import com.garralix.android.activities.FindFriendsActivity;
import com.garralix.android.activities.HomeActivity;
import com.garralix.android.activities.OnboardingSignupActivity;
import com.garralix.android.activities.CraftItemActivity;
import com.garralix.android.activities.SearchResultsActivity;
import com.garralix.android.activities.TopActivity;
import com.garralix.android.activities.UserProfileActivity;
import com.garralix.android.activities.VideoPlayerActivity;
import com.garralix.android.common.i18n.LocaleInfo;
import com.garralix.android.emojicon.model.EmojiItem;
import com.garralix.android.fragments.CraftItemFragment;
import com.garralix.android.fragments.ExploreFragment;
import com.garralix.android.fragments.HomeFragment;
import com.garralix.android.fragments.SearchResultsFragment;
import com.garralix.android.host.Host;
import com.garralix.android.util.IntentLauncher;
import com.garralix.android.util.LinkUtils;
import com.garralix.android.util.LoadingOverlay;
import com.garralix.android.util.SessionManager;
import com.garralix.android.views.lists.TabPagerAdapter2;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Discover and consume. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DiscoverJobsTest {
    /**
     * Counter added to each generated username, so two sign-ups whose time-based parts collide
     * still get different names. It is static, so it keeps counting across tests in the same JVM.
     */
    private static final AtomicInteger SEQ = new AtomicInteger();
    /**
     * Backend base URL, read again in each setUp. The video and link tests build from it the
     * addresses the app must fetch.
     */
    private String url;

    @Before
    public void setUp() throws Exception {
        url = Host.backend().url();
        // as in a new process, the receivers of earlier tests' screens are gone
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // The SDK setup runs before logout, so the logout happens with the SDK already started.
        deviceProvidersStarted();
        // Every test begins signed out. The signed-out reaction test depends on this, and the
        // tests that need a user call signUpAndIn afterwards.
        SessionManager.getInstance().logout(null);
    }

    /**
     * Package-private and static, so other tests in this package can prepare the same environment.
     */
    static void deviceProvidersStarted() {
        // on a device Facebook's init provider (from its manifest, not merged here) has run by now
        FacebookSdk.setApplicationId(RuntimeEnvironment.getApplication().getString(R.string.facebook_app_id));
        // sdkInitialize comes after setApplicationId, so the SDK starts with the app's id already
        // set.
        FacebookSdk.sdkInitialize(RuntimeEnvironment.getApplication());
        // no Google ad-id service here to bind to (the Facebook SDK asks it for the device id)
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
    }

    // ------------------------------------------------------------------ helpers


    /** A fresh account, signed in to the app as LoginHelper does; returns its token. */
    private String signUpAndIn() throws Exception {
        // The nanoTime remainder keeps the suffix to at most nine digits. For example,
        // 12_345_678_901_234 ns with SEQ at 3 gives "disc678901234_3". The email and password are
        // derived from the same name, so they are unique too.
        String name = "disc" + System.nanoTime() % 1_000_000_000L + "_" + SEQ.incrementAndGet();
        // The signup answer's result holds a user object and an authToken object. If either is
        // missing, getJSONObject throws a JSONException, which fails the calling test.
        JSONObject r = Host.call(null, "/api/user/signup-android.json", "username", name, "email", name + "@example.com",
                "password", "pw-" + name, "name", "User " + name).getJSONObject("result");
        // Stores the user and token in the app's session, so the screens the test opens act as
        // this user.
        SessionManager.getInstance().saveUserAndToken(r.getJSONObject("user"), r.getJSONObject("authToken"));
        // The raw token lets the test query the backend as this user, for follows and reactions,
        // without going through the UI.
        return r.getJSONObject("authToken").getString("token");
    }

    /** The seed item whose title is this, as /api/search/query.json gives it. */
    private JSONObject item(String title) throws Exception {
        // Searches for the title itself, then picks the first result whose title matches exactly,
        // including case.
        JSONArray list = Host.call(null, "/api/search/query.json", "q", title).getJSONObject("result").getJSONArray("list");
        for (int i = 0; i < list.length(); i++) {
            // optString gives an empty string for rows without a title, so such rows never match a
            // real title.
            if (title.equals(list.getJSONObject(i).optString("title"))) return list.getJSONObject(i);
        }
        // The message lists what the search did return, to show why the seed item was not found.
        throw new AssertionError("no item " + title + " in " + list);
    }

    /**
     * Adds texts depth-first in view order. An INVISIBLE or GONE view is skipped together with all
     * of its children, so only text a user could see is collected. Buttons are TextViews, so their
     * labels are included.
     */
    private static void texts(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        }
    }

    /** The texts the screen shows now. */
    private static List<String> texts(Activity a) {
        // Starts from the activity's decor view. A dialog has its own window, so dialog texts are
        // not in this list.
        List<String> out = new ArrayList<>();
        texts(a.getWindow().getDecorView(), out);
        return out;
    }

    /** Runs the main looper (and its clock, for frames and posted work) until done holds. */
    private static boolean await(BooleanSupplier done) throws InterruptedException {
        // The looper is idled before each check, so frame callbacks, animations and posted work
        // get 50 ms of clock time between checks. The caller passes the boolean to assertTrue, so
        // false means the condition never held.
        return Host.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return done.getAsBoolean();
        });
    }

    /**
     * Matches one TextView's whole text exactly, not a substring of it.
     */
    private static boolean shows(Activity a, String text) throws InterruptedException {
        return await(() -> texts(a).contains(text));
    }

    /**
     * Looks at the activity's own record first, then the application's, which also records starts
     * made through the application context. Each getNextStartedActivity takes the intent off its
     * queue, so a second call returns the next start or null.
     */
    private static Intent nextStarted(Activity a) {
        Intent next = shadowOf(a).getNextStartedActivity();
        if (next == null) next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return next;
    }

    /**
     * Depth-first, and the first match wins, including the root view itself. A null or hidden view
     * ends its branch, so a match under a hidden parent is never returned.
     */
    private static View find(View v, Predicate<View> match) {
        if (v == null || v.getVisibility() != View.VISIBLE) return null;
        if (match.test(v)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), match);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Exact, case-sensitive comparison of the whole text.
     */
    private static Predicate<View> text(String t) {
        return v -> v instanceof TextView && t.equals(((TextView) v).getText().toString());
    }

    /** The list row (a direct child of the list) that shows this text, or null. */
    private static View row(RecyclerView list, String t) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (find(list.getChildAt(i), text(t)) != null) return list.getChildAt(i);
        }
        return null;
    }

    /** The first fragment of this type the activity holds, at any depth. */
    private static <F extends Fragment> F fragment(List<Fragment> fragments, Class<F> type) {
        // Depth-first through nested fragments. A child manager is only read for a fragment that
        // is added, because getChildFragmentManager needs the fragment attached to its host.
        for (Fragment f : fragments) {
            if (type.isInstance(f)) return type.cast(f);
            F inner = f.isAdded() ? fragment(f.getChildFragmentManager().getFragments(), type) : null;
            if (inner != null) return inner;
        }
        return null;
    }

    /**
     * Package-private entry point that starts from the activity's support fragment manager. Other
     * tests in this package use it.
     */
    static <F extends Fragment> F fragment(FragmentActivity a, Class<F> type) {
        return fragment(a.getSupportFragmentManager().getFragments(), type);
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup drives the activity through create, start and resume, and visible shows its
        // window. Views then lay out, and isShown checks can hold.
        return Robolectric.buildActivity(type, intent).setup().visible().get();
    }

    // ------------------------------------------------------------------ browse the feed, see all

    @Test
    @Config(qualifiers = "w360dp-h150dp-xhdpi") // a short screen, so two cards fill it and the list scrolls
    public void homeFeedShowsSeedCraftsAndSeeAllPagesThroughNextUrl() throws Exception {
        // Built straight from an intent, without going through TopActivity.
        HomeActivity home = open(HomeActivity.class, new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class));
        // The feed is looked up through its fragment, since HomeFragment may sit at any depth of
        // the fragment tree.
        RecyclerView feed = fragment(home, HomeFragment.class).getView().findViewById(R.id.recycler_view);
        assertTrue(texts(home).toString(), await(() -> {
            // Each check scrolls 200 px more. On the 150dp-high screen only about two cards fit,
            // so the birdhouse card is laid out only after some scrolling.
            feed.scrollBy(0, 200);
            return texts(home).contains("Cedar birdhouse");
        }));

        // The path asks for pages of size 2 from start 0, so any later item has to come from the
        // list fetching further pages itself.
        CraftItemListActivity.start(home, "English", "en-US",
                "/api/home/sections/pages.json?section=language&languageTag=en-US&size=2&start=0", "language");
        // start only records the intent. The test checks its target class and then builds that
        // activity from it.
        Intent next = nextStarted(home);
        assertEquals(CraftItemListActivity.class.getName(), next.getComponent().getClassName());
        CraftItemListActivity list = open(CraftItemListActivity.class, next);
        RecyclerView rows = list.findViewById(R.id.recycler_view);
        // two items a page: the third comes only when scrolling down asks for the nextUrl page
        assertTrue(texts(list).toString(), await(() -> {
            // Each check scrolls 300 px, which keeps reaching the end of the list and so keeps
            // triggering the request for the next page.
            rows.scrollBy(0, 300);
            return texts(list).contains("Three-legged oak stool");
        }));
    }

    // ------------------------------------------------------------------ search crafts

    @Test
    public void searchShowsMatchingCrafts() throws Exception {
        // typed in the home screen's search bar: the backend's searched queries and titles show as rows
        HomeActivity home = homeFromLauncher();
        // The suggestion list's parent is the search bar's container, where the clear, mic and
        // edit views are looked up.
        RecyclerView suggestions = typeInSearchBar(home, "bird");
        View bar = (View) suggestions.getParent();
        // Both the searched-query row "birdhouse" and the item-title row "Cedar birdhouse" must be
        // present at the same time.
        assertTrue(texts(home).toString(), await(() -> suggestions.isShown()
                && row(suggestions, "birdhouse") != null && row(suggestions, "Cedar birdhouse") != null));

        // a spoken query, while Home is shown, lands in the search box and runs there
        bar.findViewById(R.id.search_bar_clear_icon).performClick();
        bar.findViewById(R.id.search_bar_mic_icon).performClick(); // shown where the device has a recognizer
        // The mic tap must start an activity for result, and the test expects request code 1017.
        ShadowActivity.IntentForResult asked = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(1017, asked.requestCode);
        ArrayList<String> spoken = new ArrayList<>(List.of("stool"));
        // Hands back the result under the same intent the app asked with, as the platform would.
        // RESULT_OK comes with an EXTRA_RESULTS list holding the single word "stool".
        shadowOf(home).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, spoken));
        // Checked without idling: the spoken word must already be in the box once onActivityResult
        // returns.
        assertEquals("stool", ((TextView) bar.findViewById(R.id.search_bar_edit_text)).getText().toString());
        assertTrue(await(() -> suggestions.isShown() && row(suggestions, "Three-legged oak stool") != null));

        // A plain Activity serves as the source for the static launcher. Its recorded start is
        // then taken with nextStarted.
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        SearchResultsActivity.launch(from, "birdhouse");
        Intent next = nextStarted(from);
        // The query travels in the "query" extra. searchFromASiblingAppShowsResultsHere uses a
        // different key.
        assertEquals("birdhouse", next.getStringExtra("query"));
        SearchResultsActivity results = open(SearchResultsActivity.class, next);
        assertTrue(texts(results).toString(), shows(results, "Cedar birdhouse"));
        // The stool must be absent. This is checked after shows has already waited for the list to
        // load.
        assertTrue(!texts(results).contains("Three-legged oak stool"));
    }

    // ------------------------------------------------------------------ find people by name

    @Test
    public void findFriendsListsPeopleByName() throws Exception {
        // the search's "find friends" row, under the typed name, opens the people search
        Intent profile = findPerson(homeFromLauncher(), "Ole", "Ole Berg");
        // Only the target class of the profile intent is checked. The profile screen itself is
        // never opened.
        assertEquals(UserProfileActivity.class.getName(), profile.getComponent().getClassName());
    }

    /** The search's "find friends" row for typed, then the person named name there; returns the intent that tap starts. */
    static Intent findPerson(HomeActivity home, String typed, String name) throws InterruptedException {
        // The shared helper used by other tests in this package. It runs the whole path from
        // typing a name to tapping a person.
        RecyclerView suggestions = typeInSearchBar(home, typed);
        // The find-friends row reads as the typed name with a leading space, for example " Ole",
        // and is matched exactly.
        assertTrue(await(() -> suggestions.isShown() && row(suggestions, " " + typed) != null));
        // The row is looked up again after the wait, because the lambda could not hand the view
        // back.
        row(suggestions, " " + typed).performClick();
        Intent next = nextStarted(home);
        assertEquals(FindFriendsActivity.class.getName(), next.getComponent().getClassName());
        FindFriendsActivity found = open(FindFriendsActivity.class, next);
        RecyclerView people = found.findViewById(R.id.recycler_view);
        assertTrue(texts(found).toString(), await(() -> row(people, name) != null));
        // The tap goes to the row's touch_feedback_view, not the row itself, since that view is
        // the one clicked here.
        row(people, name).findViewById(R.id.touch_feedback_view).performClick();
        // The intent the person tap started, or null if the tap started nothing.
        return nextStarted(found);
    }

    /** The home screen, as the launcher opens it. */
    static HomeActivity homeFromLauncher() {
        // TopActivity is started with ACTION_MAIN, as a launcher would. Opening HomeActivity from
        // the intent TopActivity recorded keeps whatever extras TopActivity put on it.
        TopActivity top = Robolectric.buildActivity(TopActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        return open(HomeActivity.class, shadowOf(top).getNextStartedActivity());
    }

    /** Taps the home feed's search bar; returns the search's suggestion list. */
    private static RecyclerView tapSearchBar(HomeActivity home) throws InterruptedException {
        // The search bar lives in HomeFragment's view. The open search and its suggestion list
        // belong to the activity, hence home.findViewById below.
        fragment(home, HomeFragment.class).getView().findViewById(R.id.search_bar_view).performClick();
        assertTrue(await(home::isSearchOpen));
        return home.findViewById(R.id.recycler_view_auto_complete);
    }

    /** Types text into the search bar it opens; returns the search's suggestion list. */
    private static RecyclerView typeInSearchBar(HomeActivity home, String text) throws InterruptedException {
        RecyclerView suggestions = tapSearchBar(home);
        ((TextView) ((View) suggestions.getParent()).findViewById(R.id.search_bar_edit_text)).setText(text);
        // The caller waits for the suggestions itself. Setting the text only starts the lookup.
        return suggestions;
    }

    /** The first follow button of Explore's cards (the full-width ones offer one), once shown. */
    private static TextView followButton(HomeActivity home) throws InterruptedException {
        // A follow button only counts once it has a click listener, meaning its card is bound. The
        // search runs twice because the waiting lambda cannot return the view.
        RecyclerView cards = fragment(home, ExploreFragment.class).getView().findViewById(R.id.recycler_view);
        assertTrue(await(() -> find(cards, v -> v.getId() == R.id.btn_follow && v.hasOnClickListeners()) != null));
        return (TextView) find(cards, v -> v.getId() == R.id.btn_follow && v.hasOnClickListeners());
    }

    /** Whether the backend lists the topic among the followings of the user with this token. */
    private static boolean follows(String token, String topic) {
        try {
            // Searches the serialized answer for "#", the topic and a closing quote. For topic
            // "woodwork" it looks for #woodwork", so a longer topic such as "woodworking" does not
            // match.
            return Host.call(token, "/api/secure/graph/follow/my-followings.json").toString().contains("#" + topic + "\"");
        } catch (Exception e) {
            // Checked exceptions become AssertionErrors so the method can be used inside a
            // BooleanSupplier.
            throw new AssertionError(e);
        }
    }

    // ------------------------------------------------------------------ open a craft item

    @Test
    public void openingAWoodworkItemShowsItsPage() throws Exception {
        JSONObject stool = item("Three-legged oak stool");
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        // For an item of this app the launcher starts the tabbed craft screen.
        // otherVerticalsItemOpensInItsOwnApp covers an item of another vertical.
        IntentLauncher.openVerticalObject(from, stool);
        Intent next = nextStarted(from);
        assertNotNull(next);
        assertEquals(CraftItemTabActivity.class.getName(), next.getComponent().getClassName());
        CraftItemTabActivity page = open(CraftItemTabActivity.class, next);
        // The description is matched as a substring of all visible texts joined by newlines, since
        // it sits inside a longer text.
        assertTrue(texts(page).toString(), await(() -> String.join("\n", texts(page)).contains("legs are wedged")));
        // its materials and its steps show too
        assertTrue(texts(page).toString(), shows(page, "Oak board, 40 x 35 cm, 4 cm thick") && shows(page, "Shape the legs"));
        // and no spinner is left at its end
        assertNull(find(page.getWindow().getDecorView(), v -> v.getId() == R.id.loading_view));
    }

    /** From a shared link the home screen takes over from Branch: the craft screen shows the craft and no spinner over it. */
    @Test
    public void sharedLinkOpensTheCraftScreenWithoutASpinner() throws Exception {
        HomeActivity home = homeFromLauncher();
        // The start is made from the home screen, and the plain CraftItemActivity is expected, not
        // the tabbed one.
        CraftItemActivity.start(home, item("Three-legged oak stool"));
        CraftItemActivity page = open(CraftItemActivity.class, nextStarted(home));
        assertTrue(texts(page).toString(), shows(page, "Shape the legs"));
        // Checked right after the content appears. Any visible loading_view, at any depth of the
        // window, fails the test.
        assertNull(find(page.getWindow().getDecorView(), v -> v.getId() == R.id.loading_view));
    }

    /** From the feed, and leaving: Back closes the craft page, then leaves Explore for the feed, then the app. */
    @Test
    public void backClosesAFeedCraftThenExploreThenTheApp() throws Exception {
        HomeActivity home = homeFromLauncher();
        openStoolFromFeed(home);
        // The first Back must close only the craft fragment shown inside the home screen, not the
        // activity.
        home.onBackPressed();
        assertTrue(await(() -> fragment(home, CraftItemFragment.class) == null && texts(home).contains("Three-legged oak stool")));
        TabLayout tabs = home.findViewById(R.id.tabs);
        // Switches to Explore so the next Back has a non-feed tab to leave.
        tabs.getTabAt(TabPagerAdapter2.exploreTab).select();
        // Back on Explore must return to the feed tab. This is checked at once, without idling.
        home.onBackPressed();
        assertEquals(TabPagerAdapter2.feedTab, tabs.getSelectedTabPosition());
        home.onBackPressed();
        // On the feed tab, with nothing open, Back finishes the activity.
        assertTrue(home.isFinishing());
    }

    /** The site's home page, shared to the app from a browser, opens the app on the home feed. */
    @Test
    public void sharedSiteHomePageOpensTheHomeFeed() throws Exception {
        // A plain-text share of the site's home page, as a browser sends it.
        Intent shared = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "https://shop.example/");
        // The package manager resolves the share against the app's merged manifest. If nothing
        // declares a filter for it, "to" is null and the test fails on the next line.
        ResolveInfo to = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(shared, 0);
        // Opens HomeActivity under the resolved component, so the share is handled just as the
        // manifest routes it.
        HomeActivity home = open(HomeActivity.class, shared.setClassName(to.activityInfo.packageName, to.activityInfo.name));
        RecyclerView feed = fragment(home, HomeFragment.class).getView().findViewById(R.id.recycler_view);
        assertTrue(texts(home).toString(), await(() -> row(feed, "Three-legged oak stool") != null));
    }

    /** Taps the stool's card on the home feed; returns its craft page once it shows the description. */
    static View openStoolFromFeed(HomeActivity home) throws InterruptedException {
        // The stool card is scrolled into view first, and the tap goes to its inner card_view.
        RecyclerView feed = fragment(home, HomeFragment.class).getView().findViewById(R.id.recycler_view);
        stoolCard(home, feed).findViewById(R.id.card_view).performClick();
        assertTrue(texts(home).toString(), await(() -> String.join("\n", texts(home)).contains("legs are wedged")));
        // The craft page opens inside the home screen as a CraftItemFragment, and its view is what
        // callers search.
        return fragment(home, CraftItemFragment.class).getView();
    }
    // ------------------------------------------------------------------ explore topics, follow one

    @Test
    public void exploreFollowsATopicAndOpensItsResults() throws Exception {
        // Signs up first, so the follow is stored for this account and the token can check it
        // afterwards.
        String token = signUpAndIn();
        HomeActivity home = open(HomeActivity.class, new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class));
        ((TabLayout) home.findViewById(R.id.tabs)).getTabAt(TabPagerAdapter2.exploreTab).select();
        TextView follow = followButton(home);
        // Climbs from the follow button to the nearest ancestor holding a title, which is its
        // card.
        View card = follow;
        while (card.findViewById(R.id.text_view_title) == null) card = (View) card.getParent();
        // Lower-cased because follows() matches the lower-cased form. A card titled "Woodwork"
        // gives "woodwork".
        String topic = ((TextView) card.findViewById(R.id.text_view_title)).getText().toString().toLowerCase();

        follow.performClick();
        // Waits until the backend lists the topic, not just until the button changes.
        assertTrue(topic, await(() -> follows(token, topic)));

        while (!card.hasOnClickListeners()) card = (View) card.getParent();
        // Climbs further to the first clickable ancestor, the card itself, whose tap opens the
        // topic's results.
        card.performClick();
        // the topic's results open in the tab, their header showing the topic as followed
        assertTrue(topic, await(() -> {
            // The results open as a SearchResultsFragment inside the home screen. Its header must
            // show the topic, in any case, and the Following label.
            SearchResultsFragment results = fragment(home, SearchResultsFragment.class);
            return results != null && results.getView() != null
                    && find(results.getView(), v -> v instanceof TextView && ((TextView) v).getText().toString().equalsIgnoreCase(topic)) != null
                    && find(results.getView(), text(home.getString(R.string.following))) != null;
        }));

        // started again, the home feed's Following section opens with a craft of the topic
        List<String> crafts = new ArrayList<>();
        // Any title the search returns for the topic is accepted, since the feed section may show
        // any one of them.
        JSONArray found = Host.call(null, "/api/search/query.json", "q", topic).getJSONObject("result").getJSONArray("list");
        for (int i = 0; i < found.length(); i++) crafts.add(found.getJSONObject(i).getString("title"));
        // A second HomeActivity shares the signed-in session, because SessionManager still holds
        // the token.
        HomeActivity again = open(HomeActivity.class, new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class));
        RecyclerView feed = fragment(again, HomeFragment.class).getView().findViewById(R.id.recycler_view);
        assertTrue(crafts.toString(), await(() -> {
            // indexOfChild gives -1 when the header row is missing, so the check fails and polling
            // goes on. The child right after the header must also be laid out and hold one of the
            // crafts.
            int at = feed.indexOfChild(row(feed, "Following"));
            return at >= 0 && at + 1 < feed.getChildCount() && crafts.stream().anyMatch(t -> find(feed.getChildAt(at + 1), text(t)) != null);
        }));
    }

    /** A topic followed away from Explore, from its search results, shows as followed on Explore's card when the user comes back. */
    @Test
    public void topicFollowedFromSearchShowsOnExplore() throws Exception {
        String token = signUpAndIn();
        HomeActivity home = homeFromLauncher();
        TabLayout tabs = home.findViewById(R.id.tabs);
        tabs.getTabAt(TabPagerAdapter2.exploreTab).select();
        TextView follow = followButton(home);
        View card = follow;
        while (card.findViewById(R.id.text_view_title) == null) card = (View) card.getParent();
        String topic = ((TextView) card.findViewById(R.id.text_view_title)).getText().toString().toLowerCase();
        // A new account starts out not following the topic, so the card reads Follow.
        assertEquals(home.getString(R.string.follow), follow.getText().toString());

        // The follow view is kept from Explore rather than looked up again, so the test checks
        // that this same view is updated while its tab is away.
        tabs.getTabAt(TabPagerAdapter2.feedTab).select();
        // Two seconds of looper time let the tab change and its posted work run before the search
        // bar is used.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        RecyclerView suggestions = typeInSearchBar(home, topic);
        // The row whose text is exactly the topic is the searched-query suggestion. Tapping it
        // opens the topic's results.
        assertTrue(await(() -> row(suggestions, topic) != null));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        row(suggestions, topic).performClick();
        assertTrue(await(() -> fragment(home, SearchResultsFragment.class) != null
                && find(fragment(home, SearchResultsFragment.class).getView(), text(home.getString(R.string.follow))) != null));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Taps the Follow label in the results header, looked up again after the wait.
        find(fragment(home, SearchResultsFragment.class).getView(), text(home.getString(R.string.follow))).performClick();
        assertTrue(topic, await(() -> follows(token, topic)));
        // the app hears the answer while Explore is away (a tab the user is on isn't redrawn)
        assertTrue(await(() -> home.getString(R.string.following).contentEquals(follow.getText())));

        // Back closes the results. The idling that follows lets that finish before Explore is
        // selected.
        home.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        tabs.getTabAt(TabPagerAdapter2.exploreTab).select();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Checked once, after idling, with no wait: the card must already read Following.
        assertEquals(home.getString(R.string.following), follow.getText().toString());
    }

    // ------------------------------------------------------------------ search: nothing found

    @Test
    public void searchWithoutMatchesShowsTheNoResultsMessage() throws Exception {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        // A query the seed data is expected not to match.
        SearchResultsActivity.launch(from, "zeppelin");
        SearchResultsActivity results = open(SearchResultsActivity.class, nextStarted(from));
        // The empty state counts only once its container is visible.
        assertTrue(await(() -> find(results.getWindow().getDecorView(), v -> v.getId() == R.id.no_results_container) != null));
        // its Search button opens the add sheet, and back closes the sheet's screen
        View search = results.findViewById(R.id.btn_no_results_new_search);
        assertTrue(await(search::isShown));
        search.performClick();
        // The Search button is expected to start BottomPopupActivity, and the test builds it from
        // the recorded intent.
        BottomPopupActivity popup = open(BottomPopupActivity.class, nextStarted(results));
        assertTrue(popup.findViewById(R.id.add_popup_container_options).isShown());
        popup.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Two seconds of looper time let the back handling run before isFinishing is read.
        assertTrue(popup.isFinishing());
    }

    // ------------------------------------------------------------------ find people: empty name

    @Test
    public void findFriendsWithoutANameClosesWithAMessage() {
        // An empty query, so the screen has no name to search for.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FindFriendsActivity.class).putExtra("query", "");
        FindFriendsActivity found = Robolectric.buildActivity(FindFriendsActivity.class, intent).setup().get();
        // Read right after setup, with no idling: the activity finishes during its own start.
        assertTrue(found.isFinishing());
        // ShadowToast keeps the latest toast's text, and it must be the item-not-found message.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.item_not_found), ShadowToast.getTextOfLatestToast());
    }

    // ------------------------------------------------------------------ watch an item's video

    @Test
    public void videoPlayerRefusesAnItemWithoutExperience() throws Exception {
        JSONObject stool = item("Three-legged oak stool");
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        // The stool as search returns it, passed unchanged, with no experience added, unlike the
        // next test.
        VideoPlayerActivity.start(from, stool, null);
        // Only create is run, since the player finishes while it is being created.
        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, nextStarted(from)).create().get();
        assertTrue(player.isFinishing());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_message_favorite), ShadowToast.getTextOfLatestToast());
    }

    /** A video whose source fails at once is retried twice, then the error is shown; its share names the craft and its author's page. */
    @Test
    public void videoWhoseSourceFailsShowsTheErrorAndSharesTheCraft() throws Exception {
        // Adds an enabled experience whose pattern points at the test backend. The app fills
        // {b64Query} in.
        JSONObject stool = item("Three-legged oak stool").put("experience", new JSONObject().put("enabled", true).put("urlPattern", url + "/m/vx/0/{b64Query}"));
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        VideoPlayerActivity.start(from, stool, null);
        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, nextStarted(from)).setup().visible().get();
        // Some toast must already exist after setup, meaning the error was shown without any
        // idling.
        assertNotNull(ShadowToast.getTextOfLatestToast());

        player.findViewById(R.id.toolbar_playback_btn_share).performClick();
        // The share button opens an AlertDialog whose list holds the share actions, and entry 0 is
        // tapped.
        ListView actions = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        actions.performItemClick(null, 0, 0);
        // Entry 0 starts a chooser. The text sits in the EXTRA_TEXT of the intent it wraps.
        String text = nextStarted(player).getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getStringExtra(Intent.EXTRA_TEXT);
        // The text must contain the title in double quotes and end with "/@" plus the author's
        // username.
        assertTrue(text, text.contains("\"Three-legged oak stool\"") && text.endsWith("/@" + stool.getJSONObject("author").getString("username")));

        // downloading the small video to share shows the loading overlay until the download has ended
        shadowOf(player.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Permissions are granted first, so the download is not held up by a permission request.
        player.findViewById(R.id.toolbar_playback_btn_share).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        // Reads the player's private loadingOverlay field by reflection, so renaming that field
        // breaks this test.
        LoadingOverlay overlay = ReflectionHelpers.getField(player, "loadingOverlay");
        // Checked right after the tap, before any idling: the overlay must show at once.
        assertTrue(overlay.isVisible());
        // Then waits for the download to end and the overlay to hide.
        assertTrue(await(() -> !overlay.isVisible()));
    }

    // ------------------------------------------------------------------ open a linked page

    @Test
    public void linkOpensItsPreviewFromTheBackend() throws Exception {
        // JSONObject.toString writes slashes as "\/", so these are turned back before matching.
        // The regex takes the first local http URL with a /m/ path, up to the next quote.
        Matcher m = Pattern.compile("(http://127\\.0\\.0\\.1:\\d+/m/[^\"]+)").matcher(item("Cedar birdhouse").toString().replace("\\/", "/"));
        assertTrue(m.find());
        String page = m.group(1);
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        // A link object whose id is that URL. The callback is null.
        IntentLauncher.openCraftItemWithCallback(from, new JSONObject().put("type", "link").put("id", page), null);
        // The start happens only after the backend answers. peek waits on the application's record
        // without taking the intent, so nextStarted can still take it.
        assertTrue(await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null));
        Intent next = nextStarted(from);
        assertEquals(AttachmentPreviewActivity.class.getName(), next.getComponent().getClassName());
        // The preview intent keeps the type "link".
        assertEquals("link", next.getStringExtra("type"));
        AttachmentPreviewActivity preview = open(AttachmentPreviewActivity.class, next);
        // The preview stays open rather than finishing at once.
        assertTrue(texts(preview).toString(), !preview.isFinishing());
    }

    /** A page in another language opens with the translate action, whose PendingIntent the platform takes at the app's target. */
    @Test
    public void linkInAnotherLanguageOpensWithTheTranslateAction() throws Exception {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        // Opens a German page for a user whose locale is en-US, so the translate action is
        // expected on the tab.
        IntentLauncher.openTranslatedLink(from, url + "/de/page", LocaleInfo.forLanguageTag("de-DE"), LocaleInfo.forLanguageTag("en-US"));
        // The custom-tab intent carries the page itself as its data.
        Intent tab = nextStarted(from);
        assertEquals(url + "/de/page", tab.getDataString());
        // The action button's PendingIntent is read from the bundle under CustomTabsIntent's key.
        PendingIntent translate = tab.getBundleExtra(CustomTabsIntent.EXTRA_ACTION_BUTTON_BUNDLE).getParcelable(CustomTabsIntent.KEY_PENDING_INTENT, PendingIntent.class);
        // from target 31 on, the platform (not Robolectric's shadow) refuses one without a mutability flag
        assertTrue(RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion < 31
                || (shadowOf(translate).getFlags() & (PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_MUTABLE)) != 0);
    }

    @Test
    public void linkThatCannotBeOpenedShowsTheBackendsError() throws Exception {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        // An address the test expects cannot be fetched, so the backend's error must come back as
        // a toast.
        IntentLauncher.openCraftItemWithCallback(from, new JSONObject().put("type", "link").put("id", "http://127.0.0.1:1/gone"), null);
        assertTrue(await(() -> ShadowToast.getTextOfLatestToast() != null));
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("Couldn't open"));
        // peek leaves the record as it is. Null means nothing was started.
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
    }

    // ------------------------------------------------------------------ react with an emoji

    @Test
    public void tappingAReactionOnAFeedCardAddsItThenTakesItBack() throws Exception {
        String token = signUpAndIn();
        // The backend's per-user reaction list is keyed by the item's rootId.
        long stoolRoot = item("Three-legged oak stool").getLong("rootId");
        HomeActivity home = open(HomeActivity.class, new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class));
        RecyclerView feed = fragment(home, HomeFragment.class).getView().findViewById(R.id.recycler_view);
        // True only when this user's reactions map the stool's root to exactly one heart. Root 42
        // gives a match on "42":["❤️"].
        BooleanSupplier hearted = () -> {
            try {
                return Host.call(token, "/api/secure/reaction/list-by-user.json").toString().contains("\"" + stoolRoot + "\":[\"❤️\"]");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        };
        // before is, for example, "❤️ 3". The number after the last space plus one gives "❤️ 4".
        String before = heartText(stoolCard(home, feed));
        String after = "❤️ " + (Integer.parseInt(before.substring(before.lastIndexOf(' ') + 1)) + 1);
        // The card is looked up again before every tap, since feed rows are recycled and the feed
        // may reload.
        heartChip(stoolCard(home, feed)).performClick();
        // the card counts the new heart at once
        assertEquals(after, heartText(row(feed, "Three-legged oak stool")));
        assertTrue(Host.call(token, "/api/secure/reaction/list-by-user.json").toString(), await(hearted));
        // and a second tap on the same chip takes it back (the feed may have reloaded meanwhile)
        heartChip(stoolCard(home, feed)).performClick();
        // After the second tap the chip must read exactly as it did before the first.
        assertEquals(before, heartText(row(feed, "Three-legged oak stool")));
        assertTrue(await(() -> !hearted.getAsBoolean()));
    }

    /** On a craft page opened from the feed: an emoji picked from add-reaction shows as a chip; a tap on it takes it back. */
    @Test
    public void reactingOnACraftPageAddsThePickedEmojiThenTakesItBack() throws Exception {
        String token = signUpAndIn();
        // The prefix "<rootId>":[" of this user's reactions on the stool. The picked emoji and
        // "\"]" complete it below.
        String mine = "\"" + item("Three-legged oak stool").getLong("rootId") + "\":[\"";
        View page = openStoolFromFeed(homeFromLauncher());
        String emoji = pickFirstEmoji(page);
        // A count of 1, since a new account has just added the only reaction of that emoji.
        assertTrue(await(() -> find(page, text(emoji + " 1")) != null));
        assertTrue(await(() -> reactions(token).contains(mine + emoji + "\"]")));
        // The chip's text view is found first. The loop below climbs to the clickable chip that
        // holds it.
        View chip = find(page, text(emoji + " 1"));
        while (!chip.hasOnClickListeners()) chip = (View) chip.getParent();
        chip.performClick();
        // The chip must disappear and the emoji must be gone from the user's stored reactions.
        assertTrue(await(() -> find(page, text(emoji + " 1")) == null && !reactions(token).contains(emoji)));
    }

    /** Taps the page's add-reaction button and picks the picker's first emoji; returns it. */
    private static String pickFirstEmoji(View page) throws InterruptedException {
        // The add-reaction tap opens a dialog. The grid lives in that dialog's own window, not in
        // the page.
        find(page, v -> v.getId() == R.id.btn_add_new_reaction).performClick();
        View picker = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertTrue(await(() -> find(picker, v -> v instanceof GridView) != null));
        GridView emojis = (GridView) find(picker, v -> v instanceof GridView);
        // The first emoji is read before the tap, so the caller knows which chip to look for.
        String emoji = ((EmojiItem) emojis.getItemAtPosition(0)).getEmoji();
        // A null view is passed, so the item click listener must work from the position alone.
        emojis.performItemClick(null, 0, 0);
        return emoji;
    }

    /** Signed out on a craft page: a picked emoji or a chip tap opens the sign-up screen and shows and stores nothing. */
    @Test
    public void reactingOnACraftPageSignedOutAsksToSignUp() throws Exception {
        // The backend's count before any tap, compared again at the end.
        String before = item("Three-legged oak stool").get("reactionsCount").toString();
        HomeActivity home = homeFromLauncher();
        View page = openStoolFromFeed(home);
        String emoji = pickFirstEmoji(page);
        // Picking an emoji while signed out must start the sign-up screen.
        assertEquals(OnboardingSignupActivity.class.getName(), nextStarted(home).getComponent().getClassName());
        String heart = heartText(page);
        heartChip(page).performClick();
        // Tapping an existing heart chip must also start the sign-up screen.
        assertEquals(OnboardingSignupActivity.class.getName(), nextStarted(home).getComponent().getClassName());
        // Three seconds of looper time let any late update appear before the checks that nothing
        // changed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(find(page, text(emoji + " 1")));
        assertEquals(heart, heartText(page));
        // The backend's count must be unchanged, so nothing was stored.
        assertEquals(before, item("Three-legged oak stool").get("reactionsCount").toString());
    }

    /**
     * The raw reaction list as text. Failures become AssertionErrors so callers can use it inside
     * a wait.
     */
    private static String reactions(String token) {
        try {
            return Host.call(token, "/api/secure/reaction/list-by-user.json").toString();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The stool's card on the home feed, scrolled to until it shows its heart chip. */
    private static View stoolCard(HomeActivity home, RecyclerView feed) throws InterruptedException {
        // A missing heart chip means the row is not laid out yet, so the feed scrolls 200 px and
        // the check repeats.
        assertTrue(texts(home).toString(), await(() -> {
            if (heartText(row(feed, "Three-legged oak stool")) == null) {
                feed.scrollBy(0, 200);
                return false;
            }
            return true;
        }));
        // The row is looked up again after the wait, since the lambda only reports success.
        return row(feed, "Three-legged oak stool");
    }

    /**
     * Precondition: the card shows a heart chip, which stoolCard and openStoolFromFeed wait for.
     * The loop climbs from the chip's text to its first clickable ancestor.
     */
    private static View heartChip(View card) {
        View chip = find(card, v -> v.getId() == R.id.reaction_text_view && ((TextView) v).getText().toString().startsWith("❤"));
        while (!chip.hasOnClickListeners()) chip = (View) chip.getParent();
        return chip;
    }

    private static String heartText(View card) {
        View chip = find(card, v -> v.getId() == R.id.reaction_text_view && ((TextView) v).getText().toString().startsWith("❤"));
        // Null when no heart chip shows, or when the card itself is null. stoolCard uses that null
        // as its signal to keep scrolling.
        return chip == null ? null : ((TextView) chip).getText().toString();
    }

    // ------------------------------------------------------------------ share an item

    @Test
    public void sharingAnItemOffersItsTitleAndLink() throws Exception {
        JSONObject stool = item("Three-legged oak stool");
        HomeActivity page = homeFromLauncher();
        openStoolFromFeed(page);
        CraftItemFragment itemPage = fragment(page, CraftItemFragment.class);
        // Drives the fragment's share menu item directly with a RoboMenuItem, without opening a
        // menu.
        itemPage.onOptionsItemSelected(new RoboMenuItem(R.id.action_share));
        Intent chooser = nextStarted(page);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual SEND intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("Three-legged oak stool"));
        // the link is the item's page, which the app opens by the id after its last dash
        Uri link = Uri.parse(text.substring(text.lastIndexOf(" - ") + 3));
        assertTrue(text, LinkUtils.isCraftUri(link) && link.getLastPathSegment().endsWith("-" + stool.getLong("id")));

        // the share button under the craft starts the same chooser
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The share button inside the craft page must lead to the same chooser as the menu item.
        find(itemPage.getView(), v -> v.getId() == R.id.btn_share).performClick();
        Intent again = nextStarted(page);
        assertEquals(Intent.ACTION_CHOOSER, again.getAction());
        // The wrapped text must equal the one from the menu item exactly.
        assertEquals(text, ((Intent) again.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
    }

    // ------------------------------------------------------------------ another vertical's item or search

    @Test
    public void otherVerticalsItemOpensInItsOwnApp() throws Exception {
        ComponentName sewing = new ComponentName("com.garralix.android.sewing", "com.garralix.android.sewing.Open");
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.addActivityIfNotPresent(sewing);
        IntentFilter filter = new IntentFilter("com.garralix.android.sewing.OPEN_CRAFT_ITEM");
        // The DEFAULT category is needed for an implicit start to resolve to this filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(sewing, filter);
        // With checkActivities on, starting an intent that nothing resolves throws, so the
        // hand-off must find the registered filter.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

        // An item of the sewing vertical with id 77 and rootId 70, so the two ids can be told
        // apart in the extras.
        JSONObject dress = new JSONObject().put("type", "craft_item").put("id", 77).put("rootId", 70)
                .put("vertical", "sewing").put("languageTag", "en-US").put("title", "Linen dress");
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        IntentLauncher.openVerticalObject(from, dress);
        ShadowActivity.IntentForResult sent = shadowOf(from).getNextStartedActivityForResult();
        assertNotNull(sent);
        // Sent for a result, and the test expects request code 1007.
        assertEquals(1007, sent.requestCode);
        assertEquals("com.garralix.android.sewing.OPEN_CRAFT_ITEM", sent.intent.getAction());
        // The app must send its own version code in this extra, and the test expects 1000905.
        assertEquals(1000905, sent.intent.getIntExtra("com.garralix.android.VERSION_CODE", 0));
        assertEquals(70L, sent.intent.getLongExtra("com.garralix.android.EXTRA_CRAFT_ITEM_ROOT_ID", 0));
        // The whole item goes as a JSON string, read back here to check its title.
        assertEquals("Linen dress", new JSONObject(sent.intent.getStringExtra("com.garralix.android.CRAFT_ITEM_JSON")).getString("title"));
    }

    @Test
    public void otherVerticalsSearchWithoutItsAppAsksFirst() throws Exception {
        // No sewing app is registered, so nothing can resolve a hand-off to it.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        JSONObject query = new JSONObject().put("type", "search_query").put("vertical", "sewing").put("query", "linen");
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        IntentLauncher.openSearchResults(from, query);
        // Nothing may be started for a result.
        assertEquals(null, shadowOf(from).getNextStartedActivityForResult());
        Dialog asked = ShadowDialog.getLatestDialog();
        assertNotNull(asked);
        // Instead, a dialog must be showing.
        assertTrue(asked.isShowing());
    }

    @Test
    public void searchFromASiblingAppShowsResultsHere() throws Exception {
        // Uses the launcher's public action and pins the class, as a sibling app's intent would
        // reach this screen.
        Intent intent = new Intent(IntentLauncher.openSearchResultsAction)
                .setClass(RuntimeEnvironment.getApplication(), SearchResultsActivity.class)
                .putExtra("com.garralix.android.QUERY", "birdhouse");
        SearchResultsActivity results = open(SearchResultsActivity.class, intent);
        assertTrue(texts(results).toString(), shows(results, "Cedar birdhouse"));
    }
}
