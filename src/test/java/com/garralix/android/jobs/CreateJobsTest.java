package com.garralix.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.hardware.Camera;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.ActionMenuView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import android.widget.TextView;

import com.garralix.android.CraftApplication;
import com.garralix.android.R;
import com.garralix.android.activities.BottomPopupActivity;
import com.garralix.android.activities.CraftItemTabActivity;
import com.garralix.android.activities.HomeActivity;
import com.garralix.android.activities.NewEditorActivity;
import com.garralix.android.activities.OpenCraftItemActivity;
import com.garralix.android.fragments.CraftItemFragment;
import com.garralix.android.fragments.CraftItemStatsFragment;
import com.garralix.android.fragments.CraftItemTabFragment;
import com.garralix.android.fragments.EditorFragment;
import com.garralix.android.views.lists.TabPagerAdapter;
import com.garralix.android.views.lists.TabPagerAdapter2;
import com.google.android.material.tabs.TabLayout;
import com.garralix.android.activities.StatsPageActivity;
import com.garralix.android.common.i18n.LocaleInfo;
import com.garralix.android.host.Host;
import com.garralix.android.http.api.Api;
import com.garralix.android.jobqueue.SaveCraftJob;
import com.garralix.android.services.ApiService;
import com.garralix.android.util.CraftItemUtils2;
import com.garralix.android.util.IntentLauncher;
import com.garralix.android.util.SessionManager;
import com.garralix.android.views.components.ModalContainerView;
import com.garralix.android.views.popup.ItemPickerPopup;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarDataSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Create: the editor saving through SaveCraftJob, publishing, translating, web
 * imports, drafts, deleting and statistics, against the backend replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class CreateJobsTest {
    private static int counter;

    @Before
    public void signUp() throws Exception {
        Host.backend();
        String name = "maker" + System.currentTimeMillis() + "_" + (counter++);
        JSONObject result = Api.getUncached("/api/user/signup-android.json", "username", name,
                "email", name + "@mail.example", "password", "pw-" + name).execute().getResult();
        SessionManager.getInstance().saveUserAndToken(result.optJSONObject("user"), result.optJSONObject("authToken"));
    }

    /**
     * On a device every start is a new process; here the session singleton and its token cache
     * would outlive the test's application, so the next application starts without them. The
     * stored session goes first, as at log-out: a job of this application still finishing can make
     * the singleton again on it, and the next application's start would cache this user's token.
     */
    @After
    public void endSession() {
        ((SharedPreferences) ReflectionHelpers.getField(SessionManager.getInstance(), "prefs")).edit().clear().commit();
        ReflectionHelpers.setStaticField(SessionManager.class, "instance", null);
        SessionManager.accessToken = null;
    }

    private static boolean await(Callable<Boolean> done) throws Exception {
        return Host.await(() -> {
            try {
                return done.call();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    /** Every version the signed-in user has written, as the app's offline sync lists them. */
    private static List<JSONObject> myItems() {
        JSONArray list = Api.getUncached("/api/secure/item/list-for-offline.json").execute().getResultArray();
        List<JSONObject> items = new ArrayList<>();
        for (int i = 0; list != null && i < list.length(); i++) {
            items.add(list.optJSONObject(i));
        }
        return items;
    }

    /** Saves a craft the way SaveCraftJob does, with a material and a step when given; returns the stored item. */
    private static JSONObject saveOnServer(String title, String... materialAndStep) throws Exception {
        JSONObject craft = CraftItemUtils2.createDraft("test");
        craft.put("title", title);
        craft.put("vertical", "woodwork");
        if (materialAndStep.length == 2) {
            craft.put("verticalDetail", new JSONObject("{ingredientGroups: {list: [{name: '', ingredients: [{text: '"
                    + materialAndStep[0] + "'}]}]}, directionGroups: {list: [{name: '', directions: [{text: '" + materialAndStep[1] + "'}]}]}}"));
        }
        return Api.post("/api/secure/item/save.json", Api.verticalParams(craft)).execute().getResult();
    }

    private static void publishOnServer(JSONObject stored) {
        Api.getUncached("/api/secure/item/publish.json", "itemId", stored.optLong("id"), "publish", "true").execute();
    }

    private static NewEditorActivity openEditor(JSONObject craft) throws Exception {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        NewEditorActivity.launchEditor(from, craft, false, craft == null, -1L, -1, "test");
        Intent intent = shadowOf(from).getNextStartedActivity();
        NewEditorActivity editor = Robolectric.buildActivity(NewEditorActivity.class, intent).setup().visible().get();
        assertTrue(Host.await(() -> editor.findViewById(R.id.tf_title) != null));
        return editor;
    }

    /** Every view under root, depth first. */
    private static List<View> views(View root) {
        List<View> all = new ArrayList<>();
        all.add(root);
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            all.addAll(views(((ViewGroup) root).getChildAt(i)));
        }
        return all;
    }

    /** The text fields with this id under container, in screen order. */
    private static List<EditText> rowFields(View container, int id) {
        List<EditText> fields = new ArrayList<>();
        for (View v : views(container)) {
            if (v instanceof EditText && v.getId() == id) {
                fields.add((EditText) v);
            }
        }
        return fields;
    }

    private static String screenText(View root) {
        StringBuilder sb = new StringBuilder();
        for (View v : views(root)) {
            if (v instanceof TextView) {
                sb.append(((TextView) v).getText()).append('\n');
            }
        }
        return sb.toString();
    }

    /** Adds a material row and a step row with the editor's buttons and fills them in. */
    static void addMaterialAndStep(NewEditorActivity editor, String material, String step) throws Exception {
        editor.findViewById(R.id.btn_add_material).performClick();
        editor.findViewById(R.id.btn_add_direction).performClick();
        View materialRows = editor.findViewById(R.id.materials_container);
        View stepRows = editor.findViewById(R.id.directions_container);
        assertTrue(Host.await(() -> !rowFields(materialRows, R.id.edit_text_description).isEmpty()
                && !rowFields(stepRows, R.id.edit_text_description).isEmpty()));
        List<EditText> materials = rowFields(materialRows, R.id.edit_text_description);
        List<EditText> steps = rowFields(stepRows, R.id.edit_text_description);
        materials.get(materials.size() - 1).setText(material);
        steps.get(steps.size() - 1).setText(step);
    }

    /** The steps of a saved craft's first group. */
    private static JSONArray steps(JSONObject craft) {
        return craft.optJSONObject("verticalDetail").optJSONObject("directionGroups").optJSONArray("list")
                .optJSONObject(0).optJSONArray("directions");
    }

    /**
     * The button with this id opens the camera; its gallery tile opens the editor's gallery, whose
     * button opens the system's picker. seed's picture handed back there is cropped in the editor,
     * shown in the camera view and taken with its select button.
     */
    static void pictureThroughCamera(Activity editor, int button, String seed) throws Exception {
        shadowOf(editor.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        editor.findViewById(button).performClick();
        ModalContainerView[] camera = new ModalContainerView[1];
        assertTrue(Host.await(() -> {
            for (View v : views(editor.getWindow().getDecorView())) {
                camera[0] = v instanceof ModalContainerView && v.isShown() ? (ModalContainerView) v : camera[0];
            }
            return camera[0] != null;
        }));
        RecyclerView cameraGallery = camera[0].findViewById(R.id.gallery_recycler_view);
        assertTrue(Host.await(() -> cameraGallery.getChildCount() > 0));
        for (View v : views(cameraGallery.getChildAt(0))) {
            if (v.hasOnClickListeners()) {
                v.performClick();
            }
        }
        editor.findViewById(R.id.gallery_container_toolbar_see_all_photos).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(editor).getNextStartedActivityForResult();
        File picked = new File(editor.getCacheDir(), seed);
        Files.copy(new File("stubs/backend/seed", seed).toPath(), picked.toPath(), StandardCopyOption.REPLACE_EXISTING);
        shadowOf(editor).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setDataAndType(Uri.fromFile(picked), "image/jpeg"));
        View cropDone = editor.findViewById(R.id.gallery_container_toolbar_crop_confirm_button);
        assertTrue(Host.await(cropDone::isEnabled));
        cropDone.performClick();
        takeShownPicture(camera[0]);
    }

    /** The crop is shown in the camera view under root, where its select button takes it. */
    static void takeShownPicture(View root) throws InterruptedException {
        View shown = root.findViewById(R.id.image_preview_toolbar);
        View select = root.findViewById(R.id.select_icon);
        assertTrue(Host.await(() -> shown.isShown() && select.isShown()));
        long now = SystemClock.uptimeMillis();
        select.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        select.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /** The home screen as the launcher opens it, after the sign-in's first load, on its profile tab. */
    static HomeActivity profileFromLauncher() {
        ApiService.startInitialize(RuntimeEnvironment.getApplication());
        PeopleJobsTest.runStartedServices();
        DiscoverJobsTest.deviceProvidersStarted();
        HomeActivity home = DiscoverJobsTest.homeFromLauncher();
        ((TabLayout) home.findViewById(R.id.tabs)).getTabAt(TabPagerAdapter2.profileTab).select();
        return home;
    }

    /** The profile pager's shown page, or null before it has one. */
    private static View profilePage(HomeActivity home) {
        for (View v : views(home.getWindow().getDecorView())) {
            if (v instanceof ViewPager && ((ViewPager) v).getAdapter() instanceof TabPagerAdapter) {
                return ((TabPagerAdapter) ((ViewPager) v).getAdapter()).getItem(((ViewPager) v).getCurrentItem()).getView();
            }
        }
        return null;
    }

    /** Selects the profile's tab labelled tab; returns the row of its list that shows title, scrolling down to it. */
    static View profileRow(HomeActivity home, String tab, String title) throws Exception {
        TabLayout.Tab[] labelled = new TabLayout.Tab[1];
        assertTrue(Host.await(() -> {
            TabLayout tabs = home.findViewById(R.id.tab_layout);
            for (int i = 0; tabs != null && i < tabs.getTabCount(); i++) {
                labelled[0] = screenText(tabs.getTabAt(i).getCustomView()).contains(tab + "\n") ? tabs.getTabAt(i) : labelled[0];
            }
            return labelled[0] != null;
        }));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));   // the profile loads meanwhile
        labelled[0].select();
        View[] row = new View[1];
        assertTrue(Host.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            PeopleJobsTest.runStartedServices();
            for (View v : profilePage(home) == null ? new ArrayList<View>() : views(profilePage(home))) {
                row[0] = v instanceof TextView && v.isShown() && title.equals(((TextView) v).getText().toString()) ? v : row[0];
                v.scrollBy(0, row[0] == null && v instanceof RecyclerView ? v.getHeight() / 2 : 0);
            }
            return row[0] != null;
        }));
        while (!(row[0].getParent() instanceof RecyclerView)) {
            row[0] = (View) row[0].getParent();
        }
        return row[0];
    }

    /** Taps the pencil (a plus on a draft) of the craft page home shows; returns the screen it opens. */
    private static CraftItemTabActivity pencil(HomeActivity home) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        DiscoverJobsTest.fragment(home, CraftItemFragment.class).getView().findViewById(R.id.toolbar_icon_right).performClick();
        OpenCraftItemActivity loading = Robolectric.buildActivity(OpenCraftItemActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        assertTrue(Host.await(loading::isFinishing));
        CraftItemTabActivity pages = Robolectric.buildActivity(CraftItemTabActivity.class,
                shadowOf(loading).getNextStartedActivity()).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return pages;
    }

    /** From the launcher: the profile's tab labelled tab, the row of the craft titled title, its page and its pencil. */
    static CraftItemTabActivity pencilFromProfile(String tab, String title) throws Exception {
        HomeActivity home = profileFromLauncher();
        profileRow(home, tab, title).findViewById(R.id.touch_feedback_view).performClick();
        return pencil(home);
    }

    /** Shows the author's page numbered tab (0 Preview, 1 Edit, 2 Stats), a fragment of type; returns its view. */
    static <F extends Fragment> View authorsPage(CraftItemTabActivity pages, int tab, Class<F> type) {
        ((TabLayout) pages.findViewById(R.id.tab_layout)).getTabAt(tab).select();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));   // the Edit page builds its views meanwhile
        return DiscoverJobsTest.fragment(pages, type).getView();
    }

    /** The view with this id in the author's pages' own toolbar. */
    static View toolbarButton(CraftItemTabActivity pages, int id) {
        return pages.findViewById(R.id.header_container).findViewById(id);
    }

    // ---------------------------------------------------------------- create or edit

    @Test
    public void editorSavesNewCraftWithMaterialAndStep() throws Exception {
        // the device's back camera
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        NewEditorActivity editor = openEditor(null);
        ((EditText) editor.findViewById(R.id.tf_title)).setText("Oak stool");
        addMaterialAndStep(editor, "Oak board", "Cut the legs");
        // the photo button adds a step and opens the camera for its picture
        pictureThroughCamera(editor, R.id.btn_add_direction_picture, "stool-legs.jpg");
        editor.findViewById(R.id.toolbar_icon_save).performClick();

        assertTrue(await(() -> myItems().size() == 1 && myItems().get(0).optJSONObject("verticalDetail").toString().contains("Cut the legs")
                && steps(myItems().get(0)).length() == 2 && steps(myItems().get(0)).optJSONObject(1).has("medias")));
        JSONObject saved = myItems().get(0);
        assertEquals(1, steps(saved).optJSONObject(1).optJSONArray("medias").length());
        assertEquals("Oak stool", saved.optString("title"));
        assertTrue(saved.optJSONObject("verticalDetail").toString().contains("Oak board"));

        // opened from the profile or the feed, the craft opens in this app, not a sibling's
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        IntentLauncher.openVerticalObject(from, saved);
        assertEquals(CraftItemTabActivity.class.getName(), shadowOf(from).getNextStartedActivity().getComponent().getClassName());
    }

    /** Preview from the editor's menu; returns what the preview it opens shows once its page has loaded. */
    private static String previewed(NewEditorActivity editor, String last) throws Exception {
        chooseFromMenu(editor.findViewById(R.id.toolbar_icon_menu), R.id.action_preview);
        Intent preview = shadowOf(editor).getNextStartedActivity();
        assertTrue(preview.getBooleanExtra("_previewFromEditor", false));
        CraftItemTabActivity page = Robolectric.buildActivity(CraftItemTabActivity.class, preview).setup().visible().get();
        assertTrue(Host.await(() -> screenText(page.getWindow().getDecorView()).contains(last)));
        return screenText(page.getWindow().getDecorView());
    }

    /**
     * From the launcher: the "+" tab opens the editor for a new craft with its toolbar and
     * no loading panel over it. Its collection section lists the user's folder, and a tap puts the
     * craft in it at the save. Preview opens the craft here, before the save and after it. Back
     * leaves the editor after a cover picked through the camera's gallery.
     */
    @Test
    public void plusTabOpensTheEditorForANewCraft() throws Exception {
        long folder = Api.post("/api/secure/collection/folder/create.json", "type", 4, "name", "Shed projects")
                .execute().getResult().optLong("id");
        // the app starts in a new process, where no earlier test's collections refresh is still running
        ApiService.collectionsSyncing = false;
        HomeActivity home = profileFromLauncher();
        ((TabLayout) home.findViewById(R.id.tabs)).getTabAt(TabPagerAdapter2.createTab).select();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(NewEditorActivity.class.getName(), next.getComponent().getClassName());
        NewEditorActivity editor = Robolectric.buildActivity(NewEditorActivity.class, next).setup().visible().get();
        assertTrue(Host.await(() -> editor.findViewById(R.id.tf_title) != null));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(editor.findViewById(R.id.toolbar_icon_save).isShown());
        assertFalse(editor.findViewById(R.id.progress_bar_container).isShown());

        // the collection section lists the user's folder; a tap puts the craft in it
        View[] shed = new View[1];
        assertTrue(Host.await(() -> {
            for (View v : views(editor.findViewById(R.id.recycler_view_collections))) {
                shed[0] = v.hasOnClickListeners() && screenText(v).contains("Shed projects\n") ? v : shed[0];
            }
            return shed[0] != null;
        }));
        shed[0].performClick();
        ((EditText) editor.findViewById(R.id.tf_title)).setText("Garden shed");
        addMaterialAndStep(editor, "Cedar planks", "Frame the walls");
        // Preview opens it here, before the first save and after it
        String shown = previewed(editor, "Frame the walls");
        assertTrue(shown, shown.contains("Garden shed") && shown.contains("Cedar planks"));
        editor.findViewById(R.id.toolbar_icon_save).performClick();
        assertTrue(await(() -> myItems().size() == 1 && "Garden shed".equals(myItems().get(0).optString("title"))
                && ("[" + folder + "]").equals(String.valueOf(myItems().get(0).optJSONArray("personalFolderIds")))));
        previewed(editor, "Garden shed");

        // Back leaves the editor after a cover picked through the camera's gallery
        pictureThroughCamera(editor, R.id.cover_photo_icons_container_touch_feedback, "stool.jpg");
        assertTrue(Host.await(() -> editor.findViewById(R.id.cover_photo).isShown()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        editor.onBackPressed();
        assertTrue(editor.isFinishing());
    }

    @Test
    public void secondSaveUpdatesTheSameItem() throws Exception {
        NewEditorActivity editor = openEditor(null);
        EditText title = editor.findViewById(R.id.tf_title);
        title.setText("Pine bench");
        editor.findViewById(R.id.toolbar_icon_save).performClick();
        assertTrue(await(() -> myItems().size() == 1));
        long id = myItems().get(0).optLong("id");

        title.setText("Pine garden bench");
        editor.findViewById(R.id.toolbar_icon_save).performClick();
        assertTrue(await(() -> "Pine garden bench".equals(myItems().get(0).optString("title"))));
        assertEquals(1, myItems().size());
        assertEquals(id, myItems().get(0).optLong("id"));
    }

    /** The item as a list or the item's page hands it to the editor. */
    private static JSONObject ref(JSONObject stored) throws Exception {
        return new JSONObject().put("id", stored.optLong("id")).put("rootId", stored.optLong("rootId"))
                .put("languageTag", stored.optString("languageTag"));
    }

    /**
     * On an own published craft, from the launcher: the profile's projects, its page, its
     * pencil, then the author's pages. Stats counts its views; Edit holds it and saves a new title
     * on the same item.
     */
    @Test
    public void editorFetchesAndUpdatesExistingCraft() throws Exception {
        JSONObject stored = saveOnServer("Ash shelf", "Ash board", "Plane the board");
        publishOnServer(stored);
        CraftItemTabActivity pages = pencilFromProfile("projects", "Ash shelf");

        View stats = authorsPage(pages, 2, CraftItemStatsFragment.class);
        BarChart chart = stats.findViewById(R.id.section_stats_chart);
        // this month's bar holds the views of its pages
        assertTrue(Host.await(() -> monthViews(chart) > 0));
        assertEquals("Ash shelf", ((TextView) stats.findViewById(R.id.text_view_title)).getText().toString());
        View edit = authorsPage(pages, 1, EditorFragment.class);
        EditText title = edit.findViewById(R.id.tf_title);
        assertEquals("Ash shelf", title.getText().toString());
        assertEquals("Ash board", rowFields(edit.findViewById(R.id.materials_container), R.id.edit_text_description).get(0).getText().toString());
        assertEquals("Plane the board", rowFields(edit.findViewById(R.id.directions_container), R.id.edit_text_description).get(0).getText().toString());
        title.setText("Ash corner shelf");
        long tapped = System.currentTimeMillis();
        toolbarButton(pages, R.id.toolbar_icon_save).performClick();

        assertTrue(await(() -> "Ash corner shelf".equals(myItems().get(0).optString("title"))));
        // saved by the tap, not by the editor's autosave 6 s after the last edit
        assertTrue(System.currentTimeMillis() - tapped < 5000);
        assertEquals(1, myItems().size());
        assertEquals(stored.optLong("id"), myItems().get(0).optLong("id"));
    }

    /** On someone else's craft: the pencil of its page in the feed opens its plain page again, with no Edit page. */
    @Test
    public void pencilOnSomeoneElsesCraftOpensItsPlainPage() throws Exception {
        DiscoverJobsTest.deviceProvidersStarted();
        HomeActivity home = DiscoverJobsTest.homeFromLauncher();
        DiscoverJobsTest.openStoolFromFeed(home);
        CraftItemTabActivity page = pencil(home);
        assertNull(DiscoverJobsTest.fragment(page, CraftItemTabFragment.class));
        assertTrue(Host.await(() -> screenText(page.getWindow().getDecorView()).contains("Shape the legs")));
    }

    // ---------------------------------------------------------------- publish

    private static JSONObject queueSave(JSONObject craft) {
        SessionManager.getInstance().putOfflineItem(craft);
        CraftApplication.requireInstance().getJobManager().addJobInBackground(
                new SaveCraftJob(craft, "craft_item_" + craft.optLong("offlineId"), false));
        return craft;
    }

    @Test
    public void editorPublishesCompleteCraft() throws Exception {
        NewEditorActivity editor = openEditor(null);
        ((EditText) editor.findViewById(R.id.tf_title)).setText("Maple cutting board");
        addMaterialAndStep(editor, "Maple board", "Sand it smooth");

        pictureThroughCamera(editor, R.id.cover_photo_icons_container_touch_feedback, "stool.jpg");
        assertTrue(Host.await(() -> editor.findViewById(R.id.cover_photo).isShown()));

        editor.findViewById(R.id.btn_publish).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        editor.findViewById(R.id.toolbar_icon_save).performClick();

        assertTrue(await(() -> myItems().size() == 1 && myItems().get(0).optLong("published", 0) > 0));
        JSONObject cover = myItems().get(0).optJSONObject("coverMedia");
        // the 480x640 picture, cropped to the editor's 4:3 frame
        assertEquals(480, cover.optInt("originalWidth"));
        assertEquals(360, cover.optInt("originalHeight"));
    }

    @Test
    public void publishingIncompleteCraftListsWhatIsMissing() throws Exception {
        NewEditorActivity editor = openEditor(null);
        editor.findViewById(R.id.btn_publish).performClick();

        AlertDialog missing = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = ((TextView) missing.findViewById(android.R.id.message)).getText().toString();
        assertTrue(message, message.contains(editor.getString(R.string.cover_photo)));
        assertTrue(message, message.contains(editor.getString(R.string.title)));
    }

    @Test
    public void publishingWithoutCoverSavesDraftAndNotifies() throws Exception {
        JSONObject craft = CraftItemUtils2.createDraft("test");
        craft.put("title", "Coverless crate").put("vertical", "woodwork").put("pendingPublish", true);
        queueSave(craft);

        NotificationManager notifications = (NotificationManager) CraftApplication.requireInstance()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(Host.await(() -> !shadowOf(notifications).getAllNotifications().isEmpty()));
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertTrue(String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TEXT)),
                String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TEXT)).contains("Coverless crate"));
        assertEquals(1, myItems().size());
        assertEquals(0, myItems().get(0).optLong("published", 0));
    }

    // ---------------------------------------------------------------- translation

    /** Taps the menu button, then the item with this id in the menu it opens. */
    static void chooseFromMenu(View button, int itemId) {
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView menu = null;
        for (View v : views(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView())) {
            menu = v instanceof ListView ? (ListView) v : menu;
        }
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (((MenuItem) menu.getAdapter().getItem(i)).getItemId() == itemId) {
                menu.performItemClick(null, i, i);
            }
        }
    }

    /** From the author's pages: the page's menu adds a language, whose draft the Edit page saves. */
    @Test
    public void translationIsSavedAsNewLanguageOfSameCraft() throws Exception {
        JSONObject stored = saveOnServer("Elm box");
        publishOnServer(stored);
        CraftItemTabActivity pages = pencilFromProfile("projects", "Elm box");
        ActionMenuView pageMenu = null;
        for (View v : views(toolbarButton(pages, R.id.toolbar))) {
            pageMenu = v instanceof ActionMenuView ? (ActionMenuView) v : pageMenu;
        }
        chooseFromMenu(pageMenu.getChildAt(pageMenu.getChildCount() - 1), R.id.action_add_translation);
        ListView languages = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        int german = -1;
        for (int i = 0; i < languages.getAdapter().getCount(); i++) {
            if ("de-DE".equals(((LocaleInfo) languages.getAdapter().getItem(i)).getLanguageTag())) {
                german = i;
            }
        }
        languages.performItemClick(null, german, german);

        CraftItemTabFragment host = DiscoverJobsTest.fragment(pages, CraftItemTabFragment.class);
        assertTrue(Host.await(() -> "de-DE".equals(host.getCraftItem().optString("languageTag"))));
        // the Edit page opens on the new language's draft
        ViewPager authorsPages = pages.findViewById(R.id.view_pager);
        assertTrue(Host.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return authorsPages.getCurrentItem() == 1;
        }));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        EditText title = DiscoverJobsTest.fragment(pages, EditorFragment.class).getView().findViewById(R.id.tf_title);
        assertEquals("Elm box", title.getText().toString());
        title.setText("Ulmenkiste");
        toolbarButton(pages, R.id.toolbar_icon_save).performClick();

        assertTrue(await(() -> myItems().size() == 2));
        JSONObject german2 = myItems().get(0).optString("languageTag").equals("de-DE") ? myItems().get(0) : myItems().get(1);
        assertEquals("de-DE", german2.optString("languageTag"));
        assertEquals("Ulmenkiste", german2.optString("title"));
        assertEquals(stored.optLong("rootId"), german2.optLong("rootId"));
    }

    // ---------------------------------------------------------------- video

    private static RecyclerView pickerList(View root) {
        for (View v : views(root)) {
            if (v instanceof RecyclerView && ((RecyclerView) v).getAdapter() instanceof ItemPickerPopup.PickerAdapter) {
                return (RecyclerView) v;
            }
        }
        return null;
    }

    /**
     * What runs of the video maker here: the editor asks the server for the craft's automations,
     * offers its songs, and the chosen one goes into the craft's video settings. Rendering the
     * video needs MediaCodec and GL, which the host lacks.
     */
    @Test
    public void songChosenForCraftVideoIsSaved() throws Exception {
        JSONObject stored = saveOnServer("Walnut clock");
        NewEditorActivity editor = openEditor(ref(stored));
        View root = editor.getWindow().getDecorView();
        editor.findViewById(R.id.btn_change_song).performClick();
        assertTrue(Host.await(() -> pickerList(root) != null && pickerList(root).getChildCount() > 0));
        pickerList(root).getChildAt(0).performClick();
        editor.findViewById(R.id.toolbar_icon_save).performClick();

        assertTrue(await(() -> myItems().get(0).optJSONObject("experience") != null
                && "1".equals(myItems().get(0).optJSONObject("experience").optString("audioTrackId"))));
    }

    // ---------------------------------------------------------------- import a web link

    private static String servedPage(String title) throws Exception {
        File page = File.createTempFile("page", ".html");
        Files.write(page.toPath(), ("<html lang=\"en\"><head><title>" + title + "</title>"
                + "<meta name=\"description\" content=\"A page to import\"></head><body></body></html>")
                .getBytes(StandardCharsets.UTF_8));
        return Api.uploadFile(page, 2, null).execute().getJson().optString("url");
    }

    @Test
    public void importedLinkOpensAsItem() throws Exception {
        String url = servedPage("Walnut tray " + System.nanoTime());
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        BottomPopupActivity.start(from, url);
        BottomPopupActivity popup = Robolectric.buildActivity(BottomPopupActivity.class,
                shadowOf(from).getNextStartedActivity()).setup().get();
        popup.findViewById(R.id.add_popup_link_btn_add).performClick();

        assertTrue(Host.await(popup::isFinishing));
        Intent opened = shadowOf(popup).getNextStartedActivity();
        assertEquals(CraftItemTabActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(await(() -> {
            for (JSONObject item : myItems()) {
                if (item.optString("title").startsWith("Walnut tray") && item.optLong("published", 0) > 0) {
                    return true;
                }
            }
            return false;
        }));
    }

    @Test
    public void importOfUnreachablePageShowsError() throws Exception {
        String url = servedPage("Gone") + "0000";
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        BottomPopupActivity.start(from, url);
        BottomPopupActivity popup = Robolectric.buildActivity(BottomPopupActivity.class,
                shadowOf(from).getNextStartedActivity()).setup().get();
        popup.findViewById(R.id.add_popup_link_btn_add).performClick();

        assertTrue(Host.await(() -> ShadowToast.getTextOfLatestToast() != null));
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("Couldn't open"));
        assertFalse(popup.isFinishing());
        assertTrue(myItems().isEmpty());
    }

    // ---------------------------------------------------------------- photo report

    @Test
    public void photoReportUploadsPhotoUnderTheCraft() throws Exception {
        JSONObject stool = Api.getUncached("/api/search/query.json", "q", "Three-legged oak stool")
                .execute().getResult().optJSONArray("list").optJSONObject(0);
        // the device's back camera
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(from.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        NewEditorActivity.launchEditorWithOptions(from, null, false, true, -1L, 0, "test", true,
                stool.optLong("id"), stool.optLong("rootId"));
        NewEditorActivity editor = Robolectric.buildActivity(NewEditorActivity.class,
                shadowOf(from).getNextStartedActivity()).setup().get();
        ModalContainerView camera = editor.findViewById(R.id.modal_camera_view);
        // the photo report opens on the camera view
        assertTrue(Host.await(() -> camera.isOpen() && camera.findViewById(R.id.select_icon) != null));
        // Taking the picture needs the camera's hardware, so its part is played: the photo it
        // took is confirmed in its strip, which hands it to the editor.
        File photo = File.createTempFile("report", ".jpg");
        Files.copy(new File("stubs/backend/seed/my-stool.jpg").toPath(), photo.toPath(), StandardCopyOption.REPLACE_EXISTING);
        ModalContainerView.MediaItem shot = camera.new MediaItem();
        shot.file = photo;
        shot.uri = Uri.fromFile(photo);
        shot.width = 800;
        shot.height = 600;
        ArrayList<ModalContainerView.MediaItem> shots = new ArrayList<>();
        shots.add(shot);
        ModalContainerView.MultipleCaptureListener strip = ReflectionHelpers.getField(camera, "multipleCaptureListener");
        strip.onMediasConfirmed(shots, false);

        assertTrue(await(() -> myItems().size() == 1 && myItems().get(0).optJSONArray("medias") != null
                && myItems().get(0).optJSONArray("medias").length() == 1));
        assertEquals(stool.optLong("rootId"), myItems().get(0).optLong("parentRootId"));
        assertTrue(Host.await(editor::isFinishing));
    }

    // ---------------------------------------------------------------- drafts

    /**
     * From the launcher: the profile's drafts tab lists the draft and not the published
     * craft; the plus of the draft's page opens the author's pages, whose Edit page takes a cover
     * and publishes it.
     */
    @Test
    public void draftsScreenListsUnpublishedItems() throws Exception {
        JSONObject draft = saveOnServer("Draft spoon rack", "Birch strip", "Glue in the pegs");
        publishOnServer(saveOnServer("Published spoon rack"));
        HomeActivity home = profileFromLauncher();
        View row = profileRow(home, "drafts", "Draft spoon rack");
        assertFalse(screenText(profilePage(home)).contains("Published spoon rack"));
        row.findViewById(R.id.touch_feedback_view).performClick();
        CraftItemTabActivity pages = pencil(home);

        authorsPage(pages, 1, EditorFragment.class);
        pictureThroughCamera(pages, R.id.cover_photo_icons_container_touch_feedback, "stool.jpg");
        pages.findViewById(R.id.btn_publish).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(await(() -> myItems().stream().anyMatch(item -> item.optLong("id") == draft.optLong("id") && item.optLong("published", 0) > 0)));
    }

    // ---------------------------------------------------------------- delete

    @Test
    public void authorDeletesOwnItemFromEditor() throws Exception {
        JSONObject stored = saveOnServer("Wobbly chair");
        NewEditorActivity editor = openEditor(ref(stored));
        assertTrue(Host.await(() -> "Wobbly chair".equals(((EditText) editor.findViewById(R.id.tf_title)).getText().toString())));
        // the loading panel is gone once the fetch has filled the editor
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(editor.findViewById(R.id.progress_bar_container).isShown());
        chooseFromMenu(editor.findViewById(R.id.toolbar_icon_menu), R.id.action_remove_item);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertTrue(Host.await(editor::isFinishing));
        assertTrue(myItems().isEmpty());
        assertTrue(CraftItemUtils2.deletedIds.contains(stored.optLong("id")));
    }

    @Test
    public void deletingSomeoneElsesItemIsRefusedAndShown() throws Exception {
        JSONObject stool = Api.getUncached("/api/search/query.json", "q", "Three-legged oak stool")
                .execute().getResult().optJSONArray("list").optJSONObject(0);
        NewEditorActivity editor = openEditor(ref(stool));
        assertTrue(Host.await(() -> "Three-legged oak stool".equals(((EditText) editor.findViewById(R.id.tf_title)).getText().toString())));
        chooseFromMenu(editor.findViewById(R.id.toolbar_icon_menu), R.id.action_remove_item);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertTrue(Host.await(() -> ShadowToast.getTextOfLatestToast() != null));
        assertEquals("Only the author can change this project.", ShadowToast.getTextOfLatestToast());
        assertFalse(editor.isFinishing());
        assertFalse(CraftItemUtils2.deletedIds.contains(stool.optLong("id")));
    }

    // ---------------------------------------------------------------- statistics

    /** This month's bar of a stats chart, or -1 before the stats have loaded. */
    private static float monthViews(BarChart chart) {
        if (chart.getData() == null) {
            return -1;
        }
        BarDataSet months = (BarDataSet) chart.getData().getDataSetByIndex(0);
        return months.getEntryForIndex(months.getEntryCount() - 1).getY();
    }

    @Test
    public void statsShowViewsOfMyItem() throws Exception {
        JSONObject stored = saveOnServer("Cherry spoon");
        for (int i = 0; i < 3; i++) {
            Api.getUncached("/api/item/view.json", "craftItemId", stored.optLong("id")).execute();
        }
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        StatsPageActivity.open(from, stored);
        StatsPageActivity stats = Robolectric.buildActivity(StatsPageActivity.class,
                shadowOf(from).getNextStartedActivity()).setup().visible().get();

        BarChart chart = stats.findViewById(R.id.section_stats_chart);
        // this month's bar holds my 3 views once the stats have loaded
        assertTrue(Host.await(() -> monthViews(chart) == 3f));
        assertEquals("Cherry spoon", ((TextView) stats.findViewById(R.id.text_view_title)).getText().toString());
    }
}
