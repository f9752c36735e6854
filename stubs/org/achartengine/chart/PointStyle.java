/*
 * Stand-in for the AChartEngine charting library (org.achartengine), which is not served from
 * any repository this build can reach. Only the members ScatterGraph calls exist, plus the
 * getters the stand-in GraphicalView needs to draw.
 */
package org.achartengine.chart;

/** How a series' points are drawn. */
public enum PointStyle {
    CIRCLE, SQUARE, POINT
}
