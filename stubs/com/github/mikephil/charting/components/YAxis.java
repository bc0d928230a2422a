// Stand-in for the MPAndroidChart YAxis: keeps the y axis line, grid, minimum and label count.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
    private boolean drawAxisLine = true;
    private boolean drawGridLines = true;
    private float axisMinimum;
    private int labelCount;

    public void setDrawAxisLine(boolean enabled) {
        this.drawAxisLine = enabled;
    }

    public void setDrawGridLines(boolean enabled) {
        this.drawGridLines = enabled;
    }

    public void setAxisMinimum(float min) {
        this.axisMinimum = min;
    }

    public void setLabelCount(int count) {
        this.labelCount = count;
    }
}
