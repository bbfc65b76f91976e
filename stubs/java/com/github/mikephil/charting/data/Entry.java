// Stand-in for MPAndroidChart: keeps the chart data, draws no chart.
package com.github.mikephil.charting.data;

/**
 * One point of a chart.
 */
public class Entry {

    private final float mX;
    private final float mY;

    public Entry(float x, float y) {
        mX = x;
        mY = y;
    }

    public float getX() {
        return mX;
    }

    public float getY() {
        return mY;
    }
}
