// Stand-in for MPAndroidChart v3.0.x components.Legend (no registry serves MPAndroidChart); this chart draws no legend.
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}
