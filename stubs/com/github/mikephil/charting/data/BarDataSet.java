// Stand-in for MPAndroidChart v3.0.x data.BarDataSet (no registry serves MPAndroidChart): bars of
// one color. Its label is not kept: this chart draws no legend.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.List;

public class BarDataSet implements IBarDataSet {

    private List<BarEntry> values;
    private int color = Color.GRAY;

    public BarDataSet(List<BarEntry> yVals, String label) {
        this.values = yVals;
    }

    public void setValues(List<BarEntry> values) {
        this.values = values;
    }

    public void setColor(int color) {
        this.color = color;
    }

    @Override
    public int getEntryCount() {
        return values.size();
    }

    @Override
    public BarEntry getEntryForIndex(int index) {
        return values.get(index);
    }

    @Override
    public int getColor() {
        return color;
    }
}
