// Stand-in for MPAndroidChart's HorizontalBarChart (the library is not served by any registry
// here): a BarChart whose bars grow to the right, one row per x index.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;

public class HorizontalBarChart extends BarChart {
    public HorizontalBarChart(Context context, AttributeSet attrs) { super(context, attrs); }

    @Override
    protected boolean isHorizontal() { return true; }
}
