// Stand-in for the MPAndroidChart PieDataSet: keeps the slices, label, slice colours and the
// space between slices.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

public class PieDataSet {
    private List<PieEntry> entries;
    private String label;
    private int[] colors = new int[0];
    private float sliceSpace;

    public PieDataSet(List<PieEntry> entries, String label) {
        this.entries = new ArrayList<>(entries);
        this.label = label;
    }

    public void setColors(int... colors) {
        this.colors = colors.clone();
    }

    public void setSliceSpace(float space) {
        this.sliceSpace = space;
    }
}
