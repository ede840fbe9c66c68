// Stand-in for MPAndroidChart's YAxis (the library is not served by any registry here).
package com.github.mikephil.charting.components;

import android.graphics.Color;

public class YAxis extends AxisBase {
    private boolean drawZeroLine;
    private int zeroLineColor = Color.GRAY;

    public boolean isDrawZeroLineEnabled() { return drawZeroLine; }

    public void setDrawZeroLine(boolean draw) { drawZeroLine = draw; }

    public int getZeroLineColor() { return zeroLineColor; }

    public void setZeroLineColor(int color) { zeroLineColor = color; }
}
