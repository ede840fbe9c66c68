// Stand-in for MPAndroidChart's AxisBase (the library is not served by any registry here): the
// label formatter and the settings the app gives an axis.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import java.util.Locale;

public abstract class AxisBase extends ComponentBase {
    private IAxisValueFormatter valueFormatter;
    private float granularity = 1f;
    private boolean granularityEnabled;
    private float axisMinimum = Float.NaN;
    private boolean drawGridLines = true;
    private boolean centerAxisLabels;

    /**
     * Returns null while no formatter is set, unlike the library, whose getter creates a default
     * value formatter on demand.
     */
    public IAxisValueFormatter getValueFormatter() { return valueFormatter; }

    public void setValueFormatter(IAxisValueFormatter formatter) { valueFormatter = formatter; }

    public float getGranularity() { return granularity; }

    public void setGranularity(float granularity) { this.granularity = granularity; }

    public boolean isGranularityEnabled() { return granularityEnabled; }

    public void setGranularityEnabled(boolean enabled) { granularityEnabled = enabled; }

    // NaN until set: the chart then starts at the smallest value or zero.
    public float getAxisMinimum() { return axisMinimum; }

    public void setAxisMinimum(float min) { axisMinimum = min; }

    public void setDrawGridLines(boolean draw) { drawGridLines = draw; }

    public void setCenterAxisLabels(boolean center) { centerAxisLabels = center; }

    // The label at a value: the formatter's text, or the number.
    public String getFormattedLabel(float value) {
        if (valueFormatter != null) return valueFormatter.getFormattedValue(value, this);
        return format(value);
    }

    public static String format(float v) {
        return v == Math.rint(v) ? String.valueOf((long) v) : String.format(Locale.US, "%.1f", v);
    }
}
