/*
 * Detects dark blobs in a gel image that arrives as encoded bytes. It draws a box around each blob
 * that is large enough, shifts each box up and down, and shows the result before Next passes the
 * image and the box list to MarkerEditActivity. Detect starts one worker thread per pass. The
 * worker labels pixels with intensity 50 or less into connected components and keeps those with at
 * least the entered pixel count in markerlist. Depending on the markertype extra, it then slides
 * each box vertically over a gray copy of MarkerGaborActivity.colorBmp, toward a darker or a
 * brighter mean. The worker writes the static bitmaps, destImg and markerlist, which Next reads,
 * so Next stays disabled until a pass posts its result. The detection and box methods catch any
 * Throwable and show it in an alert whose Ok returns to HomeActivity.
 */
package com.telrotia.GelApp.Markers;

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
import android.graphics.BitmapFactory;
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

import com.telrotia.GelApp.HomeActivity;
import com.telrotia.GelApp.R;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

public class MarkerSegmentActivity extends Activity{

	ImageView ivImage;
	ImageButton btNext, btPrev, btEdge;
	/**
	 * These are static, so they are shared beyond this instance. The worker assigns all three on
	 * each pass. activeBmp is the unboxed gray image that Next sends on. grayBmp is the boxed
	 * image that is displayed, and its height also bounds the downward box tests.
	 */
	public static Bitmap takenBmp, grayBmp, activeBmp;
	/**
	 * Reused for two images within one pass: first the three-channel gray copy of originalBmp that
	 * becomes activeBmp, then the single-channel gray of colorBmp that the boxes are drawn on.
	 */
	Mat destImg;
	
