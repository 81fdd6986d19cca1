/*
 * Static helpers that animate Android views: fades, visibility-based show and hide, slides, size,
 * color and scale changes, circular reveals, and composed sets for a like burst, a shake and a
 * pulse. Most fade helpers first cancel any running property animation on the view, then attach a
 * listener that fixes visibility (VISIBLE when a fade-in starts, GONE when a fade-out ends) and
 * clears itself. The fade overloads funnel into fadeInAlpha and the four-argument fadeOut, with a
 * default of 200 ms. Of the methods that return an animator, only animateWidth and animateHeight
 * start it. Before Lollipop the reveal helpers return null or fall back to fades.
 */
package com.garralix.android.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.BounceInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import com.garralix.android.views.like.CircleView;
import com.garralix.android.views.like.DotsView;

import java.util.ArrayList;
import java.util.List;

public class ViewAnimations {
    /**
     * Shared interpolator instances, reused by likeAnimation and pulse instead of allocating new
     * ones on each call.
     */
    public static final AccelerateInterpolator accelerateInterpolator = new AccelerateInterpolator();
    public static final DecelerateInterpolator decelerateInterpolator = new DecelerateInterpolator();
    public static final AccelerateDecelerateInterpolator accelerateDecelerateInterpolator = new AccelerateDecelerateInterpolator();
    public static final AnticipateOvershootInterpolator anticipateOvershootInterpolator = new AnticipateOvershootInterpolator();
    public static final BounceInterpolator bounceInterpolator = new BounceInterpolator();

    public static void crossFade(final View incoming, final View outgoing) {
        // Defaults to 250 ms per phase, so the whole swap takes about 500 ms.
        crossFade(incoming, outgoing, 250);
    }

