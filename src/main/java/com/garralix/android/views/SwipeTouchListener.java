/*
 * Detects horizontal swipes and taps on a view and reports them through overridable hooks that do
 * nothing by default. Raw screen x positions track how far the finger has dragged. On release, a
 * distance over 100 pixels counts as a left or right swipe, and anything shorter snaps back. A
 * GestureDetector also sees every event, resetting the distance on down and reporting confirmed
 * single taps.
 */
package com.garralix.android.views;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class SwipeTouchListener implements View.OnTouchListener {

	private final GestureDetector gestureDetector = new GestureDetector(new GestureListener());
	float startX;
	float deltaX;
	View view;

	public SwipeTouchListener(View view) {
		this.view = view;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			startX = event.getRawX();
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			deltaX = event.getRawX() - startX;
			onSwipeMove(deltaX);
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			float absDelta = Math.abs(deltaX);
			// Example: starting at 300 and releasing after moving to 420 gives 120, a right swipe.
			// Moving to 250 gives -50, a snap back.
			if (absDelta > 100) {
				if (deltaX > 0) {
					onSwipeRight();
				} else {
					onSwipeLeft();
				}
			} else {
				onSnapBack();
			}
		}

		// Returns the detector's result. Its onDown returns true, so down events are consumed and
		// the rest of the gesture keeps arriving.
		return gestureDetector.onTouchEvent(event);
	}

	private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onDown(MotionEvent e) {
			// Clears the distance left from the previous gesture, so a tap without movement does
			// not count as a swipe on release.
			deltaX = 0;
			return true;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			onTap();
			return true;
		}
	}

	public void onSnapBack() {

	}

	public void onSwipeMove(float deltaX) {

	}

	public void onSwipeLeft() {

	}

	public void onSwipeRight() {

	}

	public void onTap() {

	}
}
