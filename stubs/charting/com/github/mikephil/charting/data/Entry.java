/*
 * Stand-in for the MPAndroidChart library (not served by any registry this project reaches):
 * only the members that CardVotiAdapter and the voti_card layout use, written from those callers.
 */
package com.github.mikephil.charting.data;

public class Entry {

    private final float x;
    private final float y;

    public Entry(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
