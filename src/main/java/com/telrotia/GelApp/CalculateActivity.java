/*
 * Turns the marker and sample bands found on a gel image into distances for a log-scale standard
 * curve, plots them, and shows the image with each band boxed. onCreate reads the component list,
 * marker list and marker values from the launching intent. It derives edw from the first two
 * markers, shifts every band center into one frame by adding edw, and takes log10 of each marker
 * value. Those arrays feed ScatterGraph, both for the inline view and for the graph button's
 * intent. drawRectangles boxes every band on a copy of RotationActivity's color bitmap and opens a
 * full-screen view on tap, and each failure path shows a dialog that returns to HomeActivity.
 */
package com.telrotia.GelApp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.telrotia.GelApp.Markers.ConnectedComponent;
import com.telrotia.GelApp.Markers.MarkerStandard;

import java.io.IOException;
import java.util.ArrayList;

import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

public class CalculateActivity extends Activity {

	// The marker standard values
	MarkerStandard mss;

	// The list of connected component values
	public static ArrayList componentvalues;
	/**
	 * Replaced in onCreate by the intent's list; entries are read as Integer, with indexes 0 and 1
	 * used for edw and index i for marker i.
	 */
	public static ArrayList markervalues = new ArrayList();
	/**
	 * Center row of the first marker, (bottom + top) / 2, stored statically by onCreate along with
	 * edw.
	 */
	public static double topmarkercenter;

	// The list of all the connected components and markers
	ArrayList<ConnectedComponent> componentlist = new ArrayList<ConnectedComponent>();
	ArrayList<ConnectedComponent> markerlist = new ArrayList<ConnectedComponent>();

	// EDW and the arrays used in the calculation
	public static double edw;
	double[] distance;
	/**
	 * log10 of each marker value, one entry per marker.
	 */
	double[] gelvalues;

	double componentdistance[];
	/**
	 * For each marker, edw plus the offset of its center from the first marker's center.
	 */
	double[] welldistances;
	/**
	 * For each component, the offset of its center from the first marker's center plus edw, so it
	 * shares the frame of welldistances.
	 */
	double[] wellcomponentdistances;

	// Bitmap used to draw rectangle around connected components and markers
	Bitmap bmap;

	public Menu menu;

	ImageView ivImage;
	Button btGraphExport;

	Bitmap colorBmp;
	Mat drawmat;

	Bitmap graphbmp;
	ImageView ivGraph;

