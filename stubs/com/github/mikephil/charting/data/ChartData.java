// Stand-in for the chart library's chart data base class (com.github.mikephil.charting.data.ChartData).
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import java.util.List;

/** The data sets a chart shows. */
public class ChartData {
    public final List<IDataSet> sets;

    public ChartData(List<IDataSet> sets) {
        this.sets = sets;
    }
}
