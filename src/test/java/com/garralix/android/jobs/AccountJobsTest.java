/*
 * Drives the app's account flows end to end under Robolectric against the local backend that Host
 * starts. Each test builds real activities, clicks through the sign-up screen's steps or the
 * settings screen, and waits with until or settle while the main looper runs and network answers
 * come back. Outcomes are checked through the session singleton, dialogs and toasts, and the
 * backend's own answers, read through the app's API client (privateProfile) or directly
 * (Host.call). Every test starts signed out, but all tests share one backend. Sign-ups use
 * nanoTime-suffixed names so reruns don't collide, while log-ins reuse seeded accounts.
 */
package com.garralix.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.garralix.android.R;
import com.garralix.android.activities.HomeActivity;
import com.garralix.android.activities.OnboardingSignupActivity;
import com.garralix.android.activities.TopActivity;
import com.garralix.android.activities.UserProfileEditActivity;
import com.garralix.android.common.i18n.LocaleInfo;
import com.garralix.android.fragments.WelcomeFragment;
import com.garralix.android.fragments.onboarding.OnboardingFollowFragment;
import com.garralix.android.host.Host;
import com.garralix.android.http.api.Api;
import com.garralix.android.http.api.ApiCallback;
import com.garralix.android.http.api.ApiResponse;
import com.garralix.android.receivers.CraftAuthIntentReceiver;
import com.garralix.android.util.LoginHelper;
import com.garralix.android.util.SessionManager;
import com.garralix.android.views.lists.TabPagerAdapter2;
import com.garralix.android.views.lists.TopQueriesAdapter;

import com.facebook.FacebookSdk;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import backend.Backend;

