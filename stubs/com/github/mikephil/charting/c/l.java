// Stand-in for the chart library's chart data base class (com.github.mikephil.charting.c.l).
package com.github.mikephil.charting.c;

import com.github.mikephil.charting.f.b.g;
import java.util.List;

/** The data sets a chart shows. */
public class l {
    public final List<g> sets;

    public l(List<g> sets) {
        this.sets = sets;
    }
}
