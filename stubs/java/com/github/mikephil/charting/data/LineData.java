// Stand-in for MPAndroidChart: keeps the chart data, draws no chart.
package com.github.mikephil.charting.data;

import java.util.Arrays;
import java.util.List;

/**
 * The lines of a chart.
 */
public class LineData {

    private final List<LineDataSet> mDataSets;

    public LineData(LineDataSet... dataSets) {
        mDataSets = Arrays.asList(dataSets);
    }

    public LineDataSet getDataSetByIndex(int index) {
        // An index out of range throws here, whereas MPAndroidChart returns null.
        return mDataSets.get(index);
    }
}
