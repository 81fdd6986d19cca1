package com.garralix.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.garralix.android.CraftApplication;
import com.garralix.android.R;
import com.garralix.android.activities.CollectionInviteOptionsActivity;
import com.garralix.android.activities.CollectionItemsActivity;
import com.garralix.android.activities.CollectionNameEditActivity;
import com.garralix.android.activities.CollectionSettingsActivity;
import com.garralix.android.activities.CollectionsPopupActivity;
import com.garralix.android.activities.ForumThreadCommentsListActivity;
import com.garralix.android.activities.HomeActivity;
import com.garralix.android.activities.TopActivity;
import com.garralix.android.activities.UserProfileActivity;
import com.garralix.android.activities.UserSearchActivity;
import com.garralix.android.fragments.CollectionItemsFragment;
import com.garralix.android.fragments.HomeFragment;
import com.garralix.android.host.Host;
import com.garralix.android.http.api.Api;
import com.garralix.android.http.api.ApiRequest;
import com.garralix.android.services.ApiService;
import com.garralix.android.util.CollectionCache;
import com.garralix.android.util.CraftDataStore;
import com.garralix.android.util.SessionManager;
import com.garralix.android.views.lists.BaseRecyclerAdapter;
import com.garralix.android.views.lists.LastOpenedAdapter;

