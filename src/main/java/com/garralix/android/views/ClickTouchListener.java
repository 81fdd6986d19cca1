/*
 * Turns raw touch events into press, tap and release callbacks. A down event records its point and
 * calls onPress. An up event counts as a tap only if it lands within 10 pixels of that point on
 * both axes, and it always ends with onRelease.
 */
package com.garralix.android.views;

import android.view.MotionEvent;
import android.view.View;

public abstract class ClickTouchListener implements View.OnTouchListener {

	private float downX;
	private float downY;

	public abstract void onTap();
	public abstract void onPress();
	public abstract void onRelease();

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			downX = event.getX();
			downY = event.getY();
			onPress();
			return true;
		} else if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_OUTSIDE) {
			onRelease();
			return true;
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			float distX = Math.abs(downX - event.getX());
			float distY = Math.abs(downY - event.getY());
			// Example: down at (100, 50) and up at (108, 45) give distances 8 and 5, so onTap
			// runs. Up at (112, 50) gives 12 on x, so there is no tap.
			if (distX <= 10 && distY <= 10) {
				onTap();
			}
			onRelease();
			return true;
		} else {
			// Every action returns true, including ones that are not handled, so each event is
			// consumed.
			return true;
		}
	}
}
