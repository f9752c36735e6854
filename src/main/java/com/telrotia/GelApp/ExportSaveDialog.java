package com.telrotia.GelApp;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Dialog that saves the given bitmap under the user-typed name in the Pictures/saved_images folder
 * of external storage.
 */
public class ExportSaveDialog extends Dialog {
	public Context savecontext;
	Button btSave;
	Button btCancel;
	EditText etSave;
	TextView tvSave;
	Bitmap toExport;

	public ExportSaveDialog(Context context, Bitmap bmp) {
		super(context);
		try {
			this.savecontext = context;
			this.toExport = bmp;
		} catch (Exception E) {

		}
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title feature has to be requested before setContentView; requesting it afterwards
		// throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.exportsavedialog);
		// Just to ensure that the width of the dialog covers the screen
		// horizontally
		WindowManager.LayoutParams params = getWindow().getAttributes();
		WindowManager wm = (WindowManager) savecontext.getSystemService(
				Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		params.gravity = Gravity.CENTER_VERTICAL;
		// params is the window's own attribute object, so this takes effect without calling
		// setAttributes.
		params.width = display.getWidth();
		btSave = (Button) findViewById(R.id.btSave);
		btCancel = (Button) findViewById(R.id.btCancel);
		etSave = (EditText) findViewById(R.id.etSave);
		// set a dummy filename to the edit text in the dialog
		etSave.setText("Picture 1");
		// Puts the cursor after the default name so typing appends, e.g. "Picture 1" gives
		// position 9.
		int pos = etSave.getText().length();
		etSave.setSelection(pos, pos);
		tvSave = (TextView) findViewById(R.id.tvSave);
		tvSave.setText("Save picture as:");
		btSave.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String filename = etSave.getText().toString();
				// Both outcomes dismiss the dialog; only the toast text differs.
				if (storeImage(toExport, filename)) {
					// if the image is successfully saved by path given earlier
					// and file name provided then the toast create below will
					// appear.
					Toast toast = Toast.makeText(savecontext,
							"Image saved successfully", Toast.LENGTH_SHORT);
					toast.show();
					dismiss();
				} else {
					// if the image fail to save successfully by path given
					// earlier and file name provided then the toast create below
					// will appear.
					Toast toast = Toast.makeText(savecontext,
							"Error saving image", Toast.LENGTH_SHORT);
					toast.show();
					dismiss();
				}
			}
		});

		btCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	// store the image by specified file path given and file name specified.
	private boolean storeImage(Bitmap image, String saveName) {
		String extStorageDirectory = Environment.getExternalStorageDirectory()
				.toString();
		File file = new File(extStorageDirectory + "/Pictures/saved_images");
		Log.d("tag1", file.toString());
		file.mkdirs();
		// ".png" is always appended, so the user types the name without an extension.
		String filename = saveName + ".png";
		File imgfile = new File(file, filename);
		// A file with the same name is deleted first, so saving replaces it without asking.
		if (imgfile.exists()) {
			imgfile.delete();
		}

		// Any exception while opening or writing the file returns false, and the caller shows the
		// error toast; the stream is closed either way.
		try (FileOutputStream outputStream = new FileOutputStream(imgfile)) {
			image.compress(Bitmap.CompressFormat.PNG, 90, outputStream);
			outputStream.flush();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
}
