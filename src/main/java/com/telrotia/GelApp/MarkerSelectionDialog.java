package com.telrotia.GelApp;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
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

import com.telrotia.GelApp.Markers.MarkerGaborActivity;
import com.telrotia.GelApp.Markers.MarkerStandard;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/*
 * 
 * Dialog that lets the user pick the marker to use when starting an analysis
 * 
 */
public class MarkerSelectionDialog extends Dialog{
	Button btSelect,btCancel,btDelete,btEdit;
	RadioGroup rgMarkers;
	/**
	 * Last dialog shown. It is set in onCreate so the static deleteFile can close it, and it stays
	 * null until some instance has run onCreate.
	 */
	public static Dialog d;
	/**
	 * Shared by every instance and by the static deleteFile. Each new dialog replaces the context
	 * they all use.
	 */
	public static Context Markercontext;
	String analysistype;
	public MarkerSelectionDialog(Context context, String value) {
		super(context);
		Markercontext=context;
		analysistype = value;
	}
	/**
	 * Sets neither field. onCreate and fileExistance read Markercontext, so it must already hold a
	 * context from the other constructor.
	 */
	public MarkerSelectionDialog() {
		super(null);
	}
	@SuppressLint("ResourceType")
	protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.markerselectiondialog);
			WindowManager.LayoutParams lp = getWindow().getAttributes();  
			WindowManager wm = (WindowManager)Markercontext.getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			// Center the dialog vertically and make it as wide as the display.
			lp.gravity=Gravity.CENTER_VERTICAL;
			lp.width=display.getWidth();
			// Publish this instance so deleteFile can dismiss it later.
			d = this;

		
			
			//initialize radiogroup 
			rgMarkers=(RadioGroup)findViewById(R.id.rgMarkers);
			
			//array to hold the titles of all markers stored
			ArrayList<String> Markerslisttitles = new ArrayList<String>();
			//check if file exists and fill the radio group and array with all the titles of markers created
			if(fileExistance("listofstandards"))
			{
				// If the list cannot be read, the stack trace is printed and the group is left
				// without any buttons, not even the create-new entry.
				try {
					Markerslisttitles = (ArrayList<String>)  InternalStorage.readObject(Markercontext, "listofstandards");
					for(int i=0;i<Markerslisttitles.size();i++)
					{
						RadioButton rbstandard= new RadioButton(Markercontext);
						rbstandard.setText(Markerslisttitles.get(i));
						// Ids 0 to n-1 match positions in the stored list. They stay clear of the
						// create-new id only while fewer than 9999 titles are stored.
						rbstandard.setId(i);
						rgMarkers.addView(rbstandard);
					}
					RadioButton rbnewstandard= new RadioButton(Markercontext);
					rbnewstandard.setText("Create New Marker");
					
					// Fixed id for the create-new entry, the same one used in the else branch
					// below.
					rbnewstandard.setId(9999);
					rgMarkers.addView(rbnewstandard);
					
				} catch (IOException e) {
					e.printStackTrace();
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
			}
			//else create only the button for procceding marker creation 
			else
			{
				RadioButton rbnewstandard= new RadioButton(Markercontext);
				rbnewstandard.setText("Create New Marker");
				rbnewstandard.setId(9999);
				rgMarkers.addView(rbnewstandard);
			}
			
			//button to select a marker title and call fuction to process 
			btSelect = (Button)findViewById(R.id.btSelect);
			btSelect.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View view) {
	            	//get marker title only if there are buttons
	            	if(rgMarkers.getCheckedRadioButtonId()!=-1)
	            	{
		            	RadioButton selectedmarker = (RadioButton)findViewById(rgMarkers.getCheckedRadioButtonId());
		            	String Selectedmarkertitle = selectedmarker.getText().toString();
		            	try {
		            		//if selected title is different from create new then just go to the next step
		            		if(!Selectedmarkertitle.equals("Create New Marker"))
		            		{
		            			//read selecetd marker object and put it in homeactivity public marker standard for further access of this marker by its origin activities
		            			HomeActivity.ms = (MarkerStandard)  InternalStorage.readObject(Markercontext, Selectedmarkertitle);
		            			//if user is on protein analysis just step to the next activity of importing the gel 
			            		if(analysistype.equals("Protein Analysis"))
			            		{
			            			Intent intent = new Intent(Markercontext, CropImageActivity.class);
		    		  	            // The extra tells CropImageActivity which kind of analysis
		    		  	            // started it.
		    		  	            intent.putExtra("analysisorigin","Protein");
		    		  	            dismiss();
		    		  	            Markercontext.startActivity(intent);            			
			            		}
			            		//otherwise step to the next stage of importing a DNA gel image
			            		else
			            		{
			            			Intent intent = new Intent(Markercontext, CropImageActivity.class);
		    		  	            intent.putExtra("analysisorigin","DNA");
		    		  	            dismiss();
		    		  	            Markercontext.startActivity(intent);            			
			            		}
		            		}
		            		//else title is create new marker 
		            		else
		            		{
		            			//start marker gabor custom activity 
		            			Intent intent = new Intent(Markercontext, MarkerGaborActivity.class);
		            			intent.putExtra("markertype", analysistype.equals("Protein Analysis") ? "Protein" : "DNA");
	    		  	            dismiss();
	    		  	            Markercontext.startActivity(intent);            			
		            		}
						} catch (IOException e) {
							Toast.makeText(Markercontext, e.toString(), Toast.LENGTH_SHORT).show();
						} catch (ClassNotFoundException e) {
							Toast.makeText(Markercontext, e.toString(), Toast.LENGTH_SHORT).show();
						}

	            	}
	            }
	          });
			
			btCancel = (Button)findViewById(R.id.btCancel);
			btCancel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					MarkerSelectionDialog.this.dismiss();
				}
				});
			btDelete = (Button)findViewById(R.id.btDelete);
			btDelete.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View view) {
	            	// Deleting needs a checked title. The create-new entry is never offered for
	            	// deletion, and the removal itself is left to DeleteDialog.
	            	if(rgMarkers.getCheckedRadioButtonId()!=-1)
	            	{
	            	RadioButton selectedmarker = (RadioButton)findViewById(rgMarkers.getCheckedRadioButtonId());
	            	String Selectedmarkertitle = selectedmarker.getText().toString();
	            		if(!Selectedmarkertitle.equals("Create New Marker"))
	            		{
	            			DeleteDialog markerdialog = new DeleteDialog(Markercontext,"MarkerDialog",Selectedmarkertitle);
	            			markerdialog.show();
	            		}
	            	}
	            }
	          });
			btEdit = (Button)findViewById(R.id.btEdit);
			btEdit.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View view) {
	            	// Editing reopens a checked standard's picture and title in MarkerGaborActivity.
	            	// The title loses the " (Protein) " or " (DNA) " that MarkerSaveDialog appends
	            	// again, so saving replaces the standard.
	            	if(rgMarkers.getCheckedRadioButtonId()!=-1)
	            	{
	            	RadioButton selectedmarker = (RadioButton)findViewById(rgMarkers.getCheckedRadioButtonId());
	            	String Selectedmarkertitle = selectedmarker.getText().toString();
	            		if(!Selectedmarkertitle.equals("Create New Marker"))
	            		{
	            			try {
	            				MarkerStandard m = (MarkerStandard) InternalStorage.readObject(Markercontext, Selectedmarkertitle);
	            				Intent intent = new Intent(Markercontext, MarkerGaborActivity.class);
	            				intent.putExtra("markertype", Selectedmarkertitle.contains("(Protein)") ? "Protein" : "DNA");
	            				intent.putExtra("imgsrc", m.imgsrc);
	            				intent.putExtra("mstitle", Selectedmarkertitle.substring(0, Selectedmarkertitle.lastIndexOf(" (")));
	            				dismiss();
	            				Markercontext.startActivity(intent);
	            			} catch (IOException e) {
	            				Toast.makeText(Markercontext, e.toString(), Toast.LENGTH_SHORT).show();
	            			} catch (ClassNotFoundException e) {
	            				Toast.makeText(Markercontext, e.toString(), Toast.LENGTH_SHORT).show();
	            			}
	            		}
	            	}
	            }
	          });
	}
	
	/**
	 * Looks only in the app's private files directory returned by getFileStreamPath.
	 */
	public 	boolean fileExistance(String fileName){
	    File file = Markercontext.getFileStreamPath(fileName);
	    return file.exists();
	}

	//static function that is called from delete dialog to delete a standard/marker
	public static void deleteFile(String value)
	{
		//if value is different from create new marker
		if(!value.equals("Create New Marker"))
		{
			// Depends on Markercontext and d from the last dialog shown, so it must run only after
			// a dialog has been created.
			try {
				
				//read markers list stored
				ArrayList<String> listofstandards= (ArrayList<String>) InternalStorage.readObject(Markercontext, "listofstandards");
				//find the index of the deleted item in arraylist and remove based on index
				for(int q=0;q<listofstandards.size();q++)
				{
					if(listofstandards.get(q).equals(value))
					{
						listofstandards.remove(q);
					}
				}
				//read object of marker that will be deleted <ie having title found in arraylist>
				MarkerStandard m= (MarkerStandard) InternalStorage.readObject(Markercontext, value);
				//delete file <standard>, update markers list
				InternalStorage.deleteObject(Markercontext, value);
				InternalStorage.writeObject(Markercontext, "listofstandards", listofstandards);
				
			} catch (IOException e) {
				Toast.makeText(Markercontext, e.toString(), Toast.LENGTH_SHORT).show();
				return;
			} catch (ClassNotFoundException e) {
				Toast.makeText(Markercontext, e.toString(), Toast.LENGTH_SHORT).show();
				return;
			}
		}
		d.dismiss();
		Toast.makeText(Markercontext, "marker deleted", Toast.LENGTH_SHORT).show();
	}
	

	
	
}
