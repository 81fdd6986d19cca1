// Stand-in for MPAndroidChart v3.0.x charts.BarChart (no registry serves MPAndroidChart): draws the bars,
// their values, the left axis and the x axis; no gestures, highlight, legend, description or right axis.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.ArrayList;
import java.util.List;

public class BarChart extends View {

    private final Description description = new Description();
    private final Legend legend = new Legend();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final ViewPortHandler viewPortHandler = new ViewPortHandler();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private BarData data;
    private float extraBottomOffset;

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(BarData data) {
        this.data = data;
        invalidate();
    }

    public BarData getData() {
        return data;
    }

    /** Redraws from the data's current entries. */
    public void notifyDataSetChanged() {
        invalidate();
    }

    public Description getDescription() {
        return description;
    }

    public Legend getLegend() {
        return legend;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    /** Extra room below the x labels, in dp. */
    public void setExtraBottomOffset(float offset) {
        extraBottomOffset = offset;
        invalidate();
    }

    /** This chart does not zoom, so there is nothing to switch. */
    public void setPinchZoom(boolean enabled) {
    }

    /** This chart does not zoom, so there is nothing to switch. */
    public void setDoubleTapToZoomEnabled(boolean enabled) {
    }

    /** This chart highlights nothing, so there is nothing to switch. */
    public void setHighlightPerTapEnabled(boolean enabled) {
    }

    /** This chart draws no grid background, so there is nothing to switch. */
    public void setDrawGridBackground(boolean enabled) {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (data == null) return;
        float xMin = Float.MAX_VALUE, xMax = -Float.MAX_VALUE, dataYMin = Float.MAX_VALUE, dataYMax = -Float.MAX_VALUE;
        for (int i = 0; i < data.getDataSetCount(); i++) {
            IBarDataSet set = data.getDataSetByIndex(i);
            for (int j = 0; j < set.getEntryCount(); j++) {
                BarEntry entry = set.getEntryForIndex(j);
                xMin = Math.min(xMin, entry.getX());
                xMax = Math.max(xMax, entry.getX());
                dataYMin = Math.min(dataYMin, entry.getY());
                dataYMax = Math.max(dataYMax, entry.getY());
            }
        }
        if (xMin > xMax) return;

        // The y range starts at the axis minimum (or at 0 / the lowest value) and leaves spaceTop
        // percent above the highest value; the labels may widen it to a whole step.
        float yMin = Float.isNaN(axisLeft.getAxisMinimum()) ? Math.min(0f, dataYMin) : axisLeft.getAxisMinimum();
        float yMax = Math.max(dataYMax, yMin);
        if (yMax == yMin) yMax = yMin + 1;
        yMax += (yMax - yMin) * axisLeft.getSpaceTop() / 100f;
        List<Float> yValues = labelValues(axisLeft, yMin, yMax, axisLeft.isForceLabelsEnabled());
        yMin = Math.min(yMin, yValues.get(0));
        yMax = Math.max(yMax, yValues.get(yValues.size() - 1));
        List<Float> xValues = labelValues(xAxis, xMin, xMax, false);

        float textSize = dp(10f);
        float gap = dp(4f);
        paint.setTextSize(textSize);
        paint.setTypeface(axisLeft.getTypeface());
        float yLabelWidth = 0;
        List<String> yTexts = new ArrayList<>();
        for (float value : yValues) {
            yTexts.add(label(axisLeft, value));
            yLabelWidth = Math.max(yLabelWidth, paint.measureText(yTexts.get(yTexts.size() - 1)));
        }
        paint.setTypeface(xAxis.getTypeface());
        float xLabelWidth = 0;
        List<String> xTexts = new ArrayList<>();
        for (float value : xValues) {
            xTexts.add(label(xAxis, value));
            if (xTexts.get(xTexts.size() - 1) != null) {
                xLabelWidth = Math.max(xLabelWidth, paint.measureText(xTexts.get(xTexts.size() - 1)));
            }
        }
        double angle = Math.toRadians(xAxis.getLabelRotationAngle());
        float xLabelHeight = (float) (xLabelWidth * Math.abs(Math.sin(angle)) + textSize * Math.abs(Math.cos(angle)));

        float left = getPaddingLeft() + (axisLeft.isEnabled() ? yLabelWidth + gap : 0);
        float right = getWidth() - getPaddingRight() - gap;
        float top = getPaddingTop() + dp(data.getValueTextSize()) + gap;
        float bottom = getHeight() - getPaddingBottom() - dp(extraBottomOffset) - (xAxis.isEnabled() ? xLabelHeight + gap : 0);
        if (right <= left || bottom <= top) return;
        // Bars sit one x unit apart, with half a unit of room at either end.
        float xStart = xMin - 0.5f;
        float unit = (right - left) / (xMax - xMin + 1f);
        float yScale = (bottom - top) / (yMax - yMin);

        if (axisLeft.isEnabled()) {
            paint.setTypeface(axisLeft.getTypeface());
            paint.setTextAlign(Paint.Align.RIGHT);
            for (int i = 0; i < yValues.size(); i++) {
                float y = bottom - (yValues.get(i) - yMin) * yScale;
                if (axisLeft.isDrawGridLinesEnabled()) {
                    paint.setColor(axisLeft.getGridColor());
                    canvas.drawLine(left, y, right, y, paint);
                }
                paint.setColor(axisLeft.getTextColor());
                canvas.drawText(yTexts.get(i), left - gap, y + textSize / 3, paint);
            }
            paint.setColor(axisLeft.getAxisLineColor());
            canvas.drawLine(left, top, left, bottom, paint);
        }

        if (xAxis.isEnabled()) {
            paint.setTypeface(xAxis.getTypeface());
            float rotation = xAxis.getLabelRotationAngle();
            paint.setTextAlign(rotation < 0 ? Paint.Align.RIGHT : rotation > 0 ? Paint.Align.LEFT : Paint.Align.CENTER);
            for (int i = 0; i < xValues.size(); i++) {
                float x = left + (xValues.get(i) - xStart) * unit;
                if (xAxis.isDrawGridLinesEnabled()) {
                    paint.setColor(xAxis.getGridColor());
                    canvas.drawLine(x, top, x, bottom, paint);
                }
                if (xTexts.get(i) != null) {
                    paint.setColor(xAxis.getTextColor());
                    canvas.save();
                    canvas.rotate(rotation, x, bottom + gap);
                    canvas.drawText(xTexts.get(i), x, bottom + gap + textSize, paint);
                    canvas.restore();
                }
            }
            paint.setColor(xAxis.getAxisLineColor());
            canvas.drawLine(left, bottom, right, bottom, paint);
        }

        float base = bottom - (Math.max(yMin, Math.min(0f, yMax)) - yMin) * yScale;
        float halfBar = data.getBarWidth() * unit / 2;
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTypeface(data.getValueTypeface());
        paint.setTextSize(dp(data.getValueTextSize()));
        for (int i = 0; i < data.getDataSetCount(); i++) {
            IBarDataSet set = data.getDataSetByIndex(i);
            for (int j = 0; j < set.getEntryCount(); j++) {
                BarEntry entry = set.getEntryForIndex(j);
                float x = left + (entry.getX() - xStart) * unit;
                float y = bottom - (entry.getY() - yMin) * yScale;
                paint.setColor(set.getColor());
                canvas.drawRect(x - halfBar, Math.min(y, base), x + halfBar, Math.max(y, base), paint);
                String text = data.getValueFormatter() != null
                        ? data.getValueFormatter().getFormattedValue(entry.getY(), entry, i, viewPortHandler)
                        : String.valueOf(entry.getY());
                if (text != null && text.length() > 0) {
                    paint.setColor(data.getValueTextColor());
                    canvas.drawText(text, x, Math.min(y, base) - gap, paint);
                }
            }
        }
    }

    /**
     * The values that get a label between min and max. With force, labelCount values spread evenly;
     * otherwise round steps (1, 2, ... 10 times a power of ten, at least the granularity), so that
     * there are at most about labelCount labels, from the step at or below min to the step at or
     * above max.
     */
    private static List<Float> labelValues(AxisBase axis, float min, float max, boolean force) {
        List<Float> values = new ArrayList<>();
        int count = Math.max(axis.getLabelCount(), 2);
        double step = (max - min) / (count - 1);
        if (force || step <= 0) {
            for (int i = 0; i < count; i++) {
                values.add((float) (min + i * step));
            }
            return values;
        }
        step = Math.max(step, axis.getGranularity());
        double magnitude = Math.pow(10, Math.floor(Math.log10(step)));
        step = Math.ceil(step / magnitude) * magnitude;
        for (double value = Math.floor(min / step) * step; value < max + step; value += step) {
            values.add((float) value);
            if (value >= max) break;
        }
        return values;
    }

    /** The axis formatter's text for a value, or the value itself when the axis has no formatter. */
    private static String label(AxisBase axis, float value) {
        return axis.getValueFormatter() != null ? axis.getValueFormatter().getFormattedValue(value, axis) : String.valueOf(value);
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
