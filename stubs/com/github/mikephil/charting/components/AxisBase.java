// Stand-in for the chart library's axis base class (com.github.mikephil.charting.components.AxisBase).
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.ValueFormatter;

/** Axis settings; the chart views read the public fields. A NaN bound means "from the data". */
public class AxisBase extends ComponentBase {
    public boolean gridLines = true;
    public boolean labels = true;
    public float min = Float.NaN;
    public float max = Float.NaN;
    public ValueFormatter formatter;
    public int labelCount = 6;

    public void setDrawGridLines(boolean drawGridLines) {
        gridLines = drawGridLines;
    }

    public void setDrawLabels(boolean drawLabels) {
        labels = drawLabels;
    }

    public void setAxisMinimum(float axisMinimum) {
        min = axisMinimum;
    }

    public void setAxisMaximum(float axisMaximum) {
        max = axisMaximum;
    }

    public void setValueFormatter(ValueFormatter formatter) {
        this.formatter = formatter;
    }

    public void setLabelCount(int labelCount) {
        this.labelCount = labelCount;
    }

    /** The label for value: the formatter's, or the number itself rounded to two decimals. */
    public String label(float value) {
        if (formatter != null) {
            return formatter.getFormattedValue(value);
        }
        double rounded = Math.round(value * 100d) / 100d;
        return rounded == (long) rounded ? String.valueOf((long) rounded) : String.valueOf((float) rounded);
    }
}