	/**
	 * Minimum component size in pixels. Each pass overwrites it with the parsed text of etMinsize.
	 */
	int minsize = 450;
	/**
	 * Components that passed the size filter. It is cleared at the start of each pass and filled
	 * by findConnectedComponents, the fix methods move its boxes in place, then the boxes are
	 * drawn and Next sends the list.
	 */
	ArrayList<ConnectedComponent> markerlist =new ArrayList<ConnectedComponent>();
	EditText etMinsize;
	ProgressDialog dialog;
	public Bitmap originalBmp;
	/**
	 * Shared between the UI thread and the worker. Detect sets it true before starting a pass;
	 * Cancel, the uncaught-exception handler and the end of the worker's loop body set it false.
	 */
	boolean continuerunning = true;
	/**
	 * Only the latest worker is kept. Detect uses isAlive on it to refuse a second pass while one
	 * is still running.
	 */
	Thread thread;
    /**
     * Stays empty unless the intent carries the extra. Any value other than "Protein" selects
     * fixRectangles2.
     */
    String markertype = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.markersegmentactivity);
        
        if (getIntent().hasExtra("markertype")) {
        	markertype = getIntent().getStringExtra("markertype");
        }

        final Dialog instructiondialog = new Dialog(this);
		instructiondialog.setContentView(R.layout.instructiondialog);
		instructiondialog.setTitle("Attention");
		instructiondialog.setCancelable(true);
		TextView instructiontext = (TextView)instructiondialog.findViewById(R.id.tvInstructions);
		ImageView instructionimage = (ImageView) instructiondialog.findViewById(R.id.ivInstructions);
		final CheckBox donotshow = (CheckBox) instructiondialog.findViewById(R.id.donotshow);
		Button okbutton = (Button)instructiondialog.findViewById(R.id.btOk);
		final SharedPreferences prefs = getSharedPreferences("instructions", Context.MODE_PRIVATE);
		// A missing key reads as "nothing" and is treated as "Show", so the dialog appears on
		// first launch. Only a stored "DoNotShow" keeps it hidden.
		String result = prefs.getString("segmentationinstructions","nothing");
		if(result.equals("nothing"))
		{
			result = "Show";
		}
		if(result.equals("Show"))
		{
			instructiontext.setText("Enter the minimum size of fragments, in pixels, for detection."
					+ " When the detection is complete, and the markers are not detected properly,"
					+ " You can click on the image to add the markers yourself");
			instructionimage.setImageBitmap(((BitmapDrawable)getResources()
					.getDrawable(R.drawable.segmentation_instruction)).getBitmap());
			instructiondialog.show();
			okbutton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Ok writes "DoNotShow" when the box is ticked and "Show" otherwise. The
					// stored choice takes effect from the next launch.
					if(donotshow.isChecked()){
						SharedPreferences.Editor editor = prefs.edit();
						editor.putString("segmentationinstructions", "DoNotShow");
						editor.commit();
					}else{
						SharedPreferences.Editor editor = prefs.edit();
						editor.putString("segmentationinstructions", "Show");
						editor.commit();
					}
					instructiondialog.dismiss();	
				}
			});
		}
		
		
		LinearLayout llLayout = (LinearLayout) findViewById(R.id.segmentationlayout);
		llLayout.requestFocus();
		ivImage = (ImageView) findViewById(R.id.ivImage);
		
		Display screen = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		screen.getSize(size);
		int width = size.x;
		int height = size.y;
		
		if(getResources().getConfiguration().orientation ==  Configuration.ORIENTATION_PORTRAIT)
		{
			width = size.x;
			height = size.y;
			// In portrait the image view is made as tall as the screen is wide, giving a square
			// area. In landscape the layout's own height is kept.
			ivImage.getLayoutParams().height= width;
		}
		// The caller must supply the "BMP" extra as encoded image bytes. originalBmp, decoded
		// here, is the input of every detection pass, so repeated passes always start from the
		// same image.
		byte[] byteArray = getIntent().getByteArrayExtra("BMP");
		originalBmp = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
		ivImage.setImageBitmap(originalBmp);
		
		etMinsize = (EditText) findViewById(R.id.etMinsize);
		// Matches the field's initial minsize, so a first Detect without edits filters at 450
		// pixels.
		etMinsize.setText("450");
		etMinsize.setHint("size to segment fragments");
		
		btEdge = (ImageButton) findViewById(R.id.btEdge);
		btEdge.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				int iCurrentOrientation;
				// A pass that Cancel closed still runs to its end; Detect does nothing until then.
				if (thread != null && thread.isAlive()) return;
				// Only an empty field is rejected here. The text is parsed later on the worker
				// thread, where non-numeric text makes parseInt throw, and that ends in the
				// uncaught-exception handler.
				if(!etMinsize.getText().toString().matches(""))
				{
					iCurrentOrientation = getResources().getConfiguration().orientation;
					// Locks the orientation to the current one for the pass, so a rotation does
					// not recreate the activity while the worker uses its fields. The worker
					// releases the lock when it ends.
					setRequestedOrientation(iCurrentOrientation == Configuration.ORIENTATION_PORTRAIT ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					dialog = new ProgressDialog(MarkerSegmentActivity.this);
					dialog.setTitle("Loading");
					dialog.setMessage("Detection in progress");
					dialog.setCancelable(false);
					dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface dialog, int which) {
					        // Clears the flag and cancels the dialog, which fires the cancel
					        // listener's toast. A worker already inside its loop body is not
					        // interrupted by this.
					        continuerunning = false;
					        dialog.cancel();
					    }});
					dialog.show();
					
					// Exceptions that escape the worker are handled here. Because the handler runs
					// on the dying worker thread, all dialog work is posted to the UI thread. It
					// stops the loop flag, closes the progress dialog and shows the error, and its
					// Ok returns to HomeActivity with CLEAR_TOP.
					Thread.UncaughtExceptionHandler h = new Thread.UncaughtExceptionHandler() {
				        public void uncaughtException(Thread th, final Throwable ex)
				        {
				            runOnUiThread(new Runnable() {
								@Override
								public void run() {
				                	continuerunning = false;
									dialog.dismiss();
									AlertDialog.Builder alertbox = new AlertDialog.Builder(MarkerSegmentActivity.this);
									alertbox.setTitle("Error:");									
									
									alertbox.setMessage("Error: " + ex.toString())
								    .setCancelable(false)
									.setPositiveButton("Ok", 
											new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											Intent intent = new Intent(MarkerSegmentActivity.this, HomeActivity.class);
											intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
											startActivity(intent);
										}
									});
									AlertDialog alert = alertbox.create();
									alert.show();
								}
							});
				        }};
				        
					thread = new Thread (new Runnable(){
						public void run() {
							// The body runs at most once, because it clears continuerunning at its
							// end. A Cancel before the worker reaches this check skips the body,
							// and only the orientation is unlocked.
							while(continuerunning)
							{
								takenBmp = originalBmp;
								// bitmapToMat replaces this Mat's type and contents with four
								// channels. The gray conversion then reduces it to one channel,
								// whose value findConnectedComponents reads as intensity[0].
								Mat originlImg = new Mat(takenBmp.getHeight(), takenBmp.getWidth(), CvType.CV_8U, new Scalar(4));
								Utils.bitmapToMat(takenBmp, originlImg);
								Imgproc.cvtColor(originlImg, originlImg, Imgproc.COLOR_BGR2GRAY);
								ArrayList<ConnectedComponent> componentlist = new ArrayList<ConnectedComponent>();
								destImg = new Mat();
								// destImg gets a three-channel copy of the gray image, so
								// activeBmp below is gray but can be written into an RGB_565
								// bitmap.
								Imgproc.cvtColor(originlImg, destImg, Imgproc.COLOR_GRAY2BGR);
								minsize = Integer.parseInt(etMinsize.getText().toString());

								// Clearing first means boxes from an earlier pass never mix with
								// this pass. findConnectedComponents appends to markerlist and
								// does not reset it.
								markerlist.clear();
								componentlist.clear();
								// Fills componentlist with every component and markerlist with
								// those of at least minsize pixels. On failure it shows an alert,
								// and the pass goes on with what markerlist holds.
								findConnectedComponents(originlImg, destImg, componentlist, minsize);
								Bitmap resultBitmap = Bitmap.createBitmap(destImg.cols(), 
										destImg.rows(),Bitmap.Config.RGB_565);
								Utils.matToBitmap(destImg, resultBitmap);
								// activeBmp holds the image without boxes. This is what Next
								// sends, along with markerlist.
								activeBmp = resultBitmap;
								// The boxes found on originalBmp are scored and drawn on this
								// second image, read from MarkerGaborActivity's static colorBmp.
								// Box coordinates are used on it unchanged.
								grayBmp = MarkerGaborActivity.colorBmp.copy(Bitmap.Config.ARGB_8888, true);
								Mat grayImg = new Mat(grayBmp.getHeight(), grayBmp.getWidth(), CvType.CV_8U, new Scalar(4));
								Utils.bitmapToMat(grayBmp.copy(Bitmap.Config.ARGB_8888, true), grayImg);
								// Overwrites destImg with the single-channel gray of colorBmp. The
								// boxes are later drawn onto this image, and grayBmp is rendered
								// from it before the fix step reads grayBmp.
								Imgproc.cvtColor(grayImg, destImg, Imgproc.COLOR_BGR2GRAY);
								
								grayBmp = Bitmap.createBitmap(destImg.cols(), destImg.rows(), Bitmap.Config.RGB_565);
								Utils.matToBitmap(destImg, grayBmp);
								// "Protein" moves boxes toward darker means. Every other
								// markertype, including the empty default, moves them toward
								// brighter means.
								if(markertype.equals("Protein"))
								{
									fixRectangles();
								}
								else{
									fixRectangles2();
								}
								// Drawn after the fix step, so the moved boxes appear. The next
								// line renders destImg into grayBmp again to include them.
								drawRectangles();	
								Utils.matToBitmap(destImg, grayBmp);
								
								dialog.dismiss();
								// Views change only on the UI thread.
								runOnUiThread(new Runnable() {
		  			                 public void run() {
		  			                     ivImage.setImageBitmap(grayBmp);
		  			                     btNext.setEnabled(true);
		  			                 }
		  			             });
								continuerunning = false;
								
							}
							// Runs whether or not the body ran, releasing the orientation lock
							// that Detect set.
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
						}
					});
						
					thread.setUncaughtExceptionHandler(h);
					// Set just before start, because the previous pass, a Cancel or an error left
					// it false. Without this reset the new worker would skip its body.
					continuerunning = true;	
					// Next stays off until the worker has this pass's results.
					btNext.setEnabled(false);
					thread.start();
					ivImage.setEnabled(true);
					// This fires when the Cancel button calls cancel() on the dialog. The dialog
					// is not cancelable by back or outside touches, and the worker's own dismiss
					// does not trigger it.
					dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						
						@Override
						public void onCancel(DialogInterface dialog) {
							Toast.makeText(MarkerSegmentActivity.this, "Detection cancelled", Toast.LENGTH_SHORT).show();
							
						}
					});
				}
				else
				{
					Toast.makeText(MarkerSegmentActivity.this, "Enter a minimum size to detect", Toast.LENGTH_LONG).show();
				}
				
			}
			
		});

		btPrev = (ImageButton) findViewById(R.id.btPrev);
		btPrev.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
			
		});
		btNext = (ImageButton) findViewById(R.id.btNext);
		btNext.setEnabled(false);
		btNext.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), MarkerEditActivity.class);
				// Sends activeBmp as PNG bytes together with markerlist, whose boxes already carry
				// the vertical shifts from the fix step.
				intent.putExtra("BMP", compressImage(activeBmp));
				intent.putExtra("markerlist", markerlist);
				startActivity(intent);
			}
			
		});
	}

	// Labels dark pixels (intensity <= 50) into connected components; components with at least minsize pixels go to markerlist
	public void findConnectedComponents(Mat imageMat, Mat destImgMat, ArrayList<ConnectedComponent> results, int minsize){
		try {
			Hashtable<Integer, ConnectedComponent> labelList = new Hashtable<Integer, ConnectedComponent>();
			// A label of 0 means unlabeled. Java zero-fills the array, and the scan never labels
			// the outer border, so neighbour lookups at x-1, x+1 and y-1 always read valid
			// indices.
			int [][] labels = new int [imageMat.height()][imageMat.width()];

			int newLabel = 0;
			System.out.println("Start finding connected components...");
			// Row 0, the last row and the first and last columns are skipped. Labelled pixels
			// therefore lie in rows 1 to height-2 and columns 1 to width-2.
			for (int y = 1; y < imageMat.height()-1; y++) 
			{
				for (int x = 1; x < imageMat.width()-1; x++)
				{
					double[] intensity = imageMat.get(y, x);
					double rIntensity  = intensity[0];
					// Only dark pixels, of gray value 50 or below, join components. Brighter
					// pixels stay 0 and separate blobs.
					if(rIntensity <= 50){
					// First case: the left neighbour is labelled. The pixel takes that label,
					// raises its count and extends its right edge. The three upper neighbours are
					// then checked for a different label to merge in.
					if (labels[y][x-1] != 0) 
					{						
						labels[y][x] = labels[y][x-1];
						ConnectedComponent conComp = labelList.get(labels[y][x-1]);
						if (conComp == null) {
							System.out.println(y + "\t" + x + "\t" + labels[y][x]);
							System.out.println(labels[y][x-1]);
						}
						conComp.noPixels++;
						if (conComp.right < x) conComp.right=x;
						
						labelList.put(labels[y][x-1], conComp);
						// neighbouring labels
						if ((labels[y-1][x-1] != 0)  && (labels[y-1][x-1] != labels[y][x-1]))	
					{
						// The upper-left pixel carries a different label l1, so both labels belong
						// to one component. Every l1 in row y-1 from x-1 rightward and in row y
						// left of x-1 is rewritten to the surviving label. Later pixels read
						// neighbours only in rows y and y-1, so older rows keep l1 without being
						// looked at again.
						int l1 = labels[y-1][x-1];

						for(int i = x-1; i < imageMat.width(); i++)
						{
							if (labels[y-1][i] == l1)
							{
								labels[y-1][i]=labels[y][x-1];
							}
						}
						// The loop stops before column 0 because border pixels are never labelled.
						for(int i = x-2; i > 0; i--)
						{
							if (labels[y][i] == l1)
							{
								labels[y][i]=labels[y][x-1];
							}
						}
						ConnectedComponent conComp1 = labelList.get(l1);

						// Counts add, because the current pixel was already added to conComp. For
						// example, if label 3 had 120 pixels, this pixel makes 121, and merging a
						// label 5 of 80 pixels gives 201, after which label 5 is removed.
						conComp.noPixels = conComp.noPixels+ conComp1.noPixels;

						if (conComp1.left < conComp.left) conComp.left=conComp1.left;

						if (conComp1.right > conComp.right) conComp.right=conComp1.right;

						if (conComp1.top < conComp.top) conComp.top=conComp1.top;

						labelList.put(labels[y][x-1], conComp);
						labelList.remove(l1);

					}
					// The same merge, for a differing label directly above. Row y-1 is rewritten
					// from column x onward.
					if ((labels[y-1][x] != 0)  && (labels[y-1][x] != labels[y][x-1]))	
					{
						int l1 = labels[y-1][x];

						for(int i = x; i < imageMat.width(); i++)
						{
							if (labels[y-1][i] == l1)
							{
								labels[y-1][i] = labels[y][x-1];
							}
						}

						for(int i = x-2; i > 0; i--)
						{
							if (labels[y][i] == l1)
							{
								labels[y][i]=labels[y][x-1];
							}
						}
						ConnectedComponent conComp1 = labelList.get(l1);

						conComp.noPixels = conComp.noPixels+ conComp1.noPixels;

						if (conComp1.left < conComp.left) conComp.left=conComp1.left;

						if (conComp1.right > conComp.right) conComp.right=conComp1.right;

						if (conComp1.top < conComp.top) conComp.top=conComp1.top;

						labelList.put(labels[y][x-1], conComp);
						labelList.remove(l1);
					}
					// The same merge, for a differing label at the upper right. Row y-1 is
					// rewritten from x+1 onward, which covers where that component's run
					// continues.
					if ((labels[y-1][x+1] != 0)  && (labels[y-1][x+1] != labels[y][x-1]))	
					{
						int l1 = labels[y-1][x+1];

						for(int i = x+1; i < imageMat.width(); i++)
						{
							if (labels[y-1][i] == l1)
							{
								labels[y-1][i] = labels[y][x-1];
							}
						}
						for(int i = x-2; i > 0; i--)
						{
							if (labels[y][i] == l1)
							{
								labels[y][i]=labels[y][x-1];
							}
						}


						ConnectedComponent conComp1 = labelList.get(l1);

						conComp.noPixels = conComp.noPixels+ conComp1.noPixels;

						if (conComp1.left < conComp.left) conComp.left=conComp1.left;

						if (conComp1.right > conComp.right) conComp.right=conComp1.right;

						if (conComp1.top < conComp.top) conComp.top=conComp1.top;

						labelList.put(labels[y][x-1], conComp);
						labelList.remove(l1);
					}
				}

				else if (labels[y-1][x-1] != 0) {
					{
						// Second case: the left neighbour is unlabelled but the upper-left one is
						// labelled. The pixel joins that component, which may grow right and down.
						// Only the upper-right neighbour can then hold another label to merge.
						labels[y][x] = labels[y-1][x-1];
						ConnectedComponent conComp = labelList.get(labels[y-1][x-1]);

						conComp.noPixels++;
						if (conComp.right < x)conComp.right=x;
						
						if (conComp.bottom < y) conComp.bottom=y;

						labelList.put(labels[y-1][x-1], conComp);
						if ((labels[y-1][x+1] != 0)  && (labels[y-1][x+1] != labels[y-1][x-1]))	{
							int l1 = labels[y-1][x+1];

							for(int i = x+1; i < imageMat.width(); i++)
							{
								if (labels[y-1][i] == l1){
									labels[y-1][i] = labels[y-1][x-1];
								}
							}
							for(int i = x-2; i > 0; i--)
							{
								if (labels[y][i] == l1)
								{
									labels[y][i]=labels[y-1][x-1];
								}
							}

							ConnectedComponent conComp1 = labelList.get(l1);

							conComp.noPixels = conComp.noPixels+ conComp1.noPixels;

							if (conComp1.left < conComp.left) conComp.left=conComp1.left;

							if (conComp1.right > conComp.right) conComp.right=conComp1.right;

							if (conComp1.top < conComp.top) conComp.top=conComp1.top;

							labelList.put(labels[y-1][x-1], conComp);
							labelList.remove(l1);
						}
					}

				}else{
					// Third case: only the pixel directly above is labelled. The pixel can extend
					// that component downward only.
					if (labels[y-1][x] != 0) {
						{
							labels[y][x] = labels[y-1][x];
							ConnectedComponent conComp = labelList.get(labels[y-1][x]);

							conComp.noPixels++;
							if (conComp.bottom < y) conComp.bottom=y;

							labelList.put(labels[y-1][x], conComp);
							}}	else {
								
								if (labels[y-1][x+1] != 0) {
									{
										// Fourth case: only the upper-right neighbour is labelled.
										// The pixel lies left of and below that pixel, so both
										// left and bottom may grow.
										labels[y][x] = labels[y-1][x+1];
										ConnectedComponent conComp = labelList.get(labels[y-1][x+1]);

										conComp.noPixels++;
										if (conComp.bottom < y)conComp.bottom=y;
										if (conComp.left > x) conComp.left=x;

										labelList.put(labels[y-1][x+1], conComp);
									}

								}else{
									
									// No labelled neighbour, so a fresh label starts with a
									// one-pixel box at (x, y). Labels count up from 1, keeping 0
									// free for unlabelled.
									newLabel++;
									labels[y][x] = newLabel;
									ConnectedComponent conComp = new ConnectedComponent();

									conComp.noPixels = 1;
									conComp.label = newLabel;
									conComp.right = x;

									conComp.left = x;

									conComp.bottom = y;

									conComp.top = y;

									labelList.put(labels[y][x], conComp);

								}
							}

					}
				}
				}
			}

			System.out.println("Finnished finding connected components.");
			// labelList holds only the surviving labels, because merges remove the absorbed ones.
			// Their order in results follows the Hashtable's enumeration, not label order.
			Enumeration<Integer> keys = labelList.keys();
			while (keys.hasMoreElements())
			{
				Integer key = keys.nextElement();
				results.add(labelList.get(key));
			}
			for(int i = 0 ; i < results.size(); i++)
			{
				// The cut is inclusive: with minsize 450, a component of 450 pixels becomes a
				// marker and one of 449 does not.
				if(results.get(i).noPixels >= minsize)
				{
					markerlist.add(results.get(i));
				}
			}

			System.out.println("Finnished drawing connected components.");
		}
		catch(Throwable e)
		{
			// Any Throwable in labelling is caught here and shown as an alert whose Ok returns to
			// HomeActivity. The caller continues with whatever markerlist holds.
			AlertDialog.Builder alertbox = new AlertDialog.Builder(MarkerSegmentActivity.this);
			alertbox.setTitle("Error:");
			String errortext;
			errortext = "We apologize for the inconvenience caused\n\n" 
					+ e.toString();
			alertbox.setMessage(errortext).setCancelable(false)
			.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {

					Intent intent = new Intent(MarkerSegmentActivity.this, HomeActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);

				}
			});
			AlertDialog alert = alertbox.create();
			alert.show();
		}	
	}

	/**
	 * Draws each marker's box with thickness 2 onto destImg in its current state. In the worker
	 * pass destImg has one channel, so only the first scalar value, 255, is written.
	 */
	public void drawRectangles()
	{
		try
		{

			for(int i = 0; i < markerlist.size(); i++)
			{
				int top = markerlist.get(i).top;
				int bottom = markerlist.get(i).bottom;
				int left = markerlist.get(i).left;
				int right = markerlist.get(i).right;
				Imgproc.rectangle(destImg,new org.opencv.core.Point(left, top),
						new org.opencv.core.Point(right, bottom),
						new Scalar(255, 255, 0), 2);

			}

		}
		catch(Throwable e)
		{
			AlertDialog.Builder alertbox = new AlertDialog.Builder(MarkerSegmentActivity.this);
			alertbox.setTitle("Error:");
			String errortext;
			errortext = "We apologize for the inconvenience caused\n\n" 
					+ e.toString();
			alertbox.setMessage(errortext).setCancelable(false)
			.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {

					Intent intent = new Intent(MarkerSegmentActivity.this, HomeActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);

				}
			});
			AlertDialog alert = alertbox.create();
			alert.show();
		}	
	}

	/**
	 * Sets a baseline score for each box, its mean gray value, and then lets upwardsTest and
	 * downwardsTest slide the box vertically toward a darker mean. Width and height never change;
	 * only top and bottom move, both by the same amount.
	 */
	public void fixRectangles()
	{
		try{
			
			Mat greyImg = new Mat(grayBmp.getHeight(), grayBmp.getWidth(), CvType.CV_8U, new Scalar(4));
			// bitmapToMat yields RGBA, so intensity[0] below is the red channel. grayBmp was
			// rendered from a gray Mat, so red equals the gray value.
			Utils.bitmapToMat(grayBmp.copy(Bitmap.Config.ARGB_8888, true), greyImg);
			for(int k = 0; k < markerlist.size(); k++)
			{
				int iCount = 0;
				int iBoxSum = 0;
				
				// Both loops run to their bounds inclusive, so a box with left 10, right 19, top 5
				// and bottom 8 visits 10 by 4 = 40 pixels. A sum of 4000 then gives a mean of 100,
				// with integer division truncating.
				while (iCount<=(markerlist.get(k).right-markerlist.get(k).left))
				{
					int jCount = 0;
					while (jCount<=(markerlist.get(k).bottom-markerlist.get(k).top))
					{
						double intensity[] = greyImg.get(markerlist.get(k).top+jCount, markerlist.get(k).left+iCount);
						double rIntensity  = intensity[0];
						iBoxSum = (int) (iBoxSum + rIntensity);
						jCount++;
					}
					iCount++;
				}
				// The sum above covers (right-left+1)*(bottom-top+1) pixels, and the mean divides
				// by that count, also for a box one pixel wide or tall. The moving tests use the
				// same formula, so their scores compare like with like.
				int pixelcount = ((markerlist.get(k).right)-(markerlist.get(k).left)+1)*
						((markerlist.get(k).bottom)-(markerlist.get(k).top)+1);
				int boxmean = iBoxSum/pixelcount;
				
				// Both tests change this component's top and bottom in place. The downward test
				// starts from wherever the upward test left the box, with the score there.
				boxmean = upwardsTest(boxmean, markerlist.get(k), greyImg);
				downwardsTest(boxmean, markerlist.get(k), greyImg);
			}
		}
		catch(Throwable e)
		{
			AlertDialog.Builder alertbox = new AlertDialog.Builder(MarkerSegmentActivity.this);
			alertbox.setTitle("Error:");
			String errortext;
			errortext = "We apologize for the inconvenience caused\n\n" 
					+ e.toString();
			alertbox.setMessage(errortext).setCancelable(false)
			.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {

					Intent intent = new Intent(MarkerSegmentActivity.this, HomeActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);

				}
			});
			AlertDialog alert = alertbox.create();
			alert.show();
		}
	
	}
	
	/**
	 * Same baseline as fixRectangles, but the box tests it calls move boxes toward a brighter
	 * mean. The worker chooses it for any markertype other than "Protein".
	 */
	public void fixRectangles2()
	{
		try{
			
			Mat greyImg = new Mat(grayBmp.getHeight(), grayBmp.getWidth(), CvType.CV_8U, new Scalar(4));
			Utils.bitmapToMat(grayBmp.copy(Bitmap.Config.ARGB_8888, true), greyImg);
			for(int k = 0; k < markerlist.size(); k++)
			{
				int iCount = 0;
				int iBoxSum = 0;
				
				while (iCount<=(markerlist.get(k).right-markerlist.get(k).left))
				{
					int jCount = 0;
					while (jCount<=(markerlist.get(k).bottom-markerlist.get(k).top))
					{
						double intensity[] = greyImg.get(markerlist.get(k).top+jCount, markerlist.get(k).left+iCount);
						double rIntensity  = intensity[0];
						iBoxSum = (int) (iBoxSum + rIntensity);
						jCount++;
					}
					iCount++;
				}
				int pixelcount = ((markerlist.get(k).right)-(markerlist.get(k).left)+1)*
						((markerlist.get(k).bottom)-(markerlist.get(k).top)+1);
				int boxmean = iBoxSum/pixelcount;
				
				boxmean = upwardsTest2(boxmean, markerlist.get(k), greyImg);
				downwardsTest2(boxmean, markerlist.get(k), greyImg);
			}
		}
		catch(Throwable e)
		{
			AlertDialog.Builder alertbox = new AlertDialog.Builder(MarkerSegmentActivity.this);
			alertbox.setTitle("Error:");
			String errortext;
			errortext = "We apologize for the inconvenience caused\n\n" 
					+ e.toString();
			alertbox.setMessage(errortext).setCancelable(false)
			.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {

					Intent intent = new Intent(MarkerSegmentActivity.this, HomeActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);

				}
			});
			AlertDialog alert = alertbox.create();
			alert.show();
		}
	
	}
	
	private int upwardsTest(int boxmean, ConnectedComponent connectedComponent, Mat greyImg2)
	{
		try{
			// Measuring starts one row above the box. Component tops are at least 1 because
			// labelling skips row 0, so this first shift leaves top at 0 or more.
			connectedComponent.top = connectedComponent.top -1;
			connectedComponent.bottom = connectedComponent.bottom -1;
			boolean bMoveUp = false;
			while (!bMoveUp)
			{
				int iCount = 0;
				int iBoxSum = 0;
				while (iCount<=(connectedComponent.right-connectedComponent.left))
				{
					int jCount = 0;
					while (jCount<=(connectedComponent.bottom-connectedComponent.top))
					{
						double intensity[] = greyImg2.get(connectedComponent.top+jCount, 
								connectedComponent.left+iCount);
						double rIntensity  = intensity[0];
						iBoxSum = (int) (iBoxSum + rIntensity);
						jCount++;
					}
					iCount++;
				}
				int pixelcount = ((connectedComponent.right)-(connectedComponent.left)+1)*
						((connectedComponent.bottom)-(connectedComponent.top)+1);
				int newboxmean = iBoxSum/pixelcount;
				// The box keeps climbing while the mean stays equal or gets darker, up to row 0. A
				// position whose score rose is left for the one below it, the best found.
				if (connectedComponent.top > 0 && newboxmean <= boxmean)
				{
					connectedComponent.top = connectedComponent.top -1;
					connectedComponent.bottom = connectedComponent.bottom -1;
					boxmean = newboxmean;
				}
				else
				{
					// Example: a box scores 100 at top 20 and is shifted to 19, which scores 95,
					// so it moves to 18 with a baseline of 95. Row 18 scores 97, which is higher,
					// so the box steps back to 19 and the method returns 95.
					if (newboxmean > boxmean)
					{
						connectedComponent.top = connectedComponent.top +1;
						connectedComponent.bottom = connectedComponent.bottom +1;
					}
					// Stopping at row 0 with an equal or lower score leaves the box at row 0. The
					// returned value is then the score measured one row lower.
					bMoveUp = true;
				}
			}
		}
		catch(Throwable e)
		{
			AlertDialog.Builder alertbox = new AlertDialog.Builder(MarkerSegmentActivity.this);
			alertbox.setTitle("Error:");
			String errortext;
			errortext = "We apologize for the inconvenience caused\n\n" 
					+ e.toString();
			alertbox.setMessage(errortext).setCancelable(false)
			.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {

					Intent intent = new Intent(MarkerSegmentActivity.this, HomeActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);

				}
			});
			AlertDialog alert = alertbox.create();
			alert.show();
		}
		// Returns the last accepted score. If the catch ran, it is the score at the time of the
		// error, and the box may be left mid-move.
		return boxmean;
	}
	
	private int upwardsTest2(int boxmean, ConnectedComponent connectedComponent, Mat greyImg2)
	{
		try{
			// Starts one row up, as upwardsTest does. The caller passes the box mean from
			// fixRectangles2 as the baseline.
			connectedComponent.top = connectedComponent.top -1;
			connectedComponent.bottom = connectedComponent.bottom -1;
			boolean bMoveUp = false;
			while (!bMoveUp)
			{
				int iCount = 0;
				int iBoxSum = 0;
				while (iCount<=(connectedComponent.right-connectedComponent.left))
				{
					int jCount = 0;
					while (jCount<=(connectedComponent.bottom-connectedComponent.top))
					{
						double intensity[] = greyImg2.get(connectedComponent.top+jCount, 
								connectedComponent.left+iCount);
						double rIntensity  = intensity[0];
						iBoxSum = (int) (iBoxSum + rIntensity);
						jCount++;
					}
					iCount++;
				}
				int pixelcount = ((connectedComponent.right)-(connectedComponent.left)+1)*
						((connectedComponent.bottom)-(connectedComponent.top)+1);
				int newboxmean = iBoxSum/pixelcount;
				// This is the mirror of upwardsTest. It keeps climbing while the mean stays equal
				// or gets brighter, and steps back from the first darker position.
				if (connectedComponent.top > 0 && newboxmean >= boxmean)
				{
					connectedComponent.top = connectedComponent.top -1;
					connectedComponent.bottom = connectedComponent.bottom -1;
					boxmean = newboxmean;
				}
				else
				{
					// Example: a baseline of 100 at top 20, with 104 at row 19, moves the box to
					// 18 with a baseline of 104. If row 18 scores 101, which is darker, the box
					// returns to 19 and 104 is returned.
					if (newboxmean < boxmean)
					{
						connectedComponent.top = connectedComponent.top +1;
						connectedComponent.bottom = connectedComponent.bottom +1;
					}
					bMoveUp = true;
				}
			}
		}
		catch(Throwable e)
		{
			AlertDialog.Builder alertbox = new AlertDialog.Builder(MarkerSegmentActivity.this);
			alertbox.setTitle("Error:");
			String errortext;
			errortext = "We apologize for the inconvenience caused\n\n" 
					+ e.toString();
			alertbox.setMessage(errortext).setCancelable(false)
			.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {

					Intent intent = new Intent(MarkerSegmentActivity.this, HomeActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);

				}
			});
			AlertDialog alert = alertbox.create();
			alert.show();
		}
		return boxmean;
	}

	/**
	 * Starts from wherever upwardsTest left the box, with the returned score as baseline, and
	 * first measures one row lower. It returns nothing; its only effect is on the component's top
	 * and bottom.
	 */
	private void downwardsTest(int boxmean, ConnectedComponent connectedComponent, Mat greyImg2)
	{
		try{
			connectedComponent.top = connectedComponent.top +1;
			connectedComponent.bottom = connectedComponent.bottom +1;
			boolean done = false;
			while (!done)
			{
				int iCount = 0;
				int iBoxSum = 0;
				while (iCount<=(connectedComponent.right-connectedComponent.left))
				{
					int jCount = 0;
					while (jCount<=(connectedComponent.bottom-connectedComponent.top))
					{
						double intensity[] = greyImg2.get(connectedComponent.top+jCount, 
								connectedComponent.left+iCount);
						double rIntensity  = intensity[0];
						iBoxSum = (int) (iBoxSum + rIntensity);
						jCount++;
					}
					iCount++;
				}
				int pixelcount = ((connectedComponent.right)-(connectedComponent.left)+1)*
						((connectedComponent.bottom)-(connectedComponent.top)+1);
				int newboxmean = iBoxSum/pixelcount;
				// The bottom+1 < height check comes before the move, so the loop never shifts the
				// box below the last row of grayBmp. A position whose score rose is left for the
				// one above it.
				if (connectedComponent.bottom+1 < grayBmp.getHeight() && newboxmean <= boxmean)
				{
					connectedComponent.top = connectedComponent.top +1;
					connectedComponent.bottom = connectedComponent.bottom +1;
					boxmean = newboxmean;
				}
				else
				{
					// Example: with a baseline of 95 at top 19, row 20 scores 95 and is accepted,
					// as equal scores are. If row 21 then scores 98, the box steps back to 20.
					if (newboxmean > boxmean)
					{
						connectedComponent.top = connectedComponent.top -1;
						connectedComponent.bottom = connectedComponent.bottom -1;
					}
					done = true;
				}
			}
		}
		catch(Throwable e)
		{
			AlertDialog.Builder alertbox = new AlertDialog.Builder(MarkerSegmentActivity.this);
			alertbox.setTitle("Error:");
			String errortext;
			errortext = "We apologize for the inconvenience caused\n\n" 
					+ e.toString();
			alertbox.setMessage(errortext).setCancelable(false)
			.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {

					Intent intent = new Intent(MarkerSegmentActivity.this, HomeActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);

				}
			});
			AlertDialog alert = alertbox.create();
			alert.show();
		}
	}
	
	/**
	 * Mirror of downwardsTest for fixRectangles2. It keeps moving down while the mean stays equal
	 * or gets brighter, and stops at the first darker row.
	 */
	private void downwardsTest2(int boxmean, ConnectedComponent connectedComponent, Mat greyImg2)
	{
		try{
			connectedComponent.top = connectedComponent.top +1;
			connectedComponent.bottom = connectedComponent.bottom +1;
			boolean done = false;
			while (!done)
			{
				int iCount = 0;
				int iBoxSum = 0;
				while (iCount<=(connectedComponent.right-connectedComponent.left))
				{
					int jCount = 0;
					while (jCount<=(connectedComponent.bottom-connectedComponent.top))
					{
						double intensity[] = greyImg2.get(connectedComponent.top+jCount, 
								connectedComponent.left+iCount);
						double rIntensity  = intensity[0];
						iBoxSum = (int) (iBoxSum + rIntensity);
						jCount++;
					}
					iCount++;
				}
				int pixelcount = ((connectedComponent.right)-(connectedComponent.left)+1)*
						((connectedComponent.bottom)-(connectedComponent.top)+1);
				int newboxmean = iBoxSum/pixelcount;
				// The bound is again the height of grayBmp, so a move that would take bottom past
				// the last row is refused, and the box stays at its current row.
				if (connectedComponent.bottom+1 < grayBmp.getHeight() && newboxmean >= boxmean)
				{
					connectedComponent.top = connectedComponent.top +1;
					connectedComponent.bottom = connectedComponent.bottom +1;
					boxmean = newboxmean;
				}
				else
				{
					if (newboxmean < boxmean)
					{
						connectedComponent.top = connectedComponent.top -1;
						connectedComponent.bottom = connectedComponent.bottom -1;
					}
					done = true;
				}
			}
		}
		catch(Throwable e)
		{
			AlertDialog.Builder alertbox = new AlertDialog.Builder(MarkerSegmentActivity.this);
			alertbox.setTitle("Error:");
			String errortext;
			errortext = "We apologize for the inconvenience caused\n\n" 
					+ e.toString();
			alertbox.setMessage(errortext).setCancelable(false)
			.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {

					Intent intent = new Intent(MarkerSegmentActivity.this, HomeActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);

				}
			});
			AlertDialog alert = alertbox.create();
			alert.show();
		}
	}

	public byte[] compressImage(Bitmap bmp){
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// PNG is lossless, so the quality argument 0 has no effect and the bytes decode back to
		// the same pixels, as onCreate expects of the "BMP" extra.
		bmp.compress(Bitmap.CompressFormat.PNG, 0, baos);
		return baos.toByteArray();
	}
}
