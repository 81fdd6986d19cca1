// Stand-in for believe.cht's FadeLetterTextView (no registry serves it): a TextView that fades its
// text in one letter (or one word) after another, each over the letter duration, then calls back.
package believe.cht.fadeintextview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class FadeLetterTextView extends TextView {

    public interface Callback {
        void onFinish();
    }

    private final boolean constructed;
    private boolean animateWords;
    private int letterDuration = 50;
    private Callback callback;
    private ValueAnimator animator;

    public FadeLetterTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        constructed = true;
    }

    public void setAnimateWords(boolean animateWords) {
        this.animateWords = animateWords;
    }

    /** Milliseconds each letter, or each word, takes to fade in. */
    public void setLetterDuration(int letterDuration) {
        this.letterDuration = letterDuration;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    public void setText(CharSequence text, final BufferType type) {
        // TextView's constructor sets the layout's text before this class is ready; that text is
        // shown as it is.
        if (!constructed || text == null || text.length() == 0) {
            super.setText(text, type);
            return;
        }
        if (animator != null) {
            animator.cancel();
        }
        final CharSequence fullText = text;
        final List<int[]> parts = split(text);
        showFaded(fullText, parts, 0);
        animator = ValueAnimator.ofFloat(0, parts.size());
        animator.setDuration((long) letterDuration * parts.size());
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(animation -> showFaded(fullText, parts, (float) animation.getAnimatedValue()));
        animator.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (cancelled) return;
                showText(fullText, type);
                if (callback != null) {
                    callback.onFinish();
                }
            }
        });
        animator.start();
    }

    /** Start and end of each letter, or of each word with the spaces after it. */
    private List<int[]> split(CharSequence text) {
        List<int[]> parts = new ArrayList<>();
        int start = 0;
        for (int i = 1; i <= text.length(); i++) {
            boolean partEnds = i == text.length() || !animateWords
                    || (Character.isWhitespace(text.charAt(i - 1)) && !Character.isWhitespace(text.charAt(i)));
            if (partEnds) {
                parts.add(new int[]{start, i});
                start = i;
            }
        }
        return parts;
    }

    /** Part i is fully shown once progress reaches i + 1, and hidden while progress is at most i. */
    private void showFaded(CharSequence fullText, List<int[]> parts, float progress) {
        SpannableString faded = new SpannableString(fullText);
        int color = getCurrentTextColor();
        for (int i = 0; i < parts.size(); i++) {
            float alpha = Math.max(0f, Math.min(1f, progress - i));
            int partColor = Color.argb(Math.round(Color.alpha(color) * alpha), Color.red(color), Color.green(color), Color.blue(color));
            faded.setSpan(new ForegroundColorSpan(partColor), parts.get(i)[0], parts.get(i)[1], Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        showText(faded, BufferType.SPANNABLE);
    }

    private void showText(CharSequence text, BufferType type) {
        super.setText(text, type);
    }
}
