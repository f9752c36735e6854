/*
 * Stand-in for the AChartEngine charting library (org.achartengine), which is not served from
 * any repository this build can reach. Only the members ScatterGraph calls exist, plus what the
 * stand-in chart needs internally.
 */
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

import java.util.Locale;

/**
 * Draws the dataset: each series' points in its renderer's colour and point style (the point
 * stroke width is the point size), and series whose chart type is "Line" also joined by a line
 * of the renderer's line width. Axes are scaled to the finite data's min/max; a legend with the
 * series titles sits below the plot. No zoom or pan.
 */
public class GraphicalView extends View {
    private static final int TICKS = 5;

    private final XYMultipleSeriesDataset dataset;
    private final XYMultipleSeriesRenderer renderer;
    private final String[] types;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * The constructor is package-private and takes the dataset, renderer and chart types directly,
     * unlike AChartEngine's GraphicalView, whose public constructor takes a Context and an
     * AbstractChart.
     */
    GraphicalView(Context context, XYMultipleSeriesDataset dataset,
            XYMultipleSeriesRenderer renderer, String[] types) {
        super(context);
        this.dataset = dataset;
        this.renderer = renderer;
        this.types = types;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        int[] m = renderer.getMargins();
        float legendTextSize = renderer.getLegendTextSize();
        int legendHeight = renderer.getLegendHeight() > 0
                ? renderer.getLegendHeight() : (int) (legendTextSize * 1.5f);
        RectF plot = new RectF(m[1], m[0], w - m[3], h - m[2] - legendHeight);
        if (plot.width() <= 0 || plot.height() <= 0) {
            return;
        }

        if (renderer.isApplyBackgroundColor()) {
            canvas.drawColor(renderer.getBackgroundColor());
        }
        if (Color.alpha(renderer.getMarginsColor()) != 0) {
            canvas.save();
            canvas.clipOutRect(plot);
            canvas.drawColor(renderer.getMarginsColor());
            canvas.restore();
        }

        // data range over the finite values of every series, padded by 5%
        double minX = Double.POSITIVE_INFINITY, maxX = Double.NEGATIVE_INFINITY;
        double minY = Double.POSITIVE_INFINITY, maxY = Double.NEGATIVE_INFINITY;
        for (int s = 0; s < dataset.getSeriesCount(); s++) {
            XYSeries series = dataset.getSeriesAt(s);
            for (int i = 0; i < series.getItemCount(); i++) {
                double x = series.getX(i), y = series.getY(i);
                if (!Double.isFinite(x) || !Double.isFinite(y)) {
                    continue;
                }
                minX = Math.min(minX, x);
                maxX = Math.max(maxX, x);
                minY = Math.min(minY, y);
                maxY = Math.max(maxY, y);
            }
        }
        if (minX > maxX) {
            minX = 0;
            maxX = 1;
            minY = 0;
            maxY = 1;
        }
        if (minX == maxX) {
            minX -= 1;
            maxX += 1;
        }
        if (minY == maxY) {
            minY -= 1;
            maxY += 1;
        }
        double padX = (maxX - minX) * 0.05, padY = (maxY - minY) * 0.05;
        minX -= padX;
        maxX += padX;
        minY -= padY;
        maxY += padY;

        // axes and tick labels
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2f);
        paint.setColor(Color.GRAY);
        canvas.drawLine(plot.left, plot.top, plot.left, plot.bottom, paint);
        canvas.drawLine(plot.left, plot.bottom, plot.right, plot.bottom, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(renderer.getLabelsTextSize());
        for (int t = 0; t <= TICKS; t++) {
            double fx = minX + (maxX - minX) * t / TICKS;
            float px = plot.left + plot.width() * t / TICKS;
            paint.setColor(renderer.getXLabelsColor());
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(label(fx), px, plot.bottom + renderer.getLabelsTextSize(), paint);
            double fy = minY + (maxY - minY) * t / TICKS;
            float py = plot.bottom - plot.height() * t / TICKS;
            paint.setColor(renderer.getYLabelsColor());
            paint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText(label(fy), plot.left + 4, py - 4, paint);
        }

        // series
        for (int s = 0; s < dataset.getSeriesCount(); s++) {
            XYSeries series = dataset.getSeriesAt(s);
            // A series with no matching renderer is drawn here with a default XYSeriesRenderer.
            // AChartEngine's ChartFactory instead rejects a dataset and renderer whose series
            // counts differ, throwing IllegalArgumentException.
            XYSeriesRenderer r = s < renderer.getSeriesRendererCount()
                    ? renderer.getSeriesRendererAt(s) : new XYSeriesRenderer();
            paint.setColor(r.getColor());
            if (types != null && s < types.length && "Line".equals(types[s])) {
                Path path = new Path();
                boolean started = false;
                for (int i = 0; i < series.getItemCount(); i++) {
                    double x = series.getX(i), y = series.getY(i);
                    if (!Double.isFinite(x) || !Double.isFinite(y)) {
                        continue;
                    }
                    float px = (float) (plot.left + (x - minX) / (maxX - minX) * plot.width());
                    float py = (float) (plot.bottom - (y - minY) / (maxY - minY) * plot.height());
                    if (started) {
                        path.lineTo(px, py);
                    } else {
                        path.moveTo(px, py);
                        started = true;
                    }
                }
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(r.getLineWidth());
                canvas.drawPath(path, paint);
            }
            paint.setStyle(Paint.Style.FILL);
            float size = r.getPointStrokeWidth();
            for (int i = 0; i < series.getItemCount(); i++) {
                double x = series.getX(i), y = series.getY(i);
                if (!Double.isFinite(x) || !Double.isFinite(y)) {
                    continue;
                }
                float px = (float) (plot.left + (x - minX) / (maxX - minX) * plot.width());
                float py = (float) (plot.bottom - (y - minY) / (maxY - minY) * plot.height());
                drawPoint(canvas, r.getPointStyle(), px, py, size);
            }
        }

        // legend: a swatch and the title of each series, in a row below the plot, its text
        // shrunk if the row would be wider than the plot
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(legendTextSize);
        paint.setTextAlign(Paint.Align.LEFT);
        float rowWidth = 0;
        for (int s = 0; s < dataset.getSeriesCount(); s++) {
            rowWidth += legendTextSize * 2.3f + paint.measureText(dataset.getSeriesAt(s).getTitle());
        }
        if (rowWidth > plot.width()) {
            legendTextSize *= plot.width() / rowWidth;
            paint.setTextSize(legendTextSize);
        }
        float lx = plot.left;
        float ly = h - legendHeight / 2f;
        for (int s = 0; s < dataset.getSeriesCount(); s++) {
            XYSeriesRenderer r = s < renderer.getSeriesRendererCount()
                    ? renderer.getSeriesRendererAt(s) : new XYSeriesRenderer();
            paint.setColor(r.getColor());
            canvas.drawRect(lx, ly - legendTextSize / 4, lx + legendTextSize, ly + legendTextSize / 4, paint);
            lx += legendTextSize * 1.3f;
            String title = dataset.getSeriesAt(s).getTitle();
            canvas.drawText(title, lx, ly + legendTextSize / 3, paint);
            lx += paint.measureText(title) + legendTextSize;
        }
    }

    private void drawPoint(Canvas canvas, PointStyle style, float x, float y, float size) {
        if (style == PointStyle.CIRCLE) {
            canvas.drawCircle(x, y, size, paint);
        } else if (style == PointStyle.SQUARE) {
            canvas.drawRect(x - size, y - size, x + size, y + size, paint);
        } else {
            canvas.drawCircle(x, y, Math.max(1f, size / 4), paint);
        }
    }

    private static String label(double v) {
        double a = Math.abs(v);
        if (a >= 1e5 || (a < 0.01 && a != 0)) {
            return String.format(Locale.US, "%.2e", v);
        }
        return String.format(Locale.US, a >= 100 ? "%.0f" : "%.2f", v);
    }
}
