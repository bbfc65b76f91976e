// Stand-in for MPAndroidChart: keeps the chart data, draws no chart.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.data.LineData;

/**
 * Line chart view placed in layouts. It holds its data and draws nothing.
 */
public class LineChart extends View {

    private LineData mData;

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(LineData data) {
        // This stub only stores the data, unlike MPAndroidChart, which also works out the axis
        // ranges and redraws.
        mData = data;
    }

    public LineData getData() {
        return mData;
    }
}
