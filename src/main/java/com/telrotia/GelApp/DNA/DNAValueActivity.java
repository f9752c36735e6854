package com.telrotia.GelApp.DNA;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.telrotia.GelApp.HomeActivity;
import com.telrotia.GelApp.Markers.ConnectedComponent;
import com.telrotia.GelApp.Markers.MarkerStandard;
import com.telrotia.GelApp.R;
import com.telrotia.GelApp.RotationActivity;
import com.telrotia.GelApp.SettingSaveDialog;

import java.util.ArrayList;

import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

/**
 * Labels the detected marker bands with the values of the loaded marker standard in order, the
 * top band getting the first value, then passes the lists on to DNACalculateActivity.
 */
public class DNAValueActivity extends Activity {
	
	ImageButton btPrev, btNext, btSaveSettings;
	ImageView ivImage;
	
	ArrayList<ConnectedComponent> componentlist = new ArrayList<ConnectedComponent>();
	/**
	 * Sorted top-down by FullScreenActivity, so band i takes value i of the standard.
	 */
	ArrayList<ConnectedComponent> markerlist = new ArrayList<ConnectedComponent>();
	MarkerStandard mss; //Initialize to get reference of marker connected component list
	Bitmap bmap;
	public Bitmap colorBmp;
	Mat drawmat;
	String origin, analysisorigin = "";
	/**
	 * Filled by drawRectangles with one value per marker band, in markerlist order.
	 */
	ArrayList<Integer> markervalues = new ArrayList<Integer>();
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dnavalueactivity);
		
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
		
		// Fits the image to 80% of the shorter screen side while keeping its aspect ratio, as
		// CompareActivity does.
		ivImage.getLayoutParams().height = RotationActivity.originalBmp.getHeight()*(int)(width*0.8)/RotationActivity.originalBmp.getWidth();
		ivImage.getLayoutParams().width = (int)(width*0.8);
		
		componentlist = (ArrayList<ConnectedComponent>)getIntent().getSerializableExtra("componentlist");
		markerlist = (ArrayList<ConnectedComponent>)getIntent().getSerializableExtra("markerlist");
		
		colorBmp = RotationActivity.colorBmp;
		bmap = colorBmp;
		
		// Utils.bitmapToMat reallocates this as a four-channel RGBA image before anything is drawn
		// on it.
		drawmat = new Mat(bmap.getHeight(), bmap.getWidth(), CvType.CV_8UC1);
		
		mss = HomeActivity.ms;
		
		//Draw rectangles and label the marker bands
		drawRectangles();
		
		btPrev = (ImageButton)findViewById(R.id.btPrev);
		btPrev.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		btNext = (ImageButton)findViewById(R.id.btNext);
		btNext.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				try {
					Intent i = new Intent(DNAValueActivity.this, DNACalculateActivity.class);
					
					i.putExtra("componentlist", componentlist);
					i.putExtra("markerlist", markerlist);
					i.putExtra("markervalues", markervalues);
					
					startActivity(i);
				} catch(Throwable ThrowableError) {
					HomeActivity.showError(DNAValueActivity.this, ThrowableError);
				}
			}
			
		});
		
		btSaveSettings = (ImageButton)findViewById(R.id.btSaveSettings);
		
		btSaveSettings.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				new SettingSaveDialog(DNAValueActivity.this, analysisorigin).show();
				
			}
			
		});
		
	}
	
	//Draw Rectangles
	private void drawRectangles(){
		int top, bottom, left, right;
		
		try {
		//Bitmap to Mat
		Utils.bitmapToMat(bmap, drawmat);
		
		// In the RGBA mat, components are outlined red and markers yellow, with 2 px strokes.
		for(int b=0; b<componentlist.size(); b++){
			
			Imgproc.rectangle(drawmat, new org.opencv.core.Point(componentlist.get(b).left, componentlist.get(b).top), new org.opencv.core.Point(componentlist.get(b).right, componentlist.get(b).bottom), new Scalar(255,0,0), 2);
		}
		
		//Draw rectangle around marker and label it with the standard's value
		for(int m=0; m<markerlist.size(); m++){
			
			Imgproc.rectangle(drawmat, new org.opencv.core.Point(markerlist.get(m).left, markerlist.get(m).top), new org.opencv.core.Point(markerlist.get(m).right, markerlist.get(m).bottom), new Scalar(255,255,0), 2);
			
			top = markerlist.get(m).top;
			bottom = markerlist.get(m).bottom;
			left = markerlist.get(m).left;
			right = markerlist.get(m).right;
			
			int centery = (bottom+top)/2;
			int centerx = (right+left)/2;
			
			org.opencv.core.Point d = new org.opencv.core.Point(centerx, centery);
			
			// The top band takes the first value of the standard, the next band the second, and
			// so on.
			int currentmarkervalue = mss.getmarkers().get(m).value;
			markervalues.add(currentmarkervalue);
			
			String resultvalue = " " + currentmarkervalue;
			
			int[] markercurrentcolor = mss.getmarkers().get(m).color;
			int red = markercurrentcolor[0];
			int green= markercurrentcolor[1];
			int blue= markercurrentcolor[2];
			
			// Font face 3, scale 1, thickness 5, with the text drawn in the standard band's RGB
			// colour, as CompareActivity labels its bands.
			Imgproc.putText(drawmat, resultvalue, d, Imgproc.FONT_HERSHEY_COMPLEX, 1, new Scalar(red,green,blue),5);
		}
		
		//Mat to Bitmap
		Bitmap bmBitmap = Bitmap.createBitmap(drawmat.cols(), drawmat.rows(), Bitmap.Config.RGB_565);
		Utils.matToBitmap(drawmat, bmBitmap);
		
		//Set image
		ivImage.setImageBitmap(bmBitmap);
		} catch(Throwable ThrowableError) {
			HomeActivity.showError(DNAValueActivity.this, ThrowableError);
		}
	}
}
