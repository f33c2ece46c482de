// Stand-in for the chart library's axis value formatter (com.github.mikephil.charting.formatter.ValueFormatter).
package com.github.mikephil.charting.formatter;

public abstract class ValueFormatter {
    /** The label shown for an axis value. */
    public abstract String getFormattedValue(float value);
}
