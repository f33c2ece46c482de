// Stand-in for the chart library's entry class (com.github.mikephil.charting.data.Entry).
package com.github.mikephil.charting.data;

/** One data point. */
public class Entry {
    public final float x;
    public final float y;

    public Entry(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