/** The account jobs (the start is in StartTest): sign-up, log-in, social log-in, shared sign-in, log-out, onboarding topics, languages. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /**
     * Host caches the backend, so every test in the run talks to the same instance and sees
     * earlier tests' accounts.
     */
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        // Also points the app's base URL at the backend before any request is made.
        backend = Host.backend();
        // on a device Facebook's init provider (from its manifest, not merged here) has run by now
        FacebookSdk.setApplicationId(RuntimeEnvironment.getApplication().getString(R.string.facebook_app_id));
        // The SDK needs an application id before sdkInitialize, and screens touched here expect it
        // to be initialized.
        FacebookSdk.sdkInitialize(RuntimeEnvironment.getApplication());
        // no Google ad-id service here to bind to (the Facebook SDK asks it for the device id)
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        // Signs out first, so a session left by an earlier test cannot change the outcome whatever
        // the test order.
        SessionManager.getInstance().logout(null);
    }

    /** Runs the main looper, its clock moving on, until done holds (10 s at most). */
    private static boolean until(BooleanSupplier done) throws InterruptedException {
        // On top of Host.await's idle and 20 ms real sleep, each round moves the looper clock 50
        // ms, so delayed posts such as timeouts fire. After Host.await's ten seconds, it returns
        // done's last answer.
        return Host.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return done.getAsBoolean();
        });
    }

    /** Runs the main looper for about a second, for what should (not) happen meanwhile. */
    private static void settle() throws InterruptedException {
        // Twenty rounds of 50 ms looper clock and 50 ms real sleep give background work about a
        // second to land. Used before checks that something did or did not happen.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    /** The sign-up screen as a login-gated action opens it, turned to the page with the log-in choices. */
    private static OnboardingSignupActivity openSignup() throws InterruptedException {
        // A plain activity launches the screen so that its next started intent can be captured and
        // replayed.
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        OnboardingSignupActivity.launch(from);
        return openSignup(shadowOf(from).getNextStartedActivity());
    }

    /** The sign-up screen this intent starts, turned to the page with the log-in choices. */
    private static OnboardingSignupActivity openSignup(Intent intent) throws InterruptedException {
        OnboardingSignupActivity signup = Robolectric.buildActivity(OnboardingSignupActivity.class, intent).setup().visible().get();
        ((ViewPager) signup.findViewById(R.id.view_pager)).setCurrentItem(3, false);
        // The page's views inflate asynchronously, so this waits until the e-mail button exists.
        until(() -> signup.findViewById(R.id.btn_email) != null);
        return signup;
    }

    private static View step(OnboardingSignupActivity signup, String tag) throws InterruptedException {
        // Waits until the step's fragment is attached, has a view and is resumed, so its fields
        // and buttons can be used. The tags used here are "email", "register" and "password".
        until(() -> {
            Fragment f = signup.getSupportFragmentManager().findFragmentByTag(tag);
            return f != null && f.getView() != null && f.isResumed();
        });
        return signup.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    private static void type(View step, int id, String text) {
        ((TextView) step.findViewById(id)).setText(text);
    }

    /** The e-mail step of the flow, answered with this address. */
    private static void enterEmail(OnboardingSignupActivity signup, String email) throws InterruptedException {
        signup.findViewById(R.id.btn_email).performClick();
        View emailStep = step(signup, "email");
        type(emailStep, R.id.text_input_edit_text, email);
        emailStep.findViewById(R.id.btn_submit).performClick();
    }

    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null once the dialog is dismissed, so until loops that compare the message keep
        // waiting for the next one.
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        TextView message = dialog.findViewById(android.R.id.message);
        // List dialogs, such as the language chooser, may have no message view.
        return message == null ? null : message.getText().toString();
    }

    /** The app's own request for the signed-in user's private profile; null when refused. */
    private static JSONObject privateProfile() throws InterruptedException {
        // Holders are needed because the callbacks can only capture effectively final variables.
        // user stays null when only onComplete fires, which is how a refused request shows.
        AtomicReference<JSONObject> user = new AtomicReference<>();
        AtomicReference<Boolean> done = new AtomicReference<>(false);
        Api.getUncached("/api/secure/user/get-private.json").enqueue(new ApiCallback() {
            @Override
            public void onResponse(ApiResponse response) {
                user.set(response.getResult());
                done.set(true);
            }

            @Override
            public void onComplete(ApiResponse response) {
                done.set(true);
            }
        });
        // Either callback ends the wait.
        until(done::get);
        return user.get();
    }

    @Test
    public void signUpWithEmailMakesAnAccountAndSignsIn() throws Exception {
        // The nanoTime suffix keeps the name unused on the shared backend across runs.
        String username = "t1user" + System.nanoTime();
        OnboardingSignupActivity signup = openSignup();
        enterEmail(signup, username + "@example.com");

        View register = step(signup, "register");
        // The register step prefills the username from the e-mail address before the part after
        // "@".
        assertEquals(username, ((TextView) register.findViewById(R.id.tf_username)).getText().toString());
        type(register, R.id.tf_name, "Tess One");
        type(register, R.id.tf_password, "secret-1");
        register.findViewById(R.id.btn_submit).performClick();

        // The sign-up screen finishes once the backend has made the account and the session is
        // stored.
        assertTrue(until(signup::isFinishing));
        assertEquals(username, SessionManager.getInstance().getUsername());
        JSONObject me = privateProfile();
        assertNotNull(me);
        assertEquals("Tess One", me.optString("name"));

        // Home opens and asks for the spoken languages; the choice is stored
        Robolectric.buildActivity(HomeActivity.class, shadowOf(signup).getNextStartedActivity()).setup().visible();
        // Home asks for spoken languages on first open for a new account, in an AlertDialog list.
        assertTrue(until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog));
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The item is read before the click, so the check below compares the same LocaleInfo.
        LocaleInfo added = (LocaleInfo) list.getAdapter().getItem(3);
        list.performItemClick(list.getAdapter().getView(3, null, list), 3, 3);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(SessionManager.getInstance().getLocales().contains(added));
    }

    // The register step checks its fields before asking the backend, and shows the backend's refusal
    @Test
    public void signUpRefusesMissingFieldsAndTakenUsername() throws Exception {
        OnboardingSignupActivity signup = openSignup();
        enterEmail(signup, "t1new" + System.nanoTime() + "@example.com");
        View register = step(signup, "register");
        type(register, R.id.tf_password, "secret-1");
        register.findViewById(R.id.btn_submit).performClick();
        // The name check happens on the device, so no request needs awaiting. settle just lets the
        // error show.
        settle();
        assertNotNull(((TextInputLayout) register.findViewById(R.id.tf_name_input_layout)).getError());

        type(register, R.id.tf_name, "Someone");
        // This username belongs to a seeded account, so only the backend can refuse it, shown as a
        // dialog.
        type(register, R.id.tf_username, "ole");
        register.findViewById(R.id.btn_submit).performClick();
        assertTrue(until(() -> "This username is taken.".equals(dialogMessage())));
        assertFalse(SessionManager.getInstance().isLoggedIn());
        assertFalse(signup.isFinishing());
    }

    // While the app runs: the profile tab asks for a sign-in; after it the tab shows the user with the backend's counts
    @Test
    public void logInWithEmailAndPasswordRefusesAWrongPassword() throws Exception {
        HomeActivity home = DiscoverJobsTest.homeFromLauncher();
        OnboardingSignupActivity signup = signUpFromProfileTab(home);
        enterEmail(signup, "ana@example.com");
        View password = step(signup, "password");

        type(password, R.id.text_input_edit_text, "not-her-password");
        password.findViewById(R.id.btn_submit).performClick();
        assertTrue(until(() -> "Wrong username, e-mail or password.".equals(dialogMessage())));
        assertFalse(SessionManager.getInstance().isLoggedIn());
        // After a refusal the submit button is enabled again for another try.
        assertTrue(password.findViewById(R.id.btn_submit).isEnabled());
        ShadowDialog.getLatestDialog().dismiss();

        // the keyboard's action sends it too, once however often it is pressed while the answer is awaited
        int shown = ShadowDialog.getShownDialogs().size();
        TextView field = password.findViewById(R.id.text_input_edit_text);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(until(() -> "Wrong username, e-mail or password.".equals(dialogMessage())));
        settle();
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
        ShadowDialog.getLatestDialog().dismiss();

        type(password, R.id.text_input_edit_text, "ana-pass");
        password.findViewById(R.id.btn_submit).performClick();
        assertTrue(until(signup::isFinishing));
        // Signing in from home's profile tab starts no other screen, because the user goes back to
        // the home already open.
        assertEquals(null, shadowOf(signup).getNextStartedActivity());
        assertEquals("ana", SessionManager.getInstance().getUsername());
        assertEquals("ana", privateProfile().optString("username"));
        assertProfileTabShows(home, "Ana Ruiz");

        // After a log-out home starts again, and the next user's sign-in shows that user
        openSettings().findViewById(R.id.btn_logout).performClick();
        assertTrue(until(() -> dialogMessage() != null));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Log-out starts home through the application, so the intent is read from the
        // application's shadow.
        assertTrue(until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null));
        home = Robolectric.buildActivity(HomeActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().visible().get();
        signup = signUpFromProfileTab(home);
        enterEmail(signup, "ole@example.com");
        type(step(signup, "password"), R.id.text_input_edit_text, "ole-pass");
        step(signup, "password").findViewById(R.id.btn_submit).performClick();
        assertTrue(until(signup::isFinishing));
        assertProfileTabShows(home, "Ole Berg");
    }

    /** A tap on home's profile tab while signed out opens the sign-up screen, turned to the log-in choices. */
    private static OnboardingSignupActivity signUpFromProfileTab(HomeActivity home) throws InterruptedException {
        // Lets home finish loading before the tab is tapped.
        settle();
        ((TabLayout) home.findViewById(R.id.tabs)).getTabAt(TabPagerAdapter2.profileTab).select();
        // The tap while signed out starts the sign-up screen instead of showing the tab.
        return openSignup(shadowOf(home).getNextStartedActivity());
    }

    /** Home's profile tab shows the signed-in user's name and the backend's reaction, follower and following counts. */
    private static void assertProfileTabShows(HomeActivity home, String name) throws Exception {
        // Expected counts come straight from the backend, so the check doesn't rely on what the
        // app cached.
        JSONObject user = Host.call(null, "/api/user/profile/get.json", "id", SessionManager.getInstance().getUserId()).getJSONObject("result");
        String[] keys = {"reactionCount", "followersCount", "followingCount"};
        View root = home.getWindow().getDecorView();
        // Children 0, 1 and 2 of the top tabs container hold, in order, the reaction, follower and
        // following counts of keys.
        assertTrue(until(() -> root.findViewById(R.id.text_view_user_name) != null
                && name.equals(((TextView) root.findViewById(R.id.text_view_user_name)).getText().toString())
                && Arrays.stream(new int[]{0, 1, 2}).allMatch(i -> user.optString(keys[i]).equals(((TextView) ((ViewGroup) root.findViewById(
                        R.id.top_tabs_container)).getChildAt(i).findViewById(R.id.text_view_title)).getText().toString()))));
        // Makes sure the seeded user has non-zero counts, so a screen showing zeros cannot pass
        // the comparison.
        assertFalse("00".equals(user.optString("followersCount") + user.optString("followingCount")));
    }

    // No Google or Facebook sign-in service answers here, and the Firebase stand-in refuses the account Google gave
    @Test
    public void socialSignInThatFailsLeavesTheUserSignedOut() throws Exception {
        OnboardingSignupActivity signup = openSignup();
        // Without Play services on this host the Google screen can't open: its answer, an account, is handed back as the framework would
        WelcomeFragment welcome = (WelcomeFragment) signup.getSupportFragmentManager().findFragmentByTag("signup");
        // Hands the welcome fragment a default account as the sign-in result, which the app then
        // tries to exchange and gets refused.
        welcome.onActivityResult(1013, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount",
                GoogleSignInAccount.createDefault()));
        assertTrue(until(() -> ShadowToast.getTextOfLatestToast() != null));
        assertEquals("Firebase sign-in is not available in this build", ShadowToast.getTextOfLatestToast());
        assertFalse(SessionManager.getInstance().isLoggedIn());

        // Facebook's login screen isn't declared on this host: the SDK refuses to start, and the app stays put, signed out
        signup.findViewById(R.id.btn_facebook).performClick();
        settle();
        assertFalse(SessionManager.getInstance().isLoggedIn());
        assertFalse(signup.isFinishing());
    }

    // A sibling app hands over its sign-in, gets it back on request, and its log-out logs this app out too
    @Test
    public void sharedSignInFromASiblingApp() throws Exception {
        // The session is fetched from the backend's log-in endpoint directly, standing for what
        // the sibling app already holds.
        JSONObject session = new JSONObject(new String(new URL(backend.url()
                + "/api/user/login-android.json?usernameOrEmail=ole&password=ole-pass").openStream().readAllBytes(), "UTF-8"))
                .getJSONObject("result");
        Context context = RuntimeEnvironment.getApplication();
        CraftAuthIntentReceiver receiver = new CraftAuthIntentReceiver();
        // The receiver takes the token and user as JSON strings and stores them as this app's
        // session.
        receiver.onReceive(context, new Intent(CraftAuthIntentReceiver.receiveAtAction)
                .putExtra("vertical", "home")
                .putExtra("authToken", session.getJSONObject("authToken").toString())
                .putExtra("user", session.getJSONObject("user").toString()));
        settle();
        assertEquals("ole", SessionManager.getInstance().getUsername());
        assertEquals("ole", privateProfile().optString("username"));

        // a sibling asks for the sign-in: the answer goes to every app signed with the same key (this one too, here)
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).signatures = new Signature[]{new Signature("0102")};
        receiver.onReceive(context, new Intent(CraftAuthIntentReceiver.requestedAtAction));
        // Picks the first broadcast with the receive action, which is the answer to the request
        // above.
        Intent answer = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> CraftAuthIntentReceiver.receiveAtAction.equals(i.getAction())).findFirst().orElse(null);
        assertNotNull(answer);
        assertEquals(session.getJSONObject("authToken").getString("token"), new JSONObject(answer.getStringExtra("authToken")).getString("token"));

        // a broadcast without a token changes nothing
        receiver.onReceive(context, new Intent(CraftAuthIntentReceiver.receiveAtAction).putExtra("user", "{}"));
        // The username is unchanged after that broadcast.
        assertEquals("ole", SessionManager.getInstance().getUsername());

        // A sibling's log-out broadcast ends this app's session too.
        receiver.onReceive(context, new Intent(CraftAuthIntentReceiver.logoutAction));
        assertFalse(SessionManager.getInstance().isLoggedIn());
    }

    /** Logs in through the app's own log-in helper. */
    private static void logIn(String username, String password) throws InterruptedException {
        // No callback is given, so success is detected through the session instead.
        LoginHelper.login(username, password, null);
        assertTrue(until(() -> SessionManager.getInstance().isLoggedIn()));
    }

    private static UserProfileEditActivity openSettings() {
        // The plain activity captures the intent that open builds, so the screen starts as it
        // would from the app.
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        UserProfileEditActivity.open(from, SessionManager.getInstance().getUser());
        return Robolectric.buildActivity(UserProfileEditActivity.class, shadowOf(from).getNextStartedActivity()).setup().visible().get();
    }

    @Test
    public void logOutFromSettingsSignsOutAndReturnsHome() throws Exception {
        logIn("ole", "ole-pass");
        UserProfileEditActivity settings = openSettings();
        settle();
        settings.findViewById(R.id.btn_logout).performClick();
        assertTrue(until(() -> dialogMessage() != null));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertTrue(until(settings::isFinishing));
        assertFalse(SessionManager.getInstance().isLoggedIn());
        // Once signed out, the backend refuses the private profile, so privateProfile returns
        // null.
        assertEquals(null, privateProfile());
        assertTrue(until(() -> {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
            return next != null && HomeActivity.class.getName().equals(next.getComponent().getClassName());
        }));
    }

    // The spoken languages chosen in settings are stored; an empty choice can't be confirmed
    @Test
    public void chooseSpokenLanguagesInSettings() throws Exception {
        logIn("ana", "ana-pass");
        UserProfileEditActivity settings = openSettings();
        settle();
        settings.findViewById(R.id.btn_change_language).performClick();
        assertTrue(until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        Set<LocaleInfo> before = new HashSet<>(SessionManager.getInstance().getLocales());
        // The seeded account starts with exactly one spoken language.
        assertEquals(1, before.size());

        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0); // the one chosen language, unticked
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Unticking the only language leaves none, so confirming keeps the dialog open and stores
        // nothing.
        assertTrue(dialog.isShowing());
        assertEquals(before, SessionManager.getInstance().getLocales());

        // Ticks the original language again before adding item 3, so the result keeps it and adds
        // one.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        LocaleInfo added = (LocaleInfo) list.getAdapter().getItem(3);
        list.performItemClick(list.getAdapter().getView(3, null, list), 3, 3);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        Set<LocaleInfo> after = SessionManager.getInstance().getLocales();
        assertTrue(after.containsAll(before));
        assertTrue(after.contains(added));
        // One original language plus the added one.
        assertEquals(2, after.size());
    }

    // Topics picked on the home screen's follow overlay are followed when it closes
    @Test
    public void pickTopicsToFollowDuringOnboarding() throws Exception {
        String username = "t1topics" + System.nanoTime();
        // The account is made on the backend directly, so it starts with no followed topics and
        // the follow overlay applies.
        new URL(backend.url() + "/api/user/signup-android.json?username=" + username + "&email=" + username
                + "@example.com&password=pw-123456").openStream().close();
        logIn(username, "pw-123456");
        // The launcher's forward gives the intent home is started with.
        TopActivity top = Robolectric.buildActivity(TopActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, shadowOf(top).getNextStartedActivity()).setup().visible().get();
        OnboardingFollowFragment follow = home.getFollowFragment();
        home.getSupportFragmentManager().executePendingTransactions();
        // The overlay is shown by hand, and showContentWhenReady loads its topics.
        home.getFollowContainer().setVisibility(View.VISIBLE);
        follow.showContentWhenReady(false);
        RecyclerView topics = follow.getView().findViewById(R.id.recycler_view);
        assertTrue(until(() -> topics.getChildCount() > 0 && topics.getChildViewHolder(topics.getChildAt(0)) instanceof TopQueriesAdapter.CategoryViewHolder));

        topics.getChildAt(0).findViewById(R.id.touch_feedback_view).performClick();
        settle();
        // A tap only queues the topic in the session. Following happens when the overlay is
        // submitted.
        assertEquals(1, SessionManager.getInstance().getPendingFollowQueries().size());
        String topic = SessionManager.getInstance().getPendingFollowQueries().get(0);
        follow.getView().findViewById(R.id.btn_submit).performClick();

        AtomicReference<JSONObject> followings = new AtomicReference<>();
        // Each round either sends a fresh followings request or checks the last answer and clears
        // it, so the follow is polled until the backend reports it. The quotes make the topic
        // match a whole JSON string.
        assertTrue(until(() -> {
            if (followings.get() == null) {
                Api.getUncached("/api/secure/graph/follow/my-followings.json", "type", "search_query").enqueue(new ApiCallback() {
                    @Override
                    public void onResponse(ApiResponse response) {
                        followings.set(response.getResult());
                    }
                });
                return false;
            }
            boolean followed = followings.get().optJSONArray("search_query").toString().contains("\"" + topic + "\"");
            followings.set(null);
            return followed;
        }));
    }
}
