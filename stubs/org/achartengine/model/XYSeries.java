/*
 * Stand-in for the AChartEngine charting library (org.achartengine), which is not served from
 * any repository this build can reach. Only the members ScatterGraph calls exist, plus the
 * getters the stand-in GraphicalView needs to draw.
 */
package org.achartengine.model;

import java.io.Serializable;
import java.util.ArrayList;

/** A titled list of (x, y) points. Serializable so it can travel in an intent. */
public class XYSeries implements Serializable {
    private final String title;
    private final ArrayList<Double> xs = new ArrayList<>();
    private final ArrayList<Double> ys = new ArrayList<>();

    public XYSeries(String title) {
        this.title = title;
    }

    public void add(double x, double y) {
        xs.add(x);
        ys.add(y);
    }

    public String getTitle() {
        return title;
    }

    public int getItemCount() {
        return xs.size();
    }

    public double getX(int index) {
        return xs.get(index);
    }

    public double getY(int index) {
        return ys.get(index);
    }
}
