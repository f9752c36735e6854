/*
 * Shows a dialog that names and stores the current slider values as one Settings object, and keeps
 * a per-origin list of saved titles beside it. The constructor records the context and the origin,
 * and onCreate builds the view and wires Cancel and Save. Save checks the typed title and copies
 * the live static values from BrightnessActivity, GaussianActivity and GaborActivity into a new
 * Settings. It then writes the title index ("listofsettings" for origin "Protein", "dnasettings"
 * for any other) and stores the object under the title as its file name. Read and write failures
 * show an alert whose only button goes to HomeActivity.
 */
package com.telrotia.GelApp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class SettingSaveDialog extends Dialog{

	Button btCancel,btSave;
	/**
	 * Compared only with "Protein"; any other value makes Save use the "dnasettings" index instead
	 * of "listofsettings".
	 */
	String analysisOrigin;
	EditText etSave;
	/**
	 * Used after construction for the display lookup, the file checks, the storage calls, toasts,
	 * alerts and starting HomeActivity.
	 */
	public Context savecontext;
	
	public SettingSaveDialog(Context context, String origin) {
		super(context);
		try{
			savecontext = context;
			analysisOrigin = origin;
		}
		catch(Exception e){
			
		}
	}
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.settingsavedialog);
		
		// params is the window's own attributes object, and gravity and width are set on it in
		// place; the width is the full width of the default display in pixels.
		WindowManager.LayoutParams params = getWindow().getAttributes();
		Display display = ((WindowManager) savecontext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay(); 
		
		params.gravity=Gravity.CENTER_VERTICAL;
		params.width=display.getWidth();

		etSave = (EditText)findViewById(R.id.etSave);
		// Prefills a default title and places the cursor after its last character so typing
		// appends to it; for "settings 1", pos is 10, giving an empty selection at 10.
		etSave.setText("settings 1");
		int pos = etSave.getText().length();
		etSave.setSelection(pos,pos);
	
		btCancel = (Button)findViewById(R.id.btCancel);
		btCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				
				SettingSaveDialog.this.dismiss();
				
			}
			
		});
		btSave = (Button)findViewById(R.id.btSave);
		btSave.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// The title is used as it is, both as the index entry and as a file name in the
				// app's private files directory. Both origins share that directory, so a title
				// holding a path separator or naming either index is refused.
				String title = etSave.getText().toString();
				if(title.contains(File.separator)||title.equals("listofsettings")||title.equals("dnasettings")){
					Toast.makeText(savecontext, "Please enter another title.", Toast.LENGTH_SHORT).show();
					return;
				}
				Settings setting = new Settings();
				setting.title = title;

				// Used only when no index file exists yet; it then becomes the first index,
				// holding just this title.
				ArrayList<String> listofsettings = new ArrayList<String>();
				// The values are read from the other screens' static fields when Save is pressed,
				// not when the dialog was opened.
				setting.brightnessprogress = BrightnessActivity.currentprogress;
				setting.gaussianprogress=GaussianActivity.currentprogress;
				setting.thresholdprogress = GaborActivity.thresholdvalue;
				setting.sigma = GaborActivity.sigmavalue;
				setting.lambda = GaborActivity.lambdavalue;
				setting.inverse = GaborActivity.inverse;
				
				// Protein saves use the "listofsettings" index; the else branch repeats the same
				// steps against "dnasettings".
				if(analysisOrigin.equals("Protein")){
				// With an index present, a title is accepted if no file has that name (a new
				// entry) or if the index already lists it (an overwrite).
				if(fileExistance("listofsettings")){
					try {
						// a title of this index keeps its list entry; only the settings object is
						// overwritten. A file of that name not listed here (the other analysis'
						// setting, a marker standard, a picture) is not saved over.
						if(fileExistance(title)){
						ArrayList<String> tempsettings = (ArrayList<String>)InternalStorage.readObject(savecontext, "listofsettings");
							if(!tempsettings.contains(title)){
								Toast.makeText(savecontext, "Please enter another title.", Toast.LENGTH_SHORT).show();
								return;
							}
							// The index is written back unchanged, so saving "settings 1" a second
							// time still leaves one list entry and replaces only the stored
							// Settings object.
							InternalStorage.writeObject(savecontext, "listofsettings", tempsettings);
							InternalStorage.writeObject(savecontext, title, setting);
						}
						else{
						// A new title is appended at the end, so the listing dialog shows the
						// titles in the order they were first saved.
						ArrayList<String> tempsettings = (ArrayList<String>)InternalStorage.readObject(savecontext, "listofsettings");
						tempsettings.add(title);
							InternalStorage.writeObject(savecontext, "listofsettings", tempsettings);
							InternalStorage.writeObject(savecontext, title, setting);
						}
					} catch (IOException e) {
						// A failed read or write keeps this dialog open. The alert cannot be
						// cancelled, and its only button starts HomeActivity with
						// FLAG_ACTIVITY_CLEAR_TOP, which closes any activities above an existing
						// HomeActivity in the task.
						final AlertDialog.Builder alertbuilder = new AlertDialog.Builder(savecontext);
						alertbuilder.setMessage("We apologize for the inconvenience caused"+"\n\n"+e.toString()).setCancelable(false)
						.setPositiveButton("Ok",
						new DialogInterface.OnClickListener() {
							public void onClick(
									@SuppressWarnings("unused") final DialogInterface dialog,
									@SuppressWarnings("unused") final int id) {
								Intent i = new Intent(savecontext, HomeActivity.class);
								i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								savecontext.startActivity(i);									
							}
					});
					final AlertDialog alert = alertbuilder.create();
					alert.show();	
					return;
					} catch (ClassNotFoundException e) {
						// ClassNotFoundException comes from reading the index back as a serialized
						// object and is handled the same way as an I/O failure.
						final AlertDialog.Builder alertbuilder = new AlertDialog.Builder(savecontext);
						alertbuilder.setMessage("We apologize for the inconvenience caused"+"\n\n"+e.toString()).setCancelable(false)
						.setPositiveButton("Ok",
						new DialogInterface.OnClickListener() {
							public void onClick(
									@SuppressWarnings("unused") final DialogInterface dialog,
									@SuppressWarnings("unused") final int id) {
								Intent i = new Intent(savecontext, HomeActivity.class);
								i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								savecontext.startActivity(i);									
							}
					});
					final AlertDialog alert = alertbuilder.create();
					alert.show();	
					return;
					}
						
				}
				else{
					try {
						// With no index yet, a file of that name is not a setting of this analysis.
						if(fileExistance(title)){
							Toast.makeText(savecontext, "Please enter another title.", Toast.LENGTH_SHORT).show();
							return;
						}
						// This is the first save for this origin, so the index is created holding
						// only this title.
						listofsettings.add(title);
						InternalStorage.writeObject(savecontext, "listofsettings", listofsettings);
						InternalStorage.writeObject(savecontext, title, setting);
					} catch (IOException e) {
						final AlertDialog.Builder alertbuilder = new AlertDialog.Builder(savecontext);
						alertbuilder.setMessage("We apologize for the inconvenience caused"+"\n\n"+e.toString()).setCancelable(false)
						.setPositiveButton("Ok",
						new DialogInterface.OnClickListener() {
							public void onClick(
									@SuppressWarnings("unused") final DialogInterface dialog,
									@SuppressWarnings("unused") final int id) {
								Intent i = new Intent(savecontext, HomeActivity.class);
								i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								savecontext.startActivity(i);									
							}
					});
					final AlertDialog alert = alertbuilder.create();
					alert.show();
					return;
					}
					
				}
				
				
				// Reached only when every step above succeeded, because each refusal and each
				// failure returns first.
				Toast.makeText(savecontext, "Settings Saved", Toast.LENGTH_SHORT).show();
				SettingSaveDialog.this.dismiss();
				}
				else{
					// The same rules as the Protein branch, with "dnasettings" as the index.
					if(fileExistance("dnasettings")){
						try {
							if(fileExistance(title)){
							ArrayList<String> tempsettings = (ArrayList<String>)InternalStorage.readObject(savecontext, "dnasettings");
								if(!tempsettings.contains(title)){
									Toast.makeText(savecontext, "Please enter another title.", Toast.LENGTH_SHORT).show();
									return;
								}
							InternalStorage.writeObject(savecontext, "dnasettings", tempsettings);
							InternalStorage.writeObject(savecontext, title, setting);
							}
							else{
							ArrayList<String> tempsettings = (ArrayList<String>)InternalStorage.readObject(savecontext, "dnasettings");
							tempsettings.add(title);
								InternalStorage.writeObject(savecontext, "dnasettings", tempsettings);
								InternalStorage.writeObject(savecontext, title, setting);
							}
						} catch (IOException e) {
							final AlertDialog.Builder alertbuilder = new AlertDialog.Builder(savecontext);
							alertbuilder.setMessage("We apologize for the inconvenience caused"+"\n\n"+e.toString()).setCancelable(false)
							.setPositiveButton("Ok",
							new DialogInterface.OnClickListener() {
								public void onClick(
										@SuppressWarnings("unused") final DialogInterface dialog,
										@SuppressWarnings("unused") final int id) {
									Intent i = new Intent(savecontext, HomeActivity.class);
									i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									savecontext.startActivity(i);									
								}
						});
						final AlertDialog alert = alertbuilder.create();
						alert.show();	
						return;
						} catch (ClassNotFoundException e) {
							final AlertDialog.Builder alertbuilder = new AlertDialog.Builder(savecontext);
							alertbuilder.setMessage("We apologize for the inconvenience caused"+"\n\n"+e.toString()).setCancelable(false)
							.setPositiveButton("Ok",
							new DialogInterface.OnClickListener() {
								public void onClick(
										@SuppressWarnings("unused") final DialogInterface dialog,
										@SuppressWarnings("unused") final int id) {
									Intent i = new Intent(savecontext, HomeActivity.class);
									i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									savecontext.startActivity(i);									
								}
						});
						final AlertDialog alert = alertbuilder.create();
						alert.show();	
						return;
						}
							
					}
					else{
						try {
							if(fileExistance(title)){
								Toast.makeText(savecontext, "Please enter another title.", Toast.LENGTH_SHORT).show();
								return;
							}
							listofsettings.add(title);
							// Here the freshly built local list is written under "dnasettings",
							// even though the variable is named listofsettings.
							InternalStorage.writeObject(savecontext, "dnasettings", listofsettings);
							InternalStorage.writeObject(savecontext, title, setting);
						} catch (IOException e) {
							final AlertDialog.Builder alertbuilder = new AlertDialog.Builder(savecontext);
							alertbuilder.setMessage("We apologize for the inconvenience caused"+"\n\n"+e.toString()).setCancelable(false)
							.setPositiveButton("Ok",
							new DialogInterface.OnClickListener() {
								public void onClick(
										@SuppressWarnings("unused") final DialogInterface dialog,
										@SuppressWarnings("unused") final int id) {
									Intent i = new Intent(savecontext, HomeActivity.class);
									i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									savecontext.startActivity(i);									
								}
						});
						final AlertDialog alert = alertbuilder.create();
						alert.show();
						return;
						}
						
					}
					
					
					Toast.makeText(savecontext, "Settings Saved", Toast.LENGTH_SHORT).show();
					SettingSaveDialog.this.dismiss();
				}
				
			}
			
		});
		
	}
	/**
	 * True when a file with exactly this name exists in the app's private files directory, as
	 * resolved by getFileStreamPath. Both the index names and the titles are checked here.
	 */
	public boolean fileExistance(String fname){
	    File file = savecontext.getFileStreamPath(fname);
	    return file.exists();
	}

}
