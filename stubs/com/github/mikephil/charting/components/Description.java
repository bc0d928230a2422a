// Stand-in for the MPAndroidChart Description: the chart's description text and where it sits.
package com.github.mikephil.charting.components;

public class Description {
    private String text = "";
    private float x;
    private float y;

    public Description() {
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setPosition(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
