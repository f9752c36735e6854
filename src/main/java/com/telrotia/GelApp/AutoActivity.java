/*
 * Finds dark connected regions in a stored rotated image and splits them into marker regions and
 * the remaining regions. onCreate loads the image, blurs it when the settings ask for it, applies
 * a Gabor filter, an Otsu threshold and a 3x3 opening and closing, and keeps the binary result in
 * originalBmp. Pressing Detect starts a worker pass that labels dark components, keeps those of at
 * least the entered size, and slides each box downward. The pass then takes the leftmost
 * candidates lying near one fitted line as markers and draws every box on a copy of
 * RotationActivity.colorBmp. componentlist and markerlist are the shared result: they go to
 * FullScreenActivity or CompareActivity on tap, and are saved and restored across recreation.
 */
package com.telrotia.GelApp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.telrotia.GelApp.Markers.ConnectedComponent;
import com.telrotia.GelApp.Markers.MarkerStandard;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;

import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class AutoActivity extends Activity
{
	ProgressDialog dialog;
	ImageView ivImage;
	/**
	 * After onCreate this holds the binary image, blurred first when set, that every detection
	 * pass reads; the worker reads it from its own thread.
	 */
	public static Bitmap originalBmp;
	/**
	 * Binary image kept aside for the inverse button, so toggling always rethresholds the same
	 * source rather than the last displayed result.
	 */
	Bitmap originalactiveforgabor;
	/**
	 * Whatever the image view should show next: the binary image, the inverse preview or the image
	 * with boxes drawn.
	 */
	Bitmap activeBmp;
	EditText etMinsize;
	ImageButton btEdge;
	ImageButton btNext;
	ImageButton btPrev;
	ImageButton btInverse;

	String analysisorigin="";

	/**
	 * Read from the settings and used only by the inverse button's threshold.
	 */
	int thresholdvalue;
	/**
	 * Toggled between 0 and 1 by the inverse button; 1 selects THRESH_BINARY_INV.
	 */
	int inverse;
	/**
	 * Only tested for zero; any non-zero value turns on the fixed 21x21 blur.
	 */
	int gaussianprogress;

	/**
	 * Smallest pixel count a component needs to be kept, parsed from etMinsize at the start of
	 * each pass.
	 */
	int minsize;

	Mat srcImg;
	/**
	 * Shared drawing target: the worker and the restore path fill it from a bitmap before
	 * drawRectangles draws into it.
	 */
	Mat destImg;
	/**
	 * Grayscale copy of RotationActivity.colorBmp that fixRectangles and downwardsTest score
	 * against; later reused as the bitmap that shows the boxes.
	 */
	Bitmap grayBmp;

	Settings slsettings;
	Bitmap colorBmp;

	Bitmap myBitmap32;
	/**
	 * Side length, in pixels, of the square Gabor kernel built in onCreate.
	 */
	int kernelSize= 24;
	double sigma=0;
	double theta=Math.PI/2;
	double lambda=0;
	double gamma= 1.0;
	double psi=1.5;

	ArrayList<ConnectedComponent> connectedComponentList = new ArrayList<>();
	/**
	 * Regions kept by the last pass, minus those chosen as markers; findConnectedComponents
	 * appends to this field directly.
	 */
	ArrayList<ConnectedComponent> componentlist = new ArrayList<>();
	/**
	 * Regions picked as markers by the line fit in the last pass.
	 */
	ArrayList<ConnectedComponent> markerlist = new ArrayList<>();

	/**
	 * Gate for the worker loop; Cancel, errors and onDestroy clear it, and Detect sets it again
	 * just before starting a new worker.
	 */
	boolean continuerunning = true;
	/**
	 * The detection worker. Cancel only dismisses the progress dialog, so a pass may still be
	 * running when Detect is pressed again.
	 */
	Thread thread;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Lists are stored only after a pass has found something; onCreate reads them back from
        // the same bundle.
        super.onSaveInstanceState(outState);

        if (componentlist.size() != 0){

            outState.putSerializable("componentlist", componentlist);
            outState.putSerializable("markerlist", markerlist);

        }
    }

    /**
     * Restoration is done in onCreate, after the image pipeline, so this only calls through.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Any exception below, including one from the image pipeline or the restore, ends in the
		// alert at the bottom, which returns to HomeActivity.
		try{

			super.onCreate(savedInstanceState);
			setContentView(R.layout.autoactivity);

			// Without the extra the origin stays "", and drawRectangles then skips the marker
			// boxes.
			if(getIntent().hasExtra("analysisorigin"))
				analysisorigin= getIntent().getStringExtra("analysisorigin");

			// With no settings the three values stay 0, so there is no blur, the inverse toggle
			// starts at normal, and the threshold is 0.
			slsettings=RotationActivity.settings;
			if(slsettings!=null){
				gaussianprogress=slsettings.gaussianprogress;
				thresholdvalue=slsettings.thresholdprogress;
				inverse=slsettings.inverse;
			}

			ivImage = (ImageView)findViewById(R.id.ivImage);
			ivImage.setEnabled(false);

			activeBmp = null;
			originalBmp = null;
			colorBmp = null;

			// A failure while loading is reported, and the screen goes no further
			try {
				// The same stored bitmap is read three times, so each field gets its own instance.
				originalBmp = InternalStorage.readBitmap(this,"rotatedBmp");
				activeBmp = InternalStorage.readBitmap(this,"rotatedBmp");
				colorBmp = InternalStorage.readBitmap(this,"rotatedBmp");
				Display display = getWindowManager().getDefaultDisplay();
				Point size = new Point();
				display.getSize(size);
				int width = size.x;
				int height = size.y;
				// shortside is the smaller screen side; the view is 80% of it wide, with height
				// scaled to keep the bitmap's aspect ratio.
				int shortside=0;
				if(width>=height)
					shortside=height;
				else if (width<height)
					shortside=width;
				int scaledwidth = (int) (shortside*0.8);
				// Integer math, multiply first: a 1080x1920 screen gives scaledwidth 864, and a
				// 1000x500 bitmap then gets height 500*864/1000 = 432.
				ivImage.getLayoutParams().height = originalBmp.getHeight() * scaledwidth / originalBmp.getWidth();
				ivImage.getLayoutParams().width = scaledwidth;
			} catch (Exception ex){

				AlertDialog.Builder alert = new AlertDialog.Builder(AutoActivity.this);
				alert.setTitle("Error:");
				alert.setMessage("We apologize for the inconvenience caused\n\n"+ex.toString()).setCancelable(false).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						//if this button is clicked, close
						//current activity
						Intent i = new Intent(AutoActivity.this, HomeActivity.class);
						i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(i);
					}
				});
				alert.create().show();
				// No listeners are attached on this path, so only the alert's Ok leads anywhere.
				return;
			}

				if (gaussianprogress != 0) {
					// Utils.bitmapToMat re-creates the Mat as a 4-channel RGBA image of the
					// bitmap's size, so the type and fill given here are replaced.
					srcImg = new org.opencv.core.Mat(originalBmp.getHeight(), originalBmp.getWidth(), CvType.CV_8UC1, new Scalar(4));
					// Mutable ARGB_8888 copy, a bitmap format bitmapToMat accepts.
					myBitmap32 = originalBmp.copy(Bitmap.Config.ARGB_8888, true);
					Utils.bitmapToMat(myBitmap32, srcImg);
					Mat retgauss = new Mat();
					// Fixed 21x21 kernel with sigma 4, whatever non-zero gaussianprogress holds.
					Imgproc.GaussianBlur(srcImg, retgauss, new Size(21, 21), 4);
					Bitmap bmpgauss = Bitmap.createBitmap(retgauss.cols(), retgauss.rows(), Bitmap.Config.RGB_565);
					Utils.matToBitmap(retgauss, bmpgauss);
					activeBmp = bmpgauss;
					// From here on the blurred bitmap replaces the loaded one as the pipeline's
					// source.
					originalBmp = bmpgauss;
				}else{
					activeBmp=originalBmp;
				}

                Mat srcgabor= new Mat(originalBmp.getHeight(), originalBmp.getWidth(), CvType.CV_8UC1);
                Utils.bitmapToMat(originalBmp, srcgabor);
                // The Gabor filter and the Otsu step below work on one grey channel.
                Imgproc.cvtColor(srcgabor, srcgabor, Imgproc.COLOR_BGR2GRAY);
				Mat dstgabor=new Mat();
                // Kernel orientation PI/2 with wavelength 28 and sigma 20; the size comes from
                // kernelSize.
                Mat kernelx = Imgproc.getGaborKernel(new Size(kernelSize, kernelSize), 20, Math.PI/2, 28, 1.0, 1.5, CvType.CV_32F);
                // Depth -1 keeps the 8-bit source depth, so responses are clipped into 0..255.
                Imgproc.filter2D(srcgabor, dstgabor, -1, kernelx);

                Bitmap bmp3Back = Bitmap.createBitmap(dstgabor.cols(), dstgabor.rows(), Bitmap.Config.ARGB_8888);
                Utils.matToBitmap(dstgabor, bmp3Back);
                activeBmp = bmp3Back;

				// The filtered image is turned back into a grey Mat because Otsu thresholding
				// needs 8-bit single-channel input.
				Mat copybitmapgabor= new Mat(bmp3Back.getHeight(), bmp3Back.getWidth(), CvType.CV_8UC1, new Scalar(4));
				Utils.bitmapToMat(bmp3Back.copy(Bitmap.Config.ARGB_8888, true), copybitmapgabor);
				Imgproc.cvtColor(copybitmapgabor, copybitmapgabor, Imgproc.COLOR_BGR2GRAY);
				Mat binaryzationgabor= new Mat(bmp3Back.getHeight(), bmp3Back.getWidth(), CvType.CV_8UC1, new Scalar(4));
				// With THRESH_OTSU the given threshold 0 is ignored and Otsu picks one from the
				// histogram; output pixels are 0 or 255.
				Imgproc.threshold(copybitmapgabor,binaryzationgabor,0,255.0,Imgproc.THRESH_BINARY+Imgproc.THRESH_OTSU);

				// Opening followed by closing to clean up the binary image
				Imgproc.erode(binaryzationgabor, binaryzationgabor, Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(3,3), new org.opencv.core.Point(1, 1)));
				Imgproc.dilate(binaryzationgabor, binaryzationgabor, Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(3,3), new org.opencv.core.Point(1, 1)));
				Imgproc.dilate(binaryzationgabor, binaryzationgabor, Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(3,3), new org.opencv.core.Point(1, 1)));
				Imgproc.erode(binaryzationgabor, binaryzationgabor, Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(3,3), new org.opencv.core.Point(1, 1)));

				Bitmap bmpbinarizationgabor = Bitmap.createBitmap(binaryzationgabor.cols(), binaryzationgabor.rows(), Bitmap.Config.ARGB_8888);
				Utils.matToBitmap(binaryzationgabor, bmpbinarizationgabor);
				activeBmp= bmpbinarizationgabor;
				originalBmp=bmpbinarizationgabor;
				// All three fields now share one binary bitmap; the worker and the inverse button
				// read it, not the loaded image.
				originalactiveforgabor = activeBmp;
                ivImage.setImageBitmap(originalBmp);


				etMinsize = (EditText)findViewById(R.id.etMinsize);
				continuerunning=true;
				btEdge = (ImageButton) findViewById(R.id.btEdge);
				btEdge.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						//Prevent unlocking and changing of orientation during operation
						try {
							// Only an empty field is rejected here; text that is not an integer
							// reaches Integer.parseInt in the worker, and the handler reports the
							// failure.
							if (!(etMinsize.getText().toString().matches(""))) {
								// One pass at a time: the lists belong to the pass still running.
								if (thread != null && thread.isAlive())
									return;

								int currentOrientation = getResources().getConfiguration().orientation;
								setRequestedOrientation(currentOrientation == Configuration.ORIENTATION_PORTRAIT ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
								// The image and Next hand on the lists, which the pass rebuilds.
								ivImage.setEnabled(false);
								// Both stay disabled until the pass posts its result and finds
								// components and markers.
								btNext.setEnabled(false);

								dialog = new ProgressDialog(AutoActivity.this);
								dialog.setTitle("Loading");
								dialog.setMessage("Detection in progress");
								// Back cannot close the dialog; only the Cancel button or the
								// worker can.
								dialog.setCancelable(false);
								dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface arg0, int arg1)
									{
										// The worker reads this flag only at the head of its loop,
										// so a pass already under way runs to the end and still
										// posts its image.
										continuerunning = false;
										arg0.cancel();
									}
								});
								dialog.show();

								// Catches anything the worker throws, including the rethrows in
								// findConnectedComponents, fixRectangles and downwardsTest, and
								// shows it on the UI thread before returning to HomeActivity.
								Thread.UncaughtExceptionHandler h = new Thread.UncaughtExceptionHandler() {
									@Override
									public void uncaughtException(Thread th, final Throwable ex) {

										runOnUiThread(new Runnable() {
											@Override
											public void run() {

												continuerunning = false;
												dialog.dismiss();
												AlertDialog.Builder alert = new AlertDialog.Builder(AutoActivity.this);
												alert.setMessage("Error: " + ex.toString()).setCancelable(false).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int id) {
														//if this button is clicked, close
														//current activity
														Intent i = new Intent(AutoActivity.this, HomeActivity.class);
														i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
														startActivity(i);
													}
												});
												alert.create().show();
											}
										});

									}
								};

								thread = new Thread(new Runnable() {
									@Override
									public void run() {
										// Runs at most once per start: the body clears the flag at
										// its end, and a Cancel before the first check skips the
										// body entirely.
										while (continuerunning){

											// Detection always starts from the binary image built
											// in onCreate, never from the inverse preview.
											Bitmap usingBmp = originalBmp;

                                            Mat src = new Mat(usingBmp.getHeight(), usingBmp.getWidth(), CvType.CV_8UC1, new Scalar(4));
                                            Utils.bitmapToMat(usingBmp, src);
                                            Imgproc.cvtColor(src, src, Imgproc.COLOR_BGR2GRAY);
                                            ArrayList<ConnectedComponent> componentlist2 = new ArrayList<ConnectedComponent>();

                                            // destImg is a field because drawRectangles draws into
                                            // it later.
                                            destImg = new Mat();
                                            Imgproc.cvtColor(src, destImg, Imgproc.COLOR_GRAY2BGR);

                                            minsize = Integer.parseInt(etMinsize.getText().toString());
                                            // Cleared first because findConnectedComponents
                                            // appends its kept regions straight to componentlist.
                                            componentlist.clear();
                                            componentlist2.clear();
                                            markerlist.clear();
                                            findConnectedComponents(src, destImg, componentlist2, minsize);

                                            // Hashtable order is unspecified, so sorting by left
                                            // edge puts the leftmost regions first for the marker
                                            // pick below.
                                            Collections.sort(componentlist, new Comparator<ConnectedComponent>() {
                                                @Override
                                                public int compare(ConnectedComponent compA, ConnectedComponent compB) {
                                                    return compA.left - compB.left;
                                                }
                                            });

                                            // fixRectangles needs grayBmp set before it runs; it
                                            // scores boxes on this grey copy of the colour image
                                            // rather than the binary one.
                                            grayBmp = RotationActivity.colorBmp.copy(Bitmap.Config.ARGB_8888, true);
                                            Mat srcgaboring = new Mat(grayBmp.getHeight(), grayBmp.getWidth(), CvType.CV_8UC1, new Scalar(4));
                                            Utils.bitmapToMat(grayBmp.copy(Bitmap.Config.ARGB_8888, true), srcgaboring);
                                            Imgproc.cvtColor(srcgaboring, destImg, Imgproc.COLOR_BGR2GRAY);
                                            Utils.matToBitmap(destImg, grayBmp);

                                            //call fix rectangles method
                                            fixRectangles();

                                            //Add marker list
                                            MarkerStandard  ms=HomeActivity.ms;
                                            ArrayList<ConnectedComponent> sublist = new ArrayList<>();
                                            if(ms.getmarkers().size()<componentlist.size()) {
                                                for (int mf = 0; mf < ms.getmarkers().size() + 1; mf++) {
                                                    sublist.add(componentlist.get(mf));
                                                }

                                            }

                                            // Fit a line through the candidate markers and drop the last one until they lie on it
                                            double distancesum = 9999;
                                            while (distancesum > 30){
                                                // The 9999 and 0 sentinels are replaced by the real
                                                // candidates with the smallest and largest top; they
                                                // serve only as endpoints of the drawn line.
                                                ConnectedComponent smalltop = new ConnectedComponent();
                                                smalltop.top=9999;
                                                ConnectedComponent largetop = new ConnectedComponent();
                                                largetop.top=0;
                                                for (int compinter=0; compinter<sublist.size(); compinter++){
                                                    if(sublist.get(compinter).top<smalltop.top)
                                                        smalltop = sublist.get(compinter);
                                                    if(sublist.get(compinter).top>largetop.top)
                                                        largetop = sublist.get(compinter);
                                                }
                                                double sumx = 0;
                                                double sumy = 0;
                                                double sumxy = 0;
                                                double sumysq = 0;
                                                for (int compinter=0; compinter<sublist.size(); compinter++){
                                                    // left+right is halved in int math before widening,
                                                    // so left 10 and right 13 give centre 11.
                                                    double x = (sublist.get(compinter).left+sublist.get(compinter).right)/2;
                                                    double y = (sublist.get(compinter).top+sublist.get(compinter).bottom)/2;
                                                    sumysq+=y*y;
                                                    sumxy+=x*y;
                                                    sumy+=y;
                                                    sumx+=x;
                                                }
                                                double yavg = sumy/sublist.size();
                                                double xavg = sumx/sublist.size();
                                                // Least-squares fit of x against y, so x =
                                                // slope*y + intercept. A column of centres that
                                                // is close to vertical gets a finite slope this way.
                                                // Example: centres all at x = 12 give slope 0 and
                                                // intercept 12, so every distance is 0 and all
                                                // candidates are kept.
                                                double slope = (sumxy-sumy*xavg)/(sumysq-sumy*yavg);
                                                double intercept = xavg - yavg*slope;
                                                int x1 = (smalltop.left+smalltop.right)/2;
                                                int y1 = (smalltop.top+smalltop.bottom)/2;
                                                int x2 = (largetop.left+largetop.right)/2;
                                                int y2 = (largetop.top+largetop.bottom)/2;
                                                org.opencv.core.Point p1 = new org.opencv.core.Point(slope*y1+intercept,
                                                        y1);
                                                org.opencv.core.Point p2 = new org.opencv.core.Point(slope*y2+intercept,
                                                        y2);
                                                // Total horizontal offset of all centres from the
                                                // fitted line. Example: offsets 5, 12 and 20 sum to
                                                // 37, above 30, so the last candidate (the rightmost
                                                // by left edge) is dropped and the line is refitted.
                                                distancesum = 0;
                                                for (int compinter = sublist.size()-1; compinter>-1; compinter--){
                                                    double x = (sublist.get(compinter).left+sublist.get(compinter).right)/2;
                                                    double y = (sublist.get(compinter).top+sublist.get(compinter).bottom)/2;
                                                    double distance = Math.abs(x-(y*slope+intercept));
                                                    distancesum = distancesum + distance;
                                                }
                                                // Each failed round removes one candidate, so the
                                                // loop ends. With none left the sum is 0. With one
                                                // left the fit gives 0/0, and NaN > 30 is false.
                                                if (distancesum>30){
                                                    sublist.remove(sublist.size()-1);
                                                }
                                                Imgproc.line(destImg, p1, p2, new Scalar(255,0,255), 5);
                                            }

                                            for(int mf2 = 0;mf2<sublist.size();mf2++){
                                                markerlist.add(sublist.get(mf2));
                                            }

                                            // The markers are the first markerlist.size() entries
                                            // of componentlist, since sublist was taken from its
                                            // front and trimmed only at its end. Removing from the
                                            // highest index down keeps the lower indices valid.
                                            for(int x = markerlist.size()-1; x >= 0; x--){
                                                componentlist.remove(x);
                                            }

                                            Bitmap bmpgabard2 = Bitmap.createBitmap(destImg.cols(), destImg.rows(), Bitmap.Config.RGB_565);
                                            Utils.matToBitmap(destImg, bmpgabard2);

                                            activeBmp = bmpgabard2;
                                            // Boxes are drawn on a fresh colour copy; bitmapToMat
                                            // makes destImg RGBA, which is the channel order
                                            // drawRectangles' colours assume.
                                            grayBmp = RotationActivity.colorBmp.copy(Bitmap.Config.ARGB_8888, true);
                                            Utils.bitmapToMat(grayBmp, destImg);
                                            drawRectangles();
                                            Utils.matToBitmap(destImg, grayBmp);
                                            activeBmp=grayBmp;

                                            dialog.dismiss();

                                            AutoActivity.this.runOnUiThread(new Runnable()
                                            {
                                                @Override
                                                public void run()
                                                {
                                                    ivImage.setImageBitmap(activeBmp);
                                                    // The image and Next are enabled only when both
                                                    // lists are non-empty.
                                                    if(componentlist.size()!=0 && markerlist.size()!=0) {
                                                        ivImage.setEnabled(true);
                                                        btNext.setEnabled(true);
                                                    }
                                                }
                                            });
                                            continuerunning=false;


                                        }

										// Releases the orientation lock taken when Detect was
										// pressed.
										AutoActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
									}
								});

								// The handler is set before start, so an exception at any point in
								// the pass reaches it.
								thread.setUncaughtExceptionHandler(h);
								// The last pass cleared the flag, so it is set again before the worker reads it.
								continuerunning = true;
								thread.start();

								// Dialog dismissal does not fire this listener, so the toast
								// appears only after Cancel calls cancel().
								dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
								{
									@Override
									public void onCancel(DialogInterface arg0)
									{
										Toast.makeText(AutoActivity.this, "Detection cancelled", Toast.LENGTH_SHORT).show();
									}
								});
							} else {
								Toast.makeText(AutoActivity.this, "Enter a minimum size to detect", Toast.LENGTH_LONG).show();
							}
						}catch(Exception ex){


							// Covers failures while setting up the pass on the UI thread; failures
							// inside the worker go to the handler instead.
							continuerunning=false;
							AlertDialog.Builder alert = new AlertDialog.Builder(AutoActivity.this);
							alert.setTitle("Error:");
							alert.setMessage("We apologize for the inconvenience caused\n\n"+ex.toString()).setCancelable(false).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									//if this button is clicked, close
									//current activity
									Intent i = new Intent(AutoActivity.this, HomeActivity.class);
									i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									startActivity(i);
								}
							});
							alert.create().show();

						}
					}
				});

				ivImage.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						try {
							// Passes both lists through the intent together with the "Auto" origin
							// and analysisorigin.
							Intent intent = new Intent(getApplicationContext(), FullScreenActivity.class);
							intent.putExtra("componentlist", componentlist);
							// Sorts markerlist in place, top to bottom, so the shared field keeps
							// this order afterwards.
							Collections.sort(markerlist, new Comparator<ConnectedComponent>() {
								@Override
								public int compare(ConnectedComponent compA, ConnectedComponent compB) {
									return compA.top - compB.top;
								}
							});
							intent.putExtra("markerlist", markerlist);
							intent.putExtra("origin", "Auto");
							intent.putExtra("analysisorigin", analysisorigin);
							startActivity(intent);
						}catch(Throwable ex){

							AlertDialog.Builder alert = new AlertDialog.Builder(AutoActivity.this);
							alert.setTitle("Error:");
							alert.setMessage("We apologize for the inconvenience caused\n\n"+ex.toString()).setCancelable(false).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									//if this button is clicked, close
									//current activity
									Intent i = new Intent(AutoActivity.this, HomeActivity.class);
									i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									startActivity(i);
								}
							});
							alert.create().show();

						}
					}
				});

				btPrev = (ImageButton) findViewById(R.id.btPrev);
				btPrev.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Ends this screen and returns to the one below it on the back stack.
						finish();
					}
				});

				btNext = (ImageButton) findViewById(R.id.btNext);
				btNext.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						try{

							Intent intent = new Intent(getApplicationContext(), CompareActivity.class);
							intent.putExtra("componentlist", componentlist);
							// Same in-place top-to-bottom sort as the image tap, done before
							// handing the lists to CompareActivity.
							Collections.sort(markerlist, new Comparator<ConnectedComponent>() {
								@Override
								public int compare(ConnectedComponent compA, ConnectedComponent compB) {
									return compA.top - compB.top;
								}
							});
							intent.putExtra("markerlist", markerlist);
							intent.putExtra("origin", "Auto");
							intent.putExtra("analysisorigin", analysisorigin);
							startActivity(intent);

						}catch(Throwable ex){
							AlertDialog.Builder alert = new AlertDialog.Builder(AutoActivity.this);
							alert.setTitle("Error:");
							alert.setMessage("We apologize for the inconvenience caused\n\n"+ex.toString()).setCancelable(false).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									//if this button is clicked, close
									//current activity
									Intent i = new Intent(AutoActivity.this, HomeActivity.class);
									i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									startActivity(i);
								}
							});
							alert.create().show();

						}
					}
				});




				btInverse = (ImageButton) findViewById(R.id.btInverse);

				btInverse.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v)
					{

						if(inverse==1)
							inverse=0;
						else
							inverse=1;

						// Always rethresholds the kept binary image, so repeated taps flip between
						// two results and do not compound.
						Mat srcImg2=new Mat(originalactiveforgabor.getHeight(), originalactiveforgabor.getWidth(), CvType.CV_8UC1, new Scalar(4));
						Utils.bitmapToMat(originalactiveforgabor.copy(Bitmap.Config.ARGB_8888, true), srcImg2);
						Imgproc.cvtColor(srcImg2, srcImg2, Imgproc.COLOR_BGR2GRAY);

						Mat destImg2=new Mat(originalactiveforgabor.getHeight(), originalactiveforgabor.getWidth(), CvType.CV_8UC1, new Scalar(4));
						// The source holds only 0 and 255, so a threshold from 0 to 254 reproduces
						// it unchanged with THRESH_BINARY and flips black and white with
						// THRESH_BINARY_INV.
						if(inverse==1)
							Imgproc.threshold(srcImg2, destImg2, thresholdvalue, 255.0, Imgproc.THRESH_BINARY_INV);
						else
							Imgproc.threshold(srcImg2, destImg2, thresholdvalue, 255.0, Imgproc.THRESH_BINARY);
						Bitmap bmp = Bitmap.createBitmap(destImg2.cols(), destImg2.rows(), Bitmap.Config.ARGB_8888);
						Utils.matToBitmap(destImg2, bmp);

						// Affects only what is shown; detection reads originalBmp, which this does
						// not change.
						activeBmp=bmp;
						ivImage.setImageBitmap(activeBmp);
					}
				});

                // Runs after the pipeline, so restored lists replace the binary view with the
                // colour image and its boxes.
                if(savedInstanceState != null && savedInstanceState.getSerializable("componentlist")!=null) {

                    componentlist = (ArrayList<ConnectedComponent>) savedInstanceState.getSerializable("componentlist");
                    markerlist = (ArrayList<ConnectedComponent>) savedInstanceState.getSerializable("markerlist");
                    destImg = new Mat();
                    grayBmp = RotationActivity.colorBmp.copy(Bitmap.Config.ARGB_8888, true);
                    Utils.bitmapToMat(grayBmp, destImg);
                    drawRectangles();
                    Utils.matToBitmap(destImg, grayBmp);

                    activeBmp = grayBmp;
                    ivImage.setImageBitmap(activeBmp);

                    if(componentlist.size()!=0 && markerlist.size()!=0) {
                        ivImage.setEnabled(true);
                    }
                }


			} catch (Exception ex){

			AlertDialog.Builder alert = new AlertDialog.Builder(AutoActivity.this);
			alert.setTitle("Error:");
			alert.setMessage("We apologize for the inconvenience caused\n\n"+ex.toString()).setCancelable(false).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					//if this button is clicked, close
					//current activity
					Intent i = new Intent(AutoActivity.this, HomeActivity.class);
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(i);
				}
			});
			alert.create().show();

		}
	}

	@Override
	protected void onDestroy(){

		super.onDestroy();
		// Only a worker that has not yet reached its loop check is stopped by this; the dialog is
		// dismissed so it does not outlive the activity.
		continuerunning = false;

		if(dialog != null)
			if(dialog.isShowing())
				dialog.dismiss();
	}

	/**
	 * Labels pixels of value 50 or below in one raster pass with 8-connectivity, looking at the
	 * left, upper-left, up and upper-right neighbours. Each label has a ConnectedComponent in tbl
	 * that tracks its pixel count and bounding box. Every component found goes into
	 * componentlist_local. Those with at least minsize pixels are also appended to the field
	 * componentlist, so the caller must clear that field first.
	 */
	public void findConnectedComponents(Mat srcImg, Mat destImg, ArrayList<ConnectedComponent> componentlist_local, int minsize) {

		try {
			Hashtable<Integer, ConnectedComponent> tbl = new Hashtable<Integer, ConnectedComponent>();
			// Labels start at 0, meaning background; the scan skips the outer one-pixel border, so
			// border labels stay 0 and the h-1, w-1 and w+1 lookups never leave the array.
			int[][] labels = new int[srcImg.height()][srcImg.width()];

			System.out.println("Start finding connected components...");

			int currentlabels = 0;
			for (int h = 1; h < (srcImg.height() - 1); h++) {
				for (int w = 1; w < (srcImg.width() - 1); w++) {

					// Channel 0 of the grey Mat; pixels of 50 or below count as foreground, so the
					// dark parts of the binary image are what gets labelled.
					if (srcImg.get(h, w)[0] <= 50)
					{
					/*Since the implementation corresponds to the pullback method (pulling back the value of
					  the connectivity relationship to the upper left side, the upper side of the target point),
					  the neighbors to the left, upper left, top and upper right are compared.
					  Here we start with the left neighbor.*/
						if (labels[h][w - 1] != 0) {
							labels[h][w] = labels[h][w - 1];

							ConnectedComponent cc = tbl.get(labels[h][w - 1]);

							if (cc == null) {
								System.out.println(h + "\t" + w + "\t" + labels[h][w]);

								System.out.println(labels[h][w - 1]);

							}

							cc.noPixels++;

							if (cc.right < w) {
								cc.right = w;
							}

							tbl.put(labels[h][w - 1], cc);

						/*At the same time, we also need to judge the upper left, above and top right neighbors.
						  If these neighbors are not 0 and their flags are different,
						  then we will know that they are connected together,
						  so we need to transfer their flags to the current point.

						  There may be ambiguities when judging the upper right neighbor. For example:
						     00		11
						     01		00
						  The 1 in the lower left corner should actually be treated as background.
						  Nevertheless, because the method we use is connectivity caused by the transmission nature,
						  in the adoption of the upper left corner and directly above the two points when the label symbol we put together to
						  Above the scope of the larger value, traverse all the way to the right border, the flag will be unified, so this part of the area will be treated as a background area.
						*/
							if (labels[h - 1][w - 1] != 0 && labels[h - 1][w - 1] != labels[h][w - 1]) {
								// Merging rewrites tmp to the kept label only in rows h-1 and h,
								// because later pixels read only these two rows. Example: row 1
								// has dark pixels at columns 1 and 3, labelled 1 and 2, and row 2
								// is dark at columns 1 to 3. Pixel (2,2) takes label 1 from its
								// left, sees 2 up-right, rewrites row 1 from column 3 on, and
								// label 1 gains label 2's pixel.
								int tmp = labels[h - 1][w - 1];
								for (int x = w - 1; x < srcImg.width(); x++)
									if (labels[h - 1][x] == tmp)
										labels[h - 1][x] = labels[h][w - 1];
								for (int x = w - 2; x > 0; x--)
									if (labels[h][x] == tmp)
										labels[h][x] = labels[h][w - 1];

								ConnectedComponent tomerge = tbl.get(tmp);
								cc.noPixels += tomerge.noPixels;
								if (tomerge.left < cc.left)
									cc.left = tomerge.left;
								if (tomerge.right > cc.right)
									cc.right = tomerge.right;
								if (tomerge.top < cc.top)
									cc.top = tomerge.top;
								tbl.put(labels[h][w - 1], cc);
								// The merged label's entry is dropped, so each surviving region
								// appears once in tbl.
								tbl.remove(tmp);

							}
							if (labels[h - 1][w] != 0 && labels[h - 1][w] != labels[h][w - 1]) {
								int tmp = labels[h - 1][w];
								for (int x = w; x < srcImg.width(); x++)
									if (labels[h - 1][x] == tmp)
										labels[h - 1][x] = labels[h][w - 1];
								for (int x = w - 2; x > 0; x--)
									if (labels[h][x] == tmp)
										labels[h][x] = labels[h][w - 1];

								ConnectedComponent tomerge = tbl.get(tmp);
								cc.noPixels += tomerge.noPixels;
								if (tomerge.left < cc.left)
									cc.left = tomerge.left;
								if (tomerge.right > cc.right)
									cc.right = tomerge.right;
								if (tomerge.top < cc.top)
									cc.top = tomerge.top;
								tbl.put(labels[h][w - 1], cc);
								tbl.remove(tmp);

							}
							if (labels[h - 1][w + 1] != 0 && labels[h - 1][w + 1] != labels[h][w - 1]) {
								int tmp = labels[h - 1][w + 1];
								for (int x = w + 1; x < srcImg.width(); x++)
									if (labels[h - 1][x] == tmp)
										labels[h - 1][x] = labels[h][w - 1];
								for (int x = w - 2; x > 0; x--)
									if (labels[h][x] == tmp)
										labels[h][x] = labels[h][w - 1];

								ConnectedComponent tomerge = tbl.get(tmp);
								cc.noPixels += tomerge.noPixels;
								if (tomerge.left < cc.left)
									cc.left = tomerge.left;
								if (tomerge.right > cc.right)
									cc.right = tomerge.right;
								if (tomerge.top < cc.top)
									cc.top = tomerge.top;
								tbl.put(labels[h][w - 1], cc);
								tbl.remove(tmp);

							}
						} else if (labels[h - 1][w - 1] != 0) {              //If the top left corner is not 0
							// With no left neighbour, the label comes from the upper-left pixel
							// and the box grows down and right to include (h,w).
							labels[h][w] = labels[h - 1][w - 1];

							ConnectedComponent cc = tbl.get(labels[h - 1][w - 1]);
							cc.noPixels++;

							if (cc.right < w) {
								cc.right = w;
							}
							if (cc.bottom < h) {
								cc.bottom = h;
							}
							tbl.put(labels[h - 1][w - 1], cc);

						/*Only the top right corner is merged here; the top side is not merged.
						*/
							if (labels[h - 1][w + 1] != 0 && labels[h - 1][w + 1] != labels[h - 1][w - 1]) {
								int tmp = labels[h - 1][w + 1];
								for (int x = w + 1; x < srcImg.width(); x++)
									if (labels[h - 1][x] == tmp)
										labels[h - 1][x] = labels[h - 1][w - 1];
								for (int x = w - 2; x > 0; x--)
									if (labels[h][x] == tmp)
										labels[h][x] = labels[h - 1][w - 1];

								ConnectedComponent tomerge = tbl.get(tmp);
								cc.noPixels += tomerge.noPixels;
								if (tomerge.left < cc.left)
									cc.left = tomerge.left;
								if (tomerge.right > cc.right)
									cc.right = tomerge.right;
								if (tomerge.top < cc.top)
									cc.top = tomerge.top;
								tbl.put(labels[h - 1][w - 1], cc);
								tbl.remove(tmp);

							}
						} else if (labels[h - 1][w] != 0) {              //If the top side is not 0
							labels[h][w] = labels[h - 1][w];

							ConnectedComponent cc = tbl.get(labels[h - 1][w]);
							cc.noPixels++;

							if (cc.bottom < h) {
								cc.bottom = h;
							}
							tbl.put(labels[h - 1][w], cc);

						/*The top right corner is not merged here*/
						} else if (labels[h - 1][w + 1] != 0) {
							// Only the upper-right neighbour is set, so the box may also grow to
							// the left.
							labels[h][w] = labels[h - 1][w + 1];

							ConnectedComponent cc = tbl.get(labels[h - 1][w + 1]);
							cc.noPixels++;

							if (cc.bottom < h) {
								cc.bottom = h;
							}
							if (cc.left > w) {
								cc.left = w;
							}
							tbl.put(labels[h - 1][w + 1], cc);

						} else {                                            //If the neighbor are all 0, it shows that it is not connected to other points
							// A fresh label starts a one-pixel component whose box is just (h,w).
							currentlabels++;
							labels[h][w] = currentlabels;

							ConnectedComponent cc = new ConnectedComponent();
							cc.noPixels = 1;
							cc.label = currentlabels;
							cc.right = w;
							cc.left = w;
							cc.bottom = h;
							cc.top = h;
							tbl.put(labels[h][w], cc);
						}
					}
				}
			}

			System.out.println("Finnished finding connected components.");

			// Hashtable enumeration has no fixed order, which is why the worker sorts
			// componentlist by left edge afterwards.
			Enumeration<Integer> tblKeys = tbl.keys();
			while (tblKeys.hasMoreElements()) {
				componentlist_local.add(tbl.get(tblKeys.nextElement()));
			}

			for (int i = 0; i < componentlist_local.size(); i++) {
				// Regions with fewer than minsize pixels are skipped. Example: with minsize 50, a
				// 49-pixel region stays only in componentlist_local.
				if (componentlist_local.get(i).noPixels < minsize) {
				} else {
					if(componentlist_local.get(i).bottom < originalBmp.getHeight()) {
						componentlist.add(componentlist_local.get(i));
					} else {
						// Bottom is clamped to originalBmp's height before the region is kept.
						componentlist_local.get(i).bottom = originalBmp.getHeight();

						componentlist.add(componentlist_local.get(i));
					}
				}
			}
            System.out.println("Finnished drawing connected components.");

		}catch(Throwable ex){

			// This runs on the detection worker, where no dialog can be built; the worker's
			// handler shows the error on the UI thread.
			throw ex;

		}

	}

	/**
	 * Encodes the bitmap as PNG and returns the bytes; PNG is lossless, so Android ignores the
	 * quality value 0.
	 */
	public byte[] compressImage(Bitmap bmp){
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.PNG, 0, baos);
		return baos.toByteArray();
	}
	/**
	 * Draws into the field destImg, which the caller must fill from a bitmap first. Regions get
	 * 2-pixel boxes with Scalar(255,0,0), which is red in RGBA order; markers get
	 * Scalar(255,255,0) boxes, but only when analysisorigin is "Protein".
	 */
	public void drawRectangles(){

		try {
			for (int i = 0; i < componentlist.size(); i++) {
				int top = componentlist.get(i).top;
				int bottom = componentlist.get(i).bottom;
				int left = componentlist.get(i).left;
				int right = componentlist.get(i).right;

				Imgproc.rectangle(destImg, new org.opencv.core.Point(left, top), new org.opencv.core.Point(right, bottom), new Scalar(255, 0, 0), 2);
			}
			if(analysisorigin.equals("Protein")){
				for (int i = 0; i < markerlist.size(); i++) {
					int top = markerlist.get(i).top;
					int bottom = markerlist.get(i).bottom;
					int left = markerlist.get(i).left;
					int right = markerlist.get(i).right;
					Imgproc.rectangle(destImg, new org.opencv.core.Point(left, top), new org.opencv.core.Point(right, bottom), new Scalar(255, 255, 0), 2);
				}
			}
		}catch(Throwable m){

			// On the detection worker no dialog can be built, so the error goes to the worker's
			// handler, or to onCreate's own alert when a restore draws.
			throw m;

		}
	}

	/**
	 * For each kept region, averages grayBmp's grey level over its box and passes that average to
	 * downwardsTest, which may move the box down. Boxes are moved in place, so componentlist holds
	 * the shifted positions afterwards.
	 */
	public void fixRectangles(){
		try{
			Mat srcImg= new Mat(grayBmp.getHeight(), grayBmp.getWidth(), CvType.CV_8UC1, new Scalar(4));
			Utils.bitmapToMat(grayBmp.copy(Bitmap.Config.ARGB_8888, true), srcImg);
			for (int i=0; i<componentlist.size(); i++)
			{
				int x=0;
				int score=0;
				// Sum the intensity over the whole rectangle
				while(x+componentlist.get(i).left <= componentlist.get(i).right)
				{
					int y=0;
					while(y+componentlist.get(i).top <= componentlist.get(i).bottom)
					{
                        // grayBmp is grey stored as RGBA, so channel 0 holds the grey level.
                        double[] sc = srcImg.get(y + componentlist.get(i).top,
                                x + componentlist.get(i).left);
                        score = (int) (score + sc[0]);
                        y++;
					}
					x++;
				}
				// The score is the pixel sum divided by the number of pixels visited,
				// (right-left+1)*(bottom-top+1), also for a box one pixel wide or tall.
				// downwardsTest uses the same divisor, so the scores stay comparable.
				downwardsTest(score/((componentlist.get(i).right-componentlist.get(i).left+1)*(componentlist.get(i).bottom-componentlist.get(i).top+1)),
						componentlist.get(i), srcImg);

			}
		}catch (Throwable ex){

			// This runs on the detection worker, where no dialog can be built; the worker's
			// handler shows the error on the UI thread.
			throw ex;
		}

	}


	private void upwardsTest(int score, ConnectedComponent cc, Mat src2){
		try{
			boolean done=false;
			while (done!=true)
			{
				cc.top--;
				cc.bottom--;
				int x=0;
				int y=0;
				int scorehere=0;
				while(x+cc.left <= cc.right)
				{
					while(y+cc.top <= cc.bottom && y+cc.top > 0)
					{
						double[] sc= src2.get(y+cc.top, x+cc.left);
						scorehere= (int) (scorehere+sc[0]);
						y++;
					}
					x++;
					y=0;
				}

				scorehere=scorehere/((cc.right-cc.left)*(cc.bottom-cc.top));

				if (scorehere > score )
				{

					break;
				}
				else
				{
					score=scorehere;
				}
			}
		}catch(Throwable ex) {
			AlertDialog.Builder alert = new AlertDialog.Builder(AutoActivity.this);
			alert.setTitle("Error:");
			alert.setMessage("We apologize for the inconvenience caused\n\n" + ex.toString()).setCancelable(false).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					//if this button is clicked, close
					//current activity
					Intent i = new Intent(AutoActivity.this, HomeActivity.class);
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(i);
				}
			});
			alert.create().show();
		}
	}

	/**
	 * Slides the box down one row per step while its average intensity does not rise, so it moves
	 * toward darker rows. It stops when the score rises or bottom+1 reaches grayBmp's height. A
	 * shift that raises the score is undone, so the box ends on the last accepted position.
	 */
	private void downwardsTest(int score, ConnectedComponent cc, Mat src2){
		try {
			boolean done = false;
			while (done != true) {

				cc.top++;
				cc.bottom++;
				int x = 0;
				int y = 0;
				int scorehere = 0;
				while (x + cc.left <= cc.right) {
					while (y + cc.top <= cc.bottom && y + cc.top <= src2.height()) {

						double[] sc = src2.get(y + cc.top, x + cc.left);
						scorehere = (int) (scorehere + sc[0]);

						y++;
					}
					x++;
					y = 0;
				}

				// The shifted box keeps its size, so this divides by the same pixel count as
				// fixRectangles.
				scorehere = scorehere / ((cc.right - cc.left + 1) * (cc.bottom - cc.top + 1));

				if ((cc.bottom + 1 >= grayBmp.getHeight()) || (scorehere > score)) {
					// A step that got brighter is taken back.
					if (scorehere > score) {
						cc.top--;
						cc.bottom--;
					}
					break;
				} else {
					// The new average becomes the one to beat. Example: starting at 120, a shift
					// scoring 110 is kept and 110 becomes the bar; a following shift scoring 115
					// is undone, and the box stays one row up.
					score = scorehere;
				}
			}
		}catch(Throwable ex) {
			// This runs on the detection worker, where no dialog can be built; the worker's
			// handler shows the error on the UI thread.
			throw ex;
		}
	}

}