    /**
     * Runs in sequence rather than overlapping: outgoing fades to 0 and becomes GONE, then
     * incoming fades from 0 to 1 over the same duration.
     */
    public static void crossFade(final View incoming, final View outgoing, final int duration) {
        // Incoming becomes VISIBLE at alpha 0 right away, so it holds its layout space while still
        // transparent during the first phase.
        incoming.setAlpha(0f);
        incoming.setVisibility(View.VISIBLE);

        // Stops any running fade on outgoing, so this fade starts from its current alpha.
        outgoing.animate().cancel();
        outgoing.animate().setDuration(duration).alpha(0f).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The view's property animator keeps its listener for later animate() calls, so
                // clearing it here stops this block from running again.
                outgoing.animate().setListener(null);
                outgoing.setVisibility(View.GONE);

                // Set again so the second phase always starts from a visible, transparent view.
                incoming.setAlpha(0f);
                incoming.setVisibility(View.VISIBLE);

                incoming.animate().setDuration(duration).alpha(1f).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        incoming.animate().setListener(null);
                        outgoing.setVisibility(View.GONE);
                    }
                });
            }
        });
    }

    public static void fadeIn(final View view) {
        // Keeps the current alpha when the view is already visible (see fadeInTo), unlike show,
        // which restarts from 0.
        fadeInTo(view, 1f, null);
    }

    public static void fadeIn(final View view, Animator.AnimatorListener listener) {
        fadeInTo(view, 1f, listener);
    }

    /**
     * A VISIBLE view below full alpha animates from its current alpha (initAlpha -1 keeps it) to
     * targetAlpha over 200 ms, for example 0.4 to 1. A VISIBLE view at alpha 1 is left alone and
     * the listener is not called. Any other view goes through fadeInTo2 and starts from alpha 0.
     */
    public static void fadeInTo(final View view, float targetAlpha, final Animator.AnimatorListener listener) {
        if (view == null) return;
        boolean visible = view != null && view.getVisibility() == View.VISIBLE;
        if (view == null || visible) {
            float alpha = view.getAlpha();
            if (alpha < 1f) {
                fadeInAlpha(view, 200, targetAlpha, -1f, listener);
            }
        }
        else {
            fadeInTo2(view, targetAlpha, listener);
        }
    }

    /**
     * Acts only on VISIBLE views; an INVISIBLE or GONE view is left as it is.
     */
    public static void hide(View view) {
        if (view != null && view.getVisibility() == View.VISIBLE) {
            fadeOut(view);
        }
    }

    /**
     * The listener is not called when the view is null or not VISIBLE.
     */
    public static void hide(View view, Animator.AnimatorListener listener) {
        if (view != null && view.getVisibility() == View.VISIBLE) {
            fadeOut(view, 200, listener);
        }
    }

    /**
     * Always restarts from alpha 0, even for a view that is already shown.
     */
    public static void show(final View view) {
        fadeInTo(view, 1f);
    }

    public static void show(final View view, Animator.AnimatorListener listener) {
        fadeInTo2(view, 1f, listener);
    }

    /**
     * Unlike the three-argument fadeInTo, this overload does not check visibility and always
     * starts from alpha 0.
     */
    public static void fadeInTo(final View view, float targetAlpha) {
        fadeInDuration(view, 200, targetAlpha, null);
    }

    public static void fadeInTo2(final View view, float targetAlpha, final Animator.AnimatorListener listener) {
        fadeInDuration(view, 200, targetAlpha, listener);
    }

    public static void fadeInDuration(final View view, final int duration) {
        fadeInDuration(view, duration, 1f);
    }

    public static void fadeInDuration(final View view, final int duration, float targetAlpha) {
        fadeInDuration(view, duration, targetAlpha, null);
    }

    /**
     * Passes initAlpha 0 to fadeInAlpha, which makes the view transparent before the animation
     * starts.
     */
    public static void fadeInDuration(final View view, final int duration, float targetAlpha, final Animator.AnimatorListener listener) {
        fadeInAlpha(view, duration, targetAlpha, 0f, listener);
    }

    /**
     * initAlpha -1 means keep the current alpha; any other value is applied first. The view
     * becomes VISIBLE when the animation starts, not when this method is called. The caller's
     * listener receives start, cancel and end, each after this helper's own handling.
     */
    public static void fadeInAlpha(final View view, final int duration, float targetAlpha, float initAlpha, final Animator.AnimatorListener listener) {
        if (initAlpha != -1f) {
            view.setAlpha(initAlpha);
        }
        // Cancelling first lets a listener from an earlier fade run its cancel branch before this
        // call replaces it.
        view.animate().cancel();
        view.animate().setDuration(duration).setInterpolator(new AccelerateDecelerateInterpolator()).alpha(targetAlpha)
            .setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator a) {
                    // Setting VISIBLE here lets GONE or INVISIBLE views be faded in.
                    view.setVisibility(View.VISIBLE);
                    if (listener != null) listener.onAnimationStart(a);
                }
                @Override
                public void onAnimationCancel(Animator a) {
                    // After a cancel the view stays VISIBLE at whatever alpha it had reached.
                    view.animate().setListener(null);
                    view.setVisibility(View.VISIBLE);
                    if (listener != null) listener.onAnimationCancel(a);
                }
                @Override
                public void onAnimationEnd(Animator a) {
                    // Clears the listener so later animate() calls on this view don't trigger
                    // these callbacks.
                    view.animate().setListener(null);
                    if (listener != null) listener.onAnimationEnd(a);
                }
            })
        ;
    }

    public static void fadeOut(final View view) {
        fadeOut(view, 200);
    }

    public static void fadeOut(final View view, final Animator.AnimatorListener listener) {
        fadeOut(view, 200, listener);
    }

    public static void fadeOut(final View view, final int duration) {
        fadeOut(view, duration, null);
    }

    /**
     * Fades to alpha 0 and sets GONE only when the fade finishes; a cancelled fade leaves the view
     * VISIBLE at partial alpha. Only end and cancel reach the caller's listener, never start.
     */
    public static void fadeOut(final View view, final int duration, final Animator.AnimatorListener listener) {
        view.animate().cancel();
        view.animate().setDuration(duration).setInterpolator(new AccelerateDecelerateInterpolator()).alpha(0f)
            .setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator a) {
                    view.animate().setListener(null);
                    view.setVisibility(View.GONE);
                    if (listener != null) listener.onAnimationEnd(a);
                }
                @Override
                public void onAnimationCancel(Animator a) {
                    view.animate().setListener(null);
                    if (listener != null) listener.onAnimationCancel(a);
                }
            })
        ;
    }

    /**
     * Pops the text in while changing its color. The scale drops to 0 and grows back to 1, while
     * an ObjectAnimator drives setTextColor through ArgbEvaluator over the same duration. Each
     * channel blends, so red to blue passes through purple instead of stepping through raw
     * integers.
     */
    public static void animateTextColor(final TextView view, int duration, int endTextColor) {
        view.setScaleX(0f);
        view.setScaleY(0f);

        // Stops any running property animation before the scale-up; the color animator below is a
        // separate object.
        view.animate().cancel();

        ObjectAnimator m = ObjectAnimator.ofObject(view, "textColor", new ArgbEvaluator(),
                view.getCurrentTextColor(),
                endTextColor
        );
        m.setDuration(duration);
        m.start();

        view.animate().scaleY(1.0f).scaleX(1.0f).setDuration(duration).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                super.onAnimationCancel(animation);
            }
        });

    }

    /**
     * ArgbEvaluator moves each color channel separately, and setBackgroundColor is called on every
     * frame; the animator starts immediately.
     */
    public static void animateBackgroundColor(View v, int duration, int startColor, int endColor, Animator.AnimatorListener listener) {
        ObjectAnimator anim = ObjectAnimator.ofObject(v, "backgroundColor", new ArgbEvaluator(),
                startColor, endColor).setDuration(duration);
        if (listener != null) {
            anim.addListener(listener);
        }
        anim.start();
    }

    /**
     * Each frame writes the animated value into the layout params width and requests a layout, so
     * the view must already have layout params. Runs for 200 ms and is started here; the caller
     * can use the returned animator to cancel it. For example, going from 100 to 300 px passes
     * through the widths in between.
     */
    public static ValueAnimator animateWidth(final View target, int from, int to, Animator.AnimatorListener listener) {
        final ValueAnimator valueAnimator = ValueAnimator.ofInt(from, to);
        valueAnimator.setDuration(200);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                target.getLayoutParams().width = (Integer) (animation.getAnimatedValue());
                target.requestLayout();
            }
        });
        if (listener != null) {
            valueAnimator.addListener(listener);
        }
        valueAnimator.start();
        return valueAnimator;
    }

    /**
     * Same as animateWidth, but drives the layout params height.
     */
    public static ValueAnimator animateHeight(final View target, int from, int to, Animator.AnimatorListener listener) {
        final ValueAnimator m = ValueAnimator.ofInt(from, to);
        m.setDuration(200);
        m.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                target.getLayoutParams().height = (Integer) (animation.getAnimatedValue());
                target.requestLayout();
            }
        });
        if (listener != null) {
            m.addListener(listener);
        }
        m.start();
        return m;
    }

    /**
     * Applies startScale at once; a start of 0 also makes the view VISIBLE, so a hidden view can
     * grow from nothing. The listener is set on the view's property animator and stays there until
     * something replaces or clears it.
     */
    public static void scaleTo(View view, float startScale, float endScale, int duration, Animator.AnimatorListener listener) {
        view.setScaleX(startScale);
        view.setScaleY(startScale);
        if (startScale == 0) view.setVisibility(View.VISIBLE);

        view.animate()
                .scaleX(endScale)
                .scaleY(endScale)
                .setDuration(duration)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .setListener(listener)
                .start()
        ;
    }

    /**
     * Builds a reveal without starting it. An x or y of -1 means the measured center, and an
     * endRadius of 0 means the larger of width and height; for example, a 200 by 100 view reveals
     * from (100, 50) out to radius 200. Returns null before Lollipop.
     */
    public static Animator circularReveal(View view, int x, int y, float startRadius, float endRadius) {
        if (AndroidVersions.lollipopOrLater) {
            if (x == -1) x = view.getMeasuredWidth() / 2;
            if (y == -1) y = view.getMeasuredHeight() / 2;
            if (endRadius == 0f) endRadius = Math.max(view.getWidth(), view.getHeight());

            Animator anim = ViewAnimationUtils.createCircularReveal(view, x, y, startRadius, endRadius);
            return anim;
        }
        return null;
    }

    public static void slideIn(final View view) {
        slideIn(view, 200, null);
    }

    /**
     * Slides the view up from one view height below its resting place to translationY 0.
     */
    public static void slideIn(final View view, int duration, final Animator.AnimatorListener listener) {
        // An unmeasured view is measured with both specs 0, which is UNSPECIFIED mode, so the
        // offset is its natural content height.
        if (view.getMeasuredHeight() <= 0) view.measure(0, 0);
        view.setTranslationY(view.getMeasuredHeight());
        view.setVisibility(View.VISIBLE);
        // Cancelling first lets an earlier listener get its cancel callback. Clearing it next
        // means only the caller's listener is notified, and that listener stays attached
        // afterwards.
        view.animate().cancel();
        view.animate().setListener(null);
        view.animate().setDuration(duration).setListener(listener).translationY(0);
    }

    /**
     * Moves the view down by its measured height. At the end the caller's listener runs before the
     * view becomes GONE; a cancel leaves the view VISIBLE and partly moved.
     */
    public static void slideOut(final View view, int duration, final Animator.AnimatorListener listener) {
        view.animate().cancel();
        view.animate().setListener(null);
        view.animate().setDuration(duration).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (listener != null) listener.onAnimationEnd(animation);
                view.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                if (listener != null) listener.onAnimationCancel(animation);
            }
        }).translationY(view.getMeasuredHeight());
    }

    public static AnimatorSet animateAlphaPairs(AnimatorSet currentAnim, final Animator.AnimatorListener listener, Object... pairs) {
        return animateAlphaPairs(currentAnim, 200, listener, pairs);
    }

    // pairs alternate a View and the Float alpha it should animate to
    public static AnimatorSet animateAlphaPairs(AnimatorSet currentAnim, int duration, final Animator.AnimatorListener listener, Object... pairs) {
        if (currentAnim != null) currentAnim.cancel();
        List<Animator> animatorList = new ArrayList<>();
        for (int i = 0; i < pairs.length; i++) {
            // Reads only odd indexes and takes the view from the entry before. Pairs with a null
            // on either side are skipped and a trailing unpaired view is ignored, so (a, 1f, null,
            // 0f, b) animates only a.
            if (i%2 > 0 && pairs[i] != null && pairs[i-1] != null) {
                View view = (View) pairs[i-1];
                if (view != null) {
                    float alpha = (Float) pairs[i];
                    animatorList.add(ObjectAnimator.ofFloat(view, "alpha", view.getAlpha(), alpha));
                }
            }
        }
        AnimatorSet anim = new AnimatorSet();
        if (listener != null) anim.addListener(listener);
        anim.setDuration(duration);
        anim.playTogether(animatorList);
        return anim;
    }

    // Shows the view, fading it in when animated
    public static void setFadeVisible(View view, boolean animated) {
        // The animated branch restarts from alpha 0 through show; the plain branch resets alpha to
        // 1 because an earlier fade may have left it lower.
        if (animated) {
            show(view);
        }
        else {
            view.setAlpha(1f);
            view.setVisibility(View.VISIBLE);
        }
    }


    // Hides the view, fading it out when animated
    public static void setShownAnimated(View view, boolean animated) {
        if (animated) fadeOut(view);
        else view.setVisibility(View.GONE);
    }

    /**
     * Returns without calling the listener when anchor is not attached. The reveal is centered on
     * anchor's top-left corner in window coordinates, and its radius is the larger of owner's
     * width and 96 dp; 192 px at density 2 against a 1080 px owner gives 1080. Before Lollipop it
     * falls back to show, a fade-in from alpha 0.
     */
    public static void revealFrom(Context context, final View owner, final View anchor, final View target, final Animator.AnimatorListener listener) {
        if (!androidx.core.view.ViewCompat.isAttachedToWindow(anchor)) return;

        if (AndroidVersions.lollipopOrLater) {
            int[] center = new int[2];
            anchor.getLocationInWindow(center);
            float x = center[0];
            float y = center[1];

            float defaultRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 96, context.getResources().getDisplayMetrics());
            Animator anim = ViewAnimationUtils.createCircularReveal(target, (int) x, (int) y, 0, (int)Math.max(owner.getWidth(), defaultRadius));
            anim.setInterpolator(new AccelerateDecelerateInterpolator());
            anim.setDuration(300);
            anim.addListener(listener);
            anim.start();

        } else {
            show(target, listener);
        }
    }

    public static void revealFromCenter(Context context, final View owner, final View anchor, final View target, final Animator.AnimatorListener listener) {
        // A null or detached anchor ends the call with no listener callback.
        if (anchor == null) return;
        if (!androidx.core.view.ViewCompat.isAttachedToWindow(anchor)) return;

        if (AndroidVersions.lollipopOrLater) {
            int[] center = new int[2];
            anchor.getLocationInWindow(center);
            // Centers the reveal on the anchor by adding half its size to its window position.
            float x = center[0] + anchor.getWidth() / 2f;
            float y = center[1] + anchor.getHeight() / 2f;
            float defaultRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 96, context.getResources().getDisplayMetrics());
            // The radius is 1.5 times owner's width or 96 dp, whichever is larger; a width of 1080
            // px gives 1620.
            Animator anim = ViewAnimationUtils.createCircularReveal(target, (int) x, (int) y, 0, (int) Math.max(owner.getWidth() * 1.5, defaultRadius));
            anim.setInterpolator(new EaseInOutQuintInterpolator());
            anim.setDuration(800);
            anim.addListener(listener);
            anim.start();

        } else {
            // The fallback fades target out, leaving it GONE when the fade finishes.
            fadeOut(target, listener);

        }
    }

    /**
     * Returns an unstarted reveal of owner, or null before Lollipop; the radius follows the same
     * rule as revealFromCenter.
     */
    public static Animator createReveal(Context context, final View owner, int x, int y, float startRadius) {
        if (AndroidVersions.lollipopOrLater) {
            float defaultRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 96, context.getResources().getDisplayMetrics());
            return ViewAnimationUtils.createCircularReveal(owner, x, y, startRadius, (int) Math.max(owner.getWidth() * 1.5, defaultRadius));

        } else {
            return null;
        }
    }

    /**
     * Builds the like burst and returns it unstarted, after cancelling a running previous set and
     * resetting all progress to 0. With speedMultiplier 1 the outer circle grows over 0-250 ms and
     * the inner over 200-400 ms. The icon scales from 0 to 1 over 50-400 ms with overshoot, and
     * the dots expand and rotate to 45 degrees over 50-650 ms. A multiplier of 2 doubles every
     * time, so 250 becomes 500.
     */
    public static AnimatorSet likeAnimation(AnimatorSet currentAnim, CircleView circleView, DotsView dotsView, AppCompatImageView icon, Runnable addAction, final float speedMultiplier) {
        if (currentAnim != null && currentAnim.isRunning()) currentAnim.cancel();
        circleView.setInnerCircleRadiusProgress(0);
        circleView.setOuterCircleRadiusProgress(0);
        dotsView.setCurrentProgress(0);

        ObjectAnimator circleStarterX = ObjectAnimator.ofFloat(circleView, CircleView.OUTER_CIRCLE_RADIUS_PROGRESS, 0.1f, 1f);
        circleStarterX.setDuration(Math.round(250 * speedMultiplier));
        circleStarterX.setInterpolator(decelerateInterpolator);

        ObjectAnimator circleEnd = ObjectAnimator.ofFloat(circleView, CircleView.INNER_CIRCLE_RADIUS_PROGRESS, 0.1f, 1f);
        circleEnd.setDuration(Math.round(200 * speedMultiplier));
        circleEnd.setStartDelay(Math.round(200 * speedMultiplier));
        circleEnd.setInterpolator(decelerateInterpolator);

        AnimatorSet iconAnim = new AnimatorSet();
        iconAnim.setDuration(Math.round(350 * speedMultiplier));
        iconAnim.setStartDelay(Math.round(50 * speedMultiplier));
        iconAnim.setInterpolator(anticipateOvershootInterpolator);
        // Only when addAction is given does the icon reset to scale 0 and run the action as its
        // animation starts.
        if (addAction != null) {
            iconAnim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    icon.setScaleX(0);
                    icon.setScaleY(0);
                    addAction.run();
                }
            });
        }
        iconAnim.playTogether(
                ObjectAnimator.ofFloat(icon, View.SCALE_X, 0f, 1f),
                ObjectAnimator.ofFloat(icon, View.SCALE_Y, 0f, 1f)
        );

        ObjectAnimator dotsAnim = ObjectAnimator.ofFloat(dotsView, DotsView.DOTS_PROGRESS, 0, 1);
        dotsAnim.setDuration(Math.round(600 * speedMultiplier));
        dotsAnim.setStartDelay(Math.round(50 * speedMultiplier));
        dotsAnim.setInterpolator(accelerateDecelerateInterpolator);

        ObjectAnimator dotsAnim2 = ObjectAnimator.ofFloat(dotsView, DotsView.ROTATION, 0f, 45f);
        dotsAnim2.setDuration(Math.round(600 * speedMultiplier));
        dotsAnim2.setStartDelay(Math.round(50 * speedMultiplier));
        dotsAnim2.setInterpolator(accelerateDecelerateInterpolator);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(
                circleStarterX,
                circleEnd,
                dotsAnim,
                dotsAnim2,
                iconAnim
        );

        return animatorSet;
    }

    public static Animator shake(View view) {
        // A decaying horizontal wobble in pixels, 25 then 15 then 6 each way, ending at 0. It
        // keeps the ObjectAnimator default duration unless the caller sets one, and is not
        // started.
        return ObjectAnimator.ofFloat(view, View.TRANSLATION_X, 0, 25, -25, 25, -25, 15, -15, 6, -6, 0);
    }

    /**
     * Grows the icon from its current scale to 1.4 over 400 ms, then settles to 1 over 400 ms with
     * overshoot, 800 ms in all. It ends at 1 rather than at the start scale, so 0.8 goes to 1.4
     * and then 1. The set is returned unstarted.
     */
    public static Animator pulse(Animator pulseAnimation, View icon, Animator.AnimatorListener listener) {
        if (pulseAnimation != null && pulseAnimation.isRunning()) pulseAnimation.cancel();

        final float scaleX = icon.getScaleX();
        final float scaleY = icon.getScaleY();

        final float pulseScale = 1.4f;

        AnimatorSet anim1 = new AnimatorSet();
        anim1.setDuration(400);
        anim1.setInterpolator(ViewAnimations.decelerateInterpolator);
        anim1.playTogether(
                ObjectAnimator.ofFloat(icon, View.SCALE_X, scaleX, pulseScale),
                ObjectAnimator.ofFloat(icon, View.SCALE_Y, scaleY, pulseScale)
        );

        AnimatorSet anim2 = new AnimatorSet();
        anim2.setDuration(400);
        anim2.setInterpolator(ViewAnimations.anticipateOvershootInterpolator);
        anim2.playTogether(
                ObjectAnimator.ofFloat(icon, View.SCALE_X, pulseScale, 1f),
                ObjectAnimator.ofFloat(icon, View.SCALE_Y, pulseScale, 1f)
        );

        AnimatorSet anim = new AnimatorSet();
        anim.play(anim2).after(anim1);
        if (listener != null) anim.addListener(listener);
        return anim;
    }

}
