package com.telrotia.GelApp;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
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
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * Smooths the rotated image with a Gaussian blur whose strength the user sets on a slider, then
 * saves it as "gaussianBmp" and opens GaborActivity.
 */
public class GaussianActivity extends Activity {

	ImageButton btPrev;
	ImageButton btNext;

	ImageView ivImage;
	SeekBar sbGaussian;
	TextView tvGaussian;
	/**
	 * Raw slider position, read by SettingSaveDialog; 0 means no blur.
	 */
	public static int currentprogress;

	/**
	 * originalBmp is the loaded image and is never blurred itself; activeBmp is what is on screen
	 * and what Next saves.
	 */
	Bitmap originalBmp;
	Bitmap activeBmp;
	String analysisorigin = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gaussianactivity);
		if (getIntent().hasExtra("analysisorigin")) {
			analysisorigin = getIntent().getStringExtra("analysisorigin");
		}
		
		ivImage = (ImageView) findViewById(R.id.ivImage);
		sbGaussian = (SeekBar) findViewById(R.id.sbGaussian);
		tvGaussian = (TextView) findViewById(R.id.tvGaussian);

		originalBmp = null;
		activeBmp = null;
		// The slider starts at 0 on every visit, so the stored value starts there too.
		currentprogress = 0;
		
		try
		{
			originalBmp = InternalStorage.readBitmap(this, "rotatedBmp");
			activeBmp = originalBmp;
			ivImage.setImageBitmap(activeBmp);
			
			Display display = getWindowManager().getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			int width = size.x;
			int height = size.y;

			// Uses the shorter screen side so the image fits in either orientation, then 80% of
			// it: 1080x1920 gives 864.
			if (width >= height) {
				width = height;
			}
			width = (int) (width * 0.8);
			
			// Keeps the aspect ratio, multiplying before dividing as the previous screens do.
			ivImage.getLayoutParams().height = width*originalBmp.getHeight()/originalBmp.getWidth();
			ivImage.getLayoutParams().width = width;

			sbGaussian.setProgress(0);
			tvGaussian.setText("Gaussian blur: 0");

			sbGaussian.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {	
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					
					currentprogress = sbGaussian.getProgress();
					
					// Every change blurs the loaded original again, so blurs replace each other
					// rather than adding up. 0 shows the original unchanged.
					if (currentprogress != 0)
					{
						// The kernel side has to be odd: progress 1 gives 3x3 and 10 gives 21x21.
						int kernel = currentprogress * 2 + 1;
						
						Mat src = new Mat(originalBmp.getHeight(), originalBmp.getWidth(),CvType.CV_8U, new Scalar(4));
						// bitmapToMat accepts only ARGB_8888 or RGB_565; the copy forces ARGB_8888.
						Bitmap bMap32 = originalBmp.copy(Bitmap.Config.ARGB_8888, true);
						Utils.bitmapToMat(bMap32, src);
						Mat dst = new Mat();
						// A sigma of 0 lets OpenCV derive it from the kernel size.
						Imgproc.GaussianBlur(src, dst, new Size(kernel, kernel), 0);
						Bitmap blurBmp = Bitmap.createBitmap(dst.cols(), dst.rows(), Bitmap.Config.ARGB_8888);
						Utils.matToBitmap(dst, blurBmp);
						
						activeBmp = blurBmp;
					}
					else
					{
						activeBmp = originalBmp;
					}
					ivImage.setImageBitmap(activeBmp);
					tvGaussian.setText("Gaussian blur: " + currentprogress);
				}
			});
		
			btPrev = (ImageButton) findViewById(R.id.btPrev);
			btPrev.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) 
				{
					finish();
				}
			});
		
			btNext = (ImageButton) findViewById(R.id.btNext);
			btNext.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) 
				{
					try
					{
						InternalStorage.writeBitmap(GaussianActivity.this, "gaussianBmp", activeBmp);
						
						Intent intent = new Intent(getApplicationContext(), GaborActivity.class);
					    intent.putExtra("analysisorigin", analysisorigin);
					    startActivity(intent);
					}
					catch (Throwable e) 
					{
						HomeActivity.showError(GaussianActivity.this, e);
					}
				}
			});
		}
		catch (Exception e)
		{
			// If loading fails, no slider or button handlers are attached; the alert only offers a
			// way back to the home screen.
			HomeActivity.showError(GaussianActivity.this, e);
		}
	}
}
