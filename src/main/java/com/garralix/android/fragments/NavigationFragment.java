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
 * backStackDepth follows getChildFragmentManager().getBackStackEntryCount(). A show made before isAdded() is true waits for onCreateView, and a pop
 * made while the activity is transparent waits for onResume().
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
    private FragmentManager.OnBackStackChangedListener backStackListener;

    public static NavigationFragment newInstance() {
        final Bundle args = new Bundle();
        final NavigationFragment fragment = new NavigationFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // forceBaseLayout overrides the home layout. The home layout applies backgroundColor only
        // when it is non-zero, so a color value of 0 counts as unset.
        if (!forceBaseLayout && getActivity() != null && HomeActivity.class.isInstance(getActivity())) {
            rootView = inflater.inflate(R.layout.fragment_base_navigation_home, null);
            if (backgroundColor != 0) {
                rootView.setBackgroundColor(backgroundColor);
            }
        } else {
            rootView = inflater.inflate(R.layout.fragment_base_navigation, null);
        }

        // Each onCreateView call adds one listener, removed again in onDestroyView.
        backStackListener = new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                final int newBackStackDepth = getChildFragmentManager().getBackStackEntryCount();
                //If the back stack shrank, update the current tag.
                if (backStackDepth > newBackStackDepth) {
                    while (tagStack.size() > newBackStackDepth) {
                        tagStack.poll();
                    }
                    // At depth 0 the root tag given to showFragment becomes current again.
                    if (newBackStackDepth > 0) {
                        currentTag = tagStack.peek();
                    } else {
                        currentTag = tag;
                    }
                }

                //Back at the root while on the home screen.
                if (AndroidVersions.lollipopOrLaterCopy && newBackStackDepth == 0 && isAttached() && getActivity() instanceof HomeActivity) {
                    HomeActivity activity = (HomeActivity) getActivity();
                    activity.overlayFragment = null;
                    activity.postFabVisible(AndroidVersions.lollipopOrLaterCopy);
                }
                // Stored last so the shrink check above compares against the previous depth.
                backStackDepth = newBackStackDepth;
            }
        };
        getChildFragmentManager().addOnBackStackChangedListener(backStackListener);

        // pendingShow is cleared before the call so that showFragment can set it again if isAdded() is
        // still false.
        if (pendingShow && childFragment != null) {
            pendingShow = false;
            showFragment(childFragment, tag);
            //Forward the state that arrived before the view existed.
            if (pendingRestore) {
                pendingRestore = false;
                this.childFragment.setUserVisibleHint(getUserVisibleHint());
            }
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {
        if (backStackListener != null) {
            getChildFragmentManager().removeOnBackStackChangedListener(backStackListener);
            backStackListener = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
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
        if (!isAdded()) {
            pendingShow = true;
        } else {
            getChildFragmentManager().beginTransaction()
                    .setReorderingAllowed(true)
                    .replace(R.id.fragment_container, fragment, popTag)
                    .commitAllowingStateLoss();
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
     * Pushes an item screen under the tag "item" plus its id, the tag openVertical uses.
     */
    public void openItem(Fragment fragment, Long itemId) {
        replaceFragment(fragment, "item" + itemId);
    }

    /**
     * Pushes fragment with the previous currentTag as the entry name, then makes popTag current.
     * Animations apply only when enter and exit are both positive. Pop animations are added only
     * if they are positive too, so (a, b, 0, 0) uses the two-argument form.
     */
    public void replaceFragmentWithAnimation(Fragment fragment, String popTag, int animEnter, int animExit, int animPopEnter, int animPopExit) {
        if (AndroidVersions.lollipopOrLaterCopy && isAttached() && getActivity() instanceof HomeActivity) {
            ((HomeActivity) getActivity()).postFabVisible(false);
        }
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction()
                .setReorderingAllowed(true);

        //Animation only set if we also have enter and exit animations.
        if (animEnter > 0 && animExit > 0) {
            if (animPopEnter > 0 && animPopExit > 0) {
                transaction.setCustomAnimations(animEnter, animExit, animPopEnter, animPopExit);
            } else {
                transaction.setCustomAnimations(animEnter, animExit);
            }
        }

        // Counted before the transaction, so the listener sees no shrink for this push.
        backStackDepth++;
        transaction.replace(R.id.fragment_container, fragment, popTag)
                .addToBackStack(currentTag)
                .commit();

        currentTag = popTag;
        tagStack.push(popTag);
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
            if (isAdded()) {
                //Get the current visible fragment.
                Fragment fragment = getChildFragmentManager().findFragmentByTag(currentTag);
                //If fragment exists and implements base, offer pop to it first.
                if (fragment != null && BaseFragment.class.isInstance(fragment)) {
                    if (((BaseFragment) fragment).handleModalBackPress()) {
                        return true;
                    }
                }
                if (getChildFragmentManager().getBackStackEntryCount() > 0) {
                    if (isActivityTransparent()) {
                        // Held until onResume(). If pendingNavigation is also set by then, it runs
                        // instead and this pop is dropped.
                        pendingPop = this::popBackStackDeferredTask;
                    } else {
                        getChildFragmentManager().popBackStack();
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
        getChildFragmentManager().popBackStack();
    }

    public boolean popFragment() {
        // Returns false on an empty back stack so the caller can handle the press.
        if (getChildFragmentManager().getBackStackEntryCount() > 0) {
            popBackStackSafely();
            return true;
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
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
        // Reads entry 0 of getChildFragmentManager(). popFragment calls this only when getChildFragmentManager().getBackStackEntryCount() > 0.
        getChildFragmentManager().popBackStack(getChildFragmentManager().getBackStackEntryAt(0).getId(), 1);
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
     * otherwise the fragment under currentTag. If this fragment or the root child fails isAdded(),
     * pendingRestore makes onCreateView forward it later.
     */
    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);
        try {
            //Attached, forward the state to the visible fragment.
            if (isAdded()) {
                //No back stack: forward to the root child.
                if (childFragment != null && getChildFragmentManager().getBackStackEntryCount() == 0) {
                    if (childFragment.isAdded()) {
                        childFragment.setUserVisibleHint(visible);
                    } else {
                        //Process when next attached.
                        pendingRestore = true;
                    }
                    //Else update the fragment that is currently visible by taking the currentTag.
                } else if (currentTag != null && !TextUtils.isEmpty(currentTag)) {
                    Fragment fragment = getChildFragmentManager().findFragmentByTag(currentTag);
                    if (fragment != null) {
                        fragment.setUserVisibleHint(visible);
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
     * True only when this fragment passes isAdded(), pendingHost is set, pendingHost fails isAdded(), and getChildFragmentManager()
     * holds nothing under its tag.
     */
    public boolean isPendingFragmentDetached() {
        if (isAdded() && pendingHost != null) {
            if (pendingHost.isAdded()) {
                return false;
            }
            if (getChildFragmentManager().findFragmentByTag(pendingHost.getSessionKey()) == null) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (isPendingFragmentDetached()) {
            pendingHost = null;
        }
    }

    public Fragment getCurrentFragment() {
        return childFragment;
    }

    /**
     * Raised by each push and reset from getChildFragmentManager().getBackStackEntryCount() on every back stack change.
     */
    public int getBackStackDepth() {
        return backStackDepth;
    }
}
