/*
 * Stand-in for the AChartEngine charting library (org.achartengine), which is not served from
 * any repository this build can reach. Only the members ScatterGraph calls exist, plus the
 * getters the stand-in GraphicalView needs to draw.
 */
package org.achartengine.renderer;

import android.graphics.Color;

import org.achartengine.chart.PointStyle;

import java.io.Serializable;

/** How one series is drawn: colour, point style, point stroke width (used as the point size), line width. */
public class XYSeriesRenderer implements Serializable {
    private int color = Color.BLUE;
    private PointStyle pointStyle = PointStyle.POINT;
    private float pointStrokeWidth = 3f;
    private float lineWidth = 1f;

    public void setColor(int color) {
        this.color = color;
    }

    public void setPointStyle(PointStyle style) {
        this.pointStyle = style;
    }

    public void setPointStrokeWidth(float width) {
        this.pointStrokeWidth = width;
    }

    public void setLineWidth(float width) {
        this.lineWidth = width;
    }

    public int getColor() {
        return color;
    }

    public PointStyle getPointStyle() {
        return pointStyle;
    }

    public float getPointStrokeWidth() {
        return pointStrokeWidth;
    }

    public float getLineWidth() {
        return lineWidth;
    }
}
