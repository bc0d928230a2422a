// Stand-in for the MPAndroidChart BarEntry: one bar, at position x with height y and attached data.
package com.github.mikephil.charting.data;

public class BarEntry extends Entry {
    public BarEntry(float x, float y, Object data) {
        super(x, y, data);
    }
}
