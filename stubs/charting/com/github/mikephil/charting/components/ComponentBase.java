/*
 * Stand-in for the MPAndroidChart library (not served by any registry this project reaches):
 * only the members that CardVotiAdapter and the voti_card layout use, written from those callers.
 */
package com.github.mikephil.charting.components;

public abstract class ComponentBase {

    protected boolean enabled = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
