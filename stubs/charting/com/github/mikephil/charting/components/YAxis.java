/*
 * Stand-in for the MPAndroidChart library (not served by any registry this project reaches):
 * only the members that CardVotiAdapter and the voti_card layout use, written from those callers.
 */
package com.github.mikephil.charting.components;

/**
 * A value axis; the chart scales its data sets between its minimum and maximum.
 */
public class YAxis extends ComponentBase {

    private float minimum = 0f;
    private float maximum = 10f;

    public void setAxisMinimum(float minimum) {
        this.minimum = minimum;
    }

    public void setAxisMaximum(float maximum) {
        this.maximum = maximum;
    }

    public float getAxisMinimum() {
        return minimum;
    }

    public float getAxisMaximum() {
        return maximum;
    }
}
