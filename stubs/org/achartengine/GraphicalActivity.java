/*
 * Stand-in for the AChartEngine charting library (org.achartengine), which is not served from
 * any repository this build can reach. Only the members ScatterGraph calls exist, plus what the
 * stand-in chart needs internally.
 */
package org.achartengine;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

/** Shows the chart described by a ChartFactory intent full screen. A non-empty title becomes the activity's title. */
public class GraphicalActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        XYMultipleSeriesDataset dataset =
                (XYMultipleSeriesDataset) intent.getSerializableExtra(ChartFactory.DATASET);
        XYMultipleSeriesRenderer renderer =
                (XYMultipleSeriesRenderer) intent.getSerializableExtra(ChartFactory.RENDERER);
        String[] types = intent.getStringArrayExtra(ChartFactory.TYPES);
        String title = intent.getStringExtra(ChartFactory.TITLE);
        if (title != null && !title.isEmpty()) {
            setTitle(title);
        }
        setContentView(new GraphicalView(this, dataset, renderer, types));
    }
}
