// Stand-in for the chart library's entry class (com.github.mikephil.charting.c.j).
package com.github.mikephil.charting.c;

/** One data point. */
public class j {
    public final float x;
    public final float y;

    public j(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
