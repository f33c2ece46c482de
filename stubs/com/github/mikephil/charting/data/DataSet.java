// Stand-in for the chart library's data set base class (com.github.mikephil.charting.data.DataSet).
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import java.util.List;

/** Entries with a label and a colour. */
public class DataSet implements IDataSet {
    private final List<Entry> entries;
    private final String label;
    private int color = 0xff8cc9e8;

    public DataSet(List<Entry> entries, String label) {
        this.entries = entries;
        this.label = label;
    }

    public void setColor(int color) {
        this.color = color;
    }

    @Override
    public List<Entry> getEntries() {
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
