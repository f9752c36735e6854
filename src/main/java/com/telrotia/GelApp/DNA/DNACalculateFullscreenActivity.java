/*
 * Shows a stored gel image full screen in a zoomable view, and lets the user recolour and resize
 * the boxes and labels drawn on it from an options menu. On creation it may first show an
 * instruction dialog. It then copies any component and marker lists passed in the launching intent
 * into static fields. Last, it replaces the layout with a DNACalculateTouchImageView built from
 * the bitmap read from internal storage. Each menu choice sets a colour, font scale or edit flag
 * on that view and asks it to redraw, and export hands the view's final bitmap to a save dialog.
 */
package com.telrotia.GelApp.DNA;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.telrotia.GelApp.ExportSaveDialog;
import com.telrotia.GelApp.HomeActivity;
import com.telrotia.GelApp.InternalStorage;
import com.telrotia.GelApp.Markers.ConnectedComponent;
import com.telrotia.GelApp.R;

import java.io.IOException;
import java.util.ArrayList;

import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;

public class DNACalculateFullscreenActivity extends Activity {

	/**
	 * Static, so these lists outlive any one activity instance: onCreate overwrites a list only
	 * when the intent carries that extra, so otherwise the list from an earlier launch is kept.
	 */
	public static ArrayList<ConnectedComponent> componentlist = new ArrayList<ConnectedComponent>();
	public static ArrayList<ConnectedComponent> markerlist = new ArrayList<ConnectedComponent>();
	/**
	 * Raw lists: this class fixes no element type and passes whatever the intent deserialises
	 * straight through.
	 */
	public static ArrayList componentvalues = new ArrayList<>();
	public static ArrayList markervalues = new ArrayList<>();
	/**
	 * Read from internal storage under the key "colorBmp"; assigned only if that read succeeds.
	 */
	public Bitmap originalBmp;
	public DNACalculateTouchImageView imgView;
	public Menu menu;
	/**
	 * Flipped by the btInstant item and copied into imgView.editmode each time, so the two flags
	 * stay equal.
	 */
	boolean editmode = false;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This layout is visible only until the bitmap loads and the touch view replaces it; if
		// loading fails it stays behind the error alert.
		setContentView(R.layout.dnacalculatefullscreenactivity);

		final Dialog instructiondialog = new Dialog(this);
		instructiondialog.setContentView(R.layout.instructiondialog);
		instructiondialog.setTitle("Attention");
		instructiondialog.setCancelable(true);

		TextView instructionText = (TextView) instructiondialog.findViewById(R.id.tvInstructions);
		ImageView instructionImage = (ImageView) instructiondialog.findViewById(R.id.ivInstructions);
		final CheckBox donotshowbox = (CheckBox) instructiondialog.findViewById(R.id.donotshow);
		Button button = (Button) instructiondialog.findViewById(R.id.btOk);

		// A missing key reads as "nothing" and is treated as "Show", so
		// the dialog appears until the user ticks the box once.
		final SharedPreferences donotshowinstructions = this.getSharedPreferences("instructions", Context.MODE_PRIVATE);
		String show = donotshowinstructions.getString("calculateinstructions", "nothing");
		if (show.equals("nothing")) {
			show = "Show";
		}

