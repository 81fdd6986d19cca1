/*
 * Shows long toasts that skip null contexts, with helpers that fall back to the application
 * context. Also shows a full-width popup above the bottom navigation that follows horizontal
 * swipes, fades out when swiped away and opens BottomPopupActivity with the same text when tapped.
 */
package com.garralix.android.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.garralix.android.CraftApplication;
import com.garralix.android.R;
import com.garralix.android.common.LocalizedStrings;
import com.garralix.android.activities.BottomPopupActivity;
import com.garralix.android.common.ResourceUtils;
import com.garralix.android.common.ScreenUtils;
import com.garralix.android.http.api.Failure;
import com.garralix.android.views.SwipeTouchListener;

public class ToastUtils {

    /**
     * Does nothing for a null context.
     */
    public static void showToast(Context context, CharSequence text) {
        if (context != null) {
            Toast.makeText(context, text, Toast.LENGTH_LONG).show();
        }
    }

    public static void showToastRes(Context context, int textRes) {
        if (context != null) {
            Toast.makeText(context, textRes, Toast.LENGTH_LONG).show();
        }
    }

    public static void showErrorToast(Context context, Failure failure) {
        // Needs both a context and a failure, and shows failure.message.
        if (context != null && failure != null) {
            Toast.makeText(context, failure.message, Toast.LENGTH_LONG).show();
        }
    }

    public static void showFavoriteError(Context context) {
        // A null context is replaced by the application context before showing.
        context = resolveContext(context);
        showToastRes(context, R.string.error_message_favorite);
    }

    /**
     * Returns the shown popup, or null when the activity is null or finishing or when building the
     * popup throws.
     */
    public static PopupWindow showLinkPopup(final Activity activity, View anchorView, String text) {
        PopupWindow popup = null;
        if (activity != null && !activity.isFinishing()) {
            try {
                // Screen width read once and used to scale the fade while dragging.
                final float width = ScreenUtils.getDisplayMetrics(activity).widthPixels;

                LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                final View popupView = inflater.inflate(R.layout.toast_link, null);

                final TextView textViewLink = popupView.findViewById(R.id.text_view_link);
                textViewLink.setText(text);

                // The last argument makes the popup focusable.
                popup = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
                popup.setAnimationStyle(R.style.PopupWindowFadeAnimation);

                final PopupWindow popupFinal = popup;

                popupView.setOnTouchListener(new SwipeTouchListener(popupView) {
                    @Override
                    public void onSwipeRight() {
                        // Swipes right slide the popup out by one screen width; swipes left slide
                        // it out by the negative width.
                        animateOut((int) (ScreenUtils.getDisplayMetrics(activity).widthPixels));
                    }

                    @Override
                    public void onSwipeLeft() {
                        animateOut((int) (-ScreenUtils.getDisplayMetrics(activity).widthPixels));
                    }

                    @Override
                    public void onSnapBack() {

                        popupView.animate().cancel();
                        // Returns the view to full opacity and its start position over 200 ms.
                        popupView.animate().setDuration(200).alpha(1).translationX(0);
                    }

                    @Override
                    public void onTap() {
                        // Tapping dismisses the popup and opens BottomPopupActivity with the same
                        // text.
                        popupFinal.dismiss();
                        BottomPopupActivity.start(activity, text);
                    }

                    @Override
                    public void onSwipeMove(float poffX) {
                        // Opacity falls linearly with drag distance: an offset of half the screen
                        // width gives 0.5, and a full width gives 0.
                        popupView.setAlpha(1f - Math.abs(poffX) / width);
                        popupView.setTranslationX(poffX);
                    }

                    // Both end and cancel dismiss the popup, so an interrupted slide-out still
                    // closes it.
                    void animateOut(int poff) {

                        popupView.animate().cancel();
                        popupView.animate().setDuration(200).alpha(0).translationXBy(poff)
                                .setListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        popupFinal.dismiss();
                                    }

                                    @Override
                                    public void onAnimationCancel(Animator animation) {
                                        popupFinal.dismiss();
                                    }
                                });
                    }
                });

                // Lifts the popup by the navigation bar inset plus the bottom bar height so that
                // it sits above both.
                int navHeight = ResourceUtils.getDimensionPixelSize(R.dimen.bottom_bar_navigation_size);
                popupFinal.showAtLocation(anchorView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0,
                        ScreenUtils.getNavigationBarInset(activity) + navHeight);

            } catch (Exception e) {
                ErrorLogger.log(e);
                return null;
            }
        }
        return popup;
    }

    /**
     * Returns the given context, or the application context when it is null.
     */
    public static Context resolveContext(Context context) {
        if (context == null) {
            if (CraftApplication.requireInstance() != null) {
                context = CraftApplication.requireInstance().getApplicationContext();
            }
        }
        return context;
    }

    public static void showGenericError(Context context) {
        context = resolveContext(context);
        // The generic error string is formatted with an empty argument.
        showToast(context, LocalizedStrings.getString(R.string.generic_error_message, ""));
    }
}
