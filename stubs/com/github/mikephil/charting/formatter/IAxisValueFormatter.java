// Stand-in for MPAndroidChart v3.0.x formatter.IAxisValueFormatter (no registry serves MPAndroidChart): the label of an axis value.
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.AxisBase;

public interface IAxisValueFormatter {

    String getFormattedValue(float value, AxisBase axis);
}
