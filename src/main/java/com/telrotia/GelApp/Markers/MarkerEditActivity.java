/*
 * Shows the colour bitmap from MarkerGaborActivity in a zoomable MarkerTouchImageView, where the
 * menu switches between drawing and erasing marker rectangles. The static markerlist and colorlist
 * are shared across instances and are sent to MarkerValueActivity when the user confirms. Cancel
 * sends the original image back to MarkerSegmentActivity as PNG bytes. Turning edit or erase mode
 * on turns the other off and resets that item's menu title, so at most one mode is active. A
 * first-run instruction dialog is shown unless the user has opted out.
 */
package com.telrotia.GelApp.Markers;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.telrotia.GelApp.R;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

public class MarkerEditActivity extends Activity {

	public Bitmap originalBmp;
	public static Bitmap activeBmp;
	public Bitmap colorBmp;
	public Menu menu;
	/**
	 * Being static, this list outlives the activity, so a list from an earlier run stays in place
	 * unless the launching Intent carries a "markerlist" extra.
	 */
	public static ArrayList<ConnectedComponent> markerlist = new ArrayList<ConnectedComponent>();
	public static ArrayList<int[]> colorlist = new ArrayList<int[]>();
	public static Bitmap takenBmp;

	public MarkerTouchImageView imgView;
	/**
	 * Kept in step with the view through setEditMode and setEraseMode; onOptionsItemSelected never
	 * leaves both true.
	 */
	boolean editmode = false;
	boolean erasemode = false;
	boolean valuemode = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.markereditactivity);
		final Dialog instructiondialog = new Dialog(this);
		instructiondialog.setContentView(R.layout.instructiondialog);
		instructiondialog.setTitle("Attention");
		instructiondialog.setCancelable(true);
		final TextView tvInstructions = (TextView) instructiondialog
				.findViewById(R.id.tvInstructions);
		final ImageView ivInstructions = (ImageView) instructiondialog
				.findViewById(R.id.ivInstructions);
		final CheckBox donotshowbox = (CheckBox) instructiondialog
				.findViewById(R.id.donotshow);
		final Button ok = (Button) instructiondialog.findViewById(R.id.btOk);

		final SharedPreferences donotshowinstructions = getSharedPreferences(
				"instructions", Context.MODE_PRIVATE);

		// "nothing" means the key was never written, so a first launch shows the dialog; only the
		// stored value "Show" shows it, so after "DoNotShow" it stays hidden.
		String doShow = donotshowinstructions.getString(
				"markereditinginstructions", "nothing");
		if (doShow.equals("nothing")) {
			doShow = "Show";
		}
		if (doShow.equals("Show")) {
			tvInstructions
					.setText("Access the editing functions by clicking on the menu button. To draw a marker, point on the top left corner of the marker/fragment and drag towards its bottom right \n\nTo erase, you can click within the rectangle to remove it, to resume panning across the image, remember to stop your current action before doing so through the menu."
							+ "When the desired fragments are detected, click on save changes to proceed to the next step. ");
			ivInstructions.setImageBitmap(((BitmapDrawable) getResources()
					.getDrawable(R.drawable.standardediting_instructions))
					.getBitmap());
			instructiondialog.show();
			// Each OK press rewrites the preference, so leaving the box unchecked stores "Show"
			// again and the dialog returns on the next launch.
			ok.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (donotshowbox.isChecked()) {
						SharedPreferences.Editor editor = donotshowinstructions
								.edit();
						editor.putString("markereditinginstructions",
								"DoNotShow");
						editor.commit();
					} else {
						SharedPreferences.Editor editor = donotshowinstructions
								.edit();
						editor.putString("markereditinginstructions", "Show");
						editor.commit();
					}
					instructiondialog.dismiss();
				}
			});

		}
		if (getIntent().hasExtra("markerlist")) {
			markerlist = (ArrayList<ConnectedComponent>) getIntent()
					.getSerializableExtra("markerlist");
		}
		// The "BMP" extra must hold encoded image bytes, because its length is read directly; this
		// decoded bitmap is used only when the user cancels.
		byte[] byteArray = getIntent().getByteArrayExtra("BMP");
		originalBmp = BitmapFactory
				.decodeByteArray(byteArray, 0, byteArray.length);
		// The view shows the colour bitmap held statically by MarkerGaborActivity, not the image
		// decoded from the Intent.
		colorBmp = MarkerGaborActivity.colorBmp;
		
		imgView = new MarkerTouchImageView(this, colorBmp);
		imgView.setMaxZoom(4f);

		// This replaces the layout set at the top of onCreate, so the touch view fills the screen;
		// the instruction dialog is a separate window and is not affected.
		setContentView(imgView);

	}

	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu is kept so each mode handler can retitle the other mode's item through
		// findItem.
		this.menu = menu;
		getMenuInflater().inflate(R.menu.markereditmenu, menu);

		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);

		switch (item.getItemId()) {

		case R.id.btConfirm:

			imgView.confirmation();
			Intent i = new Intent(getApplicationContext(),
					MarkerValueActivity.class);
			// Empty lists are left out of the Intent, so the next activity sees no extra rather
			// than an empty list.
			if (markerlist.size() != 0) {
				i.putExtra("markerlist", markerlist);
			}
			if (colorlist.size() != 0) {
				i.putExtra("colorlist", colorlist);
			}
			startActivity(i);
			break;
		case R.id.btCancel:
			Intent intent = new Intent(this, MarkerSegmentActivity.class);
			intent.putExtra("BMP", compressImage(originalBmp));
			// activeBmp is static, so other screens can read the restored original after this
			// screen hands it back.
			activeBmp = originalBmp;
			startActivity(intent);
			break;
		case R.id.btEdit:
			// Turning edit on also forces erase off in both the flag and the view, and resets the
			// Erase item's title to "erase".
			if (!editmode) {
				editmode = true;
				item.setTitle("Stop");
				imgView.setEditMode(editmode);
				menu.findItem(R.id.btErase).setTitle("erase");
				erasemode = false;
				imgView.setEraseMode(erasemode);

			} else {
				item.setTitle("edit markers");
				editmode = false;
				imgView.setEditMode(editmode);
			}

			break;
		case R.id.btErase:
			// Mirror of the edit case: erase on forces edit off and resets the Edit item's title.
			if (!erasemode) {
				erasemode = true;
				item.setTitle("Stop");
				imgView.setEraseMode(erasemode);
				menu.findItem(R.id.btEdit).setTitle("edit markers");
				editmode = false;
				imgView.setEditMode(editmode);
			} else {
				item.setTitle("erase");
				erasemode = false;
				imgView.setEraseMode(erasemode);
			}
			break;
		}
		return true;
	}
	public byte[] compressImage(Bitmap bitmap) {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// PNG is lossless, so the quality argument 0 is ignored and the image goes back unchanged
		// in pixel terms.
		bitmap.compress(Bitmap.CompressFormat.PNG, 0, stream);
		return stream.toByteArray();
	}

}
