/*
 * Labels the detected marker bands on a gel image with the values of a loaded marker standard.
 * onCreate takes the component and marker rectangles from the intent, outlines them on the color
 * bitmap, and wires up the buttons. Compare slides the standard along the detected markers and
 * scores each offset by the hue distance between the standard's colors and the image pixel at each
 * marker's center. It then writes the best-fitting values onto the image. The static markervalues
 * list holds those values: Next and the image tap fill it from the standard while it is empty, and
 * the full-screen editor can replace it before later Compare and Next presses read it.
 */
package com.telrotia.GelApp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.telrotia.GelApp.Markers.ConnectedComponent;
import com.telrotia.GelApp.Markers.MarkerConnectedComponent;
import com.telrotia.GelApp.Markers.MarkerStandard;

import java.util.ArrayList;

import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

 public class CompareActivity extends Activity {
	
	ImageButton btPrev, btNext, btCompare, btSaveSettings;
	ImageView ivImage;
	
	/**
	 * onCreate replaces both lists with the intent's lists before drawRectangles iterates them.
	 */
	public static ArrayList<ConnectedComponent> componentlist = new ArrayList<ConnectedComponent>();
	public static ArrayList<ConnectedComponent> markerlist = new ArrayList<ConnectedComponent>();
	MarkerStandard mss; //Initialize to get reference of marker connected component list
	Bitmap bmap, activeBmp;
	public Bitmap colorBmp, originalBmp;
	Mat drawmat;
	String origin, analysisorigin = "";
	/**
	 * One value per marker rectangle, in markerlist order; empty means no values have been chosen
	 * yet. The full-screen screen's Confirm can reassign it, so later Compare presses label with
	 * those edited values instead of searching again.
	 */
	public static ArrayList markervalues;
	ArrayList hueaverages = new ArrayList();
	int indexlargest=0;
	float largestheight =0, largestwidth=0;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.compareactivity);
		
		if(getIntent().hasExtra("origin")){
			origin = getIntent().getStringExtra("origin");
		}
		
        if(getIntent().hasExtra("analysisorigin")){
        	analysisorigin = getIntent().getStringExtra("analysisorigin");
        }
		
		ivImage = (ImageView)findViewById(R.id.ivImage);
		
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		
		display.getSize(size);
		int width = size.x;
		int height = size.y;
		
		//Use the shorter side of the screen
		if(width >= height)
			width = height;
		
		// Keeps the image's aspect ratio at 80% of the shorter screen side; e.g. a short side of
		// 1000 gives width 800, and a 2000x1500 image gives height 1500*800/2000 = 600.
		ivImage.getLayoutParams().height = RotationActivity.originalBmp.getHeight()*(int)(width*0.8)/RotationActivity.originalBmp.getWidth();
		ivImage.getLayoutParams().width = (int)(width*0.8);

		// Both lists must be in place before the drawRectangles call below, which outlines every
		// entry of each.
		componentlist = (ArrayList<ConnectedComponent>)getIntent().getSerializableExtra("componentlist");
		markerlist = (ArrayList<ConnectedComponent>)getIntent().getSerializableExtra("markerlist");

		// A new empty list on every creation, so the first Compare press runs the offset search
		// unless the image tap or Next has already filled it.
		markervalues = new ArrayList();
		colorBmp = RotationActivity.colorBmp;
		bmap = colorBmp;
		
    	// bitmapToMat in drawRectangles refills this Mat from bmap as a four-channel RGBA image,
    	// so the single-channel type set here does not last.
    	drawmat = new Mat(bmap.getHeight(), bmap.getWidth(), CvType.CV_8UC1);

		//Draw rectangles over
		drawRectangles();
		
		// The standard comes from HomeActivity's static field and must be loaded before this
		// screen opens, or the next line fails on a null reference.
		mss = HomeActivity.ms;		
		
		ArrayList<MarkerConnectedComponent> marker = mss.markerslist;
		
		// Counts the standard bands beyond the detected markers and bounds the offsets tried
		// below. Example: 10 standard bands and 7 detected give 3, so offsets 0 to 3 are tried.
		// When it is negative, there are more markers than values to give them; see the end of
		// onCreate.
		int listdifference;
		listdifference = marker.size()-markerlist.size();
		
		ArrayList compareaveragehuelist = new ArrayList();
		
		btPrev = (ImageButton)findViewById(R.id.btPrev);
		btPrev.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		btCompare = (ImageButton)findViewById(R.id.btCompare);
		btCompare.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				try {
					//Bitmap to Mat
					Utils.bitmapToMat(bmap, drawmat);
					//Draw rectangle
					drawRectangles();
					// drawRectangles has just reloaded drawmat from bmap, so labels from an
					// earlier press are wiped before new ones are written. An empty list means
					// values still have to be chosen; otherwise the stored ones are reused.
					if(markervalues.size() == 0){
						int bestoffset=0;
						int smallestscore=0;
						// Try each offset of the standard against the detected markers
						for(int z=0; z<=listdifference; z++){
							ArrayList huesquareddiflist = new ArrayList();
							for(int y=0; y<markerlist.size(); y++){
								
								// With z at most listdifference and y below markerlist.size(), y+z
								// stays below markerlist.size()+listdifference, the standard's
								// band count.
								int[] markercurrentcolor = mss.getmarkers().get(y+z).color;
								int red = markercurrentcolor[0];
								int green= markercurrentcolor[1];
								int blue= markercurrentcolor[2];
								float[] hsv = new float[3];        
								
								// Hue lands in hsv[0] in degrees from 0 up to 360; only that
								// channel is compared below.
								Color.RGBToHSV(red, green, blue, hsv);	
								
								//Translate x,y to middle of rectangle
								int comparecenterx = (markerlist.get(y).left+markerlist.get(y).right)/2;
								int comparecentery = (markerlist.get(y).top+markerlist.get(y).bottom)/2;							
								//Get hue
								int pixelColor = bmap.getPixel(comparecenterx, comparecentery);
								
								int r = Color.red(pixelColor);
								int b = Color.blue(pixelColor);
								int g = Color.green(pixelColor);
								
								float[] hsv2 = new float[3];        
								
								Color.RGBToHSV(r, g, b, hsv2);
								
								// Hues are truncated to whole degrees before the circular distance
								// is taken.
								int huedifvalue = distance((int)hsv[0], (int)hsv2[0]);
								int huesquareddif = huedifvalue*huedifvalue;
								
								huesquareddiflist.add(huesquareddif);
							}
							
							int totalhuedifferencesquared=0;
							
							for(int k=0; k<huesquareddiflist.size(); k++){
								totalhuedifferencesquared += (int)huesquareddiflist.get(k);
							}
							
							// Root of the summed squares, truncated; e.g. hue distances 10, 20 and
							// 5 give 100+400+25 = 525, whose root 22.9 becomes a score of 22.
							int rootedtotalhuedifferencesquared = (int)Math.sqrt(totalhuedifferencesquared);
							
							compareaveragehuelist.add(rootedtotalhuedifferencesquared);
							
							//Find smallest value
							if(z==0)
								smallestscore = rootedtotalhuedifferencesquared;
							else if(rootedtotalhuedifferencesquared < smallestscore){
								// Strict less-than keeps the lowest offset on ties; e.g. scores
								// 22, 15, 15 for offsets 0, 1, 2 pick offset 1.
								smallestscore = rootedtotalhuedifferencesquared;
								bestoffset = z;
							}
						}
						
						//Set the appropriate value after choosing the average
						for(int i=0; i<markerlist.size(); i++){
							
							int top = markerlist.get(i).top;
							int bottom = markerlist.get(i).bottom;
							int left = markerlist.get(i).left;
							int right = markerlist.get(i).right;
							
							int centery = (bottom+top)/2;
							int centerx = (right+left)/2;
								
							org.opencv.core.Point d = new org.opencv.core.Point(centerx, centery);
							
							// Detected marker i takes standard entry i+bestoffset, so offset 2
							// gives the first detected band the third standard value. The values
							// are appended in markerlist order.
							int currentmarkervalue = mss.getmarkers().get(i+bestoffset).value;
							markervalues.add(currentmarkervalue);
							
							String resultvalue = " " + currentmarkervalue;
							
							int[] markercurrentcolor = mss.getmarkers().get(i+bestoffset).color;
							int red = markercurrentcolor[0];
							int green= markercurrentcolor[1];
							int blue= markercurrentcolor[2];
							
							// drawmat holds RGBA channels, so the standard's red, green, blue fill
							// the Scalar in matching order. The text starts at the rectangle's
							// center with scale 1 and thickness 5.
							Imgproc.putText(drawmat, resultvalue, d, Imgproc.FONT_HERSHEY_COMPLEX, 1, new Scalar(red,green,blue),5);
							
							//Mat to Bitmap
							Bitmap bmBitmap = Bitmap.createBitmap(drawmat.cols(), drawmat.rows(), Bitmap.Config.RGB_565);	
							// The whole Mat is converted on each pass, so the image left after the
							// loop shows every label.
							Utils.matToBitmap(drawmat, bmBitmap);
													
							ivImage.setImageBitmap(bmBitmap);
						}
					} else {
						// Needs at least markerlist.size() stored values. The offset search stores
						// exactly that many, and filling from the standard stores all of its
						// bands, which is no fewer while the buttons are enabled.
						for(int i=0; i<markerlist.size(); i++){
							
							int top = markerlist.get(i).top;
							int bottom = markerlist.get(i).bottom;
							int left = markerlist.get(i).left;
							int right = markerlist.get(i).right;
							
							int centery = (bottom+top)/2;
							int centerx = (right+left)/2;
								
							org.opencv.core.Point d = new org.opencv.core.Point(centerx, centery);
							
							String resultvalue = " " + markervalues.get(i);
							
							int[] markercurrentcolor = mss.getmarkers().get(i).color;
							int red = markercurrentcolor[0];
							int green= markercurrentcolor[1];
							int blue= markercurrentcolor[2];
							
							Imgproc.putText(drawmat, resultvalue, d, Imgproc.FONT_HERSHEY_COMPLEX, 1, new Scalar(red,green,blue),5);
							
							//Mat to Bitmap
							Bitmap bmBitmap = Bitmap.createBitmap(drawmat.cols(), drawmat.rows(), Bitmap.Config.RGB_565);	
							Utils.matToBitmap(drawmat, bmBitmap);
													
							ivImage.setImageBitmap(bmBitmap);
						}
					}
				} catch(Throwable ThrowableError) {
					// Any failure shows the error text in a dialog that can't be cancelled. OK
					// restarts HomeActivity with CLEAR_TOP, removing the activities stacked above
					// it.
					AlertDialog.Builder alert = new AlertDialog.Builder(CompareActivity.this);
					   alert.setTitle("Error:");
					   alert.setMessage("We apologize for the inconvenience caused\n\n" + ThrowableError.toString())
					          .setCancelable(false)
					          .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					              public void onClick(DialogInterface dialog, int id) {
					            	  
					              Intent I = new Intent(CompareActivity.this, HomeActivity.class);
				            	  I.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				            	  startActivity(I);
					              
					          }});
					   alert.create().show();
				}
				
			}
		});
		
		btNext = (ImageButton)findViewById(R.id.btNext);
		btNext.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				try {
					Intent i = new Intent(CompareActivity.this, CalculateActivity.class);
				
					//Loop through c.c.l to set marker values
					if(markervalues.size() == 0){
						// With no values chosen yet, the standard's values are taken in order from
						// its first band, without an offset, and every band's value is added.
						for(int j=0; j<mss.getmarkers().size(); j++){
							int currentmarkervalue = mss.getmarkers().get(j).value;
							markervalues.add(currentmarkervalue);
						}
					}
					
					// CalculateActivity receives the rectangles and the values; it is started over
					// this screen rather than replacing it.
					i.putExtra("componentlist", componentlist);
					i.putExtra("markerlist", markerlist);
					i.putExtra("markervalues",  markervalues);
				
					startActivity(i);
				} catch(Throwable ThrowableError) {
					AlertDialog.Builder alert = new AlertDialog.Builder(CompareActivity.this);
					   alert.setTitle("Error:");
					   alert.setMessage("We apologize for the inconvenience caused\n\n" + ThrowableError.toString())
					          .setCancelable(false)
					          .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					              public void onClick(DialogInterface dialog, int id) {
					            	  
					              Intent I = new Intent(CompareActivity.this, HomeActivity.class);
				            	  I.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				            	  startActivity(I);
					              
					          }});
					   alert.create().show();
				}
			}
			
		});
		
		ivImage.setImageBitmap(activeBmp);
		
		ivImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent fullscreenintent = new Intent(getApplicationContext(), CompareFullScreenActivity.class);
				fullscreenintent.putExtra("markerlist", markerlist);
				
				// Filling the list here also makes later Compare presses skip the offset search
				// and label the bands with the standard's values from its first band.
				if(markervalues.size() != 0){
					fullscreenintent.putExtra("markervalues", markervalues);
				} else {
					for(int i=0; i<mss.getmarkers().size(); i++){
						int currentmarkervalue = mss.getmarkers().get(i).value;
						markervalues.add(currentmarkervalue);
					}
					
					fullscreenintent.putExtra("markervalues", markervalues);
				}
				
				startActivity(fullscreenintent);
			}
        });
		
		btSaveSettings = (ImageButton)findViewById(R.id.btSaveSettings);
        
        btSaveSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
            	// Passes the analysisorigin extra, or an empty string when the intent has none.
            	new SettingSaveDialog(CompareActivity.this, analysisorigin).show();
                              
                    }

            });

		// Detection hands its markers on without the band editor's check, so more markers than
		// the standard's bands can arrive. They can't all be labelled: the user edits the bands.
		if(listdifference < 0){
			btCompare.setEnabled(false);
			btNext.setEnabled(false);
			ivImage.setEnabled(false);
			Toast.makeText(this, "Please ensure that the number of marker bands correspond to the loaded marker standard.", Toast.LENGTH_LONG).show();
		}

	}
	
	private static int distance(int a, int b) 
    {
        int diff = Math.abs(a - b);
        // Hue is circular, so the shorter way round counts; e.g. 350 and 10 give diff 340 and a
        // result of min(340, 20) = 20.
        return Math.min(diff, 360 - diff);
    }
	
	//Draw Rectangles
	private void drawRectangles(){
		//Bitmap to Mat
		Utils.bitmapToMat(bmap, drawmat);
		
		try {
		// Components are outlined in red and then markers in yellow, so a marker's outline is
		// drawn over any component outline at the same place.
		for(int b=0; b<componentlist.size(); b++){
			    				    			    				    									
				Imgproc.rectangle(drawmat, new org.opencv.core.Point(componentlist.get(b).left, componentlist.get(b).top), new org.opencv.core.Point(componentlist.get(b).right, componentlist.get(b).bottom), new Scalar(255,0,0), 2);
			}
		
		//Draw rectangle around marker
		for(int m=0; m<markerlist.size(); m++){
    		
			Imgproc.rectangle(drawmat, new org.opencv.core.Point(markerlist.get(m).left, markerlist.get(m).top), new org.opencv.core.Point(markerlist.get(m).right, markerlist.get(m).bottom), new Scalar(255,255,0), 2);
		}
		
		//Mat to Bitmap
		Bitmap bmBitmap = Bitmap.createBitmap(drawmat.cols(), drawmat.rows(), Bitmap.Config.RGB_565);	
		Utils.matToBitmap(drawmat, bmBitmap);
		
		//Set image
		activeBmp = bmBitmap;
		ivImage.setImageBitmap(activeBmp);
		} catch(Throwable ThrowableError) {
			AlertDialog.Builder alert = new AlertDialog.Builder(CompareActivity.this);
			   alert.setTitle("Error:");
			   alert.setMessage("We apologize for the inconvenience caused\n\n" + ThrowableError.toString())
			          .setCancelable(false)
			          .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			              public void onClick(DialogInterface dialog, int id) {
			            	  
			              Intent I = new Intent(CompareActivity.this, HomeActivity.class);
		            	  I.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		            	  startActivity(I);
			              
			          }});
			   alert.create().show();
		}
	}
		
}
