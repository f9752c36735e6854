/*
 * Stand-in for the AChartEngine charting library (org.achartengine), which is not served from
 * any repository this build can reach. Only the members ScatterGraph calls exist, plus what the
 * stand-in chart needs internally.
 */
package org.achartengine;

import android.content.Context;
import android.content.Intent;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

/**
 * Makes a combined XY chart (each series drawn as its "Scatter" or "Line" type) either as a view
 * or as an intent that opens GraphicalActivity with the chart's parts in its extras.
 */
public class ChartFactory {
    static final String DATASET = "org.achartengine.dataset";
    static final String RENDERER = "org.achartengine.renderer";
    static final String TYPES = "org.achartengine.types";
    static final String TITLE = "org.achartengine.title";

    public static GraphicalView getCombinedXYChartView(Context context,
            XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer, String[] types) {
        return new GraphicalView(context, dataset, renderer, types);
    }

    public static Intent getCombinedXYChartIntent(Context context,
            XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer, String[] types,
            String activityTitle) {
        Intent intent = new Intent(context, GraphicalActivity.class);
        intent.putExtra(DATASET, dataset);
        intent.putExtra(RENDERER, renderer);
        intent.putExtra(TYPES, types);
        intent.putExtra(TITLE, activityTitle);
        return intent;
    }
}
