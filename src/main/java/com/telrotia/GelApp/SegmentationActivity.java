/*
 * Detects dark blobs in a stored, pre-filtered image, splits them into fragment boxes and a column
 * of marker boxes, and hands both lists on to the next screens. Pressing the detect button starts
 * one worker pass. findConnectedComponents labels the grey image into componentlist. fixRectangles
 * nudges each box vertically towards darker rows of a grey copy of RotationActivity.colorBmp. A
 * line fit over the leftmost boxes chooses markerlist, and drawRectangles paints both lists onto a
 * fresh colour copy shown in the image view. componentlist, markerlist, destImg and the static
 * bitmaps are shared by the worker and the UI thread, and drawRectangles needs destImg set first;
 * the lists survive recreation through the saved instance state and are redrawn in onCreate.
 */
package com.telrotia.GelApp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telrotia.GelApp.Markers.ConnectedComponent;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;

import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

public class SegmentationActivity extends Activity{

	/**
	 * Set to originalBmp at the start of each pass; the pass reads its size and pixels from it.
	 */
	public static Bitmap takenBmp;
    /**
     * Holds different images at different steps of a pass: first the grey version of
     * RotationActivity.colorBmp that fixRectangles and downwardsTest read, then a colour copy with
     * the boxes drawn on it, which becomes the shown image.
     */
    public static Bitmap grayBmp;
	/**
	 * Smallest pixel count a blob needs to become a box; 450 is only the start value, since each
	 * pass overwrites it with the number typed into etMinsize.
	 */
	public static int minsize = 450;
	/**
	 * Image read from internal storage under "gaborBmp"; detection runs on it and its height
	 * clamps box bottoms in findConnectedComponents.
	 */
	public Bitmap originalBmp;
	Bitmap segmentedBmp;
    ProgressDialog dialog;
    /**
     * Copied from the launching intent when that extra is present and passed unchanged to the next
     * activities; stays empty otherwise.
     */
    String analysisorigin = "";
    
    /**
     * Fragment boxes sorted by left edge after a pass; each pass clears it, fills it, and then
     * takes the marker boxes out of it.
     */
    ArrayList<ConnectedComponent> componentlist = new ArrayList<ConnectedComponent>();
    /**
     * Boxes chosen as markers by the line fit; sorted by top in place before being handed on.
     */
    ArrayList<ConnectedComponent> markerlist = new ArrayList<ConnectedComponent>();
    
    ArrayList<ConnectedComponent> addedcomponentlist = new ArrayList<ConnectedComponent>();  
    
    /**
     * Bitmap meant for ivImage; a pass replaces it and the UI runnable at the end of the pass
     * shows it.
     */
    public static Bitmap activeBmp;
    
    /**
     * Matrix that drawRectangles paints into; each pass and each restore point it at a new Mat
     * built from a colour copy before drawing.
     */
    Mat destImg;
    
    int sigmatochange = 12;
    int counterup = 0;
    int counterdown = 0;
    
