/*
 * Loads a captured image from internal storage and converts it to gray. The user can then shift
 * its brightness with a slider, mirror it left to right, and pass it on to the rotation screen.
 * The gray copy originalBmp is the base every slider move rebuilds from, activeBmp holds what is
 * shown, and the color copy colorBmp is mirrored together with them so both stay aligned. Moving
 * on writes activeBmp and colorBmp back to internal storage before starting RotationActivity. Load
 * failures and errors in the flip and next handlers open a non-cancelable alert whose button
 * returns to HomeActivity.
 */
package com.telrotia.GelApp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;

import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

public class BrightnessActivity extends Activity {

	/**
	 * Static, so these bitmaps outlive this activity instance and can be reached from other
	 * classes; onCreate resets activeBmp and reloads colorBmp each time.
	 */
	public static Bitmap activeBmp;
	public static Bitmap colorBmp;
    
    Bitmap originalBmp;
	
	ImageButton btPrev;
	ImageButton btFlip;
	ImageButton btNext;

	ImageView ivImage;
	SeekBar sbBrightness;
	TextView tvBrightness;
	static int currentprogress;

	Bitmap takenimg;
	/**
	 * Empty unless the starting intent carries an analysisorigin extra; it is forwarded to the
	 * next screen as is.
	 */
	String analysisorigin = "";

	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.brightnessactivity);
		if (getIntent().hasExtra("analysisorigin")) {
			analysisorigin = getIntent().getStringExtra("analysisorigin");
		}
		
		ivImage = (ImageView) findViewById(R.id.ivImage);
		sbBrightness = (SeekBar) findViewById(R.id.sbBrightness);
		tvBrightness = (TextView) findViewById(R.id.tvBrightness);

		takenimg = null;
		activeBmp = null;
		originalBmp = null;
		
		try
		{
			// Load the captured image from internal storage
			originalBmp = InternalStorage.readBitmap(this, "colorBmp");
			activeBmp = InternalStorage.readBitmap(this, "colorBmp");
			colorBmp = InternalStorage.readBitmap(this, "colorBmp");
			
			// The image is copied to a mutable ARGB_8888 bitmap for OpenCV, reduced to a
			// single-channel gray matrix, and written back into an RGB_565 bitmap; activeBmp then
			// starts as a mutable copy of that gray image.
			Mat mat = new Mat(originalBmp.getHeight(), originalBmp.getWidth(),CvType.CV_8U, new Scalar(4));   
	        Bitmap bitmap32 = originalBmp.copy(Bitmap.Config.ARGB_8888, true);
	        Utils.bitmapToMat(bitmap32, mat);
	        Mat mat2 = new Mat();
	        Imgproc.cvtColor(mat, mat2, Imgproc.COLOR_BGR2GRAY);
	        originalBmp = Bitmap.createBitmap(mat2.cols(), mat2.rows(),Bitmap.Config.RGB_565);
	        Utils.matToBitmap(mat2, originalBmp);
	        activeBmp = originalBmp.copy(Bitmap.Config.RGB_565, true);
			
			ivImage.setImageBitmap(activeBmp);
			
			Display display = getWindowManager().getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			int width = size.x;
			int height = size.y;

			// The view uses the shorter screen side at 80 percent, and its height follows the
			// image's aspect ratio. For example, a 1080 by 1920 screen and a 400 by 300 image give
			// width 864 and height 864*300/400 = 648.
			if (width >= height) {
				width = height;
			}
			width = (int) (width * 0.8);
	
			
			ivImage.getLayoutParams().height = width*originalBmp.getHeight()/originalBmp.getWidth();
			ivImage.getLayoutParams().width = width;

			// Position 50 is the zero point, since the applied offset is the position minus 50.
			sbBrightness.setProgress(50);
			sbBrightness.setEnabled(true);
			sbBrightness.incrementProgressBy(1);
			sbBrightness.setProgress(50);

			sbBrightness.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {	
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					
					// Rebuilds start from the gray original; after a flip, takenimg points at the
					// mirrored original instead.
					if (takenimg == null) 
					{
						takenimg = originalBmp;
					}
				
					currentprogress = sbBrightness.getProgress();
					// The callback's own progress value is replaced by the position minus 50, so
					// position 80 gives +30 and position 20 gives -30.
					progress = currentprogress - 50;
					
					Mat src = new Mat(takenimg.getHeight(), takenimg.getWidth(),CvType.CV_8U, new Scalar(4));
					Bitmap bMap32 = takenimg.copy(Bitmap.Config.ARGB_8888, true);
					Utils.bitmapToMat(bMap32, src);
					Mat dst = new Mat(src.rows(), src.cols(), src.type());
					// convertTo with type -1 keeps the matrix type, uses scale 1 and adds the
					// offset to every channel, saturating at 0 and 255, so a value of 240 with +30
					// becomes 255. Each move starts again from takenimg, so offsets do not pile
					// up.
					src.convertTo(dst, -1, 1, progress);
					Utils.matToBitmap(dst, bMap32);
					// Each move makes two native matrices; they are freed here, not left to the
					// garbage collector.
					src.release();
					dst.release();
					
					activeBmp = bMap32;
					ivImage.setImageBitmap(activeBmp);

					sbBrightness.setProgress(currentprogress);
					// The label shows the signed offset, for example "Brightness: -10" at position
					// 40.
					tvBrightness.setText("Brightness: " + progress);
				}
			});
		
			btPrev = (ImageButton) findViewById(R.id.btPrev);
			btPrev.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) 
				{
					// Returns to the previous screen without storing the adjusted image.
					finish();
				}
			});
			
			btFlip = (ImageButton) findViewById(R.id.btFlip);
			btFlip.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) 
				{
					try
					{
						// Does nothing if the gray original was never built.
						if (originalBmp != null)
						{
							Matrix sideInversion = new Matrix(); 
						    // Scale -1 on x and 1 on y mirrors the image left to right and keeps
						    // its height.
						    sideInversion.setScale(-1, 1); 
						    
							if (activeBmp == null)
							{
								activeBmp = Bitmap.createBitmap(originalBmp, 0, 0, originalBmp.getWidth(), originalBmp.getHeight(), sideInversion, true);
								ivImage.setImageBitmap(activeBmp);
								
								// The color copy is mirrored on every flip so it keeps the same
								// orientation as the gray one.
								colorBmp = Bitmap.createBitmap(colorBmp, 0, 0, colorBmp.getWidth(), colorBmp.getHeight(), sideInversion, true);
							}
							else
							{
								activeBmp = Bitmap.createBitmap(activeBmp, 0, 0, activeBmp.getWidth(), activeBmp.getHeight(), sideInversion, true);
								ivImage.setImageBitmap(activeBmp);
								
								colorBmp = Bitmap.createBitmap(colorBmp, 0, 0, colorBmp.getWidth(), colorBmp.getHeight(), sideInversion, true);
							}
							// The gray original the slider rebuilds from is mirrored as well.
							originalBmp = Bitmap.createBitmap(originalBmp, 0, 0, originalBmp.getWidth(), originalBmp.getHeight(), sideInversion, true);
							// Makes the next slider move rebuild from the mirrored gray image, so
							// the flip is not undone.
							takenimg = originalBmp;
						}
					}
					catch (Throwable e) 
					{
						// Throwable is caught, so errors such as running out of memory while
						// mirroring also reach this alert.
						AlertDialog.Builder alert = new AlertDialog.Builder(BrightnessActivity.this);
						alert.setTitle("Error:");
						alert.setMessage("We apologize for the inconvenience caused" + "\n\n" + e.toString())
						.setCancelable(false)
						.setPositiveButton("Ok",
								new DialogInterface.OnClickListener() 
						{
							@Override
							public void onClick(DialogInterface dialog,	int id) 
							{
								Intent intent = new Intent(BrightnessActivity.this, HomeActivity.class);
						    	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						    	startActivity(intent);
							}
						});
						
						AlertDialog alertDialog = alert.create();
						alertDialog.show();
					}
					
				}
			});
		
			btNext = (ImageButton) findViewById(R.id.btNext);
			btNext.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) 
				{
					try
					{
						// The shown gray image, with its brightness offset applied, is stored
						// under the key originalBmp, and the color copy overwrites the colorBmp
						// entry read in onCreate, so the next screen gets both in their current
						// orientation.
						InternalStorage.writeBitmap(BrightnessActivity.this, "originalBmp", activeBmp);
						InternalStorage.writeBitmap(BrightnessActivity.this, "colorBmp", colorBmp);
						
						Intent intent = new Intent(getApplicationContext(), RotationActivity.class);
					    intent.putExtra("analysisorigin", analysisorigin);
					    startActivity(intent);
					}
					catch (Throwable e) 
					{
						AlertDialog.Builder alert = new AlertDialog.Builder(BrightnessActivity.this);
						alert.setTitle("Error:");
						alert.setMessage("We apologize for the inconvenience caused" + "\n\n" + e.toString())
						.setCancelable(false)
						.setPositiveButton("Ok",
								new DialogInterface.OnClickListener() 
						{
							@Override
							public void onClick(DialogInterface dialog,	int id) 
							{
								Intent intent = new Intent(BrightnessActivity.this, HomeActivity.class);
						    	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						    	startActivity(intent);
							}
						});
						
						AlertDialog alertDialog = alert.create();
						alertDialog.show();
					}
				}
			});
		}
		catch (IOException e)
		{
			// Reading the stored image failed before the listeners were set, so the slider and
			// buttons do nothing.
			AlertDialog.Builder alert = new AlertDialog.Builder(BrightnessActivity.this);
			alert.setTitle("Error:");
			alert.setMessage("We apologize for the inconvenience caused" + "\n\n" + e.toString())
			.setCancelable(false)
			.setPositiveButton("Ok",
					new DialogInterface.OnClickListener() 
			{
				@Override
				public void onClick(DialogInterface dialog,	int id) 
				{
					// CLEAR_TOP returns to an existing HomeActivity by closing the activities
					// above it in the task.
					Intent intent = new Intent(BrightnessActivity.this, HomeActivity.class);
			    	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			    	startActivity(intent);
				}
			});
			
			AlertDialog alertDialog = alert.create();
			alertDialog.show();
		} 
		catch (ClassNotFoundException e) 
		{
			// Shows the same alert for a ClassNotFoundException thrown while reading the stored
			// image.
			AlertDialog.Builder alert = new AlertDialog.Builder(BrightnessActivity.this);
			alert.setTitle("Error:");
			alert.setMessage("We apologize for the inconvenience caused" + "\n\n" + e.toString())
			.setCancelable(false)
			.setPositiveButton("Ok",
					new DialogInterface.OnClickListener() 
			{
				@Override
				public void onClick(DialogInterface dialog,	int id) 
				{
					Intent intent = new Intent(BrightnessActivity.this, HomeActivity.class);
			    	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			    	startActivity(intent);
				}
			});
			
			AlertDialog alertDialog = alert.create();
			alertDialog.show();
		}
	}
}
