// Stand-in for the MPAndroidChart BarDataSet: keeps the bars, label, colour, value text size,
// value formatter and whether values are drawn.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.formatter.IValueFormatter;

import java.util.ArrayList;
import java.util.List;

public class BarDataSet {
    private List<BarEntry> entries;
    private String label;
    private int color;
    private float valueTextSize;
    private IValueFormatter valueFormatter;
    private boolean drawValues = true;

    public BarDataSet(List<BarEntry> entries, String label) {
        // Copies the list; MPAndroidChart keeps the caller's list, so later changes to it show
        // there.
        this.entries = new ArrayList<>(entries);
        this.label = label;
    }

    public int getEntryCount() {
        return entries.size();
    }

    public BarEntry getEntryForIndex(int index) {
        return entries.get(index);
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setValueTextSize(float size) {
        this.valueTextSize = size;
    }

    public void setValueFormatter(IValueFormatter formatter) {
        this.valueFormatter = formatter;
    }

    public void setDrawValues(boolean enabled) {
        this.drawValues = enabled;
    }
}
