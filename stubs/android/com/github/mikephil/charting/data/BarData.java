// Stand-in for MPAndroidChart's BarData (the library is not served by any registry here): the bar
// data sets and the bar width, in x units.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.List;

public class BarData {
    private final List<IBarDataSet> dataSets;
    private float barWidth = 0.85f;

    public BarData(List<IBarDataSet> dataSets) { this.dataSets = dataSets; }

    public List<IBarDataSet> getDataSets() { return dataSets; }

    public float getBarWidth() { return barWidth; }

    public void setBarWidth(float width) { barWidth = width; }

    // Read back from the first set; written to every set.
    public float getValueTextSize() { return dataSets.isEmpty() ? 10f : dataSets.get(0).getValueTextSize(); }

    public void setValueTextSize(float size) {
        for (IBarDataSet set : dataSets) set.setValueTextSize(size);
    }
}
