/*
 * Base for screens that have a floating create-project button and a content container that fades
 * in and out. onCreate records the screen orientation. animateIn compares it on each call and
 * calls onLayoutUpdated(true) when it has changed. The button is looked up in onActivityCreated
 * and opens the bottom bar target on a HomeActivity. A receiver registered in onAttach and removed
 * in onDetach turns unread-notification broadcasts into onRefresh calls; setupToolbar and
 * setUserVisibleHint call the same hook. onRefresh, onAnimationFinished and setupRecyclerView are
 * empty here for subclasses to fill.
 */
package com.garralix.android.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.garralix.android.R;
import com.garralix.android.activities.HomeActivity;
import com.garralix.android.util.BroadcastManagerHelper;
import com.garralix.android.util.ViewUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

/**
 * Provides Fabs (floating action buttons)
 * Project created fab, etc.
 */
public class FabFragment extends BaseFragment {
  private FloatingActionButton createProjectFab;

  /**
   * Orientation seen at the last check; animateIn updates it whenever the current orientation
   * differs.
   */
  protected int savedOrientation;

  /**
   * Cached content container, filled lazily by findContentView.
   */
  protected View contentView;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    this.savedOrientation = getResources().getConfiguration().orientation;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // Create project fab
    this.createProjectFab = (FloatingActionButton) getView().findViewById(R.id.fab_create_project);
    // getView() must be non-null at this point. Layouts without fab_create_project leave the field
    // null, and hideFab and showFab then do nothing.
    if(this.createProjectFab != null) {
      ViewUtils.setDefaultFabIcon(getActivity(), this.createProjectFab);
      this.createProjectFab.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          // Opens the bottom bar target only when the host is a HomeActivity that is not
          // finishing; other taps are ignored.
          if(FabFragment.this.getActivity() != null && FabFragment.this.getActivity() instanceof HomeActivity) {
            if(!FabFragment.this.getActivity().isFinishing()) {
              ((HomeActivity) FabFragment.this.getActivity()).openBottomBarTarget();
            }
          }
        }
      });
    }
  }

  public int getContainerId() { return R.id.main_content_container; }

  /**
   * Looks the container up once a view exists and caches it. A null result is retried on the next
   * call; a found view is kept from then on.
   */
  public View findContentView() {
    if(contentView == null && getView() != null) {
      contentView = getView().findViewById(getContainerId());
    }
    return contentView;
  }

  private BroadcastReceiver refreshReceiver = new BroadcastManagerHelper.ActionReceiver() {
    @Override
    public void onUnreadNotifications(Intent intent) {
      onRefresh();
    }
  };

  @Override
  public void onAttach(Activity activity) {
    BroadcastManagerHelper.registerReceiver(getActivity(), refreshReceiver, BroadcastManagerHelper.BROADCAST_RECEIVER_USER_UNREAD_NOTIFICATIONS_UPDATE);
    super.onAttach(activity);
  }

  @Override
  public void onDetach() {
    BroadcastManagerHelper.unregisterReceiver(getActivity(), refreshReceiver);
    super.onDetach();
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
  }

  @Override
  public boolean shouldTrack() {
    return false;
  }

  public void setupRecyclerView(RecyclerView recyclerView) {

  }

  public void onAnimationFinished() {

  }

  /**
   * With a toolbar, the one-argument setupToolbar runs only when animateIn is true, while
   * onRefresh runs either way. A null toolbar does nothing.
   */
  public void setupToolbar(Toolbar toolbar, boolean animateIn) {
    if(toolbar != null) {
      if(animateIn) {
        setupToolbar(toolbar);
      }
      onRefresh();
    }
  }

  public void onRefresh() {
    // hook for subclasses
  }

  /**
   * Starting translation for animateIn, passed straight to setTranslationY; the content slides
   * from it back to 0.
   */
  private static final int ANIMATION_Y_DELTA_DP = 60;

  public void animateIn() {
    contentView = findContentView();

    if(contentView != null) {
      // The container may have changed after an orientation change
      if(savedOrientation != getResources().getConfiguration().orientation) {
        savedOrientation = getResources().getConfiguration().orientation;
        onLayoutUpdated(true);
      }

      // Resets to the hidden start state and stops any running animation before fading in over 150
      // ms.
      contentView.setAlpha(0f);
      contentView.setTranslationY(ANIMATION_Y_DELTA_DP);
      contentView.animate().cancel();
      contentView.animate().setDuration(150).alpha(1).translationY(0).setInterpolator(new AccelerateDecelerateInterpolator()).setListener(new AnimatorListenerAdapter() {
        @Override
        public void onAnimationStart(Animator animation) {
        }

        @Override
        public void onAnimationEnd(Animator animation) {
          onAnimationFinished();
        }
      });
    } else {
      // Without a container there is nothing to animate, so the finish hook runs at once; callers
      // get it in both cases.
      onAnimationFinished();
    }
  }

  public void animateOut() {
    contentView = findContentView();
    if(contentView != null) {
      // The listener is cleared before cancel, so stopping an animateIn in progress does not fire
      // its end callback and call onAnimationFinished.
      contentView.animate().setListener(null);
      contentView.animate().cancel();
      contentView.animate().alpha(0).setDuration(150);
    }
  }

  public void hideFab() {
    if(createProjectFab != null) {
      createProjectFab.animate().cancel();
      // Fades out over 300 ms, then sets GONE. The listener removes itself so later animations on
      // the same button do not hide it again.
      createProjectFab.animate().setDuration(300).alpha(0).setListener(new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animator) {
          createProjectFab.animate().setListener(null);
          createProjectFab.setVisibility(View.GONE);
        }
      });
    }
  }

  public void showFab() {
    if(createProjectFab != null) {
      createProjectFab.animate().cancel();
      createProjectFab.setVisibility(View.VISIBLE);
      // Made visible first, then fades in after a 600 ms delay, starting from whatever alpha
      // hideFab left.
      createProjectFab.animate().setStartDelay(600).setDuration(300).alpha(1).setListener(new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animator) {
          createProjectFab.animate().setListener(null);
        }
      });
    }
  }

  @Override
  public void setUserVisibleHint(boolean hidden) {
    super.setUserVisibleHint(hidden);
    // onRefresh runs only when the passed flag is true, after the superclass has recorded it.
    if(hidden) {
      onRefresh();
    }
  }
}
