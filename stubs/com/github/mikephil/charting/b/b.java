// Stand-in for the chart library's component base class (com.github.mikephil.charting.b.b).
package com.github.mikephil.charting.b;

/** A chart part (axis, legend, description) that can be switched off. */
public class b {
    private boolean enabled = true;

    public void e(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
