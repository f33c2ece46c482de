// Stand-in for the chart library's scatter data set (com.github.mikephil.charting.data.ScatterDataSet).
package com.github.mikephil.charting.data;

import java.util.List;

public class ScatterDataSet extends DataSet {
    /** Dot size in dp. */
    public float shapeSize = 15f;
    /** Whether each dot's y value is written beside it. */
    public boolean drawValues = true;

    public ScatterDataSet(List<Entry> entries, String label) {
        super(entries, label);
    }

    public void setScatterShapeSize(float shapeSize) {
        this.shapeSize = shapeSize;
    }

    public void setDrawValues(boolean drawValues) {
        this.drawValues = drawValues;
    }
}
