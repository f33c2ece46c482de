// Stand-in for the chart library's component base class (com.github.mikephil.charting.components.ComponentBase).
package com.github.mikephil.charting.components;

/** A chart part (axis, legend, description) that can be switched off. */
public class ComponentBase {
    private boolean enabled = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
