package com.telrotia.GelApp.Markers;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.text.InputType;
import android.view.Display;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telrotia.GelApp.HomeActivity;
import com.telrotia.GelApp.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

/**
 * Shows the marker picture with its bands numbered from the top, one value field per band. Next
 * writes the values into markersconnectedlist and opens MarkerSaveDialog, which stores that list
 * as the new standard.
 */
public class MarkerValueActivity extends Activity {
	
	ImageButton btPrev, btNext;
	ImageView ivImage;
	LinearLayout llValues;
	
	/**
	 * The bands with their bounds, RGB colour and value, ordered top-down as the standards are.
	 * MarkerSaveDialog reads it when saving.
	 */
	public static ArrayList<MarkerConnectedComponent> markersconnectedlist = new ArrayList<MarkerConnectedComponent>();
	/**
	 * MarkerEditActivity leaves an empty list out of the Intent, so both start empty here.
	 * colorlist holds the RGB colour of markerlist's box at the same index.
	 */
	ArrayList<ConnectedComponent> markerlist = new ArrayList<ConnectedComponent>();
	ArrayList<int[]> colorlist = new ArrayList<int[]>();
	ArrayList<EditText> valuelist = new ArrayList<EditText>();
	Bitmap colorBmp;
	Mat drawmat;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.markervalueactivity);
		
		if(getIntent().hasExtra("markerlist")){
			markerlist = (ArrayList<ConnectedComponent>)getIntent().getSerializableExtra("markerlist");
		}
		
		if(getIntent().hasExtra("colorlist")){
			colorlist = (ArrayList<int[]>)getIntent().getSerializableExtra("colorlist");
		}
		
		// The colour picture the bands were drawn on in MarkerEditActivity.
		colorBmp = MarkerGaborActivity.colorBmp;
		
		ivImage = (ImageView)findViewById(R.id.ivImage);
		llValues = (LinearLayout)findViewById(R.id.llValues);
		
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		
		display.getSize(size);
		int width = size.x;
		int height = size.y;
		
		//Use the shorter side of the screen
		if(width >= height)
			width = height;
		
		// Fits the image to 80% of the shorter screen side while keeping its aspect ratio.
		ivImage.getLayoutParams().height = colorBmp.getHeight()*(int)(width*0.8)/colorBmp.getWidth();
		ivImage.getLayoutParams().width = (int)(width*0.8);
		
		try {
			// A new list on every creation, so bands from an earlier marker are not kept.
			markersconnectedlist = new ArrayList<MarkerConnectedComponent>();
			for(int i=0; i<markerlist.size(); i++){
				MarkerConnectedComponent mc = new MarkerConnectedComponent();
				mc.left = markerlist.get(i).left;
				mc.right = markerlist.get(i).right;
				mc.top = markerlist.get(i).top;
				mc.bottom = markerlist.get(i).bottom;
				mc.color = colorlist.get(i);
				markersconnectedlist.add(mc);
			}
			
			// Sort the bands in ascending order using y-axis. Each band keeps its colour, since
			// both were paired above.
			Collections.sort(markersconnectedlist, new Comparator<MarkerConnectedComponent>() {
				public int compare(MarkerConnectedComponent mc1, MarkerConnectedComponent mc2) {
					return mc1.top - mc2.top;
				}
			});
			
			drawRectangles();
			
			// One numbered value field per band, in the same order as the numbers on the picture.
			for(int i=0; i<markersconnectedlist.size(); i++){
				TextView tvBand = new TextView(this);
				tvBand.setText("Band " + (i+1));
				llValues.addView(tvBand);
				
				EditText etBand = new EditText(this);
				etBand.setInputType(InputType.TYPE_CLASS_NUMBER);
				etBand.setHint("value of band " + (i+1));
				llValues.addView(etBand);
				valuelist.add(etBand);
			}
		} catch(Throwable ThrowableError) {
			HomeActivity.showError(MarkerValueActivity.this, ThrowableError);
		}
		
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
				
				for(int i=0; i<valuelist.size(); i++){
					if(valuelist.get(i).getText().toString().matches("")){
						Toast.makeText(MarkerValueActivity.this, "Enter a value for every band", Toast.LENGTH_LONG).show();
						return;
					}
				}
				
				try {
					// parseInt throws on a number too large for an int, which shows the error
					// dialog below.
					for(int i=0; i<valuelist.size(); i++){
						markersconnectedlist.get(i).value = Integer.parseInt(valuelist.get(i).getText().toString());
					}
					
					new MarkerSaveDialog(MarkerValueActivity.this).show();
				} catch(Throwable ThrowableError) {
					HomeActivity.showError(MarkerValueActivity.this, ThrowableError);
				}
			}
			
		});
		
	}
	
	//Draw the bands numbered from the top
	private void drawRectangles(){
		
		// Utils.bitmapToMat reallocates this as a four-channel RGBA image.
		drawmat = new Mat(colorBmp.getHeight(), colorBmp.getWidth(), CvType.CV_8UC1);
		Utils.bitmapToMat(colorBmp, drawmat);
		
		for(int m=0; m<markersconnectedlist.size(); m++){
			
			int top = markersconnectedlist.get(m).top;
			int bottom = markersconnectedlist.get(m).bottom;
			int left = markersconnectedlist.get(m).left;
			int right = markersconnectedlist.get(m).right;
			
			// Red 2 px boxes, with the band's number at its centre.
			Imgproc.rectangle(drawmat, new org.opencv.core.Point(left, top), new org.opencv.core.Point(right, bottom), new Scalar(255,0,0), 2);
			
			int centery = (bottom+top)/2;
			int centerx = (right+left)/2;
			
			org.opencv.core.Point d = new org.opencv.core.Point(centerx, centery);
			
			Imgproc.putText(drawmat, " " + (m+1), d, Imgproc.FONT_HERSHEY_COMPLEX, 1, new Scalar(255,0,0), 2);
		}
		
		//Mat to Bitmap
		Bitmap bmBitmap = Bitmap.createBitmap(drawmat.cols(), drawmat.rows(), Bitmap.Config.RGB_565);
		Utils.matToBitmap(drawmat, bmBitmap);
		
		ivImage.setImageBitmap(bmBitmap);
	}
}
