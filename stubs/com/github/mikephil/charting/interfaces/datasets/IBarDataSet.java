// Stand-in for MPAndroidChart v3.0.x interfaces.datasets.IBarDataSet (no registry serves MPAndroidChart): a set of bars.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.BarEntry;

public interface IBarDataSet {

    int getEntryCount();

    BarEntry getEntryForIndex(int index);

    int getColor();
}
