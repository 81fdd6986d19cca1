package com.garralix.android.views.components;

import android.view.View;

import com.garralix.android.util.ErrorLogger;

/**
 * Capture action: it waits for a result if none exists yet, then restarts the capture flow.
 */
class CustomCameraView$15 extends CustomCameraView.AlphaDimmingView {

    final CustomCameraView this$0;

    @Override
    public void onAction()
    {
        if (this$0.capturedResult == null)
        {
            // The overlay stays until finishCameraSetup runs on the UI thread.
            this$0.addOverlay();
            (new Thread(this::waitForCameraThenStart)).start();
        } else
        {
            this$0.restartCaptureFlow();
        }
    }

    /**
     * Polls off the UI thread, at most 50 times at 100 ms, which is about 5 seconds.
     */
    private void waitForCameraThenStart()
    {
        try
        {
            for (int attempts = 0; this$0.capturedResult == null && attempts < 50; attempts++)
            {
                try
                {
                    Thread.sleep(100L);
                }
                catch (Exception e)
                {
                    ErrorLogger.log(e);
                }
            }

        }
        catch (Exception e)
        {
            ErrorLogger.log(e);
        }
        finally
        {
            // This runs in finally, so the overlay is removed even after a timeout or error.
            this$0.postToUi(this::finishCameraSetup);
        }
        return;
    }

    private void finishCameraSetup()
    {
        this$0.removeOverlay();
        this$0.restartCaptureFlow();
    }

    CustomCameraView$15(CustomCameraView cameraView, View view)
    {
        cameraView.super(view);
        this$0 = cameraView;
    }
}
