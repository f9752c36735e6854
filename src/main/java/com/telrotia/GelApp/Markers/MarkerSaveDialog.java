/*
 * Asks for a name and saves a marker standard. On Save the typed name gets " (Protein) " or "
 * (DNA) " appended, and a MarkerStandard is built from the marker list in MarkerValueActivity. The
 * colour bitmap is written to a hidden folder on external storage, and the standard is serialised
 * to internal storage under its title. A "listofstandards" object holds every saved title for
 * later lookup. After a successful save it returns to HomeActivity with CLEAR_TOP; any exception
 * is shown as a toast and the dialog stays open.
 */
package com.telrotia.GelApp.Markers;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.telrotia.GelApp.HomeActivity;
import com.telrotia.GelApp.InternalStorage;
import com.telrotia.GelApp.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class MarkerSaveDialog extends Dialog {
	Button btSave, btCancel;
	EditText etSave;
	/**
	 * Set only by the one-argument constructor; onCreate and the save path use it for the display,
	 * file lookups, storage and starting HomeActivity.
	 */
	public Context savecontext;

	public MarkerSaveDialog(Context context) {
		super(context);
		savecontext = context;
	}

	public MarkerSaveDialog() {
		super(null);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.markersavedialog);

		WindowManager.LayoutParams lp = getWindow().getAttributes();
		Display display = ((WindowManager) savecontext
				.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		lp.gravity = Gravity.CENTER_VERTICAL;
		// The dialog is stretched to the full display width and centred vertically.
		lp.width = display.getWidth();

		btSave = (Button) findViewById(R.id.btSave);
		btCancel = (Button) findViewById(R.id.btCancel);
		etSave = (EditText) findViewById(R.id.etSave);
		String filetitle = MarkerGaborActivity.filetitle;
		
			// With no title from MarkerGaborActivity the field is prefilled with "marker 1";
			// filetitle must not be null.
			if (filetitle.equals("")) {
				filetitle = "marker 1";
				etSave.setText(filetitle);
			} else {
				etSave.setText(MarkerGaborActivity.filetitle);
			}
		
		btSave.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				 String textup = etSave.getText().toString();
				 String text = "";
				 // Example: "ladder" with markertype "Protein" becomes "ladder (Protein) ",
				 // trailing space included, and that exact string is both the storage key and the
				 // image file name; any other type gets " (DNA) ".
				 if (MarkerGaborActivity.markertype.equals("Protein")) {
					 text = textup + " (Protein) ";
				 } else {
					 text = textup + " (DNA) ";
				 }
				MarkerStandard standard = new MarkerStandard();
				standard.title = text;
				standard.imgsrc = MarkerGaborActivity.filepath;
				standard.markerslist = MarkerValueActivity.markersconnectedlist;
				ArrayList<String> arrayList= new ArrayList<String>();
                try {
				// storeImage reports its own write errors by toast and still returns the file path
				// it aimed for.
				standard.imgsrc = storeImage(MarkerGaborActivity.colorBmp, text);
				if (fileExistance("listofstandards")) {
					try {
						arrayList =(ArrayList<String>) InternalStorage.readObject(savecontext, "listofstandards");
						// Re-saving an existing title overwrites the standard but does not add the
						// title to the index again, so each title is listed once.
						if (fileExistance(text)) {
							InternalStorage.writeObject(savecontext, text, standard);
							InternalStorage.writeObject(savecontext, "listofstandards", arrayList);
						} else {
							arrayList.add(text);
							InternalStorage.writeObject(savecontext, text, standard);
							InternalStorage.writeObject(savecontext, "listofstandards", arrayList);
						}
					} catch (IOException e) {
						// Rethrown to the outer catch, which shows the toast and skips the jump to
						// HomeActivity.
						throw e;
					} catch (ClassNotFoundException e) {
						throw e;
					}
					
				} else {
					// On the first save the index is created holding just this title, and it is
					// written before the standard itself.
					arrayList.add(text);
					try {
						InternalStorage.writeObject(savecontext, "listofstandards", arrayList);
						InternalStorage.writeObject(savecontext, text, standard);
					} catch (IOException e) {
						throw e;
					}
				}
				// Reached only when every write above succeeded.
				Intent backtohome = new Intent(savecontext, HomeActivity.class);
				backtohome.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				savecontext.startActivity(backtohome);
                } catch (Exception e) {
					// Nothing or only part was stored: the dialog stays open and says why.
					Toast.makeText(savecontext, e.toString(), Toast.LENGTH_SHORT).show();
                }
			}
		});

		btCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});

	}
	
	/**
	 * Checks the app's private files directory through getFileStreamPath.
	 */
	public boolean fileExistance(String fname){
	    File file = savecontext.getFileStreamPath(fname);
	    return file.exists();
	}
	
	private String storeImage(Bitmap imageData, String filename) {
		String returnval="";
		// get path to external storage (SD card)
		String iconsStoragePath = Environment.getExternalStorageDirectory()
				.toString();
		// The leading dot makes the folder hidden; mkdirs does nothing if it already exists.
		File sdIconStorageDir = new File(iconsStoragePath + "/.saved_markers");
		// create storage directories, if they don't exist
		sdIconStorageDir.mkdirs();
		File nmname = new File(sdIconStorageDir, "nmname");
		if (nmname.exists())
			nmname.delete();
		try {
			FileOutputStream out = new FileOutputStream(nmname);

			out.flush();
			out.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
		String imagefilename = filename+".png";
		File theFile = new File(sdIconStorageDir, imagefilename);
		// A standard saved again under the same title replaces its earlier image.
		if (theFile.exists()) //file exists, so first delete
			theFile.delete();

		try {
			returnval = theFile.toString();
			FileOutputStream out = new FileOutputStream(theFile);

			// Written at quality 90; the stream is closed only if compress returns normally.
			imageData.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.flush();
			out.close();

		} catch (Exception e) {
			Toast.makeText(savecontext, e.toString(), Toast.LENGTH_SHORT).show();
		}
		return returnval;
	}

	
}
