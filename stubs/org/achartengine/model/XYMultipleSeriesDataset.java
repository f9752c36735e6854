/*
 * Stand-in for the AChartEngine charting library (org.achartengine), which is not served from
 * any repository this build can reach. Only the members ScatterGraph calls exist, plus the
 * getters the stand-in GraphicalView needs to draw.
 */
package org.achartengine.model;

import java.io.Serializable;
import java.util.ArrayList;

/** The series of one chart, in the order they were added. */
public class XYMultipleSeriesDataset implements Serializable {
    private final ArrayList<XYSeries> series = new ArrayList<>();

    public void addSeries(XYSeries s) {
        series.add(s);
    }

    public int getSeriesCount() {
        return series.size();
    }

    public XYSeries getSeriesAt(int index) {
        return series.get(index);
    }
}
