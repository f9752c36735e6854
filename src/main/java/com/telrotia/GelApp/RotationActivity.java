/*
 * Lets the user turn a stored gel image in quarter turns and then hands the result to the next
 * analysis screen. onCreate loads the original and colour bitmaps from internal storage, sizes the
 * preview and wires the buttons. The rotate buttons turn activeBmp and colorBmp together through
 * RotateBitmap. Next and Auto save the current image as rotatedBmp before starting
 * GaussianActivity or an auto-analysis screen. The bitmaps and analysisorigin are static, so they
 * outlive this instance, and each onCreate resets the bitmaps to null before reading them again.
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

import com.telrotia.GelApp.DNA.DNAAutoActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class RotationActivity extends Activity {
	ImageView ivImage;
	ImageButton btRotateleft;
	ImageButton btRotateright;
	ImageButton btNext;
	ImageButton btPrev;
	ImageButton btSave;
	ImageButton btAuto;

	/**
	 * Unrotated image as read from storage; activeBmp stays null until the first turn, and every
	 * save falls back to this bitmap while activeBmp is null.
	 */
	public static Bitmap originalBmp;
	/**
	 * Second image read from storage; each rotate button turns it by the same angle as activeBmp
	 * so the two keep the same orientation.
	 */
	public static Bitmap colorBmp;
	public static Bitmap activeBmp;
	/**
	 * Static, so an intent without an analysisorigin extra keeps the value from an earlier start;
	 * "Protein" makes Auto open AutoActivity, any other value opens DNAAutoActivity.
	 */
	public static String analysisorigin="";

	/**
	 * Cleared by Auto before it starts an analysis screen.
	 */
	public static Settings settings;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rotationactivity);
		if(getIntent().hasExtra("analysisorigin")){
			analysisorigin=getIntent().getStringExtra("analysisorigin");
		}
		ivImage = (ImageView) findViewById(R.id.ivImage);
		// Reset because the static bitmaps survive from an earlier visit; without this a leftover
		// activeBmp from a previous image would be saved instead of the newly read original.
		activeBmp=null;
		colorBmp=null;
		originalBmp=null;

		// Any exception during setup, such as a failed read, goes to the catch at the end, which
		// shows an error dialog; buttons not yet wired when it is thrown get no listeners.
		try{
			originalBmp = InternalStorage.readBitmap(RotationActivity.this,"originalBmp");

			ivImage.setImageBitmap(originalBmp);
			colorBmp= InternalStorage.readBitmap(RotationActivity.this,"colorBmp");
			Display display = getWindowManager().getDefaultDisplay();

			Point size = new Point();
			display.getSize(size);
			int width = size.x;
			int height = size.y;
			int imagewidth=0;
			// The preview width is 80% of the shorter screen side, e.g. a 1080 x 1920 screen gives
			// 1080 * 0.8 = 864.
			if(width>=height)
			{
				imagewidth =height;
			}
			else{
				imagewidth =width;
			}
			imagewidth =(int)(imagewidth*.8);

			// Height keeps the bitmap's aspect ratio, multiplying before the integer division: a
			// 2000 x 1000 bitmap at width 864 gives 864 * 1000 / 2000 = 432.
			ivImage.getLayoutParams().height = imagewidth*originalBmp.getHeight()/originalBmp.getWidth();
			ivImage.getLayoutParams().width =  imagewidth;

		    btRotateleft = (ImageButton) findViewById(R.id.btRotateleft);
			btRotateright = (ImageButton) findViewById(R.id.btRotateright);
			btNext = (ImageButton) findViewById(R.id.btNext);
			btPrev = (ImageButton) findViewById(R.id.btPrev);
			btAuto=(ImageButton)findViewById(R.id.btAuto);
			btSave=(ImageButton)findViewById(R.id.btSave);
			btSave.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					new SettingsDialog(RotationActivity.this, analysisorigin).show();
				}
			});
			btAuto.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A plain Auto runs without a saved setting, even after one was chosen before.
					settings=null;
					// Both branches save the same image as rotatedBmp and pass analysisorigin on;
					// they differ only in the screen started.
					if (analysisorigin.equals("Protein")){
						Intent myIntent = new Intent(RotationActivity.this, AutoActivity.class);
						try {
							// A failed write shows the error and starts no screen, as Next does.
							if (activeBmp==null){
								InternalStorage.writeBitmap(RotationActivity.this,"rotatedBmp",originalBmp);
							}else {
								InternalStorage.writeBitmap(RotationActivity.this,"rotatedBmp",activeBmp);
							}
						} catch (IOException e) {
							HomeActivity.showError(RotationActivity.this, e);
							return;
						}
						myIntent.putExtra("analysisorigin", analysisorigin);
						RotationActivity.this.startActivity(myIntent);
					}else {
						Intent myIntent = new Intent(RotationActivity.this, DNAAutoActivity.class);
						try {
							if (activeBmp==null){
								InternalStorage.writeBitmap(RotationActivity.this,"rotatedBmp",originalBmp);
							}else {
								InternalStorage.writeBitmap(RotationActivity.this,"rotatedBmp",activeBmp);
							}
						} catch (IOException e) {
							HomeActivity.showError(RotationActivity.this, e);
							return;
						}
						myIntent.putExtra("analysisorigin", analysisorigin);
						RotationActivity.this.startActivity(myIntent);
					}
				}
			});

			btRotateleft.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// A null activeBmp means no turn yet, so the first turn starts from
					// originalBmp; later turns build on the previous result, so four left turns
					// come back to the starting orientation.
					if (activeBmp==null) {
						activeBmp = RotateBitmap(originalBmp, -90);
						ivImage.setImageBitmap(activeBmp);
						colorBmp = RotateBitmap(colorBmp, -90);
					}else {
						activeBmp = RotateBitmap(activeBmp, -90);
						ivImage.setImageBitmap(activeBmp);
						colorBmp = RotateBitmap(colorBmp, -90);
					}
				}
			});

			btRotateright.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Same as the left button with +90 degrees; the preview's layout size set in
					// onCreate is not recomputed when a turn swaps width and height.
					if (activeBmp==null) {
						activeBmp = RotateBitmap(originalBmp, 90);
						ivImage.setImageBitmap(activeBmp);
						colorBmp= RotateBitmap(colorBmp, 90);
					}else {
						activeBmp = RotateBitmap(activeBmp, 90);
						ivImage.setImageBitmap(activeBmp);
						colorBmp= RotateBitmap(colorBmp, 90);
					}
				}
			});

			btNext.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The activity is started only after rotatedBmp is written, so
					// GaussianActivity is not opened when the write throws.
					Intent myIntent = new Intent(getApplicationContext(), GaussianActivity.class);
					myIntent.putExtra("analysisorigin",analysisorigin);
					if (activeBmp==null){
						try {
							InternalStorage.writeBitmap(RotationActivity.this,"rotatedBmp",originalBmp);
							RotationActivity.this.startActivity(myIntent);
						} catch (IOException e) {
							// The dialog cannot be cancelled; its only button returns to
							// HomeActivity with FLAG_ACTIVITY_CLEAR_TOP, which closes the screens
							// above it if it is already in the task.
							AlertDialog.Builder builder = new AlertDialog.Builder(RotationActivity.this);
							builder.setTitle("Error:");
							builder.setMessage("We apologize for the inconvenience caused"+"\n\n"+e.toString())
									.setCancelable(false)
									.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											Intent intent = new Intent(RotationActivity.this, HomeActivity.class);
											intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
											RotationActivity.this.startActivity(intent);
										}
									});
							AlertDialog alert = builder.create();
							alert.show();
						}
					}else {
						try {
							InternalStorage.writeBitmap(RotationActivity.this,"rotatedBmp",activeBmp);
							RotationActivity.this.startActivity(myIntent);
						} catch (IOException e) {
							AlertDialog.Builder builder = new AlertDialog.Builder(RotationActivity.this);
							builder.setTitle("Error:");
							builder.setMessage("We apologize for the inconvenience caused"+"\n\n"+e.toString())
									.setCancelable(false)
									.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											Intent intent = new Intent(RotationActivity.this, HomeActivity.class);
											intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
											RotationActivity.this.startActivity(intent);

										}
									});
							AlertDialog alert = builder.create();
							alert.show();
						}
					}

				}
			});
			btPrev.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Closes this screen without saving anything.
					finish();
				}
			});

		}catch (Exception e) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Error:");
			builder.setMessage("We apologize for the inconvenience caused"+"\n\n"+e.toString())
					.setCancelable(false)
					.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							Intent intent = new Intent(RotationActivity.this, HomeActivity.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							RotationActivity.this.startActivity(intent);
						}
					});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	/**
	 * Turns source by angle degrees through a Matrix; createBitmap with filter true smooths the
	 * result, and a ±90 turn swaps width and height.
	 */
	public static Bitmap RotateBitmap(Bitmap source, float angle) {
		Matrix matrix = new Matrix();
		matrix.postRotate(angle);
		return Bitmap.createBitmap(source, 0, 0, source.getWidth(),
				source.getHeight(), matrix, true);
	}

	/**
	 * Encodes source as PNG into memory and returns the bytes; PNG is lossless, so the quality of
	 * 100 has no effect.
	 */
	public byte[] compressImage(Bitmap source) {
		ByteArrayOutputStream fos = new ByteArrayOutputStream();
		source.compress(Bitmap.CompressFormat.PNG, 100, fos);
		return fos.toByteArray();
	}

}
