// Stand-in for the chart library's horizontal bar chart View
// (com.github.mikephil.charting.charts.HorizontalBarChart).
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;

/** Draws as its base class BarChart, whose bars already run horizontally. */
public class HorizontalBarChart extends BarChart {
    public HorizontalBarChart(Context context) {
        super(context);
    }

    public HorizontalBarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
