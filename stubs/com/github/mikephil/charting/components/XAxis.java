// Stand-in for MPAndroidChart v3.0.x components.XAxis (no registry serves MPAndroidChart): the horizontal axis.
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {

    /** This chart draws the x labels below the bars, the only position the app uses. */
    public enum XAxisPosition {
        BOTTOM
    }

    private float labelRotationAngle;

    public void setPosition(XAxisPosition position) {
    }

    /** Degrees; negative angles turn the labels counterclockwise. */
    public void setLabelRotationAngle(float angle) {
        labelRotationAngle = angle;
    }

    public float getLabelRotationAngle() {
        return labelRotationAngle;
    }
}
