/*
 * Builds charts of marker points (distance, value), a least-squares line fitted through them, and
 * detected bands placed on the same axes. getGraphicalView draws an embedded chart, stores its
 * inputs and graphOrigin in static fields, estimates each band's value from its nearest marker and
 * appends the results to the calculation screen's collection. Tapping that chart opens the
 * full-screen chart from getIntent, where band values come from the fitted line instead.
 * instantCalculate reuses the stored inputs for a single distance, so getGraphicalView must run
 * first. Both chart methods rewrite the static slope formulaA and intercept formulaB.
 */
package com.telrotia.GelApp;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.Log;
import android.view.Menu;
import android.view.View;

import com.telrotia.GelApp.DNA.DNACalculateActivity;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class ScatterGraph {

	/**
	 * Inputs of the last getGraphicalView call, kept so instantCalculate can work without them
	 * being passed again; null until that call.
	 */
	public static double[] currentmarkerdistance;
	public static double[] currentmarkervalues;
	public static double[] currentcomponentdistance;
	/**
	 * Intercept and slope of the least-squares line; overwritten by every call of either chart
	 * method.
	 */
	public static double formulaB;
	public static double formulaA;
	public static String graphOrigin;

	public Menu menu;

	/**
	 * Needs markerdistance and markervalues of equal length with at least one entry, since
	 * markerdistance[0] is read; origin "Protein" selects CalculateActivity, anything else
	 * DNACalculateActivity, here and later in instantCalculate.
	 */
	public GraphicalView getGraphicalView(final Context context, final double[] markerdistance, final double[] markervalues, final double[] componentdistance, String origin)
	{
		currentmarkerdistance=markerdistance;
		currentmarkervalues=markervalues;
		currentcomponentdistance=componentdistance;
		graphOrigin=origin;
		double[] componentvalues= new double[componentdistance.length];
		double[] markerx = markerdistance;
		double[] markery = markervalues;

		XYSeries markerseries = new XYSeries("Markers");
		for (int k=0; k<markerx.length; k++) {
			markerseries.add(markerx[k], markery[k]);
		}
		// best fit line formula: y = mx + b
		double xsum=0.0;
		double ysum=0.0;
		double xysum=0.0;
		double x2sum=0.0;
		// Sums for least squares; e.g. markers (1,2), (2,4), (3,6) give xsum 6, ysum 12, xysum 28
		// and x2sum 14.
		for(int j=0; j<markerx.length; j++){
			x2sum+=markerx[j]*markerx[j];
			xysum+=markerx[j]*markery[j];
			xsum+=markerx[j];
			ysum+=markery[j];
		}
		double xmean=xsum/markerx.length;
		double ymean=ysum/markerx.length;

		// Slope is (xysum − xsum·ymean)/(x2sum − xsum·xmean); with the sums above (28 − 24)/(14 −
		// 12) = 2, and the intercept is 4 − 2·2 = 0. When all marker distances are equal the
		// denominator is zero and the slope is not finite.
		formulaA=(xysum-xsum*ymean)/(x2sum-xsum*xmean);
		formulaB=ymean-formulaA*xmean;

		Log.d("tag2", "formulaB: "+formulaB);
		Log.d("tag2", "formulaA: " + formulaA);

		for(int k=0; k<componentdistance.length; k++){
			// find the marker closest to this component
			int indexclosestmarker=0;
			// Scans from the last marker down and changes the pick only on a strictly smaller gap,
			// so ties keep the higher index: markers at 10, 20, 30 and a band at 25 pick index 2.
			for(int m = markerdistance.length - 1; m>-1; m--) {
				if (m == (markerdistance.length - 1)) {
					indexclosestmarker=m;
				} else if (Math.abs(markerdistance[m] - componentdistance[k]) < Math.abs(markerdistance[indexclosestmarker] - componentdistance[k])) {
					indexclosestmarker=m;
				}
			}
			// The value is 10 raised to (gap between the first marker and the chosen one, plus
			// edw) times the chosen marker's value, divided by the band's distance; the fitted
			// line is not used here.
			double diff=Math.abs(markerdistance[indexclosestmarker]-markerdistance[0]);
			if(graphOrigin.equals("Protein")){
				componentvalues[k]=Math.pow(10,(diff+CalculateActivity.edw)*(markervalues[indexclosestmarker])/componentdistance[k]);
			}else {
				componentvalues[k]=Math.pow(10,(diff+DNACalculateActivity.edw)*(markervalues[indexclosestmarker])/componentdistance[k]);
			}
		}
		XYSeries componentseries = new XYSeries("Fragments");

		for (int k=0; k<componentdistance.length; k++) {
			componentseries.add(componentdistance[k], componentvalues[k]);
		}

		// Each value is appended as a float to the componentvalues collection of the screen named
		// by graphOrigin, so every call adds one more entry per band.
		for(int m=0; m<componentvalues.length; m++){
			float value = (float)componentvalues[m];
			if(graphOrigin.equals("Protein")){CalculateActivity.componentvalues.add(value);}else{DNACalculateActivity.componentvalues.add(value);}
		}

		// The line runs between the first and last marker distances in array order, not between
		// the smallest and largest.
		double[] bestfitx = new double[2];
		double[] bestfity = new double[2];
		bestfitx[0]=markerdistance[0];
		bestfity[0]=bestfitx[0]*formulaA+formulaB;
		bestfitx[1]=markerdistance[markerdistance.length-1];
		bestfity[1]=bestfitx[1]*formulaA+formulaB;

		Log.d("tag2", " bestfitx[0]: " + bestfitx[0] + "bestfity[0]: " + bestfity[0] + " bestfitx[1]: " + bestfitx[1] +" bestfity[1]: " + bestfity[1]);
		XYSeries bestfitseries = new XYSeries("Best Fit Line");

		for (int k=0; k<bestfity.length; k++) {
			bestfitseries.add(bestfitx[k], bestfity[k]);
		}

		// Axis bounds come only from the markers: x from the smallest distance minus 100 to the
		// largest plus 100, y from 0 to the largest marker value plus 1.
		double minx = 0;
		for(int m=0; m<markerdistance.length; m++){
			if(m==0){
				minx=markerdistance[m];
			}else if(markerdistance[m]<minx){
				minx=markerdistance[m];
			}
		}

		double maxx = 0;
		for(int m=0; m<markerdistance.length; m++){
			if(m==0){
				maxx=markerdistance[m];
			}else if(markerdistance[m]>maxx){
				maxx=markerdistance[m];
			}
		}

		double maxy = 0;
		for(int m=0; m<markervalues.length; m++){
			if(m==0){
				maxy=markervalues[m];
			}else if(markervalues[m]>maxy){
				maxy=markervalues[m];
			}
		}

		// Series order matters: renderers are added in the same order, and the type array in the
		// chart call draws markers and bands as scatter and the fitted line as a line.
		XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
		dataset.addSeries(markerseries);
		dataset.addSeries(componentseries);
		dataset.addSeries(bestfitseries);

		XYSeriesRenderer renderer1 = new XYSeriesRenderer();
		renderer1.setColor(Color.RED);
		renderer1.setPointStyle(PointStyle.CIRCLE);
		renderer1.setPointStrokeWidth(20f);
		renderer1.setLineWidth(50f);

		XYSeriesRenderer renderer2 = new XYSeriesRenderer();
		renderer2.setColor(Color.BLUE);
		renderer2.setPointStyle(PointStyle.SQUARE);
		renderer2.setPointStrokeWidth(10f);
		renderer2.setLineWidth(50f);

		XYSeriesRenderer renderer3 = new XYSeriesRenderer();
		renderer3.setColor(Color.GREEN);
		renderer3.setPointStyle(PointStyle.POINT);
		renderer3.setPointStrokeWidth(10f);
		renderer3.setLineWidth(6f);

		XYMultipleSeriesRenderer mRenderer = new XYMultipleSeriesRenderer();
		mRenderer.setZoomButtonsVisible(false);
		mRenderer.setZoomEnabled(true, true);
		mRenderer.setPanEnabled(true, true);
		mRenderer.setZoomInLimitX(2);
		mRenderer.setZoomInLimitY(2);
		mRenderer.setShowCustomTextGrid(true);
		mRenderer.setZoomLimits(new double[] {minx-100,maxx+100,0.0,maxy+1});
		mRenderer.setPanLimits(new double[] {minx-100,maxx+100,0.0,maxy+1});
		mRenderer.setZoomRate(1.05f);
		mRenderer.setApplyBackgroundColor(true);
		mRenderer.setBackgroundColor(Color.WHITE);
		mRenderer.setMarginsColor(Color.WHITE);
		mRenderer.addSeriesRenderer(renderer1);
		mRenderer.addSeriesRenderer(renderer2);
		mRenderer.addSeriesRenderer(renderer3);
		mRenderer.setYLabelsColor(0, Color.BLUE);
		mRenderer.setXLabelsColor(Color.BLUE);
		mRenderer.setLabelsTextSize(30);
		mRenderer.setLegendHeight(50);



		GraphicalView view = ChartFactory.getCombinedXYChartView(context, dataset, mRenderer, new String[] { "Scatter", "Scatter", "Line" });
		mRenderer.setClickEnabled(true);
		mRenderer.setSelectableBuffer(10);

		// A tap opens getIntent's chart, which refits the same arrays and places bands on the
		// line, so its band points can differ from this chart's.
		view.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				ScatterGraph graph = new ScatterGraph();
				Intent i = graph.getIntent(context, markerdistance, markervalues, componentdistance);
				context.startActivity(i);
			}
		});
		return view;

	}


	/**
	 * Unlike getGraphicalView it leaves the current* fields and graphOrigin unchanged and appends
	 * nothing to the calculation screens, but it still rewrites formulaA and formulaB.
	 */
	public Intent getIntent(Context context, double[] markerdistance, double[] markervalues, double[] componentdistance)
	{
		double[] componentvalues= new double[componentdistance.length];
		double[] markerx = markerdistance;
		double[] markery = markervalues;

		XYSeries markerseries = new XYSeries("Marker fragments");
		for (int k=0; k<markerx.length; k++) {
			markerseries.add(markerx[k], markery[k]);
		}
		// best fit line formula: y = mx + b
		double xsum=0.0;
		double ysum=0.0;
		double xysum=0.0;
		double x2sum=0.0;
		for(int j=0; j<markerx.length; j++){
			x2sum+=markerx[j]*markerx[j];
			xysum+=markerx[j]*markery[j];
			xsum+=markerx[j];
			ysum+=markery[j];
			// The log prints 10 to the power of each marker value, so the plotted y values are
			// treated as base-10 logarithms.
			Log.d("tag1", "marker + "+  j + " value: "+ Math.pow(10,markery[j]) + " marker distance: "+markerx[j]);
		}
		double xmean=xsum/markerx.length;
		double ymean=ysum/markerx.length;

		formulaA=(xysum-xsum*ymean)/(x2sum-xsum*xmean);
		formulaB=ymean-formulaA*xmean;

		Log.d("tag2", "formulaB: "+formulaB);
		Log.d("tag2", "formulaA: " + formulaA);
		// y=mx+b

		for(int k=0; k<componentdistance.length; k++){
			// Each band takes the fitted line's value at its distance, e.g. slope 2 and intercept
			// 0 put a band at distance 2.5 at 5.
			componentvalues[k]=formulaA*componentdistance[k]+formulaB;
			Log.d("tag1", "component + "+  k + " value: "+ Math.pow(10,componentvalues[k]) + " component distance: "+componentdistance[k]);
		}

		XYSeries componentseries = new XYSeries("Detected fragments");

		for (int k=0; k<componentdistance.length; k++) {
			componentseries.add(componentdistance[k], componentvalues[k]);
		}


		double[] bestfitx = new double[2];
		double[] bestfity = new double[2];
		bestfitx[0]=markerdistance[0];
		bestfity[0]=bestfitx[0]*formulaA+formulaB;
		bestfitx[1]=markerdistance[markerdistance.length-1];
		bestfity[1]=bestfitx[1]*formulaA+formulaB;

		Log.d("tag2", " bestfitx[0]: " + bestfitx[0] + "bestfity[0]: " + bestfity[0] + " bestfitx[1]: " + bestfitx[1] +" bestfity[1]: " + bestfity[1]);
		XYSeries bestfitseries = new XYSeries("Best Fit Line");

		for (int k=0; k<bestfity.length; k++) {
			bestfitseries.add(bestfitx[k], bestfity[k]);
		}

		double minx = 0;
		for(int m=0; m<markerdistance.length; m++){
			if(m==0){
				minx=markerdistance[m];
			}else if(markerdistance[m]<minx){
				minx=markerdistance[m];
			}
		}

		double maxx = 0;
		for(int m=0; m<markerdistance.length; m++){
			if(m==0){
				maxx=markerdistance[m];
			}else if(markerdistance[m]>maxx){
				maxx=markerdistance[m];
			}
		}

		double maxy = 0;
		for(int m=0; m<markervalues.length; m++){
			if(m==0){
				maxy=markervalues[m];
			}else if(markervalues[m]>maxy){
				maxy=markervalues[m];
			}
		}

		XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
		dataset.addSeries(markerseries);
		dataset.addSeries(componentseries);
		dataset.addSeries(bestfitseries);

		XYSeriesRenderer renderer1 = new XYSeriesRenderer();
		renderer1.setColor(Color.RED);
		renderer1.setPointStyle(PointStyle.CIRCLE);
		renderer1.setPointStrokeWidth(20f);
		renderer1.setLineWidth(50f);

		XYSeriesRenderer renderer2 = new XYSeriesRenderer();
		renderer2.setColor(Color.BLUE);
		renderer2.setPointStyle(PointStyle.SQUARE);
		renderer2.setPointStrokeWidth(10f);
		renderer2.setLineWidth(50f);

		XYSeriesRenderer renderer3 = new XYSeriesRenderer();
		renderer3.setColor(Color.GREEN);
		renderer3.setPointStyle(PointStyle.POINT);
		renderer3.setPointStrokeWidth(10f);
		renderer3.setLineWidth(6f);

		XYMultipleSeriesRenderer mRenderer = new XYMultipleSeriesRenderer();
		mRenderer.setZoomButtonsVisible(false);
		// Zoom is allowed only along y here, while the embedded chart zooms on both axes.
		mRenderer.setZoomEnabled(false, true);
		mRenderer.setPanEnabled(true,true);
		mRenderer.setZoomInLimitX(4);
		mRenderer.setZoomInLimitY(2);
		mRenderer.setShowCustomTextGrid(true);
		mRenderer.setZoomLimits(new double[]{minx - 100, maxx + 100, 0.0, maxy + 1});
		mRenderer.setPanLimits(new double[]{minx - 100, maxx + 100, 0.0, maxy + 1});
		mRenderer.setZoomRate(1.05f);
		mRenderer.setApplyBackgroundColor(true);
		mRenderer.setBackgroundColor(Color.WHITE);
		mRenderer.setMarginsColor(Color.WHITE);
		mRenderer.addSeriesRenderer(renderer1);
		mRenderer.addSeriesRenderer(renderer2);
		mRenderer.addSeriesRenderer(renderer3);
		mRenderer.setYLabelsColor(0, Color.BLUE);
		mRenderer.setXLabelsColor(Color.BLUE);
		mRenderer.setLabelsTextSize(30);
		mRenderer.setLegendHeight(50);
		mRenderer.setLegendTextSize(50);
		// Margins are top, left, bottom, right, leaving extra room at the bottom for the larger
		// legend text.
		mRenderer.setMargins(new int[]{50,50,100,50});

		// The returned intent opens the library's own chart screen with an empty title.
		return ChartFactory.getCombinedXYChartIntent(context, dataset, mRenderer, new String[] { "Scatter", "Scatter", "Line" }, "");
	}

	/**
	 * Estimates one band's value the same way getGraphicalView does, from the arrays and origin it
	 * stored; called before any getGraphicalView call, it throws on the null
	 * currentmarkerdistance.
	 */
	public static double instantCalculate(double componentdistance){
		double componentvalue=0;
		// find the marker closest to this component
		int indexclosestmarker=0;
		for(int m = currentmarkerdistance.length - 1; m>-1; m--) {
			if (m == (currentmarkerdistance.length - 1)) {
				indexclosestmarker=m;
			} else if (Math.abs(currentmarkerdistance[m] - componentdistance) < Math.abs(currentmarkerdistance[indexclosestmarker] - componentdistance)) {
				indexclosestmarker=m;
			}
		}
		// E.g. markers at 10, 20, 30 and distance 25 pick 30, giving a gap of 20 before edw is
		// added.
		double diff=Math.abs(currentmarkerdistance[indexclosestmarker]-currentmarkerdistance[0]);
		if(graphOrigin.equals("Protein")){
			componentvalue=Math.pow(10,(diff+CalculateActivity.edw)*(currentmarkervalues[indexclosestmarker])/componentdistance);
		}else {
			componentvalue=Math.pow(10,(diff+DNACalculateActivity.edw)*(currentmarkervalues[indexclosestmarker])/componentdistance);
		}
		return componentvalue;
	}


}
