// Stand-in for the chart library's legend (com.github.mikephil.charting.b.e).
package com.github.mikephil.charting.b;

/** Where the legend goes: one colour box and label per data set. */
public class e extends b {
    public enum e_2 { TOP, CENTER, BOTTOM }

    public enum c { LEFT, CENTER, RIGHT }

    public enum d { HORIZONTAL, VERTICAL }

    public e_2 vertical = e_2.BOTTOM;
    public c horizontal = c.LEFT;
    public d orientation = d.HORIZONTAL;
    public boolean inside;

    public void a(e_2 vertical) {
        this.vertical = vertical;
    }

    public void a(c horizontal) {
        this.horizontal = horizontal;
    }

    public void a(d orientation) {
        this.orientation = orientation;
    }

    public void a(boolean drawInside) {
        inside = drawInside;
    }
}
