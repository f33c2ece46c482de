// Stand-in for the chart library's bar data (com.github.mikephil.charting.c.a).
package com.github.mikephil.charting.c;

import com.github.mikephil.charting.f.b.g;
import java.util.List;

public class a extends l {
    public a(List<g> sets) {
        super(sets);
    }
}
