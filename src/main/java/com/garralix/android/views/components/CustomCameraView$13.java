package com.garralix.android.views.components;

import android.view.View;

/**
 * Discard action for a captured photo or video.
 */
class CustomCameraView$13 extends CustomCameraView.AlphaDimmingView {

    final CustomCameraView this$0;

    @Override
    public void onAction()
    {
        // The listener is told before the result and file are cleared, so it still sees them.
        if (this$0.discardListener != null)
            this$0.discardListener.onClick(this$0.capturedResult, this$0.capturedFile);
        // In capture mode 2 the player is released and recording stops before the file is handled.
        if (this$0.captureMode == 2)
        {
            this$0.releasePlayer();
            this$0.stopVideoRecording();
        }
        if (this$0.capturedFile != null)
        {
            // The file is deleted only when it is neither kept nor saved. The reference is dropped
            // in every case.
            if (!this$0.keepCapturedFile && !this$0.capturedFileSaved)
            {
                this$0.capturedFile.delete();
                this$0.capturedFile = null;
            } else
            {
                this$0.capturedFile = null;
            }
        } else
        if (this$0.capturedFile != null)
        {
            if (!this$0.keepCapturedFile && !this$0.capturedFileSaved)
            {
                this$0.capturedFile.delete();
                this$0.capturedFile = null;
            } else
            {
                this$0.capturedFile = null;
            }
        }
        // The result and preview are cleared before the preview state resets.
        this$0.capturedResult = null;
        this$0.capturedPreview = null;
        this$0.resetPreviewState();
    }

    CustomCameraView$13(CustomCameraView cameraView, View view)
    {
        cameraView.super(view);
        this$0 = cameraView;
    }
}
