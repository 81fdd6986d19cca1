/*
 * Builds a full-width overlay holding a movable arrow above a popover body, and animates it in and
 * out. show() fades the overlay colour in, then moves the arrow under the anchor and scales the
 * popover open from that point. hide() clears the background and fades the popover out, then sets
 * the whole view GONE. A generation counter shared by both methods lets a late colour-fade
 * callback from an earlier show() see that it was superseded and do nothing. isShowing() turns
 * true only once the popover animation has started, and false after the fade-out ends or is
 * cancelled.
 */
package com.garralix.android.views.components;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import com.garralix.android.R;
import com.garralix.android.common.FontProvider;
import com.garralix.android.common.ResourceUtils;
import com.garralix.android.util.ViewAnimations;

public class FloatingPopoverView extends LinearLayout {

    /**
     * Set true in show()'s delayed callback and false when the hide fade ends or is cancelled;
     * isShowing() reads it.
     */
    private boolean visible = false;

    private FrameLayout popoverBody;
    private ImageView arrowView;

    private int overlayColor;
    private int bubbleSize;
    /**
     * Bumped by each show() and hide(); a show callback whose captured value no longer matches
     * returns without revealing anything.
     */
    private int showGeneration;

    public FloatingPopoverView(Context context) {
        super(context);
        buildLayout();
    }

    private void buildLayout() {
        overlayColor = ResourceUtils.getColor(R.color.overlay_color);
        setOrientation(LinearLayout.VERTICAL);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the arrow row spans the full width and
        // wraps its height.
        LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(-1, -2);

        // the container for the arrow, which can be moved horizontally
        FrameLayout arrowContainer = new FrameLayout(getContext());
        arrowContainer.setLayoutParams(linearParams);
        arrowView = new AppCompatImageView(getContext());
        arrowView.setImageResource(R.drawable.chat_top_arrow);
        arrowView.setLayoutParams(new ViewGroup.LayoutParams(-2, -2));
        arrowContainer.addView(arrowView);

        // size we need to reserve in upper area for expanding the icon to an popup
        bubbleSize = getResources().getDimensionPixelSize(R.dimen.view_bubble_size);
        // Applied as this view's top padding at the end of buildLayout, so the arrow row starts
        // below that reserved strip.
        int bubbleMaxSize = bubbleSize + getResources().getDimensionPixelOffset(R.dimen.editor_floating_activity_top_padding);

        // popover body holding the content
        LinearLayout.LayoutParams popoverParams = new LinearLayout.LayoutParams(-1, -1);
        popoverBody = new FrameLayout(getContext());
        popoverBody.setBackgroundResource(R.drawable.chat_head_popover_background);
        popoverBody.setLayoutParams(popoverParams);

        // the content we will display in the popover
        View popoverContent = inflate(getContext(), R.layout.editor_floating_placeholder_loading, null);
        FrameLayout.LayoutParams contentParams = new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER);
        ((TextView) popoverContent.findViewById(R.id.message)).setTypeface(FontProvider.getLocalizedRoundedTypeface(getContext()));
        popoverBody.addView(popoverContent, contentParams);
        // Body and arrow both start hidden; show() reveals them only after its overlay colour fade
        // ends.
        popoverBody.setVisibility(View.INVISIBLE);

        arrowView.setVisibility(View.INVISIBLE);
        addView(arrowContainer);
        addView(popoverBody);
        setPadding(0, bubbleMaxSize, 0, 0);
    }

    public void show(final int anchorX) {
        // clear leftover before we start
        setAlpha(1);
        setBackgroundColor(overlayColor);
        setVisibility(View.VISIBLE);
        arrowView.setAlpha(0);
        // Captures this call's generation; if hide() or another show() runs before the colour fade
        // ends, the counter moves on and the callback below bails out.
        final int generation = ++showGeneration;

        ViewAnimations.animateBackgroundColor(this, 200, 0, overlayColor, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (generation != showGeneration) {
                    return;
                }
                // Centre of the anchored bubble, e.g. anchorX 100 with bubbleSize 60 gives centerX
                // 130.
                int centerX = anchorX + bubbleSize / 2;

                setAlpha(1);

                // prepare arrow
                arrowView.setTranslationX(centerX - arrowView.getWidth() / 2f);
                arrowView.setVisibility(View.VISIBLE);

                // prepare popover
                popoverBody.setPivotX(centerX);
                popoverBody.setScaleX(0);
                popoverBody.setScaleY(0);
                popoverBody.setAlpha(0);
                popoverBody.setVisibility(View.VISIBLE);

                int duration = 200;
                // Alpha and both scales animate together for 200 ms; the arrow fades in only after
                // this ends, and the listener is cleared first so later animations on the body's
                // shared animator do not fire it again.
                popoverBody.animate().setDuration(duration).alpha(1).scaleX(1).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        popoverBody.animate().setListener(null);
                        arrowView.animate().alpha(1);
                    }
                }).scaleY(1);
                visible = true;
            }
        });
    }

    public void hide() {
        clearAnimation();
        // Advancing the generation makes a pending show() colour-fade callback return without
        // revealing the popover.
        showGeneration++;
        setBackgroundColor(0);
        // Fades the body over 300 ms; whether the fade ends or is cancelled, the inner hide()
        // clears the listener, sets the whole view GONE and marks it not visible.
        popoverBody.animate().setDuration(300).alpha(0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {
                hide();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                hide();
            }

            private void hide() {
                popoverBody.animate().setListener(null);
                setVisibility(GONE);
                visible = false;
            }
        });
    }

    /**
     * Cancels any animations running on this view
     */
    public void cancelAnimations() {
        // Leaves the generation counter, visibility flag and background colour untouched.
        arrowView.animate().cancel();
        popoverBody.animate().cancel();
    }

    public WindowManager.LayoutParams getWindowLayoutParams() {
        // Full-screen window params (MATCH_PARENT both ways) anchored at the top-left; window
        // type, flags and pixel format are passed as plain integers.
        WindowManager.LayoutParams windowLayoutParams = new WindowManager.LayoutParams(-1, -1, 2007, 552, -3);
        windowLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        return windowLayoutParams;
    }

    /**
     * False from construction until show()'s delayed callback runs, and again once a hide fade
     * finishes.
     */
    public boolean isShowing() {
        return visible;
    }
}
