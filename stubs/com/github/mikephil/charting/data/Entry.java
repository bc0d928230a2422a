// Stand-in for the MPAndroidChart Entry: one data point, its x and y and the object attached to it.
package com.github.mikephil.charting.data;

public class Entry {
    private float x;
    private float y;
    private Object data;

    public Entry(float x, float y, Object data) {
        this.x = x;
        this.y = y;
        this.data = data;
    }

    public float getX() {
        return x;
    }

    float getY() {
        return y;
    }

    public Object getData() {
        return data;
    }
}
