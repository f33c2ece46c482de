// Stand-in for the chart library's scatter data (com.github.mikephil.charting.c.m).
package com.github.mikephil.charting.c;

import com.github.mikephil.charting.f.b.g;
import java.util.List;

public class m extends l {
    public m(List<g> sets) {
        super(sets);
    }
}
