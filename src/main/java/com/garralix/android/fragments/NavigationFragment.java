package com.garralix.android.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.garralix.android.R;
import com.garralix.android.activities.HomeActivity;
import com.garralix.android.util.AndroidVersions;
import com.garralix.android.util.ErrorLogger;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Hosts child fragments in fragment_container. currentTag names the visible one, and
 * backStackDepth follows r().d(). A show made before u() is true waits for onCreateView, and a pop
 * made while the activity is transparent waits for D().
 */
public class NavigationFragment extends FabFragment {

    Runnable pendingNavigation;
    Runnable pendingPop;

    int backgroundColor;
    int backStackDepth = 0;

    String currentTag;
    String tag;

    boolean pendingShow;
    boolean forceBaseLayout;
    private boolean pendingRestore;
    private CraftItemFragment pendingHost;
    Fragment childFragment;
    Deque<String> tagStack = new ArrayDeque<>();
    private View rootView;

    public static NavigationFragment newInstance() {
        final Bundle args = new Bundle();
        final NavigationFragment fragment = new NavigationFragment();
        fragment.g(args);
        return fragment;
    }

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // forceBaseLayout overrides the home layout. The home layout applies backgroundColor only
        // when it is non-zero, so a color value of 0 counts as unset.
        if (!forceBaseLayout && o() != null && HomeActivity.class.isInstance(o())) {
            rootView = inflater.inflate(R.layout.fragment_base_navigation_home, null);
            if (backgroundColor != 0) {
                rootView.setBackgroundColor(backgroundColor);
            }
        } else {
            rootView = inflater.inflate(R.layout.fragment_base_navigation, null);
        }

