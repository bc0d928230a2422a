// Stand-in for the MPAndroidChart PieData: the pie data set a pie chart shows, with how its
// values are written (formatter, colour, size, on or off).
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.formatter.IValueFormatter;

public class PieData {
    private PieDataSet dataSet;
    private IValueFormatter valueFormatter;
    private boolean drawValues = true;
    private int valueTextColor;
    private float valueTextSize;

    public PieData() {
    }

    public void setDataSet(PieDataSet dataSet) {
        this.dataSet = dataSet;
    }

    public void setValueFormatter(IValueFormatter formatter) {
        this.valueFormatter = formatter;
    }

    public void setDrawValues(boolean enabled) {
        this.drawValues = enabled;
    }

    public void setValueTextColor(int color) {
        this.valueTextColor = color;
    }

    public void setValueTextSize(float size) {
        this.valueTextSize = size;
    }
}
