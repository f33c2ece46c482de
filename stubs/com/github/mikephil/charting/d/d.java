// Stand-in for the chart library's axis value formatter (com.github.mikephil.charting.d.d).
package com.github.mikephil.charting.d;

public interface d {
    /** The label shown for an axis value. */
    String a(float value);
}
