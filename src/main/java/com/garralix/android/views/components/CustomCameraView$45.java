package com.garralix.android.views.components;

import android.view.View;

/**
 * Close action for the camera view.
 */
class CustomCameraView$45 extends CustomCameraView.AlphaDimmingView {

    final CustomCameraView this$0;

    @Override
    public void onAction()
    {
        // The countdown is cancelled before the close callback, so it cannot fire afterwards.
        this$0.cancelCountdownWithToolbar();
        if (this$0.captureCallback != null)
            this$0.captureCallback.onClose();
    }

    CustomCameraView$45(CustomCameraView cameraView, View view)
    {
        cameraView.super(view);
        this$0 = cameraView;
    }
}
