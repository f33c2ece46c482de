// Stand-in for the chart library's legend (com.github.mikephil.charting.components.Legend).
package com.github.mikephil.charting.components;

/** Where the legend goes: one colour box and label per data set. */
public class Legend extends ComponentBase {
    public enum LegendVerticalAlignment { TOP, CENTER, BOTTOM }

    public enum LegendHorizontalAlignment { LEFT, CENTER, RIGHT }

    public enum LegendOrientation { HORIZONTAL, VERTICAL }

    public LegendVerticalAlignment vertical = LegendVerticalAlignment.BOTTOM;
    public LegendHorizontalAlignment horizontal = LegendHorizontalAlignment.LEFT;
    public LegendOrientation orientation = LegendOrientation.HORIZONTAL;
    public boolean inside;

    public void setVerticalAlignment(LegendVerticalAlignment vertical) {
        this.vertical = vertical;
    }

    public void setHorizontalAlignment(LegendHorizontalAlignment horizontal) {
        this.horizontal = horizontal;
    }

    public void setOrientation(LegendOrientation orientation) {
        this.orientation = orientation;
    }

    public void setDrawInside(boolean drawInside) {
        inside = drawInside;
    }
}