        // Every onCreateView call adds one more listener.
        r().a(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                final int newBackStackDepth = r().d();
                //If the back stack shrank, update the current tag.
                if (backStackDepth > newBackStackDepth) {
                    tagStack.poll();
                    // At depth 0 the root tag given to showFragment becomes current again.
                    if (newBackStackDepth > 0) {
                        currentTag = tagStack.poll();
                    } else {
                        currentTag = tag;
                    }
                }

                //Back at the root while on the home screen.
                if (AndroidVersions.lollipopOrLaterCopy && newBackStackDepth == 0 && isAttached() && o() instanceof HomeActivity) {
                    HomeActivity activity = (HomeActivity) o();
                    activity.overlayFragment = null;
                    activity.setNavigationTransparent(AndroidVersions.lollipopOrLaterCopy);
                }
                // Stored last so the shrink check above compares against the previous depth.
                backStackDepth = newBackStackDepth;
            }
        });

        // pendingShow is cleared before the call so that showFragment can set it again if u() is
        // still false.
        if (pendingShow && childFragment != null) {
            pendingShow = false;
            showFragment(childFragment, tag);
            //Forward the state that arrived before the view existed.
            if (pendingRestore) {
                pendingRestore = false;
                this.childFragment.g(A());
            }
        }

        return rootView;
    }

    @Override
    public void d(Bundle savedInstanceState) {
        super.d(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * Replaces the root child without a back stack entry. tag and currentTag both become popTag,
     * so a later pop to depth 0 restores this tag.
     */
    public void showFragment(Fragment fragment, String popTag) {
        childFragment = fragment;
        tag = popTag;
        currentTag = popTag;

        //If not yet attached than wait.
        if (!u()) {
            pendingShow = true;
        } else {
            r().a()
                    .a(true)
                    .b(R.id.fragment_container, fragment, popTag)
                    .e();
        }
    }

    /**
     * Same as replaceFragment: the container content is replaced and the previous one is kept only
     * through the back stack entry.
     */
    public void addFragment(Fragment fragment, String popTag) {
        replaceFragment(fragment, popTag);
    }

    public void replaceFragment(Fragment fragment, String popTag) {
        replaceFragmentWithAnimation(fragment, popTag, 0, 0, 0, 0);
    }

    /**
     * Pushes fragment with the previous currentTag as the entry name, then makes popTag current.
     * Animations apply only when enter and exit are both positive. Pop animations are added only
     * if they are positive too, so (a, b, 0, 0) uses the two-argument form.
     */
    public void replaceFragmentWithAnimation(Fragment fragment, String popTag, int animEnter, int animExit, int animPopEnter, int animPopExit) {
        if (AndroidVersions.lollipopOrLaterCopy && isAttached() && o() instanceof HomeActivity) {
            ((HomeActivity) o()).setFabOverlayEnabled(false);
        }
        FragmentTransaction transaction = r().a()
                .a(true);

        //Animation only set if we also have enter and exit animations.
        if (animEnter > 0 && animExit > 0) {
            if (animPopEnter > 0 && animPopExit > 0) {
                transaction.a(animEnter, animExit, animPopEnter, animPopExit);
            } else {
                transaction.a(animEnter, animExit);
            }
        }

        // Counted before the transaction, so the listener sees no shrink for this push.
        backStackDepth++;
        transaction.b(R.id.fragment_container, fragment, popTag)
                .a(currentTag)
                .e();

        currentTag = popTag;
    }

    /**
     * Order: the visible child handles the press first, then this fragment's back stack, then
     * super. Returns true when consumed. Any exception is logged and the press falls through to
     * super.
     */
    @Override
    public boolean handleModalBackPress() {
        try {
            //Can only pop the back stack when attached.
            if (u()) {
                //Get the current visible fragment.
                Fragment fragment = r().a(currentTag);
                //If fragment exists and implements base, offer pop to it first.
                if (fragment != null && BaseFragment.class.isInstance(fragment)) {
                    if (((BaseFragment) fragment).handleModalBackPress()) {
                        return true;
                    }
                }
                if (r().d() > 0) {
                    if (isActivityTransparent()) {
                        // Held until D(). If pendingNavigation is also set by then, it runs
                        // instead and this pop is dropped.
                        pendingPop = this::popBackStackDeferredTask;
                    } else {
                        r().b();
                    }
                    return true;
                }
            }
        } catch (Exception error) {
            ErrorLogger.log(error);
        }
        return super.handleModalBackPress();
    }

    private void popBackStackDeferredTask() {
        r().b();
    }

    public boolean popFragment() {
        // Returns false on an empty back stack so the caller can handle the press.
        if (r().d() > 0) {
            popBackStackSafely();
            return true;
        }
        return false;
    }

    @Override
    public void D() {
        super.D();
        //Run a pop that was deferred earlier.
        if (pendingNavigation != null) {
            pendingNavigation.run();
            pendingNavigation = null;
        } else if (pendingPop != null) {
            pendingPop.run();
        }
        pendingPop = null;
    }

    public void popBackStackSafely() {
        try {
            // While transparent, only the latest deferred pop is kept, because each call
            // overwrites pendingNavigation.
            if (isActivityTransparent()) {
                pendingNavigation = this::popBackStackDeferred;
            } else {
                popBackStackNow();
            }
        } catch (Exception error) {
            ErrorLogger.log(error);
        }
    }

    private void popBackStackDeferred() {
        popBackStackNow();
    }

    private void popBackStackNow() {
        // Reads entry 0 of r(). popFragment calls this only when r().d() > 0.
        r().b(r().a(0).a(), 1);
    }

    public void notifyChildShown() {
        if (childFragment != null && BaseFragment.class.isInstance(childFragment)) {
            ((BaseFragment) childFragment).onDataReady();
        }
    }

    @Override
    public int getContainerId() {
        return R.id.fragment_container;
    }

    @Override
    public void onAnimationFinished() {
        if (childFragment != null && FabFragment.class.isInstance(childFragment)) {
            ((FabFragment) childFragment).onAnimationFinished();
        }
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    /**
     * Forwards visibility to the shown child: the root child when the back stack is empty,
     * otherwise the fragment under currentTag. If this fragment or the root child fails u(),
     * pendingRestore makes onCreateView forward it later.
     */
    @Override
    public void g(boolean visible) {
        super.g(visible);
        try {
            //Attached, forward the state to the visible fragment.
            if (u()) {
                //No back stack: forward to the root child.
                if (childFragment != null && r().d() == 0) {
                    if (childFragment.u()) {
                        childFragment.g(visible);
                    } else {
                        //Process when next attached.
                        pendingRestore = true;
                    }
                    //Else update the fragment that is currently visible by taking the currentTag.
                } else if (currentTag != null && !TextUtils.isEmpty(currentTag)) {
                    Fragment fragment = r().a(currentTag);
                    if (fragment != null) {
                        fragment.g(visible);
                    }
                }
                //Cleanup pending host if also detached!
                if (isPendingFragmentDetached()) {
                    pendingHost = null;
                }
            } else {
                //Process when next attached.
                pendingRestore = true;
            }
        } catch (Exception error) {
            ErrorLogger.log(error);
        }
    }

    public void setForceBaseLayout(boolean forceBaseLayout) {
        this.forceBaseLayout = forceBaseLayout;
    }

    /**
     * True only when this fragment passes u(), pendingHost is set, pendingHost fails u(), and r()
     * holds nothing under its tag.
     */
    public boolean isPendingFragmentDetached() {
        if (u() && pendingHost != null) {
            if (pendingHost.u()) {
                return false;
            }
            if (r().a(pendingHost.getFragmentTag()) == null) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void E() {
        super.E();
        if (isPendingFragmentDetached()) {
            pendingHost = null;
        }
    }

    public Fragment getCurrentFragment() {
        return childFragment;
    }

    /**
     * Raised by each push and reset from r().d() on every back stack change.
     */
    public int getBackStackDepth() {
        return backStackDepth;
    }
}
