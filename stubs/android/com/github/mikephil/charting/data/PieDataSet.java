// Stand-in for MPAndroidChart's PieDataSet (the library is not served by any registry here).
package com.github.mikephil.charting.data;

import java.util.List;

public class PieDataSet extends DataSet<PieEntry> {
    private float sliceSpace;

    public PieDataSet(List<PieEntry> entries, String label) { super(entries, label); }

    // The gap between slices, in dp.
    public float getSliceSpace() { return sliceSpace; }

    /**
     * Stores the value as given, whereas the library keeps it between 0 and 20 and stores pixels.
     */
    public void setSliceSpace(float space) { sliceSpace = space; }
}