	ScatterGraph scatter;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.calculateactivity);

		try {
			// Reset on each creation; in this class it stays empty and is only forwarded to the
			// full-screen activity.
			componentvalues = new ArrayList();

			// Get the components and markers list
			componentlist = (ArrayList<ConnectedComponent>) getIntent()
					.getSerializableExtra("componentlist");
			// A missing extra leaves a list null, and the array sizing below then throws into the
			// catch at the end of onCreate.
			markerlist = (ArrayList<ConnectedComponent>) getIntent()
					.getSerializableExtra("markerlist");
			markervalues = (ArrayList) getIntent().getSerializableExtra(
					"markervalues");
			mss = HomeActivity.ms;

			// Initializes arrays
			distance = new double[markerlist.size()];
			gelvalues = new double[markerlist.size()];

			// arrays used for the scatter graph
			componentdistance = new double[componentlist.size()];
			welldistances = new double[markerlist.size()];
			wellcomponentdistances = new double[componentlist.size()];

			// Values of the two marker bands calculated in the previous
			// activity
			int marker1value = (Integer) markervalues.get(1);
			int marker0value = (Integer) markervalues.get(0);

			// Equations to calculate edw
			double edwnumerator = ((((markerlist.get(1).bottom + markerlist
					.get(1).top) / 2) - ((markerlist.get(0).bottom + markerlist
					.get(0).top) / 2)))
					* Math.log10(marker1value);
			// With centers 100 and 150, marker1value = 50 and marker0value = 100, edw = 50 *
			// log10(50) / (2 - log10(50)) = 84.95 / 0.301 ≈ 282. Equal values make the denominator
			// zero, so edw becomes infinite or NaN without any exception. A value of zero or less
			// also gives an infinite or NaN logarithm.
			double edwdenominator = Math.log10(marker0value) - Math.log10(marker1value);
			edw = edwnumerator / edwdenominator;

			// Equations to calculate welldistances
			for (int i = 0; i < markerlist.size(); i++) {
				// The running sum telescopes to edw + center(i) - center(0): with centers 100, 150
				// and 230 and edw 282, the distances are 282, 332 and 412.
				if (i == 0) {
					welldistances[i] = edw;
				} else {
					double welldistanceslope = ((markerlist.get(i).bottom + markerlist.get(i).top) / 2)
							- ((markerlist.get(i - 1).bottom + markerlist
									.get(i - 1).top) / 2);
					welldistances[i] = welldistances[i - 1] + welldistanceslope;
				}
			}

			// Equations to calculate component distance
			for (int i = 0; i < componentlist.size(); i++) {
				// A component centered at 200, with the first marker at 100 and edw 282, gets 382,
				// on the same axis as the marker distances.
				wellcomponentdistances[i] = (((componentlist.get(i).bottom + componentlist
						.get(i).top) / 2) - ((markerlist.get(0).bottom + markerlist
						.get(0).top) / 2))
						+ edw;
			}

			topmarkercenter = (markerlist.get(0).bottom + markerlist.get(0).top) / 2;

			// Needs markervalues to hold at least as many entries as markerlist, each an Integer;
			// a zero or negative value gives an infinite or NaN logarithm.
			for (int i = 0; i < markerlist.size(); i++) {
				int value = (Integer) (markervalues.get(i));
				gelvalues[i] = Math.log10(value);
			}

			scatter = new ScatterGraph();
			scatter.getGraphicalView(CalculateActivity.this, welldistances,
					gelvalues, wellcomponentdistances, "Protein");

			ImageButton graphBtn = (ImageButton) findViewById(R.id.btGraph);
			// The handler reads the fields when tapped, so the intent is built from the arrays as
			// they are at that moment.
			graphBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Intent graphIntent = scatter.getIntent(
							CalculateActivity.this, welldistances, gelvalues,
							wellcomponentdistances);
					startActivity(graphIntent);

				}
			});

			ivImage = (ImageView) findViewById(R.id.ivImage);

			// The shorter screen side is used so the image fits in either orientation; on a 1080
			// by 1920 display, imageWidth is 864.
			Display display = getWindowManager().getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			int width = size.x;
			int height = size.y;

			if (width >= height) {
				width = height;
			}

			int imageWidth = (int) (width * 0.80);

			// Keeps the aspect ratio of RotationActivity.originalBmp: a bitmap 2000 wide and 1500
			// tall at width 864 gives 648. Multiplying before dividing keeps integer precision.
			int imageHeight = RotationActivity.originalBmp.getHeight()
					* imageWidth / RotationActivity.originalBmp.getWidth();
			ivImage.getLayoutParams().height = imageHeight;
			ivImage.getLayoutParams().width = imageWidth;

			colorBmp = RotationActivity.colorBmp;

			// Get the components and markers list
			componentlist = (ArrayList<ConnectedComponent>) getIntent()
					.getSerializableExtra("componentlist");
			markerlist = (ArrayList<ConnectedComponent>) getIntent()
					.getSerializableExtra("markerlist");

			mss = HomeActivity.ms;

			bmap = colorBmp;
			// Sized to the color bitmap; drawRectangles fills it from bmap before drawing.
			drawmat = new Mat(bmap.getHeight(), bmap.getWidth(), CvType.CV_8U);
			drawRectangles();
			Bitmap bmp = Bitmap.createBitmap(drawmat.cols(), drawmat.rows(),
					Bitmap.Config.RGB_565);
			Utils.matToBitmap(drawmat, bmp);
			ivImage.setImageBitmap(bmp);

		} catch (Throwable ex) {
			// Any error or exception in the steps above ends here. setCancelable(false) leaves Ok
			// as the only way out, and its FLAG_ACTIVITY_CLEAR_TOP closes this activity and any
			// others above an existing HomeActivity in the task.
			AlertDialog.Builder builder = new AlertDialog.Builder(
					CalculateActivity.this);
			builder.setTitle("Error:");
			builder.setMessage(
					"We apologize for the inconvenience caused\n\n"
							+ ex.toString())
					.setCancelable(false)
					.setPositiveButton("Ok",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {

									Intent exitIntent = new Intent(
											CalculateActivity.this,
											HomeActivity.class);
									exitIntent
											.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									startActivity(exitIntent);
								}
							});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.menu = menu;
		getMenuInflater().inflate(R.menu.exitmenu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Exit button
		if (item.getItemId() == R.id.btExit) {
			// Exit returns to HomeActivity and clears the activities above it; super is still
			// called for every item.
			Intent i = new Intent(CalculateActivity.this, HomeActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			startActivity(i);

		}
		return super.onOptionsItemSelected(item);
	}

	private void drawRectangles() {
		// Draws rectangles
		try {

			// Copies the color bitmap's pixels into drawmat, so the boxes are drawn on the copy
			// and colorBmp itself stays unboxed.
			Utils.bitmapToMat(bmap, drawmat);

			// Components get red boxes 2 pixels thick; the Scalar follows the Mat's channel order,
			// which bitmapToMat gives as RGBA.
			for (int i = 0; i < componentlist.size(); i++) {
				Imgproc.rectangle(drawmat, new org.opencv.core.Point(
						componentlist.get(i).left, componentlist
								.get(i).top),
						new org.opencv.core.Point(
								componentlist.get(i).right,
								componentlist.get(i).bottom),
						new Scalar(255, 0, 0), 2);
			}

			// Markers are drawn after the components, so yellow marker boxes cover any component
			// boxes they overlap.
			for (int i = 0; i < markerlist.size(); i++) {

				Imgproc.rectangle(drawmat, new org.opencv.core.Point(
						markerlist.get(i).left, markerlist.get(i).top),
						new org.opencv.core.Point(markerlist.get(i).right,
								markerlist.get(i).bottom), new Scalar(255,
								255, 0), 2);
			}

			// RGB_565 has no alpha channel, so the boxed image is shown opaque.
			Bitmap bmp = Bitmap.createBitmap(drawmat.cols(), drawmat.rows(),
					Bitmap.Config.RGB_565);
			Utils.matToBitmap(drawmat, bmp);
			ivImage.setImageBitmap(bmp);

			ivImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Intent fullscreenIntent = new Intent(
							getApplicationContext(),
							CalculateFullScreenActivity.class);

					try {

						// The bitmap goes to internal storage under "colorBmp" rather than into
						// the intent; it is written before startActivity, so a failed write stops
						// the launch and shows the error dialog.
						InternalStorage.writeBitmap(CalculateActivity.this,
								"colorBmp", colorBmp);
						fullscreenIntent.putExtra("componentvalues",
								componentvalues);
						fullscreenIntent.putExtra("componentlist",
								componentlist);
						fullscreenIntent.putExtra("markerlist", markerlist);
						startActivity(fullscreenIntent);

					} catch (IOException ex) {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								CalculateActivity.this);
						builder.setTitle("Error:");
						builder.setMessage(
								"We apologize for the inconvenience caused\n\n"
										+ ex.toString())
								.setCancelable(false)
								.setPositiveButton(
										"Ok",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {

												Intent exitIntent = new Intent(
														CalculateActivity.this,
														HomeActivity.class);
												exitIntent
														.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
												startActivity(exitIntent);
											}
										});
						AlertDialog alert = builder.create();
						alert.show();

					}

				}
			});

		} catch (Exception ex) {
			// Drawing failures get the same return-home dialog as onCreate; the click handler's
			// IOException is handled on its own because it happens later, on tap.
			AlertDialog.Builder builder = new AlertDialog.Builder(
					CalculateActivity.this);
			builder.setTitle("Error:");
			builder.setMessage(
					"We apologize for the inconvenience caused\n\n"
							+ ex.toString())
					.setCancelable(false)
					.setPositiveButton("Ok",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {

									Intent exitIntent = new Intent(
											CalculateActivity.this,
											HomeActivity.class);
									exitIntent
											.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									startActivity(exitIntent);
								}
							});
			AlertDialog alert = builder.create();
			alert.show();

		}

	}

}
