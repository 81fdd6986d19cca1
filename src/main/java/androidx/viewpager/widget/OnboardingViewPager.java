package androidx.viewpager.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * ViewPager of the onboarding slides. It sits in ViewPager's package to reach the package-private
 * page change that takes a fling velocity, so the timed auto-advance can scroll slowly.
 */
public class OnboardingViewPager extends ViewPager {

    public OnboardingViewPager(Context context) {
        super(context);
    }

    public OnboardingViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Moves to item like setCurrentItem(item, smoothScroll), with the scroll lasting as if flung
     * at the given velocity (pixels per second; smaller is slower, up to the pager's maximum
     * settle time).
     */
    public void setCurrentItem(int item, boolean smoothScroll, int velocity) {
        setCurrentItemInternal(item, smoothScroll, false, velocity);
    }
}
