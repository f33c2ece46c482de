// Stand-in for the chart library's scatter data set (com.github.mikephil.charting.c.n).
package com.github.mikephil.charting.c;

import java.util.List;

public class n extends k {
    /** Dot size in dp. */
    public float shapeSize = 15f;
    /** Whether each dot's y value is written beside it. */
    public boolean drawValues = true;

    public n(List<j> entries, String label) {
        super(entries, label);
    }

    public void c(float shapeSize) {
        this.shapeSize = shapeSize;
    }

    public void a(boolean drawValues) {
        this.drawValues = drawValues;
    }
}
