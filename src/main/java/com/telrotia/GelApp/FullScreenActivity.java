/*
 * Runs the gel-editing screen: it reads the analysis type and any earlier band lists from the
 * launching intent, shows an instruction dialog unless the user opted out, then swaps its layout
 * for a zoomable TouchImageView drawn over RotationActivity's colour bitmap. Three menu toggles
 * put that view into one of three mutually exclusive modes, for adding sample fragments, erasing,
 * or adding marker bands. On confirm it calls the view's confirmation(), checks the static
 * componentlist and markerlist against the loaded marker standard, sorts markers by top edge and
 * hands both lists to CompareActivity for protein gels or DNAValueActivity for DNA gels.
 */
package com.telrotia.GelApp;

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
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.telrotia.GelApp.DNA.DNAValueActivity;
import com.telrotia.GelApp.Markers.ConnectedComponent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class FullScreenActivity extends Activity {
	/**
	 * Stays empty when the intent has no analysisorigin extra; only the exact value "DNA" selects
	 * the DNA paths, here and on confirm.
	 */
	String analysisorigin="";
	public  TouchImageView imgView;
	public Menu menu;
	/**
	 * Each flag is mirrored into imgView through its setter, and the menu handler keeps at most
	 * one of the three true at a time.
	 */
	boolean editmode=false;
	boolean erasemode=false;
	boolean markersmode=false;
	public ArrayList<float[]> circlelist = new ArrayList<float[]>();
	/**
	 * These fields are static, so their values outlive this activity instance and can be reached
	 * through the class name; the lists keep their previous contents unless the intent supplies
	 * new ones.
	 */
	public static Bitmap originalBmp;
	public static Bitmap activeBmp;
	public static ArrayList<ConnectedComponent> componentlist = new ArrayList<ConnectedComponent>();
	public static ArrayList<ConnectedComponent> markerlist = new ArrayList<ConnectedComponent>();
	public static Bitmap takenBmp;
	public static String origin;
	String doNotShow="Show";
	
	protected void onCreate(Bundle savedInstanceState) {
		 
		 super.onCreate(savedInstanceState);
		 // This layout is on screen only until setContentView(imgView) at the end of onCreate
		 // replaces it; the instruction dialog is a separate window and stays up.
		 setContentView(R.layout.fullscreenactivity);
		 
		// check for analysisorigin; if present get it, else empty.
		if (getIntent().hasExtra("analysisorigin")) {
			analysisorigin = getIntent().getStringExtra("analysisorigin");

		}
		 Log.d("tag1",analysisorigin);
		//create our dialog box here
		 if(analysisorigin.equals("DNA")){
			  Dialog instructiondialog = new Dialog(FullScreenActivity.this);
			  instructiondialog.setContentView(R.layout.instructiondialog);
			  instructiondialog.setTitle("Attention");
			  instructiondialog.setCancelable(true);
			  TextView tvInstructions = (TextView) instructiondialog.findViewById(R.id.tvInstructions);
			  ImageView viewinstruction=(ImageView) instructiondialog.findViewById(R.id.ivInstructions);
			  final CheckBox donotshowbox = (CheckBox) instructiondialog.findViewById(R.id.donotshow);
			  final Button btOk=(Button) instructiondialog.findViewById(R.id.btOk);
			  // The stored value decides whether the dialog appears: a missing key (read as
			  // "nothing") and "Show" both show it, while "DoNotShow" skips it on later visits.
			  final SharedPreferences donotshowinstructions = getSharedPreferences("instructions",Context.MODE_PRIVATE);
			  String doNotShow = donotshowinstructions.getString("dnaeditinginstructions", "nothing");
			  if(doNotShow.equals("nothing")){doNotShow = "Show";}	
			  if(doNotShow.equals("Show")){//if doNotShow equals to Show 
			  tvInstructions.setText("Please note: Edit functions are on the top. \n\nTo add marker fragments, please click on 'Add Marker Bands'"+
			  "to draw a yellow box around the marker bands.\n\n"+
			  "To add sample fragments, please click on 'Add Fragments' to draw a red box around the sample bands.\n\n"+
			  "When you have completed the above activities, please click 'Stop'. To erase auto-detected bands, please click 'Erase' button before clicking or to draw a box around the unwanted band(s).\n\n"+
			  "When you have completed the above, please click on '...' and 'Save changes' to proceed. \n\n Note:Please draw at least 3 marker bands on the gel image to allow the comparison of fragments");
			  // The cast assumes the drawable resource is a BitmapDrawable; any other drawable
			  // type throws ClassCastException here.
			  viewinstruction.setImageBitmap(((BitmapDrawable)getResources().getDrawable(R.drawable.markeredit_instruction)).getBitmap());//setting image of dialog box	
			  instructiondialog.show();
			  
			  btOk.setOnClickListener(new View.OnClickListener() {

				    @Override
				    public void onClick(View arg0) {
				     // Each OK press overwrites the stored value, so the last choice wins;
				     // commit() writes it before the dialog is dismissed.
				     if(donotshowbox.isChecked()){//checked, it will save do not show the dialog again in the preferences
				      SharedPreferences.Editor editor = donotshowinstructions.edit();
				      editor.putString("dnaeditinginstructions", "DoNotShow");
				      editor.commit();
				     }
				     else{
				      SharedPreferences.Editor editor = donotshowinstructions.edit();
				      editor.putString("dnaeditinginstructions", "Show");
				      editor.commit();
				     }		     		     	
				     instructiondialog.dismiss();

				    }

				   });
			  }

		 }
		 else{
			 // normal set up for protein gel image edit
			 Dialog instructiondialog = new Dialog(FullScreenActivity.this);
			  instructiondialog.setContentView(R.layout.instructiondialog);
			  instructiondialog.setTitle("Attention");
			  instructiondialog.setCancelable(true);
			  TextView tvInstructions = (TextView) instructiondialog.findViewById(R.id.tvInstructions);
			  ImageView viewinstruction=(ImageView) instructiondialog.findViewById(R.id.ivInstructions);
			  final CheckBox donotshowbox = (CheckBox) instructiondialog.findViewById(R.id.donotshow);
			  final Button btOk=(Button) instructiondialog.findViewById(R.id.btOk);
			  final SharedPreferences donotshowinstructions = getSharedPreferences("instructions",Context.MODE_PRIVATE);
			  // Same dialog as the DNA branch but read and written under the editinginstructions
			  // key, so the protein and DNA opt-outs are remembered separately.
			  String doNotShow = donotshowinstructions.getString("editinginstructions", "nothing");
			  if(doNotShow.equals("nothing")){doNotShow = "Show";}	
			  if(doNotShow.equals("Show")){//if doNotShow equals to Show 
				  tvInstructions.setText("Please note: Edit functions are on the top. \n\nTo add marker fragments, please click on 'Add Marker Bands'"+
						  " to draw a yellow box around the marker bands.\n\n"+
						  "To add sample fragments, please click on 'Add Fragments' to draw a red box around the sample bands.\n\n"+
						  "When you have completed the above activities, please click 'Stop'. To erase auto-detected bands, please click 'Erase' button before clicking or to draw a box around the unwanted band(s).\n\n"+
						  "When you have completed the above, please click on '...' and 'Save changes' to proceed. ");
				  viewinstruction.setImageBitmap(((BitmapDrawable)getResources().getDrawable(R.drawable.editing_instruction)).getBitmap());	
				  instructiondialog.show();

				  btOk.setOnClickListener(new View.OnClickListener() {

					    @Override
					    public void onClick(View arg0) {
					     if(donotshowbox.isChecked()){//checked, it will save do not show the dialog again in the preferences
					      SharedPreferences.Editor editor = donotshowinstructions.edit();
					      editor.putString("editinginstructions", "DoNotShow");
					      editor.commit();
					     }
					     else{
					      SharedPreferences.Editor editor = donotshowinstructions.edit();
					      editor.putString("editinginstructions", "Show");
					      editor.commit();
					     }		     		     	
					     instructiondialog.dismiss();
	
					    }
	
					   });
			  }
		 }
		 
		
		// Intent extras replace the static lists only when present; without them the lists from an
		// earlier run are kept. The unchecked cast relies on the sender having put an ArrayList of
		// ConnectedComponent.
		if(getIntent().hasExtra("componentlist")){
			componentlist = (ArrayList<ConnectedComponent>) getIntent().getSerializableExtra("componentlist");
		}
		if(getIntent().hasExtra("markerlist")){
			markerlist = (ArrayList<ConnectedComponent>) getIntent().getSerializableExtra("markerlist");
		}
		if(getIntent().hasExtra("origin")){
			origin = getIntent().getStringExtra("origin");
		}
		
		// The base image is RotationActivity's static colorBmp, so that field must be set before
		// this screen starts; activeBmp is passed as the static field currently holds it.
		originalBmp=RotationActivity.colorBmp;
		imgView=new TouchImageView(FullScreenActivity.this,originalBmp,activeBmp);
		imgView.setMaxZoom(8f);
		// From here only the touch view is shown; the views inflated from fullscreenactivity are
		// no longer on screen.
		setContentView(imgView);
		 
	 }

	/**
	 * The menu is kept so the handler below can retitle the other two toggles by id.
	 */
	public boolean onCreateOptionsMenu(Menu menu){
		this.menu=menu;
		MenuInflater inflater=getMenuInflater();
		inflater.inflate(R.menu.editmenu, menu);
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch(item.getItemId()){
		
		// Turning a mode on forces the other two off and resets their titles, so the view never
		// has two active modes; turning it off leaves the others alone. Example: with markers on,
		// pressing Add Fragments sets editmode true, markersmode false, and the markers item reads
		// 'Add Marker Bands' again.
		case R.id.btEdit:
			if(!editmode){
			    editmode=true;
				item.setTitle("Stop");
				imgView.setEditMode(editmode);
				
				menu.findItem(R.id.btErase).setTitle("Erase");
				erasemode=false;
				imgView.setEraseMode(erasemode);
                
				menu.findItem(R.id.btMarkers).setTitle("Add \nMarker Bands");
				 markersmode =false;
				imgView.setMarkersmode(markersmode);
			    
			}
			else
			{
				item.setTitle("Add \nFragments");
				editmode=false;
				imgView.setEditMode(editmode);
			}
			break;
		// Same toggle pattern as btEdit, with erase as the active mode.
		case R.id.btErase:
			if(!erasemode){
				erasemode=true;
				item.setTitle("Stop");
				imgView.setEraseMode(erasemode);
				
				menu.findItem(R.id.btEdit).setTitle("Add \nFragments");
				editmode=false;
				imgView.setEditMode(editmode);
				
				menu.findItem(R.id.btMarkers).setTitle("Add \nMarker Bands");
				markersmode=false;
				imgView.setMarkersmode(markersmode);
				
				//erase mode is on
			}
			else
			{
				item.setTitle("Erase");
				erasemode=false;
				imgView.setEraseMode(erasemode);
				
			}
			break;
		// Same toggle pattern again, with marker drawing as the active mode.
		case R.id.btMarkers:
			if(!markersmode){
				markersmode=true;
				item.setTitle("Stop");
				imgView.setMarkersmode(markersmode);
				
				menu.findItem(R.id.btEdit).setTitle("Add \nFragments");
				editmode=false;
				imgView.setEditMode(editmode);
				
				menu.findItem(R.id.btErase).setTitle("Erase");
				erasemode=false;
				imgView.setEraseMode(erasemode);
			}
			else
			{
				item.setTitle("Add \nMarker Bands");
				markersmode=false;
				imgView.setMarkersmode(markersmode);
				
			}
			break;
		// Closes the editor without passing any lists on.
		case R.id.btCancel:
			finish();
			break;
		case R.id.btConfirm:
			// Only "DNA" takes the DNA branch; no type at all is protein, as in onCreate.
			if(!analysisorigin.equals("DNA")){
			// confirmation() runs before any check, and a Throwable from it or from the checks
			// below ends in the error dialog rather than crashing.
			try
			{
				imgView.confirmation();
				Intent intent = new Intent(FullScreenActivity.this,CompareActivity.class);
				// Protein path: markers may number up to the loaded standard's count but not zero,
				// while sample fragments are optional. With a 10-band standard, 3 drawn markers
				// proceed, 11 give the count toast and 0 give 'Please include marker bands.'.
				if(markerlist.size()<=HomeActivity.ms.getmarkers().size()){
					if(componentlist.size()!=0){
						intent.putExtra("componentlist", componentlist);
					}
					
					// Once markers exist componentlist is put again unconditionally, so
					// CompareActivity receives it even when it is empty.
					if(markerlist.size()!=0){
						intent.putExtra("markerlist", markerlist);
						intent.putExtra("componentlist", componentlist);
						// Sort the marker in ascending order using y-axis
						Collections.sort(markerlist, new Comparator<ConnectedComponent>() {
							// Subtracting tops orders markers by top edge, smallest first: tops
							// 40, 12, 25 become 12, 25, 40. The sort is in place, so the static
							// markerlist stays in that order afterwards.
							public int compare(ConnectedComponent cc1, ConnectedComponent cc2) {
								// Sort in ascending order
								return cc1.top - cc2.top;
							}
						});
						//finish here by passing marker list
						intent.putExtra("markerlist", markerlist);
						intent.putExtra("analysisorigin", analysisorigin);
						intent.putExtra("origin", origin);
						// finish() only marks this activity to close; startActivity still runs,
						// and CLEAR_TOP closes any activities above an existing CompareActivity in
						// the task.
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						finish();
						startActivity(intent);
					}else{
						Toast.makeText(FullScreenActivity.this, 
						 "Please include marker bands.", Toast.LENGTH_SHORT).show();
					}
				}
				else{
					 Toast.makeText(FullScreenActivity.this, 
							 "Please ensure that the number of marker bands correspond to the loaded marker standard.", 
							 Toast.LENGTH_SHORT).show();
				}
			 
			}
			catch (final Throwable e)
			 {
				// The dialog cannot be cancelled, so Ok is the only way out; it opens HomeActivity
				// with CLEAR_TOP.
				final AlertDialog.Builder builder = new AlertDialog.Builder(FullScreenActivity.this);
					 builder.setTitle("Error:");
					 builder.setMessage("We apologize for the inconvenience caused\n\n"+e.toString())
					 			.setCancelable(false)
					 			.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						         
						           public void onClick(DialogInterface dialog, int id)
						           {
						           //go back to homepage
						        	   Intent intent = new Intent(FullScreenActivity.this,HomeActivity.class);
										// Clears History of Activity
						        	   intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						        	   startActivity(intent);
								   }
								});
					 final AlertDialog alert      = builder.create();
					 alert.show();
			 }
			}
			else{
				try
				{
					imgView.confirmation();
					Intent intent = new Intent(FullScreenActivity.this,DNAValueActivity.class);
					// DNA path is stricter than the protein one: at least one marker and no more
					// than the standard's count, plus at least one sample fragment. With a 5-band
					// standard, 0 or 6 markers give the count toast, and 3 markers with no
					// fragments give 'No fragments to calculate'.
					if(markerlist.size()<=HomeActivity.ms.getmarkers().size()&&markerlist.size()>0){
						if(componentlist.size()!=0){
							intent.putExtra("componentlist", componentlist);
							// Sort the marker in ascending order using y-axis
							Collections.sort(markerlist, new Comparator<ConnectedComponent>() {
								public int compare(ConnectedComponent cc1, ConnectedComponent cc2) {
									// Sort in ascending order
									return cc1.top - cc2.top;
								}
							});
							//finish here by passing marker list
							intent.putExtra("markerlist", markerlist);
							intent.putExtra("analysisorigin", analysisorigin);
							intent.putExtra("origin", origin);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							finish();
							startActivity(intent);
						}else{
							Toast.makeText(FullScreenActivity.this, 
							 "No fragments to calculate", Toast.LENGTH_SHORT).show();
						}
					}else{
						 Toast.makeText(FullScreenActivity.this, 
								 "Please ensure that the number of marker bands correspond to the loaded marker standard.", 
								 Toast.LENGTH_SHORT).show();
					}
				 
				}
				catch (final Throwable e)
				 {
					// Same error handling as the protein branch, returning to HomeActivity on Ok.
					final AlertDialog.Builder builder = new AlertDialog.Builder(FullScreenActivity.this);
						 builder.setTitle("Error:");
						 builder.setMessage("We apologize for the inconvenience caused\n\n"+e.toString())
						 			.setCancelable(false)
						 			.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
							         
							           public void onClick(DialogInterface dialog, int id)
							           {
							           //go back to homepage
							        	   Intent intent = new Intent(FullScreenActivity.this,HomeActivity.class);
											// Clears History of Activity
							        	   intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							        	   startActivity(intent);
									   }
									});
						 final AlertDialog alert      = builder.create();
						 alert.show();
				 }
			}
			break;	
		}
		return true;
		
	}
	/**
	 * Back only closes the editor; nothing is passed on and the static fields are not cleared.
	 */
	public void onBackPressed() {
		  finish();
	  }
}
