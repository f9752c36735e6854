/*
 * Lists the titles saved for one analysis origin as radio buttons and lets the user load or delete
 * one, or close the dialog. onCreate reads the origin's index ("listofsettings" for "Protein",
 * "dnasettings" otherwise) and adds one button per title, or a single "No settings found"
 * placeholder when no index file exists. Select loads the chosen Settings object into
 * RotationActivity.settings, stores the current bitmap as "rotatedBmp" and starts AutoActivity or
 * DNAAutoActivity. Delete opens a DeleteDialog. The static deleteFile edits the index and closes
 * the dialog through the static context and dialog reference left by the constructor and onCreate.
 */
package com.telrotia.GelApp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.telrotia.GelApp.DNA.DNAAutoActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class SettingsDialog extends Dialog{

	Button btSelect,btCancel,btDelete;
	RadioGroup rgSettings;
	/**
	 * Chooses the index: "Protein" uses "listofsettings" and any other value uses "dnasettings".
	 * deleteFile reads it through d.
	 */
	String analysisOrigin;
	/**
	 * Static so the static deleteFile can use it. Each new SettingsDialog overwrites it in its
	 * constructor, so it holds the context of the most recently constructed one.
	 */
	public static Context Settingscontext;
	/**
	 * Set to this in onCreate. deleteFile casts it back to SettingsDialog to find the origin and
	 * dismisses it at the end, so deleteFile needs a SettingsDialog to have been shown first.
	 */
	public static Dialog d;
	public SettingsDialog(Context context, String origin) {
		super(context);
		Settingscontext = context;
		analysisOrigin = origin;
	}

	/**
	 * The list is built before the buttons are wired, so a failed index read still leaves Select,
	 * Cancel and Delete working once the alert is closed.
	 */
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.settingsdialog);
		
		// Gravity and width are set in place on the window's attributes object; the width is the
		// full width of the default display in pixels.
		WindowManager.LayoutParams params = getWindow().getAttributes();
		Display display = ((WindowManager) Settingscontext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay(); 
		
		params.gravity=Gravity.CENTER_VERTICAL;
		params.width=display.getWidth();
		d = this;
		rgSettings = (RadioGroup)findViewById(R.id.rgSettings);
		
		ArrayList<String> listofsettings = new ArrayList<String>();
		if(analysisOrigin.equals("Protein")){
			if(fileExistance("listofsettings")){
				try {
					// If this read fails, the list stays empty, no buttons are added and onCreate
					// carries on after showing the alert.
					listofsettings = (ArrayList<String>) InternalStorage.readObject(Settingscontext, "listofsettings");
				
					for(int  i = 0;i<listofsettings.size();i++){
						RadioButton rb = new RadioButton(Settingscontext);
						rb.setText(listofsettings.get(i));
						// Each button's id is its position in the index, from 0 to size-1. Select
						// and Delete read the title back from the button text, not from this id.
						// With an empty index no button is added, nothing can be checked and both
						// do nothing.
						rb.setId(i);
						rgSettings.addView(rb);
					}
			
				} catch (IOException e) {
					// The uncancellable alert's only button starts HomeActivity with
					// FLAG_ACTIVITY_CLEAR_TOP, and the rest of onCreate still runs.
					final AlertDialog.Builder alertbuilder = new AlertDialog.Builder(Settingscontext);
					alertbuilder.setMessage("We apologize for the inconvenience caused"+"\n\n"+e.toString()).setCancelable(false)
					.setPositiveButton("Ok",
					new DialogInterface.OnClickListener() {
						public void onClick(
								@SuppressWarnings("unused") final DialogInterface dialog,
								@SuppressWarnings("unused") final int id) {
							Intent i = new Intent(Settingscontext, HomeActivity.class);
							i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							Settingscontext.startActivity(i);									
						}
				});
				final AlertDialog alert = alertbuilder.create();
				alert.show();		
				} catch (ClassNotFoundException e) {
					final AlertDialog.Builder alertbuilder = new AlertDialog.Builder(Settingscontext);
					alertbuilder.setMessage("We apologize for the inconvenience caused"+"\n\n"+e.toString()).setCancelable(false)
					.setPositiveButton("Ok",
					new DialogInterface.OnClickListener() {
						public void onClick(
								@SuppressWarnings("unused") final DialogInterface dialog,
								@SuppressWarnings("unused") final int id) {
							Intent i = new Intent(Settingscontext, HomeActivity.class);
							i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							Settingscontext.startActivity(i);									
						}
				});
				final AlertDialog alert = alertbuilder.create();
				alert.show();		
				}
			}
			else{
				// The placeholder row gets id 0. Select recognises it by its text and only closes
				// the dialog.
				RadioButton rb = new RadioButton(Settingscontext);
				rb.setText("No settings found");
				rb.setId(0);
				rgSettings.addView(rb);
			}
		}
		else{
			if(fileExistance("dnasettings")){
				try {
					// The same listing as above, read from "dnasettings".
					listofsettings = (ArrayList<String>) InternalStorage.readObject(Settingscontext, "dnasettings");
				
					for(int  i = 0;i<listofsettings.size();i++){
						RadioButton rb = new RadioButton(Settingscontext);
						rb.setText(listofsettings.get(i));
						rb.setId(i);
						rgSettings.addView(rb);
					}
			
				} catch (IOException e) {
					final AlertDialog.Builder alertbuilder = new AlertDialog.Builder(Settingscontext);
					alertbuilder.setMessage("We apologize for the inconvenience caused"+"\n\n"+e.toString()).setCancelable(false)
					.setPositiveButton("Ok",
					new DialogInterface.OnClickListener() {
						public void onClick(
								@SuppressWarnings("unused") final DialogInterface dialog,
								@SuppressWarnings("unused") final int id) {
							Intent i = new Intent(Settingscontext, HomeActivity.class);
							i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							Settingscontext.startActivity(i);									
						}
				});
				final AlertDialog alert = alertbuilder.create();
				alert.show();		
				} catch (ClassNotFoundException e) {
					final AlertDialog.Builder alertbuilder = new AlertDialog.Builder(Settingscontext);
					alertbuilder.setMessage("We apologize for the inconvenience caused"+"\n\n"+e.toString()).setCancelable(false)
					.setPositiveButton("Ok",
					new DialogInterface.OnClickListener() {
						public void onClick(
								@SuppressWarnings("unused") final DialogInterface dialog,
								@SuppressWarnings("unused") final int id) {
							Intent i = new Intent(Settingscontext, HomeActivity.class);
							i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							Settingscontext.startActivity(i);									
						}
				});
				final AlertDialog alert = alertbuilder.create();
				alert.show();		
				}
			}
			else{
				RadioButton rb = new RadioButton(Settingscontext);
				rb.setText("No settings found");
				rb.setId(0);
				rgSettings.addView(rb);
			}
		}
		
		btSelect = (Button)findViewById(R.id.btSelect);
		btSelect.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				
				// -1 means no button is checked, and then the click does nothing.
				int i = rgSettings.getCheckedRadioButtonId();
				if(i!=-1){
					// The checked id is looked up in this dialog's view tree to get the button,
					// and so its title, back.
					RadioButton rb = (RadioButton)findViewById(rgSettings.getCheckedRadioButtonId());
					String nameofsetting = rb.getText().toString();
					
					
					if(nameofsetting.equals("No settings found")){
						SettingsDialog.this.dismiss();
					}
					else{
					try {
						// a missing settings file surfaces as an IOException from readObject
						fileExistance(nameofsetting);
						// The loaded object goes into a static field of RotationActivity; the
						// intent started below carries only the origin string.
						RotationActivity.settings = (Settings)InternalStorage.readObject(Settingscontext, nameofsetting);
						if(analysisOrigin.equals("Protein")){
							Intent intent = new Intent(Settingscontext,AutoActivity.class);
							try {
					    		// The picture handed on is activeBmp when it is set, otherwise
					    		// originalBmp, written under the fixed name "rotatedBmp".
					    		if(RotationActivity.activeBmp ==null){
									InternalStorage.writeBitmap(Settingscontext, "rotatedBmp", RotationActivity.originalBmp);
					    		}
							else{
								InternalStorage.writeBitmap(Settingscontext, "rotatedBmp", RotationActivity.activeBmp);
							}
							} catch (IOException e) {
								// Rethrown so that a failed picture write reaches the outer
								// IOException handler and no activity is started.
								throw e;
							}
							intent.putExtra("analysisorigin", RotationActivity.analysisorigin);
							SettingsDialog.this.dismiss();
					    	Settingscontext.startActivity(intent);
						}
						else{
							// Any origin other than "Protein" goes to DNAAutoActivity with the
							// same picture and extra.
							Intent intent = new Intent(Settingscontext,DNAAutoActivity.class);
							try {
					    		if(RotationActivity.activeBmp ==null){
									InternalStorage.writeBitmap(Settingscontext, "rotatedBmp", RotationActivity.originalBmp);
					    		}
							else{
								InternalStorage.writeBitmap(Settingscontext, "rotatedBmp", RotationActivity.activeBmp);
							}
							} catch (IOException e) {
								throw e;
							}
							intent.putExtra("analysisorigin", RotationActivity.analysisorigin);
							SettingsDialog.this.dismiss();
					    	Settingscontext.startActivity(intent);
						}
					} catch (IOException e) {
						// A failed read of the settings object leaves RotationActivity.settings
						// unchanged; it and a failed write of the picture start no screen and
						// offer only a return to HomeActivity.
						final AlertDialog.Builder alertbuilder = new AlertDialog.Builder(Settingscontext);
						alertbuilder.setMessage("We apologize for the inconvenience caused"+"\n\n"+e.toString()).setCancelable(false)
						.setPositiveButton("Ok",
						new DialogInterface.OnClickListener() {
							public void onClick(
									@SuppressWarnings("unused") final DialogInterface dialog,
									@SuppressWarnings("unused") final int id) {
								Intent i = new Intent(Settingscontext, HomeActivity.class);
								i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								Settingscontext.startActivity(i);									
							}
					});
					final AlertDialog alert = alertbuilder.create();
					alert.show();		
					} catch (ClassNotFoundException e) {
						// ClassNotFoundException from deserializing the settings object is handled
						// like an I/O failure.
						final AlertDialog.Builder alertbuilder = new AlertDialog.Builder(Settingscontext);
						alertbuilder.setMessage("We apologize for the inconvenience caused"+"\n\n"+e.toString()).setCancelable(false)
						.setPositiveButton("Ok",
						new DialogInterface.OnClickListener() {
							public void onClick(
									@SuppressWarnings("unused") final DialogInterface dialog,
									@SuppressWarnings("unused") final int id) {
								Intent i = new Intent(Settingscontext, HomeActivity.class);
								i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								Settingscontext.startActivity(i);									
							}
					});
					final AlertDialog alert = alertbuilder.create();
					alert.show();		
					}
					}
				}
				
			}
			
		});
		
		btCancel = (Button)findViewById(R.id.btCancel);
		btCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				SettingsDialog.this.dismiss();
				
			}
			
		});
		btDelete = (Button)findViewById(R.id.btDelete);
		btDelete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				
				int i = rgSettings.getCheckedRadioButtonId();
				if(i!=-1){
					RadioButton rb = (RadioButton)findViewById(rgSettings.getCheckedRadioButtonId());
					String nameofsetting = rb.getText().toString();
				
					// The placeholder shown when nothing is saved has nothing to delete.
					if(!nameofsetting.equals("No settings found")){
						// DeleteDialog gets "SettingsDialog" as its caller tag and the title; this
						// dialog stays open behind it.
						DeleteDialog deletedialog = new DeleteDialog(Settingscontext,"SettingsDialog", nameofsetting);
						deletedialog.show();
					}
					
				}
			}
			
		});
		
		
	
		
	}
	
	/**
	 * Checks the app's private files directory for a file named exactly fname; onCreate uses it to
	 * choose between listing the index and showing the placeholder.
	 */
	public boolean fileExistance(String fname){
	    File file = Settingscontext.getFileStreamPath(fname);
	    return file.exists();
	}
	
	/**
	 * Encodes the bitmap as PNG into memory and returns the bytes. PNG is lossless, so the quality
	 * value of 100 does not change the result.
	 */
	public byte[] compressImage(Bitmap bitmap){
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
		byte[] ba = bos.toByteArray();
		return ba;
	}
	
	/**
	 * Removes the title from its origin's index ("listofsettings" or "dnasettings"), deletes its
	 * settings file, writes the index back, then closes the listing dialog through d.
	 */
	public static void deleteFile(String nameofsetting){
		
		if(nameofsetting != "Create New Marker"){
			try{
				// The index is chosen from the origin of the dialog stored in d, using the same
				// "Protein" rule as onCreate.
				String indexname = ((SettingsDialog) d).analysisOrigin.equals("Protein") ? "listofsettings" : "dnasettings";
				ArrayList<String> listofsettings = (ArrayList<String>) InternalStorage.readObject(Settingscontext, indexname);
				
				// Walks the index and removes an entry whose text equals the title.
				for(int i = 0;i<listofsettings.size();i++){
					if(listofsettings.get(i).equals(nameofsetting)){
						listofsettings.remove(i);
					}
				}
				// The settings file is deleted before the index is written back. A failure in
				// either step shows the alert and returns, leaving d open.
				InternalStorage.deleteObject(Settingscontext, nameofsetting);
				InternalStorage.writeObject(Settingscontext, indexname, listofsettings);
			}catch(IOException e){
				final AlertDialog.Builder alertbuilder = new AlertDialog.Builder(Settingscontext);
				alertbuilder.setMessage("We apologize for the inconvenience caused"+"\n\n"+e.toString()).setCancelable(false)
				.setPositiveButton("Ok",
				new DialogInterface.OnClickListener() {
					public void onClick(
							@SuppressWarnings("unused") final DialogInterface dialog,
							@SuppressWarnings("unused") final int id) {
						Intent i = new Intent(Settingscontext, HomeActivity.class);
						i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						Settingscontext.startActivity(i);									
					}
			});
			final AlertDialog alert = alertbuilder.create();
			alert.show();		
			return;
			}catch(ClassNotFoundException e){
				final AlertDialog.Builder alertbuilder = new AlertDialog.Builder(Settingscontext);
				alertbuilder.setMessage("We apologize for the inconvenience caused"+"\n\n"+e.toString()).setCancelable(false)
				.setPositiveButton("Ok",
				new DialogInterface.OnClickListener() {
					public void onClick(
							@SuppressWarnings("unused") final DialogInterface dialog,
							@SuppressWarnings("unused") final int id) {
						Intent i = new Intent(Settingscontext, HomeActivity.class);
						i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						Settingscontext.startActivity(i);									
					}
			});
			final AlertDialog alert = alertbuilder.create();
			alert.show();		
			return;
			}
			
			
		}	
		
		// Reached only when the delete went through. d is the static reference set in onCreate,
		// that is, the last SettingsDialog that was shown.
		d.dismiss();
		Toast.makeText(Settingscontext, "Setting deleted", Toast.LENGTH_SHORT).show();
	}
	
}
