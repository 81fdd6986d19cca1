package com.garralix.android.views;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;

/**
 * Turns raw touches into a tap, a long press (held 300 ms) and a long-press end.
 */
public class TouchGestureHandler {
  private final TouchGestureListener listener;
  private boolean pressed;
  private boolean longPressed;
  private Handler longPressHandler = new Handler(Looper.getMainLooper()) {
    @Override
    public void handleMessage(Message msg) {
      // Acts only while the finger is still down, and only on the what=1 message posted by
      // ACTION_DOWN.
      if (pressed && msg.what == (pressed ? 1 : 0)) {
        longPressed = pressed;
        listener.onLongPress((MotionEvent) msg.obj);
      }
    }
  };

  public TouchGestureHandler(TouchGestureListener listener) {
    this.listener = listener;
  }

  public boolean handleTouch(MotionEvent event) {
    switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN:
        pressed = true;
        longPressed = false;
        // A copy of the DOWN event is what onLongPress receives after 300 ms.
        longPressHandler.sendMessageDelayed(
            longPressHandler.obtainMessage(1, MotionEvent.obtain(event)), 300);
        break;
      case MotionEvent.ACTION_MOVE:
        break;
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
        pressed = false;
        // Drops the pending long press, so a release within 300 ms ends as a tap. UP and CANCEL
        // both end the gesture.
        longPressHandler.removeCallbacksAndMessages(null);
        if (longPressed) {
          longPressed = false;
          listener.onLongPressEnd(event);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
          listener.onTap(event);
        }
        break;
    }

    // Every event is consumed, including actions not handled above.
    return true;
  }

  public interface TouchGestureListener {

    /**
     * Called when the short tap gesture is confirmed. This is where the app
     * should trigger the action associated with this gesture.
     */
    public void onTap(MotionEvent event);

    /**
     * Called when the long tap gesture is confirmed. This is where the app
     * should trigger the action associated with this gesture.
     */
    public void onLongPress(MotionEvent event);

    /**
     * Called when the user releases touch for the long press gesture. This is where the app
     * should trigger the action associated with this gesture.
     */
    public void onLongPressEnd(MotionEvent event);

  }
}
