/*
 * Shows a user's profile in a ProfileFragment, and swaps in a UserProfileEditFragment on the back
 * stack when the profile fragment asks for editing. The user JSON travels through the intent via
 * CraftDataStore, together with the starting tab, a placeholder size and whether a shared-element
 * transition was used. When the edit fragment saves, the back stack is popped and the profile
 * fragment receives the updated user. On Lollipop and later, the enter transition waits until the
 * first frame is about to draw.
 */
package com.garralix.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.transition.Fade;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;

import com.garralix.android.R;
import com.garralix.android.fragments.ProfileFragment;
import com.garralix.android.fragments.UserProfileEditFragment;
import com.garralix.android.util.AndroidVersions;
import com.garralix.android.util.CraftDataStore;
import com.garralix.android.util.ErrorLogger;
import com.garralix.android.util.TransitionUtils;

import org.json.JSONObject;

public class UserProfileActivity extends BaseActivity implements UserProfileEditFragment.OnProfileSavedListener, ProfileFragment.OnProfileUpdateListener {


    private ProfileFragment profileFragment;
    private UserProfileEditFragment tabFragment;

    JSONObject user;
    /**
     * Defaults to "projects", but onCreate replaces it with the intent's extra, which is null when
     * the extra is absent.
     */
    String tabToOpen = "projects";
    int placeholderSize;
    boolean usingSharedElementTransition;
    boolean enterAnimated = true;


    public static void open(Activity activity, JSONObject user) {
        openAtTab(activity, user, "projects");
    }

    public static void openAtTab(Activity activity, JSONObject user, String tabToOpen) {
        openWithTransition(activity, user, tabToOpen, 0, null);
    }

    /**
     * open and openAtTab both end here with size 0 and no options. Passing options turns them into
     * the start bundle and sets the shared-element flag that onCreate later hands to
     * ProfileFragment.
     */
    public static void openWithTransition(final Activity activity, JSONObject user, String tabToOpen, int placeholderSize, ActivityOptionsCompat options) {
        Intent intent = new Intent(activity, UserProfileActivity.class);
        CraftDataStore.putUserInIntent(intent, user);
        intent.putExtra("tabToOpen", tabToOpen);
        intent.putExtra("placeholderSize", placeholderSize);

        Bundle bundle = null;
        if (options != null) {
            bundle = options.toBundle();
            intent.putExtra("usingSharedElementTransition", true);
        }
        ActivityCompat.startActivity(activity, intent, bundle);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_profile);

        if (AndroidVersions.hasLollipopSdk()) {
            TransitionUtils.applyTransition(this, new Fade());

            // The enter transition is held until the pre-draw callback below releases it, so it
            // starts once the layout is ready to draw. The listener removes itself, so this
            // happens only on the first pre-draw, and returning true lets that frame draw.
            supportPostponeEnterTransition();

            final View rootView = getWindow().getDecorView();
            rootView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    rootView.getViewTreeObserver().removeOnPreDrawListener(this);

                    supportStartPostponedEnterTransition();

                    return true;
                }
            });
        }

        // Comes from the intent, or from saved state via CraftDataStore; showProfile does nothing
        // if this is null.
        user = CraftDataStore.getUserFromIntent(getIntent(), savedInstanceState);

        if (getIntent() != null) {
            Intent intent = getIntent();
            tabToOpen = intent.getStringExtra("tabToOpen");
            placeholderSize = intent.getIntExtra("placeholderSize", 0);
            usingSharedElementTransition = intent.getBooleanExtra("usingSharedElementTransition", false);
        }

        showProfile(user);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // A null user makes toString throw here; the exception is logged and the super call still
        // runs.
        try {

            outState.putString("user", user.toString());
            outState.putLong("userId", user.optLong("id"));

        } catch (Exception e) {
            Log.e("craft", "error saving instance", e);

            ErrorLogger.log(e);
        }
        super.onSaveInstanceState(outState);
    }


    private void showProfile(JSONObject user) {
        if (user != null) {
            profileFragment = ProfileFragment.newInstance(user, tabToOpen, placeholderSize, usingSharedElementTransition);
            // pop the whole back stack
            getSupportFragmentManager().popBackStack(null, 1);
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, profileFragment, "profile").commit();
        }
    }

    @Override
    public void onUpdated(JSONObject profile) {
        user = profile;
        // The edit fragment is kept in tabFragment so permission results can be forwarded to it.
        // Its "profile" back stack entry lets onProfileSaved return to the profile view.
        tabFragment = UserProfileEditFragment.newInstance(user);
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, tabFragment).addToBackStack("profile").commit();
    }


    @Override
    public void onProfileSaved(JSONObject user) {
        // Popping the edit fragment first returns to the profile fragment, which then gets the
        // saved user.
        onBackPressed();

        if (profileFragment != null) {
            profileFragment.updateUser(user);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results are forwarded only when the edit fragment exists and is added.
        if (tabFragment != null && tabFragment.isAdded()) {
            tabFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

}
