package com.telrotia.GelApp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.telrotia.GelApp.Markers.MarkerStandard;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.opencv.android.OpenCVLoader;

/**
 * Launcher screen and the target of every screen's way back home. It loads OpenCV, stores the
 * built-in markers on first start, and opens the marker selection for a protein or DNA analysis.
 */
public class HomeActivity extends Activity {

	/**
	 * The marker chosen in MarkerSelectionDialog, read by the analysis screens that follow.
	 */
	public static MarkerStandard ms;
	
	Button btProtein;
	Button btDNA;
	Button btAbout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.homeactivity);
		
		// Every later screen works with OpenCV, so the natives are loaded before any of them opens.
		if (!OpenCVLoader.initDebug()) {
			Log.e("HomeActivity", "OpenCV could not be loaded");
		}
		
		// "listofstandards" is missing only before the first start, so the presets are stored
		// once. Deleting a preset later removes it for good.
		File file = getFileStreamPath("listofstandards");
		if (!file.exists()) {
			try {
				PresetMarkers presets = new PresetMarkers();
				ArrayList<MarkerStandard> standards = new ArrayList<MarkerStandard>();
				standards.add(presets.createSM1811Marker());
				standards.add(presets.create2LogMarker());
				standards.add(presets.create100BpMarker());
				standards.add(presets.create1kbMarker());
				
				// Each standard is stored under its title, and the titles in the same order make
				// up the list MarkerSelectionDialog shows.
				ArrayList<String> listofstandards = new ArrayList<String>();
				for (int i = 0; i < standards.size(); i++) {
					InternalStorage.writeObject(HomeActivity.this, standards.get(i).title, standards.get(i));
					listofstandards.add(standards.get(i).title);
				}
				InternalStorage.writeObject(HomeActivity.this, "listofstandards", listofstandards);
			} catch (IOException e) {
				// This is already the home screen, so the alert only closes.
				AlertDialog.Builder alert = new AlertDialog.Builder(HomeActivity.this);
				alert.setTitle("Error:");
				alert.setMessage("We apologize for the inconvenience caused" + "\n\n" + e.toString())
				.setCancelable(false)
				.setPositiveButton("Ok",
						new DialogInterface.OnClickListener() 
				{
					@Override
					public void onClick(DialogInterface dialog,	int id) 
					{
						dialog.dismiss();
					}
				});
				
				AlertDialog alertDialog = alert.create();
				alertDialog.show();
			}
		}
		
		btProtein = (Button) findViewById(R.id.btProtein);
		btProtein.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				// The dialog matches this exact text to send "Protein" as the analysis origin.
				MarkerSelectionDialog markerdialog = new MarkerSelectionDialog(HomeActivity.this, "Protein Analysis");
				markerdialog.show();
			}
		});
		
		btDNA = (Button) findViewById(R.id.btDNA);
		btDNA.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				MarkerSelectionDialog markerdialog = new MarkerSelectionDialog(HomeActivity.this, "DNA Analysis");
				markerdialog.show();
			}
		});
		
		btAbout = (Button) findViewById(R.id.btAbout);
		btAbout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				AboutUsActivity aboutdialog = new AboutUsActivity(HomeActivity.this);
				aboutdialog.show();
			}
		});
	}

	/**
	 * Shows what went wrong on a screen and offers only the way back here; CLEAR_TOP removes the
	 * screens above home.
	 */
	public static void showError(final Activity screen, Throwable e) {
		AlertDialog.Builder alert = new AlertDialog.Builder(screen);
		alert.setTitle("Error:");
		alert.setMessage("We apologize for the inconvenience caused" + "\n\n" + e.toString())
		.setCancelable(false)
		.setPositiveButton("Ok",
				new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog,	int id) 
			{
				Intent intent = new Intent(screen, HomeActivity.class);
		    	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    	screen.startActivity(intent);
			}
		});
		alert.create().show();
	}
}
