// Stand-in for the chart library's bar data (com.github.mikephil.charting.data.BarData).
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import java.util.List;

public class BarData extends ChartData {
    public BarData(List<IDataSet> sets) {
        super(sets);
    }
}