import com.facebook.FacebookSdk;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Collections and bookmarks: saving items to boards, browsing, opening, managing,
 * inviting to and joining a collection, each run through the app's screens and helpers against
 * the backend replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class CollectionJobsTest {

    /** The session lives in statics that outlast the test: leave the app signed out for the next one. */
    @After
    public void signOut() {
        SessionManager.getInstance().logout(null);
    }

    // ------------------------------------------------------------------ helpers

    /** Signs up a fresh user through the backend and makes it the app's session; returns {user, authToken}. */
    private static JSONObject signUp() throws Exception {
        Host.backend();
        SessionManager.getInstance().logout(null);
        String name = "c" + Long.toString(System.nanoTime(), 36);
        JSONObject r = Api.post("/api/user/signup-android.json", "username", name, "email", name + "@example.com",
                "password", "pw-" + name).execute().getResult();
        use(r);
        return r;
    }

    /** Makes a signed-up user the app's session again. */
    private static void use(JSONObject session) {
        SessionManager.getInstance().logout(null);
        SessionManager.getInstance().saveUserAndToken(session.optJSONObject("user"), session.optJSONObject("authToken"));
    }

    private static long id(JSONObject session) {
        return session.optJSONObject("user").optLong("id");
    }

    /** A board of the signed-in user, made and filled through the backend. */
    private static JSONObject newBoard(String name, JSONObject... items) throws Exception {
        JSONObject board = Api.post("/api/secure/collection/folder/create.json", "type", 2, "name", name).execute().getResult();
        for (JSONObject item : items) {
            newBoardItem(board, item);
        }
        return board;
    }

    /** Saves an item to a board through the backend (as another device of the user would). */
    private static void newBoardItem(JSONObject board, JSONObject item) throws Exception {
        assertNotNull(Api.getUncached("/api/secure/collection/item/save.json", "folderId", board.optLong("id"),
                "craftItemRootId", item.optLong("rootId")).execute().getResult());
    }

    /** The owner (signed in) gives another user a role in a board. */
    private static void grant(JSONObject board, long userId, int roles) throws Exception {
        assertNotNull(Api.getUncached("/api/secure/collection/folder/update-access.json", "folderId", board.optLong("id"),
                "userId", userId, "roles", roles).execute().getResult());
    }

    /** One user (signed in from then on) follows another. */
    private static void follow(JSONObject who, JSONObject whom) throws Exception {
        use(who);
        Api.getUncached("/api/secure/graph/follow/create.json", "subjectType", "user", "subjectId", id(whom)).execute().getResult();
    }

    private static int rolesOf(JSONObject folder, long userId) {
        JSONArray access = folder.optJSONArray("accessList");
        for (int i = 0; i < access.length(); i++) {
            if (access.optJSONObject(i).optJSONObject("user").optLong("id") == userId) {
                return access.optJSONObject(i).optInt("roles");
            }
        }
        return 0;
    }

    /**
     * The app's own collections refresh (ApiService), run alone until it has filled the cache: the
     * refreshes the app asked for before (Robolectric only records them) are dropped, so that none
     * of them lands later, over what the test does next.
     */
    private static void refreshCollections() throws Exception {
        startRefresh();
        assertTrue(until(() -> ApiService.collectionsLoaded));
    }

    /**
     * The same refresh when the server can't be reached (as when the device is offline): the app
     * shows the boards it kept from the last answer.
     */
    private static void refreshCollectionsUnanswered() throws Exception {
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty(ApiRequest.BASE_URL_PROPERTY, Host.backend().url().replaceFirst(":\\d+$", ":" + closed.getLocalPort()));
        }
        try {
            startRefresh();
            assertTrue(until(() -> !ApiService.collectionsSyncing));
        } finally {
            Host.backend();
        }
    }

    private static void startRefresh() {
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) {
            // dropped
        }
        ApiService.collectionsLoaded = false;
        ApiService.startRefreshCollections(RuntimeEnvironment.getApplication());
        Intent refresh = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(ApiService.class, refresh).create().startCommand(0, 1);
    }

    private static JSONObject findItem(String query) throws Exception {
        return Api.get("/api/search/query.json", "q", query).execute().getResult().optJSONArray("list").optJSONObject(0);
    }

    /** The signed-in user's folders as the backend holds them. */
    private static JSONArray myFolders() throws Exception {
        return Api.getUncached("/api/secure/collection/folder/list-all-for-user.json").execute().getResultArray();
    }

    private static JSONObject folderNamed(String name) throws Exception {
        JSONArray folders = myFolders();
        for (int i = 0; i < folders.length(); i++) {
            if (name.equals(folders.optJSONObject(i).optString("name"))) {
                return folders.optJSONObject(i);
            }
        }
        return null;
    }

    private static boolean holds(JSONObject folder, long rootId) {
        JSONArray ids = folder == null ? null : folder.optJSONArray("craftItemRootIds");
        for (int i = 0; ids != null && i < ids.length(); i++) {
            if (ids.optLong(i) == rootId) {
                return true;
            }
        }
        return false;
    }

    /** The intent the app builds to open the collections popup for an item. */
    private static Intent popupIntent(JSONObject item) {
        Activity host = Robolectric.buildActivity(Activity.class).create().get();
        CollectionsPopupActivity.startFromActivity(host, item, "test");
        return shadowOf(host).getNextStartedActivityForResult().intent;
    }

    private static void tapRow(Activity activity, int position) throws Exception {
        tapRow((RecyclerView) activity.findViewById(R.id.recycler_view_collections), position);
    }

    private static void tapRow(RecyclerView list, int position) throws Exception {
        assertTrue(until(() -> list.findViewHolderForAdapterPosition(position) != null));
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    /** The collection screen for a board, opened with the intent the app builds. */
    private static CollectionItemsActivity openCollection(JSONObject board) {
        Activity host = Robolectric.buildActivity(Activity.class).create().get();
        CollectionItemsActivity.startFromActivity(host, board);
        Intent intent = shadowOf(host).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(CollectionItemsActivity.class, intent).setup().get();
    }

    /** The settings screen's edit icon opens the name screen, filled with name; it saves the name to and hands its result back. */
    private static void renameTo(CollectionSettingsActivity settings, String name, String to) throws Exception {
        settings.findViewById(R.id.toolbar_icon_edit).performClick();
        Intent intent = shadowOf(settings).getNextStartedActivityForResult().intent;
        CollectionNameEditActivity edit = Robolectric.buildActivity(CollectionNameEditActivity.class, intent).setup().get();
        TextView field = edit.findViewById(R.id.edit_text_name);
        assertEquals(name, field.getText().toString());
        field.setText(to);
        edit.findViewById(R.id.btn_ok).performClick();
        assertTrue(until(edit::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        shadowOf(settings).receiveResult(intent, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
    }

    /** Taps the settings screen's delete button, which reads label, and confirms; the screen closes. */
    private static void tapDeleteAndConfirm(CollectionSettingsActivity settings, String label) throws Exception {
        TextView button = settings.findViewById(R.id.btn_delete);
        assertEquals(label, button.getText().toString());
        button.performClick();
        confirm();
        assertTrue(until(settings::isFinishing));
    }

    /** The settings screen, opened from the collection screen's settings icon. */
    private static CollectionSettingsActivity openSettings(JSONObject board) throws Exception {
        return openSettings(openCollection(board));
    }

    private static CollectionSettingsActivity openSettings(CollectionItemsActivity items) throws Exception {
        View icon = items.findViewById(R.id.toolbar_settings_icon);
        assertEquals(View.VISIBLE, icon.getVisibility());
        icon.performClick();
        Intent intent = shadowOf(items).getNextStartedActivityForResult().intent;
        assertEquals(CollectionSettingsActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(CollectionSettingsActivity.class, intent).setup().get();
    }

    private static AlertDialog latestDialog() throws Exception {
        assertTrue(until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void confirm() throws Exception {
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static void pick(int which) throws Exception {
        AlertDialog dialog = latestDialog();
        dialog.getListView().performItemClick(null, which, which);
    }

    private static boolean showsText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text) && view.isShown()) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (showsText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static View rowShowing(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (showsText(list.getChildAt(i), text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static RecyclerView listWith(View view, Class<?> adapterType) {
        if (view instanceof RecyclerView && adapterType.isInstance(((RecyclerView) view).getAdapter())) {
            return (RecyclerView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            RecyclerView found = listWith(((ViewGroup) view).getChildAt(i), adapterType);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static int positionOf(RecyclerView list, long rootId) {
        List<JSONObject> items = ((BaseRecyclerAdapter) list.getAdapter()).getItems();
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).optLong("rootId") == rootId) {
                return i;
            }
        }
        return -1;
    }

    private interface Check {
        boolean holds() throws Exception;
    }

    /**
     * Runs the main looper, moving its clock on so that layout frames run too, until the check
     * holds (the backend is asked again each time); ten seconds at most.
     */
    private static boolean until(Check check) throws Exception {
        long end = System.currentTimeMillis() + 10_000;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                if (check.holds()) {
                    return true;
                }
            } catch (Exception e) {
                // not yet
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        return false;
    }


    /** A user with no board saves an item: the first board is made and holds it; a second tap unsaves it. */
    @Test
    public void saveItemToFirstBoardThenUnsave() throws Exception {
        signUp();
        refreshCollections();
        JSONObject item = findItem("birdhouse");
        long rootId = item.optLong("rootId");

        CollectionsPopupActivity popup = Robolectric.buildActivity(CollectionsPopupActivity.class, popupIntent(item)).setup().get();
        tapRow(popup, 0);
        assertTrue(until(() -> myFolders().length() == 1 && holds(myFolders().optJSONObject(0), rootId)));
        assertTrue(popup.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(popup).getResultCode());

        refreshCollections();
        assertTrue(CollectionCache.isCollection(item));
        CollectionsPopupActivity again = Robolectric.buildActivity(CollectionsPopupActivity.class, popupIntent(item)).setup().get();
        tapRow(again, 0);
        assertTrue(until(() -> !holds(myFolders().optJSONObject(0), rootId) && !CollectionCache.isCollection(item)));
    }

    /** Error path: saving an item the board already holds (saved elsewhere) gets 505; the app shows the server's message and undoes its change. */
    @Test
    public void doubleSaveShowsServerMessage() throws Exception {
        signUp();
        JSONObject item = findItem("stool");
        JSONObject board = newBoard("Saved twice");
        refreshCollections();
        // saved from another device: the server holds it, this app's cache does not
        newBoardItem(board, item);

        CollectionsPopupActivity popup = Robolectric.buildActivity(CollectionsPopupActivity.class, popupIntent(item)).setup().get();
        tapRow(popup, 0);
        assertTrue(until(() -> "This project is already in the collection.".equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(CollectionCache.isCollection(item));
        assertTrue(holds(folderNamed("Saved twice"), item.optLong("rootId")));
    }

    /** From the launcher, with only the app's stand-in board: the feed's bookmark can't make the board (no answer); the craft is taken out again and the user told. */
    @Test
    public void feedBookmarkWithoutBoardUndoneWhenBoardCantBeMade() throws Exception {
        signUp();
        refreshCollections();
        JSONObject stool = findItem("Three-legged oak stool");
        DiscoverJobsTest.deviceProvidersStarted();
        RecyclerView feed = DiscoverJobsTest.fragment(DiscoverJobsTest.homeFromLauncher(), HomeFragment.class).getView().findViewById(R.id.recycler_view);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(until(() -> {
            View card = rowShowing(feed, stool.optString("title"));
            feed.scrollBy(0, card == null ? 200 : 0);
            return card != null && card.findViewById(R.id.btn_favorite_container).isShown();
        }));
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty(ApiRequest.BASE_URL_PROPERTY, Host.backend().url().replaceFirst(":\\d+$", ":" + closed.getLocalPort()));
        }
        try {
            rowShowing(feed, stool.optString("title")).findViewById(R.id.btn_favorite_container).performClick();
            assertTrue(until(() -> "Couldn't save to your favorites".equals(ShadowToast.getTextOfLatestToast())));
        } finally {
            Host.backend();
        }
        assertFalse(CollectionCache.isCollection(stool));
    }

    /** From a feed craft's page: its bookmark button opens the board picker; a blank name is refused, a named new board holds the craft. */
    @Test
    public void saveFromCraftPageToNewBoard() throws Exception {
        signUp();
        refreshCollections();
        DiscoverJobsTest.deviceProvidersStarted();
        View page = DiscoverJobsTest.openStoolFromFeed(DiscoverJobsTest.homeFromLauncher());
        assertTrue(page.findViewById(R.id.btn_favorite_container).isShown());
        newBoardFromBookmark(page, "");
        assertTrue(until(() -> "Missing name".equals(ShadowToast.getTextOfLatestToast())));
        newBoardFromBookmark(page, "Stools");
        assertTrue(until(() -> holds(folderNamed("Stools"), findItem("Three-legged oak stool").optLong("rootId"))));
    }

    /** Taps the page's bookmark button, then the picker's new-board tile, and adds a board named name. */
    private static void newBoardFromBookmark(View page, String name) throws Exception {
        page.findViewById(R.id.btn_favorite_container).performClick();
        RecyclerView boards = page.findViewById(R.id.recycler_view_collections);
        int tile = boards.getAdapter().getItemCount() - 1;
        assertTrue(until(() -> boards.findViewHolderForAdapterPosition(tile) != null));
        boards.findViewHolderForAdapterPosition(tile).itemView.findViewById(R.id.touch_view).performClick();
        ((TextView) page.findViewById(R.id.collections_container_add_edit_text)).setText(name);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        page.findViewById(R.id.collections_container_add_button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }


    /** My profile lists my boards and, under bookmarks, the items saved in them. */
    @Test
    public void browseMyCollectionsAndBookmarks() throws Exception {
        JSONObject me = signUp();
        JSONObject item = findItem("birdhouse");
        newBoard("Garden ideas", item);
        refreshCollections();

        Activity host = Robolectric.buildActivity(Activity.class).create().get();
        UserProfileActivity.openAtTab(host, me.optJSONObject("user"), "bookmarks");
        Intent intent = shadowOf(host).getNextStartedActivity();
        UserProfileActivity profile = Robolectric.buildActivity(UserProfileActivity.class, intent).setup().get();
        View root = profile.getWindow().getDecorView();
        assertTrue(until(() -> showsText(root, "Garden ideas")));
        // the bookmarks list: the row of my boards, then the saved items below it
        RecyclerView bookmarks = listWith(root, LastOpenedAdapter.class);
        assertNotNull(bookmarks);
        assertTrue(until(() -> positionOf(bookmarks, item.optLong("rootId")) > 0));
        bookmarks.scrollToPosition(positionOf(bookmarks, item.optLong("rootId")));
        assertTrue(until(() -> showsText(bookmarks, item.optString("title"))));
    }

    /** From the launcher: my bookmarks tab, opened twice, keeps its crafts for when the server gives no answer. */
    @Test
    public void bookmarksKeptForOfflineAfterSecondLoad() throws Exception {
        signUp();
        JSONObject item = findItem("birdhouse");
        newBoard("Kept for offline", item);
        String title = item.optString("title");
        CreateJobsTest.profileRow(CreateJobsTest.profileFromLauncher(), "bookmarks", title);
        // the tab keeps what it got on the app's disk queue
        CraftApplication.singleExecutor.submit(() -> { }).get();
        CreateJobsTest.profileRow(CreateJobsTest.profileFromLauncher(), "bookmarks", title);
        CraftApplication.singleExecutor.submit(() -> { }).get();

        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty(ApiRequest.BASE_URL_PROPERTY, Host.backend().url().replaceFirst(":\\d+$", ":" + closed.getLocalPort()));
        }
        try {
            assertNotNull(CreateJobsTest.profileRow(CreateJobsTest.profileFromLauncher(), "bookmarks", title));
        } finally {
            Host.backend();
        }
    }

    /** After a log-out the next account is shown only its own boards, also from what the app kept for offline use. */
    @Test
    public void nextAccountSeesOnlyItsBoards() throws Exception {
        signUp();
        JSONObject before = newBoard("Previous account's board");
        refreshCollections();
        signUp();
        // the log-out's clean-up runs on the app's disk queue
        CraftApplication.singleExecutor.submit(() -> { }).get();
        refreshCollectionsUnanswered();
        assertNull(CollectionCache.findCollection(before.optLong("id")));

        JSONObject mine = newBoard("Next account's board");
        refreshCollections();
        refreshCollectionsUnanswered();
        assertNotNull(CollectionCache.findCollection(mine.optLong("id")));
    }


    /** The collection screen lists the board's items; the comment button opens the item's discussion thread. */
    @Test
    public void openCollectionAndDiscussItem() throws Exception {
        signUp();
        JSONObject item = findItem("birdhouse");
        JSONObject board = newBoard("Workshop", item);
        refreshCollections();

        CollectionItemsActivity screen = openCollection(board);
        RecyclerView list = screen.findViewById(R.id.recycler_view);
        assertTrue(until(() -> list.findViewHolderForAdapterPosition(0) != null
                && showsText(list.findViewHolderForAdapterPosition(0).itemView, item.optString("title"))));

        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btn_comment).performClick();
        assertTrue(until(() -> shadowOf(screen).peekNextStartedActivityForResult() != null));
        Intent thread = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(ForumThreadCommentsListActivity.class.getName(), thread.getComponent().getClassName());
        JSONObject row = Api.getUncached("/api/secure/collection/item/list-with-threads.json", "folderId", board.optLong("id"))
                .execute().getResult().optJSONArray("list").optJSONObject(0);
        long threadId = row.optJSONObject("threadReference").optLong("id");
        assertTrue(threadId > 0);
        assertEquals(threadId, thread.getLongExtra("forumThreadId", -1));
    }

    /** A long press on an item offers "remove from collection", which takes it out of the board. */
    @Test
    public void removeItemFromCollection() throws Exception {
        signUp();
        JSONObject item = findItem("shelf");
        JSONObject board = newBoard("Clear out", item);
        refreshCollections();

        CollectionItemsActivity screen = openCollection(board);
        RecyclerView list = screen.findViewById(R.id.recycler_view);
        assertTrue(until(() -> list.findViewHolderForAdapterPosition(0) != null
                && list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.touch_feedback_view) != null));
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.touch_feedback_view).performLongClick();
        pick(0);
        assertTrue(until(() -> !holds(folderNamed("Clear out"), item.optLong("rootId"))));
    }

    /** Error path: removing an item someone already took out gets 505; the server's message is shown and the app keeps its copy. */
    @Test
    public void removeItemAlreadyGoneShowsServerMessage() throws Exception {
        signUp();
        JSONObject item = findItem("box");
        JSONObject board = newBoard("Gone already", item);
        refreshCollections();

        CollectionItemsActivity screen = openCollection(board);
        RecyclerView list = screen.findViewById(R.id.recycler_view);
        assertTrue(until(() -> list.findViewHolderForAdapterPosition(0) != null
                && showsText(list.findViewHolderForAdapterPosition(0).itemView, item.optString("title"))));
        // meanwhile taken out from another device
        assertNotNull(Api.getUncached("/api/secure/collection/item/delete.json", "folderId", board.optLong("id"),
                "craftItemRootId", item.optLong("rootId")).execute().getResult());
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.touch_feedback_view).performLongClick();
        pick(0);
        assertTrue(until(() -> "This project is not in the collection.".equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(CollectionCache.containsItemInRoot(board.optLong("id"), item.optLong("rootId")));
    }


    /** The owner renames a board from its settings. */
    @Test
    public void renameCollection() throws Exception {
        signUp();
        JSONObject board = newBoard("Old name");
        refreshCollections();

        CollectionSettingsActivity settings = openSettings(board);
        renameTo(settings, "Old name", "New name");
        assertNotNull(folderNamed("New name"));
        assertEquals(null, folderNamed("Old name"));
        // back on the settings screen: the title and the app's copy of the board take the new name
        assertTrue(until(() -> "New name".contentEquals(settings.getSupportActionBar().getTitle())));
        assertEquals("New name", CollectionCache.findCollection(board.optLong("id")).optString("name"));
    }

    /** The owner deletes a board (confirmed); the screen closes with 6667, which closes the collection screen too. */
    @Test
    public void deleteCollection() throws Exception {
        signUp();
        JSONObject board = newBoard("To delete");
        refreshCollections();

        CollectionSettingsActivity settings = openSettings(board);
        tapDeleteAndConfirm(settings, "Delete collection");
        assertEquals(6667, shadowOf(settings).getResultCode());
        assertEquals(null, folderNamed("To delete"));
        // and stays out of the list, also when a later refresh goes unanswered
        refreshCollections();
        refreshCollectionsUnanswered();
        assertNull(CollectionCache.findCollection(board.optLong("id")));
    }

    /** A member the owner made an admin deletes the board (confirmed). */
    @Test
    public void adminDeletesCollection() throws Exception {
        JSONObject owner = signUp();
        JSONObject board = newBoard("Admin's board");
        JSONObject admin = signUp();
        use(owner);
        grant(board, id(admin), 4);
        use(admin);
        refreshCollections();

        CollectionSettingsActivity settings = openSettings(CollectionCache.findCollection(board.optLong("id")));
        tapDeleteAndConfirm(settings, "Delete collection");
        use(owner);
        assertEquals(null, folderNamed("Admin's board"));
    }

    /** A member leaves a board they were added to; the owner keeps it. */
    @Test
    public void memberLeavesCollection() throws Exception {
        JSONObject owner = signUp();
        JSONObject board = newBoard("Shared shop");
        JSONObject member = signUp();
        use(owner);
        grant(board, id(member), 2);
        use(member);
        refreshCollections();
        assertNotNull(folderNamed("Shared shop"));

        CollectionSettingsActivity settings = openSettings(board);
        tapDeleteAndConfirm(settings, "Leave collection");
        assertEquals(null, folderNamed("Shared shop"));
        use(owner);
        assertNotNull(folderNamed("Shared shop"));
    }

    /** The owner makes a member an admin from the member list (confirmed), then removes them. */
    @Test
    public void ownerGivesMemberAdminRole() throws Exception {
        JSONObject owner = signUp();
        JSONObject board = newBoard("Team board");
        JSONObject member = signUp();
        use(owner);
        grant(board, id(member), 2);
        refreshCollections();

        CollectionSettingsActivity settings = openSettings(CollectionCache.findCollection(board.optLong("id")));
        RecyclerView users = settings.findViewById(R.id.recycler_view_users);
        String name = member.optJSONObject("user").optString("name");
        users.scrollToPosition(1);
        assertTrue(until(() -> rowShowing(users, name) != null));
        rowShowing(users, name).findViewById(R.id.touch_feedback_view).performClick();
        pick(1);
        confirm();
        assertTrue(until(() -> (rolesOf(folderNamed("Team board"), id(member)) & 4) == 4));

        // and takes the member out again (no confirmation)
        assertTrue(until(() -> rowShowing(users, name) != null));
        rowShowing(users, name).findViewById(R.id.touch_feedback_view).performClick();
        pick(2);
        assertTrue(until(() -> rolesOf(folderNamed("Team board"), id(member)) == 0));
        assertTrue(until(() -> users.getAdapter().getItemCount() > 0 && rowShowing(users, name) == null));
    }

    /** From the launcher: a board opened from the profile's bookmarks loses a craft, is renamed and deleted; Back shows the tab without it. */
    @Test
    public void bookmarksTabFollowsChangesMadeInABoard() throws Exception {
        signUp();
        JSONObject stool = findItem("stool");
        String name = "Dovetail practice " + System.nanoTime() % 10000;
        newBoard(name, findItem("shelf"), stool);
        newBoard("Glue-ups", findItem("birdhouse"));
        HomeActivity home = CreateJobsTest.profileFromLauncher();
        CreateJobsTest.profileRow(home, "bookmarks", name).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        View board = DiscoverJobsTest.fragment(home, CollectionItemsFragment.class).getView();
        RecyclerView items = board.findViewById(R.id.recycler_view);
        assertTrue(until(() -> rowShowing(items, stool.optString("title")) != null));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        rowShowing(items, stool.optString("title")).findViewById(R.id.touch_feedback_view).performLongClick();
        pick(0);
        assertTrue(until(() -> !holds(folderNamed(name), stool.optLong("rootId"))));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        board.findViewById(R.id.toolbar_settings_icon).performClick();
        Intent open = shadowOf(home).getNextStartedActivityForResult().intent;
        CollectionSettingsActivity settings = Robolectric.buildActivity(CollectionSettingsActivity.class, open).setup().get();
        renameTo(settings, name, name + " (done)");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        tapDeleteAndConfirm(settings, "Delete collection");
        assertEquals(null, folderNamed(name + " (done)"));
        shadowOf(home).receiveResult(open, 6667, null);

        // back on the bookmarks tab: only the other board, and the tab counts the one craft left saved
        assertTrue(until(() -> {
            PeopleJobsTest.runStartedServices();
            View page = home.findViewById(R.id.view_pager);
            return page.isShown() && showsText(page, "Glue-ups") && !showsText(page, name)
                    && showsText(home.findViewById(R.id.tab_layout), "1");
        }));
    }


    /**
     * The part that runs here: inviting from the collection settings asks the backend for
     * an invite and hands its token to Branch for the share link. Branch can't make links on this
     * host (no Branch key, no web), so the app shows Branch's failure instead of the share
     * chooser; Branch is only called once the backend has answered with the invite.
     */
    @Test
    public void inviteToCollection() throws Exception {
        signUp();
        JSONObject board = newBoard("Invite board");
        refreshCollections();

        // granted at install on a device; Branch checks it before it tries
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.INTERNET);
        CollectionSettingsActivity settings = openSettings(board);
        settings.findViewById(R.id.toolbar_icon_user_add).performClick();
        assertTrue(until(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Trouble creating a URL.  Unable to initialize Branch")));
    }

    /**
     * The collection screen's add-person button opens the invite options to a plain
     * member too. E-mail (like SMS and the others) asks the backend for an invite and Branch for
     * its link, where it stops on this host; "users" opens the user search, which lists the
     * friend as their name is typed, and the picked friend becomes a member. Changing the
     * friend's role stays with admins.
     */
    @Test
    public void inviteFriendFromCollection() throws Exception {
        JSONObject owner = signUp();
        JSONObject board = newBoard("Friends board");
        JSONObject friend = signUp();
        JSONObject me = signUp();
        // the owner and the friend follow me and I them: mutual followers, as the user search lists them
        follow(owner, me);
        grant(board, id(me), 2);
        follow(friend, me);
        follow(me, owner);
        follow(me, friend);
        refreshCollections();

        CollectionItemsActivity screen = openCollection(CollectionCache.findCollection(board.optLong("id")));
        RecyclerView members = screen.findViewById(R.id.recycler_view_friends);
        // the members, then the add-person button last
        tapRow(members, members.getAdapter().getItemCount() - 1);
        Intent options = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(CollectionInviteOptionsActivity.class.getName(), options.getComponent().getClassName());
        assertEquals(board.optLong("id"), options.getLongExtra(CollectionInviteOptionsActivity.EXTRA_COLLECTION_ID, -1));
        CollectionInviteOptionsActivity chooser = Robolectric.buildActivity(CollectionInviteOptionsActivity.class, options).setup().get();

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.INTERNET);
        chooser.findViewById(R.id.btn_email).performClick();
        assertTrue(until(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Trouble creating a URL.  Unable to initialize Branch")));

        chooser.findViewById(R.id.btn_users).performClick();
        assertTrue(chooser.isFinishing());
        shadowOf(screen).receiveResult(options, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        Intent search = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(UserSearchActivity.class.getName(), search.getComponent().getClassName());
        UserSearchActivity users = Robolectric.buildActivity(UserSearchActivity.class, search).setup().get();
        String name = friend.optJSONObject("user").optString("name");
        ((SearchView) users.findViewById(R.id.search_view)).setQuery(name, false);
        RecyclerView found = users.findViewById(R.id.recycler_view);
        String ownerName = owner.optJSONObject("user").optString("name");
        assertTrue(until(() -> rowShowing(found, name) != null && rowShowing(found, ownerName) == null));
        rowShowing(found, name).findViewById(R.id.touch_feedback_view).performClick();
        assertTrue(users.isFinishing());
        shadowOf(screen).receiveResult(search, shadowOf(users).getResultCode(), shadowOf(users).getResultIntent());
        assertTrue(until(() -> rolesOf(folderNamed("Friends board"), id(friend)) == 2));
        // the member row (avatars) takes the friend in
        assertTrue(until(() -> ((BaseRecyclerAdapter) members.getAdapter()).getItems().stream()
                .anyMatch(member -> member.optJSONObject("user").optLong("id") == id(friend))));

        CollectionSettingsActivity settings = openSettings(screen);
        RecyclerView people = settings.findViewById(R.id.recycler_view_users);
        people.scrollToPosition(2);
        assertTrue(until(() -> rowShowing(people, name) != null));
        rowShowing(people, name).findViewById(R.id.touch_feedback_view).performClick();
        pick(1);
        confirm();
        assertTrue(until(() -> showsText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "You can't do this in this collection.")));
        assertEquals(2, rolesOf(folderNamed("Friends board"), id(friend)));
        use(friend);
        assertNotNull(folderNamed("Friends board"));
    }


    /** An invitee signed in opens the app with a pending invite: it is redeemed and the collection opens; a stale token is refused. */
    @Test
    public void acceptCollectionInvite() throws Exception {
        signUp();
        JSONObject board = newBoard("Family projects");
        String token = Api.getUncached("/api/secure/collection/folder/create-invite.json", "folderId", board.optLong("id"))
                .execute().getResult().optString("token");
        signUp();
        // what the invite link carries, kept by the app until the user is signed in
        CraftDataStore.setCurrentUserData(new JSONObject().put("collection_invite_token", token)
                .put("collection_name", "Family projects").put("collection_id", board.optString("id")));

        // on a device Facebook's init provider (from its manifest, not merged here) has run by now
        FacebookSdk.setApplicationId(RuntimeEnvironment.getApplication().getString(R.string.facebook_app_id));
        FacebookSdk.sdkInitialize(RuntimeEnvironment.getApplication());
        TopActivity top = Robolectric.buildActivity(TopActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class, shadowOf(top).getNextStartedActivity());
        try {
            HomeActivity home = controller.setup().get();
            assertTrue(until(() -> "You now have access to the collection Family projects".equals(ShadowToast.getTextOfLatestToast())));
            assertNotNull(folderNamed("Family projects"));
            Intent opened = shadowOf(home).getNextStartedActivityForResult().intent;
            assertEquals(CollectionItemsActivity.class.getName(), opened.getComponent().getClassName());
            assertEquals(board.optLong("id"), opened.getLongExtra("collectionId", -1));

            CollectionCache.redeemInvite(home, "no-such-token", "Gone");
            assertTrue(until(() -> "This invitation is no longer valid.".equals(ShadowToast.getTextOfLatestToast())));
        } finally {
            // the home screen's receivers would otherwise hear the next tests' broadcasts
            controller.pause().stop().destroy();
        }
    }
}
