// Stand-in for the chart library's scatter data (com.github.mikephil.charting.data.ScatterData).
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import java.util.List;

public class ScatterData extends ChartData {
    public ScatterData(List<IDataSet> sets) {
        super(sets);
    }
}
