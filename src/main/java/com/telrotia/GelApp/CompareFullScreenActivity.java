/*
 * Shows the color bitmap in a zoomable touch view for checking and editing marker values. On first
 * use it shows an instruction dialog, which a stored preference can switch off. The marker
 * rectangles and values arrive as intent extras and are kept in static lists, and the edit dialog
 * changes the values in place. The Confirm menu item hands the values back to CompareActivity,
 * while Cancel closes the screen and leaves them unchanged.
 */
package com.telrotia.GelApp;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.telrotia.GelApp.Markers.ConnectedComponent;

import java.util.ArrayList;

public class CompareFullScreenActivity extends Activity {

	
	public Bitmap originalBmp;
	public CompareTouchImageView imgView;
	public Menu menu;
	public static ArrayList<ConnectedComponent> markerlist = new ArrayList<ConnectedComponent>();
	public static ArrayList<Integer> markervalues = new ArrayList<Integer>();
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.comparefullscreenactivity);		
		
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.instructiondialog);
		dialog.setTitle("Attention");
		dialog.setCancelable(true);
		TextView tvInstructions = (TextView) dialog.findViewById(R.id.tvInstructions);
		ImageView ivInstructions = (ImageView) dialog.findViewById(R.id.ivInstructions);
		final CheckBox donotshowbox = (CheckBox) dialog.findViewById(R.id.donotshow);
		Button btOk = (Button) dialog.findViewById(R.id.btOk);
		//Call dialog if necessary
		//Checking preferences first
		
		final SharedPreferences donotshowinstructions = getSharedPreferences("instructions", Context.MODE_PRIVATE);
		// A missing key reads as "nothing" and is treated as "Show", so the dialog appears until
		// the user saves "DoNotShow".
		String show = donotshowinstructions.getString("compareinstruction", "nothing");
		
		if(show.equals("nothing")){
			show = "Show";
		}
		
		if (show.equals("Show")) {
			tvInstructions.setText("Click on any red rectangles, a dialog would appear and enter the correct value for that particular marker (if necessary). When you are done, click the menu button and save changes");
			
			Bitmap instructionbitmap = ((BitmapDrawable)getResources().getDrawable(R.drawable.valueedit_instruction)).getBitmap();
			ivInstructions.setImageBitmap(instructionbitmap);
			
			dialog.show();
			btOk.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The checkbox picks which value is stored. commit writes it synchronously
					// before the dialog closes.
					if(donotshowbox.isChecked()){
						SharedPreferences.Editor editor = donotshowinstructions.edit();
						editor.putString("compareinstruction", "DoNotShow");
						editor.commit();
					} else {
						SharedPreferences.Editor editor = donotshowinstructions.edit();
						editor.putString("compareinstruction", "Show");
						editor.commit();
					}
					dialog.dismiss();
				}
			});
		}
		
		// Extras are optional; without them the static lists keep whatever an earlier visit left.
		if(getIntent().hasExtra("markerlist")){
			markerlist = (ArrayList<ConnectedComponent>)getIntent().getSerializableExtra("markerlist");
		}
		
		if(getIntent().hasExtra("markervalues")){
			markervalues = (ArrayList<Integer>)getIntent().getSerializableExtra("markervalues");
		}
		
		originalBmp = RotationActivity.colorBmp;
		
		imgView = new CompareTouchImageView(this, originalBmp);
		imgView.setMaxZoom(8f);
		
		// Replaces the layout set at the top with the touch view; the instruction dialog stays up
		// in its own window.
		setContentView(imgView);
		
}
	
	public boolean onCreateOptionsMenu(Menu menu) {
		this.menu = menu;

		//Inflate the menu, this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.valuemenu, menu);
		return true;
	}
	    
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		
		switch(item.getItemId()){
		//respond to menu item selection
		case R.id.btCancel:
	        finish();
			break;
		case R.id.btConfirm:
			// CompareActivity's static list now points to this list, so its next Compare press
			// labels the bands with the edited values instead of searching again.
			CompareActivity.markervalues = CompareFullScreenActivity.markervalues;
			finish();
			break;
		default:
			break;
		}
		// Always reports the selection as handled, including for unknown items.
		return true;
	}
	
}
