/*
 * Stand-in for the AChartEngine charting library (org.achartengine), which is not served from
 * any repository this build can reach. Only the members ScatterGraph calls exist, plus the
 * getters the stand-in GraphicalView needs to draw.
 */
package org.achartengine.renderer;

import android.graphics.Color;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Chart-wide settings and the per-series renderers (same order as the dataset's series). The
 * zoom, pan and click settings are stored only: the stand-in view neither zooms nor pans.
 * Margins are {top, left, bottom, right} in pixels.
 */
public class XYMultipleSeriesRenderer implements Serializable {
    private final ArrayList<XYSeriesRenderer> renderers = new ArrayList<>();
    private boolean zoomButtonsVisible;
    private boolean zoomXEnabled = true;
    private boolean zoomYEnabled = true;
    private boolean panXEnabled = true;
    private boolean panYEnabled = true;
    private double zoomInLimitX;
    private double zoomInLimitY;
    private boolean showCustomTextGrid;
    private double[] zoomLimits;
    private double[] panLimits;
    private float zoomRate = 1.5f;
    private boolean applyBackgroundColor;
    private int backgroundColor = Color.BLACK;
    private int marginsColor = Color.TRANSPARENT;
    private int xLabelsColor = Color.LTGRAY;
    private int yLabelsColor = Color.LTGRAY;
    private float labelsTextSize = 10f;
    private int legendHeight;
    private float legendTextSize = 12f;
    private int[] margins = {20, 30, 10, 20};
    private boolean clickEnabled;
    private int selectableBuffer = 15;

    public void addSeriesRenderer(XYSeriesRenderer renderer) {
        renderers.add(renderer);
    }

    public void setZoomButtonsVisible(boolean visible) {
        zoomButtonsVisible = visible;
    }

    public void setZoomEnabled(boolean x, boolean y) {
        zoomXEnabled = x;
        zoomYEnabled = y;
    }

    public void setPanEnabled(boolean x, boolean y) {
        panXEnabled = x;
        panYEnabled = y;
    }

    public void setZoomInLimitX(double limit) {
        zoomInLimitX = limit;
    }

    public void setZoomInLimitY(double limit) {
        zoomInLimitY = limit;
    }

    public void setShowCustomTextGrid(boolean show) {
        showCustomTextGrid = show;
    }

    public void setZoomLimits(double[] limits) {
        zoomLimits = limits;
    }

    public void setPanLimits(double[] limits) {
        panLimits = limits;
    }

    public void setZoomRate(float rate) {
        zoomRate = rate;
    }

    public void setApplyBackgroundColor(boolean apply) {
        applyBackgroundColor = apply;
    }

    public void setBackgroundColor(int color) {
        backgroundColor = color;
    }

    public void setMarginsColor(int color) {
        marginsColor = color;
    }

    /** One y axis only here; the index is accepted and not used. */
    public void setYLabelsColor(int index, int color) {
        yLabelsColor = color;
    }

    public void setXLabelsColor(int color) {
        xLabelsColor = color;
    }

    public void setLabelsTextSize(float size) {
        labelsTextSize = size;
    }

    public void setLegendHeight(int height) {
        legendHeight = height;
    }

    public void setLegendTextSize(float size) {
        legendTextSize = size;
    }

    public void setMargins(int[] margins) {
        this.margins = margins;
    }

    public void setClickEnabled(boolean enabled) {
        clickEnabled = enabled;
    }

    public void setSelectableBuffer(int buffer) {
        selectableBuffer = buffer;
    }

    public int getSeriesRendererCount() {
        return renderers.size();
    }

    public XYSeriesRenderer getSeriesRendererAt(int index) {
        return renderers.get(index);
    }

    public boolean isApplyBackgroundColor() {
        return applyBackgroundColor;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public int getMarginsColor() {
        return marginsColor;
    }

    public int getXLabelsColor() {
        return xLabelsColor;
    }

    public int getYLabelsColor() {
        return yLabelsColor;
    }

    public float getLabelsTextSize() {
        return labelsTextSize;
    }

    public int getLegendHeight() {
        return legendHeight;
    }

    public float getLegendTextSize() {
        return legendTextSize;
    }

    public int[] getMargins() {
        return margins;
    }
}
