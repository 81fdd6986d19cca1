// Stand-in for MPAndroidChart v3.0.x data.BarEntry (no registry serves MPAndroidChart): one bar.
package com.github.mikephil.charting.data;

public class BarEntry extends Entry {

    public BarEntry(float x, float y, Object data) {
        super(x, y, data);
    }
}