    /**
     * Worker loop flag, cleared by Cancel, by the error handler, by onDestroy and by the worker
     * itself after its pass, so the loop body runs at most once per start; a pass already inside
     * the loop runs to its end.
     */
    boolean continuerunning = true;
    /**
     * The detection worker. Cancel only dismisses the progress dialog, so a pass may still be
     * running when Detect is pressed again.
     */
    Thread t1;
	ImageButton btNext, btPrev, btEdge;
	ImageView ivImage, ivLoading;
	EditText etMinsize;
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	  	// Lists are saved only after a pass produced fragments; with an empty componentlist
	  	// nothing is stored and onCreate keeps the empty lists.
	  	super.onSaveInstanceState(outState);
    	if(componentlist.size() !=0){
    		outState.putSerializable("componentlist", componentlist);
    		outState.putSerializable("markerlist", markerlist);
    	}
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    	super.onRestoreInstanceState(savedInstanceState);
    }
	
	/**
	 * Sets up the instruction dialog, the image view sized to the screen and the three buttons,
	 * then redraws boxes from a saved state. An IOException or ClassNotFoundException from reading
	 * the stored bitmap leads to an error dialog whose OK returns to HomeActivity.
	 */
	@SuppressWarnings("unchecked")
	@Override
    protected void onCreate(Bundle savedInstanceState) {	    
		super.onCreate(savedInstanceState);
        setContentView(R.layout.segmentationactivity);

        final Dialog instructiondialog = new Dialog(this);
		instructiondialog.setContentView(R.layout.instructiondialog);
		instructiondialog.setTitle("Attention");
		instructiondialog.setCancelable(true);
		
		TextView instructionText = (TextView) instructiondialog.findViewById(R.id.tvInstructions);
		ImageView instructionImage = (ImageView) instructiondialog.findViewById(R.id.ivInstructions);
		final CheckBox donotshowbox = (CheckBox) instructiondialog.findViewById(R.id.donotshow);		
		Button okButton = (Button) instructiondialog.findViewById(R.id.btOk);

		final SharedPreferences donotshowinstructions = getSharedPreferences("instructions", Context.MODE_PRIVATE);
		// A missing key yields "nothing", which is treated as "Show", so the dialog appears on
		// first use.
		String show = donotshowinstructions.getString("segmentationinstructions", "nothing");
		
		if (show.equals("nothing")){
			show = "Show";
		}

		if (show.equals("Show")){
			instructionText.setText("Please enter the minimum pixel size " +
					"(recommended: 200 - 450) of the fragments,  if no fragments are detected, " +
					"you can reduce/increase the pixel size. \n\n" +
					"Upon detection, please click on the image to edit/add/remove the auto-detected fragments " +
					"and to proceed onto the next step.");
			
			instructionImage.setImageBitmap(((BitmapDrawable) getResources().getDrawable(R.drawable.segmentation_instruction)).getBitmap());
			
			instructiondialog.show();
			
			// Each OK press writes the current tick state; once "DoNotShow" is stored, the dialog
			// no longer appears.
			okButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View buttonSubmit) {
					if (donotshowbox.isChecked()){
						SharedPreferences.Editor edit = donotshowinstructions.edit();
						edit.putString("segmentationinstructions", "DoNotShow");
						edit.commit();
					}else{
						SharedPreferences.Editor edit = donotshowinstructions.edit();
						edit.putString("segmentationinstructions", "Show");
						edit.commit();
					}
					instructiondialog.dismiss();
				}
			});
		}
        
        try {
        	if (getIntent().hasExtra("analysisorigin")){
        		analysisorigin = getIntent().getStringExtra("analysisorigin");
        	}
        	
        	LinearLayout segmentationlayout = (LinearLayout) findViewById(R.id.segmentationlayout);
    		segmentationlayout.requestFocus();
        	
    		ivImage = (ImageView) findViewById(R.id.ivImage);
    		// The image stays unclickable until a pass or a restored state provides boxes.
    		ivImage.setEnabled(false);
        	originalBmp = InternalStorage.readBitmap(SegmentationActivity.this, "gaborBmp");
    			
    		Display display = getWindowManager().getDefaultDisplay(); 
    		Point size = new Point();
    		display.getSize(size);
    		int width = size.x;
    		int height = size.y;
    		// Width is 80% of the shorter screen side, e.g. a 1080 x 1920 screen gives 864.
    		int imageWidth = (width >= height) ? (int) (height * 0.80) : (int) (width * 0.80);
        	
    		// Height keeps the bitmap's aspect ratio, and multiplying before dividing keeps
    		// integer precision, e.g. a 1000 x 500 bitmap at width 864 gets 500*864/1000 = 432.
    		ivImage.getLayoutParams().height = originalBmp.getHeight()*imageWidth/originalBmp.getWidth();
    		ivImage.getLayoutParams().width = imageWidth;
            activeBmp = originalBmp;
            ivImage.setImageBitmap(activeBmp);
            
            etMinsize = (EditText) findViewById(R.id.etMinsize);
    		continuerunning = true;
    		
    		
    		// Catches anything the worker throws, such as a NumberFormatException from a
    		// non-numeric size. On the UI thread it stops the loop, dismisses the progress dialog
    		// and shows an error whose OK returns to HomeActivity with the activities above it
    		// cleared.
    		final Thread.UncaughtExceptionHandler exceptionHandler = new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread thread, final Throwable e) {
                    SegmentationActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                        	continuerunning = false;
                        	dialog.dismiss();
                        	AlertDialog.Builder builder = new AlertDialog.Builder(SegmentationActivity.this); 
                			builder.setTitle("Error:");
                			builder.setMessage("Error: " + e.toString()).setCancelable(false).setPositiveButton("Ok",new DialogInterface.OnClickListener() { 
                				@Override 
                				public void onClick(DialogInterface dialog, int which) {
                					Intent intent = new Intent(SegmentationActivity.this, HomeActivity.class);
                					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                				    startActivity(intent);
                				}
                			}); 
                			AlertDialog alert = builder.create();
                			alert.show();
                        }
                    });
                }
            };

    		btEdge = (ImageButton) findViewById(R.id.btEdge);
    		btEdge.setOnClickListener(new View.OnClickListener(){ 
    			@Override
    			public void onClick(View v) {
    				// An empty size field starts nothing and shows a toast instead.
    				if(!etMinsize.getText().toString().matches("")){
    					// One pass at a time: the lists belong to the pass still running.
    					if (t1 != null && t1.isAlive()){
    						return;
    					}
    					int currentOrientation = getResources().getConfiguration().orientation;
        				// Locks the current orientation for the pass, so a rotation does not
        				// recreate the activity while the worker updates this instance's lists and
        				// views; the worker unlocks it when its loop ends.
        				setRequestedOrientation(currentOrientation == Configuration.ORIENTATION_PORTRAIT ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        				// The image and Next hand on the lists, which the pass rebuilds.
        				ivImage.setEnabled(false);
        				btNext.setEnabled(false);
        				dialog= new ProgressDialog(SegmentationActivity.this);
        				dialog.setTitle("Loading");
    					dialog.setMessage("Detection in progress");
    					dialog.setCancelable(false);
    					dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {			
    						public void onClick(DialogInterface dialog, int which) {
    							continuerunning = false;
    							dialog.cancel();
    						}
    					});
    					dialog.show();
    					t1 = new Thread(new Runnable(){
    	   	                public void run(){
    	   	    				// The body ends by clearing continuerunning, so it runs once;
    	   	    				// Cancel pressed before the worker reaches this check skips the
    	   	    				// pass entirely.
    	   	    				while(continuerunning){
    	   	    	   	    	    takenBmp=originalBmp;
    	   	    	 		  		Mat srcImg = new Mat(takenBmp.getHeight(), takenBmp.getWidth(), CvType.CV_8UC1, new Scalar(4));
    	   	    	 		  		// bitmapToMat replaces the Mat's initial single-channel type
    	   	    	 		  		// and fill with a four-channel copy of the bitmap, which
    	   	    	 		  		// cvtColor then reduces to one grey channel.
    	   	    	 		  		Utils.bitmapToMat(takenBmp, srcImg);
    	   	    	 		  		Imgproc.cvtColor(srcImg, srcImg, Imgproc.COLOR_BGR2GRAY);

    	   	    	 		  		
    	   	    	 		  			   	    	 		  		
    	   	    	 		  		ArrayList<ConnectedComponent> connectedcomponentsarray = new ArrayList<ConnectedComponent>();
    	   	    	 		  		
    	   	    	 		  		destImg= new Mat();
    	   	    	 		  		Imgproc.cvtColor(srcImg, destImg, Imgproc.COLOR_GRAY2BGR); 

    	   	    	 		  		
    	   	    	 		  		// Parsed on the worker, so the size used is whatever the field
    	   	    	 		  		// held when the pass reached this line.
    	   	    	 		  		minsize = Integer.parseInt(etMinsize.getText().toString());
    	   	    	 		  		    	 		  		
    	   	    	 		  		// findConnectedComponents appends to componentlist, so
    	   	    	 		  		// clearing first keeps boxes from earlier passes out.
    	   	    	 		  		componentlist.clear();
    	   	    	 		  		connectedcomponentsarray.clear();
    	   	    	 		  		markerlist.clear();
    	   	    	 		  		
    	   	    	 		  		findConnectedComponents(srcImg, destImg, connectedcomponentsarray, minsize);
    	   	    	 		  		// Hashtable order is arbitrary, so sorting by left edge puts
    	   	    	 		  		// the leftmost boxes first, which the marker selection below
    	   	    	 		  		// depends on.
    	   	    	 		  		Collections.sort(componentlist, new Comparator<ConnectedComponent>() {
    	   	    	 		  			    public int compare(ConnectedComponent c1, ConnectedComponent c2) {
    	   	    	 		  			        return (c1.left - c2.left);
    	   	    	 		  			    }
    	   	    	 		  		});
    	   	    	 		  		
    	   	    	 		  	  	// A grey copy of the colour image is built here for
    	   	    	 		  	  	// fixRectangles, which reads grayBmp and so must run after
    	   	    	 		  	  	// this step.
    	   	    	 		  	  	grayBmp = RotationActivity.colorBmp.copy(Bitmap.Config.ARGB_8888, true);

    	   	    	 		  		Mat grayImg = new Mat(grayBmp.getHeight(), grayBmp.getWidth(), CvType.CV_8UC1, new Scalar(4));
    	   	    	 		  		Utils.bitmapToMat(grayBmp.copy(Bitmap.Config.ARGB_8888, true), grayImg);
    	   	    	 		  		Imgproc.cvtColor(grayImg, destImg, Imgproc.COLOR_BGR2GRAY);
    	   	    	 		  		
    	   	    	 		  		Utils.matToBitmap(destImg, grayBmp);
    	   	    	 		  		// Moves the boxes in componentlist in place before markers are
    	   	    	 		  		// chosen, so the line fit uses the shifted boxes.
    	   	    	 		  		fixRectangles();

    	   	    	 		  		ArrayList<ConnectedComponent> finalmarkerlist = new ArrayList<ConnectedComponent>();
    	   	    	 		  		// With markersize taken from HomeActivity.ms.getmarkers(), the
    	   	    	 		  		// markersize+1 leftmost boxes become candidates, e.g. 10 and
    	   	    	 		  		// 15 boxes give indices 0 to 10; if componentlist is not
    	   	    	 		  		// larger than markersize, no candidates are taken.
    	   	    	 		  		int markersize = HomeActivity.ms.getmarkers().size();
    	   	    	 		  		if (markersize < componentlist.size()){
    	   	    	 		  			for (int i = 0; i<markersize+1; i++){
    	   	    	 		  				finalmarkerlist.add(componentlist.get(i));
    	   	    	 		  			}
    	   	    	 		  		}
    	   	    	 		  		
    	   	    	 		  		// Drop the last marker candidate until the rest lie close to a fitted line
    	   	    	 		  			double totalresidual = 9999;
    	   	    	 		  		// With no candidates the residual sum stays 0 and the loop
    	   	    	 		  		// stops after one round.
    	   	    	 		  		while (totalresidual > 30){
    	   	    	 		  			
    	   	    	 		  			// Sentinels: highest ends with the smallest top and lowest
    	   	    	 		  			// with the largest top, giving the two ends of the drawn
    	   	    	 		  			// line.
    	   	    	 		  			ConnectedComponent highest = new ConnectedComponent();
    	   	        	 		  		highest.top = 9999;
    	   	        	 		  		ConnectedComponent lowest = new ConnectedComponent();
    	   	        	 		  		lowest.top = 0;
    	   	        	 		  		
    	   	        	 		  		for (int i = 0; i<finalmarkerlist.size();i++){
    	   	        	 		  			if (finalmarkerlist.get(i).top < highest.top){
    	   	        	 		  				highest=finalmarkerlist.get(i);
    	   	        	 		  			}
    	   	        	 		  			if (finalmarkerlist.get(i).top > lowest.top){
    	   	        	 		  				lowest=finalmarkerlist.get(i);
    	   	        	 		  			}
    	   	        	 		  		}
    	   	        	 		  			    	 		  		
    	   	        	 		  		//Least square method
    	   	        	 		  		double sumsqy = 0;
    	   	        	 		  		double sumxy = 0;
    	   	        	 		  		double sumy = 0;
    	   	        	 		  		double sumx = 0;
    	   	    	 		  			double xval;
    	   	    	 		  			double yval;
    	   	    	 		  		    for (int i=0; i<finalmarkerlist.size(); i++){
    	   	    	 		  		    	// Centres use integer division before widening, e.g.
    	   	    	 		  		    	// left 3 and right 6 give 4, not 4.5.
    	   	    	 		  		    	xval = (finalmarkerlist.get(i).left + finalmarkerlist.get(i).right)/2;
    	   	    	 		  		    	yval = (finalmarkerlist.get(i).top + finalmarkerlist.get(i).bottom)/2;
    	   	    	 		  		    	sumsqy = sumsqy + yval*yval;
    	   	    	 		  		    	sumxy = sumxy + xval*yval;
    	   	    	 		  		    	sumy = sumy + yval;
    	   	    	 		  		    	sumx = sumx + xval;
    	   	    	 		  		    }
    	   	    	 		  		    
    	   	    	 		  		    double ymean = sumy/finalmarkerlist.size();
    	   	    	 		  		    double xmean = sumx/finalmarkerlist.size();
    	   	    	 		  		    
    	   	    	 		  		    // Fits x as a function of y, slope = Sxy/Syy, since the
    	   	    	 		  		    // markers stack down a near-vertical line. E.g. centres
    	   	    	 		  		    // (10,100), (12,200), (14,300): ymean 200, xmean 12, slope
    	   	    	 		  		    // = (7600-7200)/(140000-120000) = 0.02, intercept =
    	   	    	 		  		    // 12-200*0.02 = 8, and every residual is 0.
    	   	    	 		  		    double slope= (sumxy - sumy*xmean)/(sumsqy - sumy*ymean);
    	   	    	 		  		    double intercept = xmean - ymean*slope;
    	   	    	 		  		    
    	   	    	 		  		    //graphics
    	   	        	 		  		int highestystartpoint = (highest.top + highest.bottom)/2;

    	   	        	 		  		int lowestystartpoint = (lowest.top + lowest.bottom)/2;

    	   	        	 		  		org.opencv.core.Point highest1 = new org.opencv.core.Point(slope*highestystartpoint + intercept, highestystartpoint);
    	   	        	 		  		org.opencv.core.Point lowest1 = new org.opencv.core.Point(slope*lowestystartpoint + intercept, lowestystartpoint);

    	   	        	 		  		// Sums the absolute horizontal distances from each centre
    	   	        	 		  		// to the line; a total over 30 drops the last candidate,
    	   	        	 		  		// the one with the largest left edge, and the fit is
    	   	        	 		  		// repeated.
    	   	        	 		  		double residualsum = 0;
    	   	        	 		  		for (int i=finalmarkerlist.size()-1; i>-1; i--){
    	   	        	 		  			double xcentre = (finalmarkerlist.get(i).left + finalmarkerlist.get(i).right)/2;
    	   	        	 		  			double ycentre = (finalmarkerlist.get(i).top + finalmarkerlist.get(i).bottom)/2;
    	   	        	 		  			double xestimate = ycentre*slope + intercept;
    	   	        	 		  			residualsum = residualsum + Math.abs(xcentre - xestimate);  
    	   	        	 		  		}
    	   	        	 		  		
    	   	    	 		  		    totalresidual = residualsum;
    	   	    	 		  		    
    	   	    	 		  		    if (totalresidual > 30){
    	   	    	 		  		    	finalmarkerlist.remove(finalmarkerlist.size()-1);
    	   	    	 		  		    }

    	   	    	 		  		    Imgproc.line(destImg, highest1, lowest1, new Scalar(255,0,255),5);
    	   	    	 		  		}
    	   	    	 		  		
    	   	    	 		  		// Survivors keep their componentlist order, so they are
    	   	    	 		  		// exactly componentlist's first markerlist.size() entries.
    	   	    	 		  		for (int u =0; u<finalmarkerlist.size(); u++){
    	   	    	 		  			markerlist.add(finalmarkerlist.get(u));
    	   	    	 		  		}
    	   	    	 		  		
    	   	    	 		  		// Removing from the highest index down keeps lower indices in
    	   	    	 		  		// place, so the first markerlist.size() entries, the markers,
    	   	    	 		  		// leave componentlist and only fragments remain.
    	   	    	 		  		for (int m=markerlist.size()-1; m>=0; m--){
    	   	    	 		  			componentlist.remove(m);
    	   	    	 		  		}
    	   	    	 		  		
    	   	    	 		      	final Bitmap renderedBitmap = Bitmap.createBitmap(destImg.cols(),
    	   	    	    	                destImg.rows(), Bitmap.Config.RGB_565);
    	   	    	         		Utils.matToBitmap(destImg, renderedBitmap);
        	   	    	         	activeBmp = renderedBitmap;
        	   	    	         	grayBmp = RotationActivity.colorBmp.copy(Bitmap.Config.ARGB_8888, true);

    	   	    	 		  		
	   	    	 		  			// destImg now points at a fresh colour copy, so the boxes go
	   	    	 		  			// onto an unmarked image.
	   	    	 		  			destImg = new Mat();
	   	    	 		  			Utils.bitmapToMat(grayBmp, destImg);
    	   	    	 		  		
    	   	    	 		  	    drawRectangles();
    	   	    	    	         Utils.matToBitmap(destImg, grayBmp);
    	   	    	    	         activeBmp = grayBmp;
    	   	    	    	         
    	   	    	         		dialog.dismiss();
            	   	    	         
    	   	    	         		// The view update runs on the UI thread; Next is enabled only
    	   	    	         		// when fragments remain after the markers were taken out.
    	   	    	         		runOnUiThread(new Runnable(){
    	   	                        	@Override
    	   	                        	public void run(){
    	   	                        		ivImage.setImageBitmap(activeBmp);
        	   	         	                ivImage.setEnabled(true);
        	   	         	                if (componentlist.size() != 0){
        	   	         	                	btNext.setEnabled(true);
        	   	         	                }
    	   	                        	}
    	   	    	         		});
    	   	    	         		continuerunning = false;
        		  				}//end of while loop
    	   	        	 		// Reached after the single pass, or at once when Cancel came
    	   	        	 		// first; restores free rotation.
    	   	        	 		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    	   	                }
    	   	    	        });
    	   	         
    	   	    	    	t1.setUncaughtExceptionHandler(exceptionHandler);
    		  			// The last pass cleared the flag, so it is set again before the worker reads it.
    		  			continuerunning = true;
    		  			t1.start();
    		  			dialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
    							public void onCancel(DialogInterface dialog) {
    								Toast.makeText(SegmentationActivity.this, "Detection cancelled", Toast.LENGTH_SHORT).show();						
    							}
    		  			});
    				}else{
    					Toast.makeText(SegmentationActivity.this, "Enter a minimum size to detect", Toast.LENGTH_LONG).show();
    				}
    			}
    		});
    			
            btPrev = (ImageButton) findViewById(R.id.btPrev);
            btPrev.setOnClickListener(new View.OnClickListener(){
            	public void onClick(View v) {
            		finish();
            	}
            });
            
            btNext = (ImageButton) findViewById(R.id.btNext);
            btNext.setEnabled(false);
            btNext.setOnClickListener(new View.OnClickListener(){
            	public void onClick(View v) {
            		 try{
	            		 Intent intent = new Intent(getApplicationContext(), CompareActivity.class);
	            		 intent.putExtra("componentlist", componentlist);
	            		 
	            		 // Markers are sorted top to bottom in place before leaving, while
	            		 // componentlist keeps its left-to-right order; both lists travel as
	            		 // Serializable extras.
	            		 Collections.sort(markerlist, new Comparator<ConnectedComponent>() {
                   			    public int compare(ConnectedComponent c1, ConnectedComponent c2) {
                   			        return (c1.top - c2.top);
                   			    }
	            		 });
	            		 
	            		 intent.putExtra("origin", "Segmentation");
	            		 intent.putExtra("analysisorigin", analysisorigin);
	            		 intent.putExtra("markerlist", markerlist);
	            		 startActivity(intent);
            		 }catch(Exception e){
            			 AlertDialog.Builder builder = new AlertDialog.Builder(SegmentationActivity.this); 
            			 builder.setTitle("Error:");
            			 builder.setMessage("We apologize for the inconvenience caused\n\n" + e.toString()).setCancelable(false).setPositiveButton("Ok",new DialogInterface.OnClickListener() { 
            				 @Override 
            				 public void onClick(DialogInterface dialog, int which) {
            					 Intent intent = new Intent(SegmentationActivity.this, HomeActivity.class);
            					 intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            					 startActivity(intent);
            				 }
            			 });
            			 AlertDialog alert = builder.create();
            			 alert.show();
            		 }
            	}
            });
    		
            ivImage.setOnClickListener(new View.OnClickListener(){
        		public void onClick(View v) {
            		 Intent intent = new Intent(getApplicationContext(), FullScreenActivity.class);
            		 intent.putExtra("componentlist", componentlist);
            		 // Same extras as Next, sent to FullScreenActivity; markerlist is again sorted
            		 // by top in place first.
            		 Collections.sort(markerlist, new Comparator<ConnectedComponent>() {
                			    public int compare(ConnectedComponent c1, ConnectedComponent c2) {
                			        return (c1.top - c2.top);
                			    }
            		 });
            		 intent.putExtra("markerlist", markerlist);
            		 intent.putExtra("origin", "Segmentation");
            		 intent.putExtra("analysisorigin", analysisorigin);
        			 startActivity(intent);
            	}
            });
    		
            // Rebuilds the drawn image from the saved lists on a new colour copy; the image and
            // Next are enabled only if both lists are non-empty.
            if (savedInstanceState != null){
	            Serializable savedComonentList = savedInstanceState.getSerializable("componentlist");
	    		if (savedComonentList != null) {
	    			componentlist = (ArrayList<ConnectedComponent>) savedInstanceState.getSerializable("componentlist");
	    			markerlist = (ArrayList<ConnectedComponent>) savedInstanceState.getSerializable("markerlist");
	    			
	    			destImg = new Mat();
	    	         
		  	        grayBmp = RotationActivity.colorBmp.copy(Bitmap.Config.ARGB_8888, true);

		  			Utils.bitmapToMat(grayBmp, destImg);
		  			drawRectangles();
		  			
		  			Utils.matToBitmap(destImg, grayBmp);
		  			activeBmp = grayBmp;		  						  			
		  			ivImage.setImageBitmap(activeBmp);
		  			
		  			if (componentlist.size() != 0 && markerlist.size() != 0){
	         			ivImage.setEnabled(true);
	                    btNext.setEnabled(true);
		  			}
	            }
            }
        } catch (IOException e) {
        	AlertDialog.Builder builder = new AlertDialog.Builder(SegmentationActivity.this); 
			builder.setTitle("Error:");
			builder.setMessage("We apologize for the inconvenience caused\n\n" + e.toString()).setCancelable(false).setPositiveButton("Ok",new DialogInterface.OnClickListener() { 
				@Override 
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(SegmentationActivity.this, HomeActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		} catch (ClassNotFoundException e) {
			AlertDialog.Builder builder = new AlertDialog.Builder(SegmentationActivity.this); 
			builder.setTitle("Error:");
			builder.setMessage("We apologize for the inconvenience caused\n\n" + e.toString()).setCancelable(false).setPositiveButton("Ok",new DialogInterface.OnClickListener() { 
				@Override 
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(SegmentationActivity.this, HomeActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		continuerunning = false;
		if(dialog!=null && dialog.isShowing()){
			dialog.dismiss();
		}
	}
	
	/**
	 * Single raster pass that labels pixels whose first channel is 50 or less and joins each to
	 * its left, top-left, top and top-right neighbours. Components of at least minsize pixels are
	 * then kept in componentlist. The outer one-pixel border is never scanned, so every neighbour
	 * index stays in range; connectedcomponentsarray receives every component, kept or not.
	 */
	public void findConnectedComponents(Mat srcImg, Mat destImg, ArrayList<ConnectedComponent> connectedcomponentsarray, int minsize){
		
		Hashtable<Integer, ConnectedComponent> connectedcomponets = new Hashtable<Integer, ConnectedComponent>();
		
		int label_no = 0;
		int label;
		ConnectedComponent component;
		double pixelvalue = 0;
		
		// 0 means unlabelled; labels start at 1.
		int[][] labels = new int[srcImg.height()][srcImg.width()];	
		System.out.println("Start finding connected components...");
		
		for (int j = 1; j < srcImg.height()-1; j++){
			for (int k = 1; k < srcImg.width()-1; k++){
				
				double[] srcpixelvalue = srcImg.get(j,k);
				pixelvalue=srcpixelvalue[0];

				if (pixelvalue <= 50){
					// Left neighbour labelled: the pixel takes its label, and any differently
					// labelled neighbour above is merged into that label.
					if (labels[j][k-1] != 0){
						labels[j][k] = labels[j][k-1];//assigning the left neighbour's label
						//to the current position and increasing the number of pixels
						component = connectedcomponets.get(labels[j][k-1]);
						if(component == null){
							System.out.println(j+"\t"+k+"\t"+labels[j][k]);
							System.out.println(labels[j][k-1]);
							
						}
						
						component.noPixels++;
						if (component.right < k){
							component.right = k;
						}
						connectedcomponets.put(labels[j][k-1], component);
						//relabel everything that has been detected as being another component
						if (labels[j-1][k-1]!=0 && labels[j-1][k-1]!=labels[j][k-1]){//Checking top left neighbour
							
							label = labels[j-1][k-1];
							for (int r=k-1; r<srcImg.width(); r++){
								if (labels[j-1][r]==label){
									labels[j-1][r]=labels[j][k-1];
								}								
							}
							for (int r=k-2; r>0;r--){
								if(labels[j][r] == label){
									labels[j][r]=labels[j][k-1];
								}
							}
							
							ConnectedComponent newcomponent = connectedcomponets.get(label);
							
							component.noPixels +=newcomponent.noPixels;
																		
							if (newcomponent.left < component.left){
								component.left = newcomponent.left;
							}
							if (newcomponent.right > component.right){
								component.right = newcomponent.right;
							}
							if (newcomponent.top < component.top){
								component.top = newcomponent.top;
							}
							
							connectedcomponets.put(labels[j][k-1], component);
							
							connectedcomponets.remove(label);
						}
						//checking top neighbour
						if (labels[j-1][k]!=0 && labels[j-1][k]!=labels[j][k-1]){
							
							label = labels[j-1][k];
							for (int r=k; r<srcImg.width(); r++){
								if (labels[j-1][r]==label){
									labels[j-1][r]=labels[j][k-1];
								}
							}
							for (int r=k-2; r>0;r--){
								if(labels[j][r] == label){
									labels[j][r]=labels[j][k-1];
								}
							}
							
							ConnectedComponent newcomponent = connectedcomponets.get(label);
							
							component.noPixels +=newcomponent.noPixels;
							if (newcomponent.left < component.left){
								component.left = newcomponent.left;
							}
							if (newcomponent.right > component.right){
								component.right = newcomponent.right;
							}
							if (newcomponent.top < component.top){
								component.top = newcomponent.top;
							}
							connectedcomponets.put(labels[j][k-1], component);
							connectedcomponets.remove(label);
										
						}
						//checking top right neighbour
						if (labels[j-1][k+1]!=0 && labels[j-1][k+1]!=labels[j][k-1]){
							label = labels[j-1][k+1];
							for (int r=k+1; r<srcImg.width(); r++){
								if (labels[j-1][r]==label){
									labels[j-1][r]=labels[j][k-1];
								}
							}
							for (int r=k-2; r>0;r--){
								if(labels[j][r] == label){
									labels[j][r]=labels[j][k-1];
								}
							}
							
							ConnectedComponent newcomponent = connectedcomponets.get(label);
							
							component.noPixels +=newcomponent.noPixels;
							
							if (newcomponent.left < component.left){
								component.left = newcomponent.left;
							}
							if (newcomponent.right > component.right){
								component.right = newcomponent.right;
							}
							if (newcomponent.top < component.top){
								component.top = newcomponent.top;
							}
							
							connectedcomponets.put(labels[j][k-1], component);
							
							connectedcomponets.remove(label);
						}
						
					}else if (labels[j-1][k-1]!=0){//check top left neighbour
						// Joining from the top-left, both right and bottom can grow; a differently
						// labelled top-right neighbour is then merged into this label.
						labels[j][k] = labels[j-1][k-1];
						component = connectedcomponets.get(labels[j-1][k-1]);
						
						component.noPixels++;
						if (component.right < k){
							component.right = k;
						}
						if (component.bottom < j){
							component.bottom = j;
						}
						connectedcomponets.put(labels[j-1][k-1], component);
						if (labels[j-1][k+1]!=0 && labels[j-1][k+1]!=labels[j-1][k-1]){
							label = labels[j-1][k+1];
							for (int r=k+1; r<srcImg.width(); r++){
								if (labels[j-1][r]==label){
									labels[j-1][r]=labels[j-1][k-1];
								}
							}
							for (int r=k-2; r>0;r--){
								if(labels[j][r] == label){
									labels[j][r]=labels[j-1][k-1];
								}
							}
							
							ConnectedComponent newcomponent = connectedcomponets.get(label);
							
							component.noPixels +=newcomponent.noPixels;
							
							if (newcomponent.left < component.left){
								component.left = newcomponent.left;
							}
							if (newcomponent.right > component.right){
								component.right = newcomponent.right;
							}
							if (newcomponent.top < component.top){
								component.top = newcomponent.top;
							}
							connectedcomponets.put(labels[j-1][k-1], component);
							connectedcomponets.remove(label);
						}
						
					}else if(labels[j-1][k]!=0){//check top neighbour
						// The top neighbour sits in the same column, so only the bottom bound can
						// grow.
						labels[j][k] = labels[j-1][k];
						component = connectedcomponets.get(labels[j-1][k]);
						
						component.noPixels++;
						if (component.bottom < j){
							component.bottom = j;
						}
						connectedcomponets.put(labels[j-1][k], component);
					}else if (labels[j-1][k+1]!=0){//check top right neighbour
						// The top-right neighbour lies to the right, so left and bottom can grow.
						labels[j][k] = labels[j-1][k+1];
						component = connectedcomponets.get(labels[j-1][k+1]);
													
						component.noPixels++;
						if (component.bottom < j){
							component.bottom = j;
						}
						if (component.left > k){
							component.left = k;
						}
						
						connectedcomponets.put(labels[j-1][k+1], component);

					}else{//it's a new connected component
						// Neither the left nor any upper neighbour is labelled, so a new label
						// opens a one-pixel box.
						label_no++;
						labels[j][k] = label_no;
	
						component = new ConnectedComponent();
						component.noPixels = 1;
						component.label = label_no;
						component.right = k;
						component.left = k;
						component.bottom = j;
						component.top = j;
						
						connectedcomponets.put(labels[j][k], component);
					}
				}
			}
		}
		System.out.println("Finnished finding connected components.");
		
		
		// The table holds only labels that survived merging, one entry per final component.
		Enumeration<Integer> componentsenum = connectedcomponets.keys();
		
		while (componentsenum.hasMoreElements()){
			connectedcomponentsarray.add(connectedcomponets.get(componentsenum.nextElement()));
		}
		
		
		// Keeps components by pixel count and clamps a bottom at or beyond originalBmp's height to
		// that height; smaller components stay only in connectedcomponentsarray.
		for (int i = 0; i<connectedcomponentsarray.size();i++){
			if (connectedcomponentsarray.get(i).noPixels >= minsize){
				if (connectedcomponentsarray.get(i).bottom < originalBmp.getHeight()){
					componentlist.add(connectedcomponentsarray.get(i));
				}else{
					connectedcomponentsarray.get(i).bottom = originalBmp.getHeight();
					componentlist.add(connectedcomponentsarray.get(i));
				}
			}
		}
			
		System.out.println("Finnished drawing connected components.");
	}

	/**
	 * Outlines fragments and markers in two colours directly on destImg, which must already hold
	 * the target image.
	 */
	public void drawRectangles(){
		
		for (int k=0; k < componentlist.size(); k++){
			int top = componentlist.get(k).top; 
			int bottom = componentlist.get(k).bottom;
			int left = componentlist.get(k).left;
			int right = componentlist.get(k).right;
			
			Imgproc.rectangle(destImg, new org.opencv.core.Point(left, top), new org.opencv.core.Point(right, bottom), 
					new Scalar(255,0,0),2);
			 
		}
		
		for (int k=0; k < markerlist.size(); k++){
			int top = markerlist.get(k).top; 
			int bottom = markerlist.get(k).bottom;
			int left = markerlist.get(k).left;
			int right = markerlist.get(k).right;
			
			Imgproc.rectangle(destImg, new org.opencv.core.Point(left, top), new org.opencv.core.Point(right, bottom), 
					new Scalar(255,255,0),2);
			 
		}
	}
	
	public void fixRectangles(){
		//rectangle fixer
		//Shifts each rectangle up and down towards darker rows so it does not cut off bands.
		int mean;
				
		// Reads grayBmp, so it must be called after grayBmp holds the grey image.
		Mat originalImg = new Mat(grayBmp.getHeight(), grayBmp.getWidth(), CvType.CV_8UC1, new Scalar(4));
		Utils.bitmapToMat(grayBmp.copy(Bitmap.Config.ARGB_8888, true), originalImg);
 		
		for (int i=0; i<componentlist.size(); i++){
			mean = 0;
			for (int k1=0; k1+componentlist.get(i).left<=componentlist.get(i).right; k1++){
				for (int k2=0;k2+componentlist.get(i).top<=componentlist.get(i).bottom; k2++){
					double[] pixelcolvalue = originalImg.get(componentlist.get(i).top+k2,componentlist.get(i).left+k1);
					mean = (int) (mean + pixelcolvalue[0]);
				}
			}
			// Mean of the first channel over the box, counting both edges, e.g. left 10 to right
			// 19 and top 5 to bottom 9 covers 10 x 5 = 50 pixels.
			mean = mean/((componentlist.get(i).right-componentlist.get(i).left+1)*(componentlist.get(i).bottom-componentlist.get(i).top+1));

			// The downward search goes on from the upward one's box and mean.
			mean = upwardsTest(mean, componentlist.get(i), originalImg);
			downwardsTest(mean, componentlist.get(i), originalImg);
		}
	}
	
	/**
	 * Each step moves top and bottom together, so the box height is preserved; the first step that
	 * gets brighter, or leaves the image, stops the search and is undone. Returns the mean where
	 * the box ends.
	 */
	private int upwardsTest(int mean, ConnectedComponent component, Mat originalImg){
		int k;
		int mean2;
		while(true){
			mean2=0;
			component.top--;
			component.bottom--;
			for (k=0; component.left+k<=component.right; k++){
				// At top -1 the row guard stops the sum at once, giving 0, but the top >= 0 check
				// below still rejects that step.
				for (int k2=0;component.top+k2<=component.bottom && component.top+k2 >= 0; k2++){
					double[] pixelcolvalue = originalImg.get(component.top+k2,component.left+k);
					mean2 = (int) (mean2 + pixelcolvalue[0]);
				}
			}
			// Integer division; since equal means count as not brighter, the box keeps moving
			// through uniform rows.
			mean2 = mean2/((component.right-component.left+1)*(component.bottom-component.top+1));
			// A step above the first row or onto brighter rows is taken back.
			if (component.top >= 0 && mean2 <= mean){	
				//Updated intensity value
				mean = mean2;
			}else{
				component.top++;
				component.bottom++;
                 break;
			}
		}
		return mean;
	}

	/**
	 * Mirror of upwardsTest going down, starting from the box and mean the upward search left.
	 * Reaching the last row ends the search with that step kept, whatever its mean, while a
	 * brighter step is undone.
	 */
	private void downwardsTest(int mean, ConnectedComponent component, Mat originalImg){
		int k;
		int mean2;
		while(true){
			mean2=0;
			component.top++;
			component.bottom++;
			for (k=0; component.left+k<=component.right; k++){
				for (int k2=0;component.top+k2<=component.bottom && component.top+k2 <= originalImg.height(); k2++){
					double[] pixelcolvalue = originalImg.get(component.top+k2,component.left+k);
					mean2 = (int) (mean2 + pixelcolvalue[0]);
				}
			}
			mean2 = mean2/((component.right-component.left+1)*(component.bottom-component.top+1));
			// bottom+1 >= height means the box now touches the last row, e.g. height 600 stops
			// once bottom is 599.
			if ((component.bottom+1 >= grayBmp.getHeight())){
				break;
			}else if (mean2 <= mean){
				//Updated intensity value
				mean = mean2;
			}else{
				// The brighter step is taken back.
				component.top--;
				component.bottom--;
                 break;
			}
		}
	}
}
