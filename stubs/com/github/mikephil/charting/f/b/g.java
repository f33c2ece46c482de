// Stand-in for the chart library's data set interface (com.github.mikephil.charting.f.b.g).
package com.github.mikephil.charting.f.b;

import com.github.mikephil.charting.c.j;
import java.util.List;

/** What the chart views read from a data set. */
public interface g {
    List<j> getEntries();

    String getLabel();

    int getColor();
}
