// Stand-in for MPAndroidChart v3.0.x utils.ViewPortHandler (no registry serves MPAndroidChart): handed to value formatters; this
// chart has no zoom or scroll, so there is nothing in it to read.
package com.github.mikephil.charting.utils;

public class ViewPortHandler {
}
