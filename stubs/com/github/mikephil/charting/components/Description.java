// Stand-in for MPAndroidChart v3.0.x components.Description (no registry serves MPAndroidChart): the chart's
// description text; this chart has none to draw.
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
}
