// Stand-in for the chart library's data set base class (com.github.mikephil.charting.c.k).
package com.github.mikephil.charting.c;

import com.github.mikephil.charting.f.b.g;
import java.util.List;

/** Entries with a label and a colour. */
public class k implements g {
    private final List<j> entries;
    private final String label;
    private int color = 0xff8cc9e8;

    public k(List<j> entries, String label) {
        this.entries = entries;
        this.label = label;
    }

    public void c(int color) {
        this.color = color;
    }

    @Override
    public List<j> getEntries() {
        return entries;
    }

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public int getColor() {
        return color;
    }
}
