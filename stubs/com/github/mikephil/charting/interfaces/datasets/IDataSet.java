// Stand-in for the chart library's data set interface (com.github.mikephil.charting.interfaces.datasets.IDataSet).
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;
import java.util.List;

/** What the chart views read from a data set. */
public interface IDataSet {
    List<Entry> getEntries();

    String getLabel();

    int getColor();
}
