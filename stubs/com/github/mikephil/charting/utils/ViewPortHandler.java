// Stand-in for the MPAndroidChart ViewPortHandler: an empty holder handed to value formatters,
// as no chart area is laid out here.
package com.github.mikephil.charting.utils;

public class ViewPortHandler {
}
