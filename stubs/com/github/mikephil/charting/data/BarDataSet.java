// Stand-in for the chart library's bar data set (com.github.mikephil.charting.data.BarDataSet).
package com.github.mikephil.charting.data;

import java.util.List;

public class BarDataSet extends DataSet {
    public BarDataSet(List<Entry> entries, String label) {
        super(entries, label);
    }
}
