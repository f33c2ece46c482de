// Stand-in for the chart library's bar data set (com.github.mikephil.charting.c.b).
package com.github.mikephil.charting.c;

import java.util.List;

public class b extends k {
    public b(List<j> entries, String label) {
        super(entries, label);
    }
}
