// Stand-in for the MPAndroidChart Legend: keeps the legend settings a chart is given.
package com.github.mikephil.charting.components;

public class Legend {
    /**
     * Each enum here has one constant, unlike MPAndroidChart, which also offers further
     * alignments, orientations and positions.
     */
    public enum LegendVerticalAlignment { TOP }

    public enum LegendHorizontalAlignment { LEFT }

    public enum LegendOrientation { VERTICAL }

    public enum LegendPosition { LEFT_OF_CHART_CENTER }

    private boolean enabled = true;
    private boolean wordWrapEnabled;
    private int textColor;
    private float textSize;
    private LegendVerticalAlignment verticalAlignment;
    private LegendHorizontalAlignment horizontalAlignment;
    private LegendOrientation orientation;
    private LegendPosition position;
    private boolean drawInside;
    private float xEntrySpace;
    private float yEntrySpace;
    private float xOffset;
    private float yOffset;
    private float stackSpace;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setWordWrapEnabled(boolean enabled) {
        this.wordWrapEnabled = enabled;
    }

    public void setTextColor(int color) {
        this.textColor = color;
    }

    /**
     * Stored as given here, unlike MPAndroidChart, which clamps it to 6–24 and converts dp.
     */
    public void setTextSize(float size) {
        this.textSize = size;
    }

    public void setVerticalAlignment(LegendVerticalAlignment alignment) {
        this.verticalAlignment = alignment;
    }

    public void setHorizontalAlignment(LegendHorizontalAlignment alignment) {
        this.horizontalAlignment = alignment;
    }

    public void setOrientation(LegendOrientation orientation) {
        this.orientation = orientation;
    }

    public void setPosition(LegendPosition position) {
        this.position = position;
    }

    public void setDrawInside(boolean drawInside) {
        this.drawInside = drawInside;
    }

    public void setXEntrySpace(float space) {
        this.xEntrySpace = space;
    }

    public void setYEntrySpace(float space) {
        this.yEntrySpace = space;
    }

    public void setXOffset(float offset) {
        this.xOffset = offset;
    }

    public void setYOffset(float offset) {
        this.yOffset = offset;
    }

    public void setStackSpace(float space) {
        this.stackSpace = space;
    }
}
