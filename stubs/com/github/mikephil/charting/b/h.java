// Stand-in for the chart library's x axis (com.github.mikephil.charting.b.h).
package com.github.mikephil.charting.b;

public class h extends f {
    public enum a { TOP, BOTTOM }

    public a position = a.TOP;

    public void a(a position) {
        this.position = position;
    }
}
