// Stand-in for the chart library's axis base class (com.github.mikephil.charting.b.f).
package com.github.mikephil.charting.b;

import com.github.mikephil.charting.d.d;

/** Axis settings; the chart views read the public fields. A NaN bound means "from the data". */
public class f extends b {
    public boolean gridLines = true;
    public boolean labels = true;
    public float min = Float.NaN;
    public float max = Float.NaN;
    public d formatter;
    public int labelCount = 6;

    public void a(boolean drawGridLines) {
        gridLines = drawGridLines;
    }

    public void d(boolean drawLabels) {
        labels = drawLabels;
    }

    public void a(float axisMinimum) {
        min = axisMinimum;
    }

    public void b(float axisMaximum) {
        max = axisMaximum;
    }

    public void a(d formatter) {
        this.formatter = formatter;
    }

    public void c(int labelCount) {
        this.labelCount = labelCount;
    }

    /** The label for value: the formatter's, or the number itself rounded to two decimals. */
    public String label(float value) {
        if (formatter != null) {
            return formatter.a(value);
        }
        double rounded = Math.round(value * 100d) / 100d;
        return rounded == (long) rounded ? String.valueOf((long) rounded) : String.valueOf((float) rounded);
    }
}
