/*
 * Shows a text popup under an anchor view, centred horizontally, for a limited time. show measures
 * the text and computes the offsets, showAfterDelay schedules showNow on the handler, and showNow
 * displays the popup and schedules dismissWithCallback after duration. All timers go through one
 * handler, so cancel and dismiss can drop every pending show and hide at once.
 */
package com.garralix.android.util;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.StringRes;

import com.garralix.android.R;
import com.garralix.android.common.ResourceUtils;

public class Tooltip {

	Handler handler;

	PopupWindow popupWindow;

	View tooltipView;

	TextView textView;
	int marginTop;

	private Runnable hideRunnable = this::dismissPopup;

	public Tooltip(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);

		tooltipView = inflater.inflate(R.layout.view_tooltip, null);
		// A Handler created with no arguments binds to the looper of the constructing thread, so
		// the tooltip must be created on a thread that has a looper.
		handler = new Handler();
		textView = tooltipView.findViewById(R.id.text_view_tooltip);

		marginTop = ResourceUtils.getDimensionPixelSize(R.dimen.tooltip_margin_top);

		popupWindow = new PopupWindow(
				tooltipView,
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT
		);

		popupWindow.setContentView(tooltipView);

		popupWindow.setBackgroundDrawable(null);
	}

	private void dismissPopup() {
		if (popupWindow != null) {
			popupWindow.dismiss();
		}
	}

	public void show(View anchor, @StringRes int resId, int margin, long duration, long delay, TooltipCallback callback) {
		textView.setText(resId);

		// Measured with no constraints, so getMeasuredWidth gives the natural width of the text
		// before the popup is shown.
		popupWindow.getContentView().measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

		int parentWidth = ViewUtils.getViewWidth(anchor);
		int popupWidth = popupWindow.getContentView().getMeasuredWidth();

		// Centres the popup on the anchor: a 300 px anchor and a 100 px popup give xOffset 100,
		// and a popup wider than the anchor gives a negative offset.
		int xOffset = (parentWidth / 2) - (popupWidth / 2);

		int yOffset = marginTop + margin;

		showAfterDelay(anchor, duration, delay, xOffset, yOffset, callback);
	}

	public void showAfterDelay(final View anchor, final long duration, final long delay, final int xOffset, final int yOffset, final TooltipCallback callback) {
		// Drops any pending show or hide and closes a visible tooltip, so only the latest request
		// takes effect.
		cancel();
		handler.postDelayed(() -> showNow(anchor, xOffset, yOffset, callback, duration), delay);
	}

	private void showNow(View anchor, int xOffset, int yOffset, TooltipCallback callback, long duration) {
		try {
			// If the anchor is no longer attached to a window when the delay ends, nothing is
			// shown and neither onShow nor onDismiss fires.
			if (anchor.getWindowToken() != null && anchor.getApplicationWindowToken() != null) {
				popupWindow.showAsDropDown(anchor, xOffset, yOffset);

				if (callback != null) {
					callback.onShow();
				}

				handler.postDelayed(() -> dismissWithCallback(callback), duration);
			}
		} catch (Exception e) {
		}
	}

	private void dismissWithCallback(TooltipCallback callback) {
		if (popupWindow != null) {
			popupWindow.dismiss();
		}
		if (callback != null) {
			callback.onDismiss();
		}
	}

	public void cancel() {
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
		}

		if (popupWindow != null) {
			popupWindow.dismiss();
		}
	}

	public void dismiss() {
		cancel();

		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
		}
	}

	public interface TooltipCallback {
		void onShow();
		void onDismiss();
	}

}
