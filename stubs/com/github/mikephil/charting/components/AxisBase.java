// Stand-in for the MPAndroidChart AxisBase: the settings both chart axes share.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;

public abstract class AxisBase {
    private boolean enabled = true;
    private float textSize;
    private IAxisValueFormatter valueFormatter;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Stored as given; MPAndroidChart clamps it to 6–24 dp.
     */
    public void setTextSize(float size) {
        this.textSize = size;
    }

    public void setValueFormatter(IAxisValueFormatter formatter) {
        this.valueFormatter = formatter;
    }
}
