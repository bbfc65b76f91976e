// Stand-in for MPAndroidChart: keeps the chart data, draws no chart.
package com.github.mikephil.charting.data;

import java.util.List;

/**
 * One line of a chart: its points. The label is not kept, as nothing is drawn.
 */
public class LineDataSet {

    private final List<Entry> mValues;

    public LineDataSet(List<Entry> values, String label) {
        mValues = values;
    }

    public List<Entry> getValues() {
        return mValues;
    }
}
