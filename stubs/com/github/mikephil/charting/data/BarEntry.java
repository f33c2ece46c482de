// Stand-in for the chart library's bar/scatter entry (com.github.mikephil.charting.data.BarEntry).
package com.github.mikephil.charting.data;

public class BarEntry extends Entry {
    public BarEntry(float x, float y) {
        super(x, y);
    }
}
