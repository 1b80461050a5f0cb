/*
 * Stand-in for the MPAndroidChart library (not served by any registry this project reaches):
 * only the members that CardVotiAdapter and the voti_card layout use, written from those callers.
 */
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {

    private String text = "";

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
