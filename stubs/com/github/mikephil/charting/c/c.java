// Stand-in for the chart library's bar/scatter entry (com.github.mikephil.charting.c.c).
package com.github.mikephil.charting.c;

public class c extends j {
    public c(float x, float y) {
        super(x, y);
    }
}
