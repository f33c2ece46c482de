// Stand-in for the chart library's y axis (com.github.mikephil.charting.b.i).
package com.github.mikephil.charting.b;

public class i extends f {
}
