// Stand-in for MPAndroidChart's IBarDataSet (the library is not served by any registry here):
// what a bar chart reads from a data set.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.BarEntry;

import java.util.List;

public interface IBarDataSet {
    List<BarEntry> getEntries();

    String getLabel();

    int getColor(int index);

    int getValueTextColor();

    float getValueTextSize();

    void setValueTextSize(float size);
}
