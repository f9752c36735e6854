package com.telrotia.GelApp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.edmodo.cropper.CropImageView;

import java.io.InputStream;
import java.util.ArrayList;

/**
 * Gets the gel picture from the camera or the gallery, lets the user crop it, then saves the
 * crop as "colorBmp" and opens BrightnessActivity.
 */
public class CropImageActivity extends Activity {

	ImageButton btImage;
	ImageButton btPrev;
	ImageButton btNext;

	CropImageView cropImageView;
	/**
	 * The picture shown for cropping; null until a pick returns one, and Next does nothing while
	 * it is null.
	 */
	Bitmap takenBmp;
	String analysisorigin = "";
	/**
	 * Request codes for the two sources. onActivityResult tells them apart by these values, so
	 * they must stay distinct.
	 */
	public static final int CAMERA_INTENT = 1;
	public static final int GALLERY_CHOOSER_INTENT = 3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cropimageactivity);
		if (getIntent().hasExtra("analysisorigin")) {
			analysisorigin = getIntent().getStringExtra("analysisorigin");
		}
		
		cropImageView = (CropImageView) findViewById(R.id.cropImageView);
		// A free crop window; gels come in any shape.
		cropImageView.setFixedAspectRatio(false);
		takenBmp = null;
		
		btImage = (ImageButton) findViewById(R.id.btImage);
		btImage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				chooseSource();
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
				// Without a picture there is nothing to crop yet.
				if (takenBmp != null)
				{
					try
					{
						// The crop comes in the picture's own pixels, not the size shown on screen.
						Bitmap croppedBmp = cropImageView.getCroppedImage();
						InternalStorage.writeBitmap(CropImageActivity.this, "colorBmp", croppedBmp);
						
						Intent intent = new Intent(getApplicationContext(), BrightnessActivity.class);
					    intent.putExtra("analysisorigin", analysisorigin);
					    startActivity(intent);
					}
					catch (Throwable e) 
					{
						HomeActivity.showError(CropImageActivity.this, e);
					}
				}
			}
		});
		
		// The source is asked for as soon as the screen opens; the image button asks again.
		chooseSource();
	}

	/**
	 * Lists the two sources of the gel picture: row 0 is the camera and row 1 the gallery.
	 */
	public void chooseSource() {
		ArrayList<String> sources = new ArrayList<String>();
		sources.add("Camera");
		sources.add("Gallery");
		AdapterGetImage adapter = new AdapterGetImage(this);
		adapter.setData(sources);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Select the gel image from");
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == 0)
				{
					// The camera app returns a small picture in the "data" extra.
					Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					startActivityForResult(camera, CAMERA_INTENT);
				}
				else
				{
					Intent gallery = new Intent();
					gallery.setType("image/*");
					gallery.setAction(Intent.ACTION_GET_CONTENT);
					startActivityForResult(gallery, GALLERY_CHOOSER_INTENT);
				}
			}
		});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick returns no data, and the screen stays as it was.
		if (resultCode != RESULT_OK || data == null) {
			return;
		}
		try
		{
			Bitmap bmp = null;
			if (requestCode == CAMERA_INTENT)
			{
				bmp = (Bitmap) data.getExtras().get("data");
			}
			else if (requestCode == GALLERY_CHOOSER_INTENT)
			{
				Uri uri = data.getData();
				InputStream stream = getContentResolver().openInputStream(uri);
				bmp = BitmapFactory.decodeStream(stream);
				stream.close();
			}
			
			// decodeStream gives null for data that is no picture; the previous picture, if any,
			// stays.
			if (bmp == null)
			{
				Toast.makeText(this, "Image could not be loaded.", Toast.LENGTH_SHORT).show();
			}
			else
			{
				takenBmp = bmp;
				cropImageView.setImageBitmap(takenBmp);
			}
		}
		catch (Throwable e) 
		{
			HomeActivity.showError(CropImageActivity.this, e);
		}
	}
}
