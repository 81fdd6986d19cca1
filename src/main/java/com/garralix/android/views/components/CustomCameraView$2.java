package com.garralix.android.views.components;

import android.view.View;

/**
 * Switch-camera action that flips facing between 0 and 1.
 */
class CustomCameraView$2 extends CustomCameraView.AlphaDimmingView {

    final CustomCameraView this$0;

    @Override
    public void onAction()
    {
        // The selected camera id is cleared before facing changes.
        this$0.cameraId = -1;
        if (this$0.cameraFacing == 0)
            this$0.cameraFacing = 1;
        else
            this$0.cameraFacing = 0;
        // The switching flag is set before the camera stops, so the stop and reset happen with it
        // already true.
        this$0.setSwitching(true);
        this$0.stopCamera();
        this$0.resetPreviewState();
    }

    CustomCameraView$2(CustomCameraView cameraView, View view)
    {
        cameraView.super(view);
        this$0 = cameraView;
    }
}
