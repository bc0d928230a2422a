// Stand-in for the MPAndroidChart BarData: the bar data set a bar chart shows.
package com.github.mikephil.charting.data;

public class BarData {
    private BarDataSet dataSet;

    public BarData(BarDataSet dataSet) {
        this.dataSet = dataSet;
    }
}
