// Stand-in for MPAndroidChart's BarDataSet (the library is not served by any registry here).
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.List;

public class BarDataSet extends DataSet<BarEntry> implements IBarDataSet {
    private String[] stackLabels = new String[0];

    public BarDataSet(List<BarEntry> entries, String label) { super(entries, label); }

    public void setStackLabels(String[] labels) { stackLabels = labels; }
}
