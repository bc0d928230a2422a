// Stand-in for the MPAndroidChart XAxis: keeps the x axis position, label angle and grid colour.
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {
    public enum XAxisPosition { BOTTOM }

    private XAxisPosition position;
    private float labelRotationAngle;
    private int gridColor;

    public void setPosition(XAxisPosition position) {
        this.position = position;
    }

    public void setLabelRotationAngle(float angle) {
        this.labelRotationAngle = angle;
    }

    public void setGridColor(int color) {
        this.gridColor = color;
    }
}
