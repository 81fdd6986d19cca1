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

  protected int savedOrientation;

  protected View contentView;

  @Override
  public void a(Bundle savedInstanceState) {
    super.a(savedInstanceState);

    this.savedOrientation = p().getConfiguration().orientation;
  }

  @Override
  public void d(Bundle savedInstanceState) {
    super.d(savedInstanceState);

    // Create project fab
    this.createProjectFab = (FloatingActionButton) C().findViewById(R.id.fab_create_project);
    if(this.createProjectFab != null) {
      ViewUtils.setDefaultFabIcon(o(), this.createProjectFab);
      this.createProjectFab.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          if(FabFragment.this.o() != null && FabFragment.this.o() instanceof HomeActivity) {
            if(!FabFragment.this.o().isFinishing()) {
              ((HomeActivity) FabFragment.this.o()).createProject();
            }
          }
        }
      });
    }
  }

  public int getContainerId() { return R.id.main_content_container; }

  public View findContentView() {
    if(contentView == null && C() != null) {
      contentView = C().findViewById(getContainerId());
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
  public void a(Activity activity) {
    BroadcastManagerHelper.registerReceiver(o(), refreshReceiver, new String[] {});
    super.a(activity);
  }

  @Override
  public void c() {
    BroadcastManagerHelper.unregisterReceiver(o(), refreshReceiver);
    super.c();
  }

  @Override
  public void F() {
    super.F();
  }

  @Override
  public boolean shouldTrack() {
    return false;
  }

  public void setupRecyclerView(RecyclerView recyclerView) {

  }

  public void onAnimationFinished() {

  }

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

  private static final int ANIMATION_Y_DELTA_DP = 60;

  public void animateIn() {
    contentView = findContentView();

    if(contentView != null) {
      // The container may have changed after an orientation change
      if(savedOrientation != p().getConfiguration().orientation) {
        savedOrientation = p().getConfiguration().orientation;
        onLayoutUpdated(true);
      }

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
      onAnimationFinished();
    }
  }

  public void animateOut() {
    contentView = findContentView();
    if(contentView != null) {
      contentView.animate().setListener(null);
      contentView.animate().cancel();
      contentView.animate().alpha(0).setDuration(150);
    }
  }

  public void hideFab() {
    if(createProjectFab != null) {
      createProjectFab.animate().cancel();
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
      createProjectFab.animate().setStartDelay(600).setDuration(300).alpha(1).setListener(new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animator) {
          createProjectFab.animate().setListener(null);
        }
      });
    }
  }

  @Override
  public void g(boolean hidden) {
    super.g(hidden);
    if(hidden) {
      onFragmentHidden();
    }
  }
}