		// Any other stored value, in practice "DoNotShow", skips the dialog and never attaches its
		// button listener.
		if (show.equals("Show")) {
			instructionText.setText("Please note: Edit functions are on the top. \n\nTo add marker fragments, please click on 'Add Marker Bands' to draw a yellow box around the marker bands.\n\nTo add sample fragments, please click on 'Add Fragments' to draw a red box around the sample bands.\n\nWhen you have completed the above activities, please click 'Stop'. To erase auto-detected bands, please click 'Erase' button before clicking or to draw a box around the unwanted band(s).\n\nWhen you have completed the above, please click on '...' and 'Save changes' to proceed. ");
			instructionImage.setImageBitmap(((BitmapDrawable) getResources().getDrawable(
					R.drawable.calculation_instruction)).getBitmap());

			// show() does not block, so the intent extras and bitmap below load while the dialog
			// is on screen.
			instructiondialog.show();

			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					// The preference is rewritten on every OK press, so unticking the box later
					// stores "Show" again; commit writes synchronously before the dialog closes.
					if (donotshowbox.isChecked()) {
						SharedPreferences.Editor editor = donotshowinstructions.edit();
						editor.putString("calculateinstructions", "DoNotShow");
						editor.commit();

					} else {
						SharedPreferences.Editor editor = donotshowinstructions.edit();
						editor.putString("calculateinstructions", "Show");
						editor.commit();
					}

					instructiondialog.dismiss();
				}
			});
		}

		// getSerializableExtra returns an untyped object, so these casts are unchecked, which is
		// why onCreate suppresses that warning.
		if (getIntent().hasExtra("componentlist")) {
			componentlist = (ArrayList<ConnectedComponent>) getIntent().getSerializableExtra("componentlist");
		}

		if (getIntent().hasExtra("markerlist")) {
			markerlist = (ArrayList<ConnectedComponent>) getIntent().getSerializableExtra("markerlist");
		}

		if (getIntent().hasExtra("componentvalues")) {
			componentvalues = (ArrayList) getIntent().getSerializableExtra("componentvalues");
		}
		if (getIntent().hasExtra("markervalues")) {
			markervalues = (ArrayList) getIntent().getSerializableExtra("markervalues");
		}

		// readBitmap can throw IOException or ClassNotFoundException; both catches below build the
		// same alert.
		try {
			originalBmp = InternalStorage.readBitmap(this, "colorBmp");

			imgView = new DNACalculateTouchImageView(this, originalBmp);
			imgView.setMaxZoom(8f);

			// Replaces the inflated layout, so from here the whole screen is the zoomable image.
			setContentView(imgView);
		} catch (IOException e) {
			// The alert cannot be cancelled, so OK is the only way out; with
			// FLAG_ACTIVITY_CLEAR_TOP, an existing HomeActivity in the task is brought forward and
			// the activities above it, this one included, are finished.
			AlertDialog.Builder alertdailogbuilder = new AlertDialog.Builder(DNACalculateFullscreenActivity.this);
			alertdailogbuilder.setTitle("Error:");
			alertdailogbuilder.setMessage("We apologize for the inconvenience caused\n\n" + e.toString())
					.setCancelable(false).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {

							Intent i = new Intent(DNACalculateFullscreenActivity.this, HomeActivity.class);
							i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(i);
						}
					});
			AlertDialog alertDialog = alertdailogbuilder.create();
			alertDialog.show();
		} catch (ClassNotFoundException e) {
			AlertDialog.Builder alertdailogbuilder = new AlertDialog.Builder(DNACalculateFullscreenActivity.this);
			alertdailogbuilder.setTitle("Error:");
			alertdailogbuilder.setMessage("We apologize for the inconvenience caused\n\n" + e.toString())
					.setCancelable(false).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {

							Intent i = new Intent(DNACalculateFullscreenActivity.this, HomeActivity.class);
							i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(i);
						}
					});
			AlertDialog alertDialog = alertdailogbuilder.create();
			alertDialog.show();
		}
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		// Kept so the activity holds the inflated menu; returning true lets the menu display.
		this.menu = menu;
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.calculatemenu, menu);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		// The superclass result is ignored: this method returns true for every item, including ids
		// that fall to the default case.
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case R.id.btClear:
			// Restore the image with values and reload the drawing matrix from it
			imgView.setImageBitmap(imgView.valuesbmp);
			// Starts the drawing matrix over from valuesbmp, so boxes or text drawn after Clear
			// begin from that image's state rather than from earlier edits.
			imgView.drawmat = new Mat(imgView.valuesbmp.getHeight(), imgView.valuesbmp.getWidth(), CvType.CV_8U);
			Utils.bitmapToMat(imgView.valuesbmp, imgView.drawmat);
			break;
		case R.id.btRedMarker:
			// Scalars are in RGB order, for example (255, 255, 0) for yellow; marker choices
			// change only the marker colour and redraw the rectangles.
			imgView.markercolor = new Scalar(255, 0, 0);
			imgView.drawRectangles();
			break;
		case R.id.btBlueMarker:
			imgView.markercolor = new Scalar(0, 0, 255);
			imgView.drawRectangles();
			break;
		case R.id.btGreenMarker:
			imgView.markercolor = new Scalar(0, 255, 0);
			imgView.drawRectangles();
			break;
		case R.id.btYellowMarker:
			imgView.markercolor = new Scalar(255, 255, 0);
			imgView.drawRectangles();
			break;
		case R.id.btBlackMarker:
			imgView.markercolor = new Scalar(0, 0, 0);
			imgView.drawRectangles();
			break;
		case R.id.btWhiteMarker:
			imgView.markercolor = new Scalar(255, 255, 255);
			imgView.drawRectangles();
			break;

		case R.id.btRedFragment:
			// Same pattern as the marker items, but it sets the fragment box colour instead.
			imgView.fragmentcolor = new Scalar(255, 0, 0);
			imgView.drawRectangles();
			break;
		case R.id.btBlueFragment:
			imgView.fragmentcolor = new Scalar(0, 0, 255);
			imgView.drawRectangles();
			break;
		case R.id.btGreenFragment:
			imgView.fragmentcolor = new Scalar(0, 255, 0);
			imgView.drawRectangles();
			break;
		case R.id.btYellowFragment:
			imgView.fragmentcolor = new Scalar(255, 255, 0);
			imgView.drawRectangles();
			break;
		case R.id.btBlackFragment:
			imgView.fragmentcolor = new Scalar(0, 0, 0);
			imgView.drawRectangles();
			break;
		case R.id.btWhiteFragment:
			imgView.fragmentcolor = new Scalar(255, 255, 255);
			imgView.drawRectangles();
			break;

		case R.id.btBlack:
			// Text colour items call only drawText, so the rectangles are not redrawn.
			imgView.textcolor = new Scalar(0, 0, 0);
			imgView.drawText();
			break;
		case R.id.btRed:
			imgView.textcolor = new Scalar(255, 0, 0);
			imgView.drawText();
			break;
		case R.id.btGreen:
			imgView.textcolor = new Scalar(0, 255, 0);
			imgView.drawText();
			break;
		case R.id.btBlue:
			imgView.textcolor = new Scalar(0, 0, 255);
			imgView.drawText();
			break;
		case R.id.btYellow:
			imgView.textcolor = new Scalar(255, 255, 0);
			imgView.drawText();
			break;
		case R.id.btWhite:
			imgView.textcolor = new Scalar(255, 255, 255);
			imgView.drawText();
			break;

		case R.id.btSizexbigger:
			// A font scale change redraws both rectangles and text; the menu offers 0.30 up to
			// 1.50, with 1.00 in the separate btSizenormal case.
			imgView.selectedFontScale = 1.50;
			imgView.drawRectangles();
			imgView.drawText();
			break;
		case R.id.btSizebig:
			imgView.selectedFontScale = 1.10;
			imgView.drawRectangles();
			imgView.drawText();
			break;
		case R.id.btSizevbigger:
			imgView.selectedFontScale = 1.25;
			imgView.drawRectangles();
			imgView.drawText();
			break;
		case R.id.btSizevsmall:
			imgView.selectedFontScale = 0.400;
			imgView.drawRectangles();
			imgView.drawText();
			break;
		case R.id.btSizesmall:
			imgView.selectedFontScale = 0.50;
			imgView.drawRectangles();
			imgView.drawText();
			break;
		case R.id.btSizexsmall:
			imgView.selectedFontScale = 0.30;
			imgView.drawRectangles();
			imgView.drawText();
			break;

		case R.id.btInstant:
			// Toggle: the first tap sets both flags true and retitles the item "Stop getting
			// values"; the next tap clears them and restores "Values at point".
			if (!editmode) {
				editmode = true;
				item.setTitle("Stop getting \nvalues");
				imgView.editmode = true;
			} else {
				editmode = false;
				item.setTitle("Values \nat point");
				imgView.editmode = false;
			}

			break;

		case R.id.btSizenormal:
			imgView.selectedFontScale = 1.00;
			imgView.drawRectangles();
			imgView.drawText();
			break;

		case R.id.btExport:
			// exportFinalImage supplies the bitmap, and ExportSaveDialog receives this activity as
			// its context.
			Bitmap savebmp = imgView.exportFinalImage();
			ExportSaveDialog exportsavedialog = new ExportSaveDialog(DNACalculateFullscreenActivity.this, savebmp);
			exportsavedialog.show();
			break;

		default:
			break;

		}
		return true;
	}
}
