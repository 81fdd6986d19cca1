// Stand-in for androidx.percentlayout's PercentLayoutHelper (no registry serves percentlayout):
// only the PercentLayoutInfo that PercentFrameLayout.LayoutParams hands out.
package androidx.percentlayout.widget;

public class PercentLayoutHelper {

    public static class PercentLayoutInfo {
        /** Child height as a fraction of the parent's height; below 0 the child keeps its own height. */
        public float heightPercent = -1f;
    }
}
