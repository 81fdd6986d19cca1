/*
 * Shows the editor overlay as soon as the activity is created and turns a back press into the
 * close action.
 */
package com.garralix.android.activities;

import android.animation.Animator;
import android.os.Bundle;
import android.view.View;

public class EditorOnboardingOverlayActivity extends EditorOverlayActivity {

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);

        // The cast picks the overload that takes an AnimatorListener; no listener is given.
        showOverlay((Animator.AnimatorListener) null);
        overlayView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBackPressed() {
        finishWithAction("close");
    }
}
