/*
 * Finds DNA bands in a stored gel image and splits the boxes around them into ordinary boxes and
 * marker boxes. onCreate filters the image once into a black-and-white picture and shows it. Each
 * press of the edge button starts one worker thread, which does the rest. The worker labels the
 * dark areas, keeps those of at least the entered pixel count, and slides each box down onto
 * brighter rows. It then fits a line through the leftmost boxes and takes the brightest of them as
 * markers. The worker and the UI thread share the box lists, destImg, grayBmp and the
 * continuerunning flag through fields, and the lists are saved, redrawn after recreation, and
 * handed to the full-screen view when the image is tapped.
 */
package com.telrotia.GelApp.DNA;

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
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.telrotia.GelApp.FullScreenActivity;
import com.telrotia.GelApp.HomeActivity;
import com.telrotia.GelApp.InternalStorage;
import com.telrotia.GelApp.Markers.ConnectedComponent;
import com.telrotia.GelApp.Markers.MarkerStandard;
import com.telrotia.GelApp.R;
import com.telrotia.GelApp.RotationActivity;
import com.telrotia.GelApp.Settings;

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

public class DNAAutoActivity extends Activity{

    ImageButton btNext;
    ImageButton btPrev;
    ImageButton btEdge;
    ImageView ivImage;
    EditText etMinsize;
    ProgressDialog dialog;

    /**
     * Minimum pixel count a labelled area needs to become a box; parsed from etMinsize at the
     * start of each worker pass.
     */
    int minsize;

    Mat srcImg;
    /**
     * Drawing target. The worker and the restore path load the colour image into it, draw the
     * boxes, and convert it back into grayBmp for display.
     */
    Mat destImg;

    /**
     * After onCreate, originalBmp holds the filtered black-and-white image that the worker labels.
     * grayBmp is a mutable copy of RotationActivity.colorBmp, used both for measuring brightness
     * and as the displayed result. activeBmp is whatever the ImageView shows.
     */
    Bitmap activeBmp, originalBmp,colorBmp, myBitmap32,grayBmp;

    /**
     * Copied from the shared settings when they exist; otherwise it stays 0.
     */
    int inverse;

    String analysisorigin = "";

    Settings slsettings;

    /**
     * Like thresholdvalue, this is loaded from the settings, while the filtering in onCreate
     * passes fixed blur and threshold values.
     */
    int gaussianprogress;

    int kernelSize=24;
    double sigma = 0;
    /**
     * With theta at pi/2 the kernel's cosine term varies along y, so the filter responds to
     * horizontal stripes such as bands.
     */
    double theta= Math.PI/2.0 ;
    double lambda= 0.0;
    double gamma=1.0;
    double psi=1.5 ;


    int thresholdvalue;

    ArrayList<ConnectedComponent> connectedComponentList = new ArrayList<ConnectedComponent>();
    /**
     * After a run this holds the non-marker boxes, sorted by left edge and shifted down by
     * fixRectangles. It is saved with the instance state and passed to the full-screen view.
     */
    ArrayList<ConnectedComponent> componentlist = new ArrayList<ConnectedComponent>();
    /**
     * Boxes chosen as markers in the last run; the tap handler sorts them by top edge before
     * passing them on.
     */
    ArrayList<ConnectedComponent> markerlist = new ArrayList<ConnectedComponent>();

    /**
     * Written by the UI thread (Cancel, error, destroy, Detect) and by the worker. Each Detect sets
     * it back to true.
     */
    boolean continuerunning = true;
    /**
     * Worker of the latest Detect press. Its isAlive test in the button handler keeps a second
     * worker from starting while one still runs.
     */
    Thread thread;

    /**
     * Both lists are stored only when componentlist has entries, so a screen with no run yet
     * restores to the bare filtered image.
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (componentlist.size() != 0) {
            savedInstanceState.putSerializable("componentlist", componentlist);
            savedInstanceState.putSerializable("markerlist",markerlist);
        }
    }


    /**
     * Only calls through; the lists are read back and redrawn near the end of onCreate instead.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Runs the filtering on the UI thread before any button works. It then wires the buttons and
     * redraws saved boxes if the activity is being recreated.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dnaautoactivity);


        // Stored only to be passed on to FullScreenActivity when the image is tapped.
        if(getIntent().hasExtra("analysisorigin")) {
            analysisorigin = getIntent().getStringExtra("analysisorigin");
        }

        // The settings are held in a static field of RotationActivity; if that is null, the three
        // values keep their default of 0.
        slsettings = RotationActivity.settings;
        if (slsettings != null) {
            gaussianprogress = slsettings.gaussianprogress;
            thresholdvalue = slsettings.thresholdprogress;
            inverse = slsettings.inverse;
        }

        ivImage = (ImageView)findViewById(R.id.ivImage);
        ivImage.setEnabled(false);
        activeBmp = null;

        originalBmp = null;
        colorBmp = null;
        try {

            // All three start from the same stored image; originalBmp and activeBmp are replaced
            // by the filtered result further down.
            originalBmp = InternalStorage.readBitmap(this, "rotatedBmp");
            activeBmp = InternalStorage.readBitmap(this,"rotatedBmp");
            colorBmp = InternalStorage.readBitmap(this, "rotatedBmp");

            // Sizes the ImageView to 80% of the shorter screen side, keeping the image's aspect
            // ratio.
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int width = size.x;
            int height = size.y;
            int shortside = width;
            if (width >= height){
                shortside = height;

            }else {
                shortside = width;
            }

            shortside = (int)( 0.8*shortside);

            // Example: on a 1080 x 1920 screen shortside becomes 864, and a 600 x 400 image gets a
            // height of 864*400/600 = 576.
            ivImage.getLayoutParams().height = (shortside*originalBmp.getHeight())/originalBmp.getWidth();
            ivImage.getLayoutParams().width = shortside;


        }catch (final Exception e) {
            // Any failure reading or sizing the image ends here. The return skips all later setup,
            // so no button gets a listener and the only way on is the dialog's jump to
            // HomeActivity.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Error:");
            builder.setMessage("We apologize for the inconvenience caused" + "\n\n" + e.toString())
                    .setCancelable(false)
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Intent intent = new Intent(DNAAutoActivity.this, HomeActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
            return;
        }


        // bitmapToMat gives the Mat the bitmap's size with four 8-bit channels, so the type passed
        // to the constructor does not survive; cvtColor then reduces it to one gray channel.
        Mat srcImg = new Mat(originalBmp.getHeight(),originalBmp.getWidth(),CvType.CV_8U);
        Utils.bitmapToMat(originalBmp, srcImg);

        Imgproc.cvtColor(srcImg,srcImg,Imgproc.COLOR_BGR2GRAY);
        Mat result = new Mat();

        Size ksize = new Size(18,18);

        // Builds an 18 x 18 Gabor kernel with sigma 5 and lambda 14. Only
        // theta, gamma and psi come from the fields.
        Mat kernel = Imgproc.getGaborKernel(ksize,5.0,theta,14.0,gamma,psi,CvType.CV_32F);
        // Depth -1 keeps the 8-bit depth of the source, so filter responses are saturated into
        // 0..255 before the blur and threshold.
        Imgproc.filter2D(srcImg, result, -1, kernel);
        Imgproc.GaussianBlur(result, result, new Size(21,21), 3.0);
        // Pixels above 194 become 0 and all others 255.
        Imgproc.threshold(result, result, 194, 255, Imgproc.THRESH_BINARY_INV);

        // A 3x3 closing fills thin 0-valued gaps inside the 255 area.
        Imgproc.dilate(result, result, Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(3,3), new org.opencv.core.Point(1,1)));
        Imgproc.erode(result, result, Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(3,3), new org.opencv.core.Point(1,1)));
        // A 5x5 opening then removes 255 specks smaller than the kernel. The 0-valued areas left
        // over are what findConnectedComponents later labels.
        Imgproc.erode(result, result, Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(5,5), new org.opencv.core.Point(2,2)));
        Imgproc.dilate(result, result, Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(5,5), new org.opencv.core.Point(2,2)));

        // matToBitmap needs an ARGB_8888 or RGB_565 bitmap of the Mat's size, hence this fresh
        // bitmap.
        Bitmap bmpj = Bitmap.createBitmap(result.cols(), result.rows(), Bitmap.Config.ARGB_8888);

        Utils.matToBitmap(result, bmpj);

        // The worker reads originalBmp, so from here on it labels the filtered picture rather than
        // the stored image.
        activeBmp = bmpj;
        originalBmp = bmpj;
        ivImage.setImageBitmap(originalBmp);



        etMinsize = (EditText)findViewById(R.id.etMinsize);

        btEdge = (ImageButton)findViewById(R.id.btEdge);
        btEdge.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A cancelled run goes on to its end, so no second one starts beside it.
                if (thread != null && thread.isAlive())
                    return;
                // An empty field gives only the toast. Text that is not an integer makes parseInt
                // throw on the worker, and the handler below shows that error.
                if (!etMinsize.getText().toString().matches("")) {
                    // Locks the current orientation so that turning the device does not recreate
                    // the activity mid-run; the worker unlocks it after its pass.
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    }else {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    }
                    dialog = new ProgressDialog(DNAAutoActivity.this);
                    dialog.setTitle("Loading");
                    dialog.setMessage("Detection in progress");
                    // Back cannot close the dialog; the Cancel button only clears continuerunning,
                    // which the worker tests before a pass and not during one.
                    dialog.setCancelable(false);

                    dialog.setButton(DialogInterface.BUTTON_NEGATIVE,"Cancel",new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            continuerunning= false;
                            dialog.dismiss();
                        }
                    });
                    dialog.show();

                    // Runs on the dying worker, so it hops to the UI thread before touching the
                    // dialog and building the alert.
                    Thread.UncaughtExceptionHandler exceptionHandler = new Thread.UncaughtExceptionHandler() {
                        @Override
                        public void uncaughtException(final Thread thread, final Throwable e) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    continuerunning= false;
                                    dialog.dismiss();
                                    AlertDialog.Builder builder = new AlertDialog.Builder(DNAAutoActivity.this);
                                    builder.setTitle("Error:");
                                    builder.setMessage("Error: " + e.toString())
                                            .setCancelable(false)
                                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    Intent intent = new Intent(DNAAutoActivity.this, HomeActivity.class);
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

                    // Builds the lists in the order labelling, sorting, shifting, line fit, marker
                    // choice, and removal of markers from componentlist, then draws the boxes. The
                    // later steps read positions fixed by the earlier ones.
                    thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // The body normally runs once, because it clears the flag at its end.
                            while (continuerunning) {
                                Bitmap bmpOriginal = DNAAutoActivity.this.originalBmp;
                                // The fill value is dropped when bitmapToMat reallocates the Mat
                                // to the bitmap's four-channel layout.
                                Mat srcImg = new Mat(bmpOriginal.getHeight(), bmpOriginal.getWidth(), CvType.CV_8U, new Scalar(4));
                                Utils.bitmapToMat(bmpOriginal, srcImg);
                                Imgproc.cvtColor(srcImg, srcImg, Imgproc.COLOR_BGR2GRAY);

                                ArrayList<ConnectedComponent> conList1 = new ArrayList<ConnectedComponent>();
                                // destImg is reloaded twice later in the pass, so this first
                                // colour copy is only an intermediate value.
                                destImg = new Mat();
                                Imgproc.cvtColor(srcImg, destImg, Imgproc.COLOR_GRAY2BGR);


                                // Read on the worker from the EditText each pass.
                                minsize = Integer.parseInt(DNAAutoActivity.this.etMinsize.getText().toString());
                                // findConnectedComponents appends to componentlist, and marker
                                // selection appends to markerlist, so both start empty each pass.
                                componentlist.clear();
                                conList1.clear();
                                markerlist.clear();

                                findConnectedComponents(srcImg, destImg, conList1, minsize);
                                // Sorting by left edge puts the leftmost boxes first; the marker
                                // search below takes its candidates from the front of the list.
                                Collections.sort(componentlist, new Comparator<ConnectedComponent>() {
                                    @Override
                                    public int compare(ConnectedComponent lhs, ConnectedComponent rhs) {
                                        return lhs.left - rhs.left;
                                    }
                                });
                                // A fresh mutable copy of the shared colour image; fixRectangles
                                // and the brightness ranking both read pixels from grayBmp.
                                grayBmp = RotationActivity.colorBmp.copy(Bitmap.Config.ARGB_8888, true);

                                Mat srcImg2 = new Mat(grayBmp.getHeight(), grayBmp.getWidth(), CvType.CV_8U, new Scalar(4));
                                Utils.bitmapToMat(DNAAutoActivity.this.grayBmp.copy(Bitmap.Config.ARGB_8888, true), srcImg2);
                                Imgproc.cvtColor(srcImg2,destImg ,Imgproc.COLOR_BGR2GRAY);

                                //shift the connected components down onto the bands
                                fixRectangles();


                                // The marker standard is held in a static field of HomeActivity;
                                // only its marker count is used here.
                                MarkerStandard ms =  HomeActivity.ms;
                                ArrayList<ConnectedComponent> firstm = new ArrayList<ConnectedComponent>();
                                // Candidates are the first marker-count-plus-one boxes. Example: 5
                                // markers and 12 boxes give 6 candidates. With 12 markers and 12
                                // boxes or fewer, firstm stays empty and no marker is chosen.
                                if (ms.getmarkers().size() < componentlist.size()) {
                                    for (int i = 0; i < ms.getmarkers().size() + 1; i++) {
                                        firstm.add(componentlist.get(i));
                                    }
                                }

                                // Starts above 30 so the fitting loop runs at least once.
                                double distancesum = 9999.0;
                                // distancesum is the sum, in pixels, of the
                                // absolute horizontal distances of the box centres from the fitted
                                // line. Each pass drops the last (rightmost) box until that sum is
                                // at most 30. The loop ends with two boxes at the latest: two
                                // centres on different rows fit exactly, and an empty list sums to
                                // 0. Centres on equal rows make the slope non-finite and the sum
                                // NaN, which fails the test.
                                while (distancesum > 30.0) {


                                    // These are sentinels. topmost ends as the box with the
                                    // smallest top and bottommost as the one with the largest; they
                                    // give the ends of the drawn line.
                                    ConnectedComponent topmost = new ConnectedComponent();
                                    topmost.top = 9999;
                                    ConnectedComponent bottommost = new ConnectedComponent();
                                    bottommost.top = 0;
                                    for (int i = 0; i < firstm.size(); i++) {
                                        if (firstm.get(i).top < topmost.top) {
                                            topmost = firstm.get(i);
                                        }
                                        if (firstm.get(i).top > bottommost.top) {
                                            bottommost = firstm.get(i);
                                        }
                                    }

                                    // A least-squares fit of x against y, x = m*y + b, which suits
                                    // a lane that runs mostly up and down the image.
                                    double sumx = 0;
                                    double sumy = 0;
                                    double sumxy = 0;
                                    double sumy2 = 0;
                                    for (int j = 0; j < firstm.size(); j++) {
                                        int center_x = (firstm.get(j).left + firstm.get(j).right) / 2;
                                        int center_y = (firstm.get(j).top + firstm.get(j).bottom) / 2;

                                        double m1 = center_y;
                                        sumy2 += m1 * m1;
                                        sumxy += (center_y * center_x);
                                        sumy += center_y;
                                        sumx += center_x;

                                    }

                                    double m2 = firstm.size();
                                    double average_y = sumy / m2;
                                    double average_x = sumx / m2;
                                    // Example: centres (10,0), (12,10), (14,20) give sums y 30, x
                                    // 36, xy 400, y² 500 and means x 12, y 10. So m =
                                    // (400-360)/(500-300) = 0.2 and b = 12-10*0.2 = 10; at y = 10
                                    // the line gives x = 12.
                                    double m = (sumxy - (sumy * average_x)) / (sumy2 - (sumy * average_y));
                                    double b = average_x - (average_y * m);


                                    // The line's ends are placed on the centre rows of the top and
                                    // bottom boxes, with x taken from the fit.
                                    int top_center_x = (topmost.left + topmost.right) / 2;
                                    int top_center_y = (topmost.top + topmost.bottom) / 2;

                                    int bottom_center_x = (bottommost.left + bottommost.right) / 2;
                                    int bottom_center_y = (bottommost.top + bottommost.bottom) / 2;

                                    double raw_top_center_y = top_center_y;
                                    double raw_bottom_center_y = bottom_center_y;

                                    org.opencv.core.Point ptTop = new org.opencv.core.Point((raw_top_center_y * m + b), raw_top_center_y);
                                    org.opencv.core.Point ptBottom = new org.opencv.core.Point((raw_bottom_center_y * m + b), raw_bottom_center_y);


                                    // For the three centres in the example each residual is 0, so
                                    // the sum is 0 and the loop ends with all three.
                                    distancesum = 0;
                                    for (int k = firstm.size() - 1; k > -1; k--) {
                                        double center_x = (firstm.get(k).left + firstm.get(k).right) / 2;
                                        double center_y = (firstm.get(k).top + firstm.get(k).bottom) / 2;
                                        distancesum += Math.abs(center_x - ((center_y * m) + b));
                                    }

                                    if (distancesum > 30) {
                                        firstm.remove((firstm.size() - 1));
                                    }

                                    Imgproc.line(destImg, ptTop, ptBottom, new Scalar(255, 0, 255), 5);


                                }

                                // A copy, so the removals during marker choice leave firstm
                                // intact.
                                ArrayList<ConnectedComponent> secondm = new ArrayList<ConnectedComponent>();
                                for (int i = 0; i < firstm.size(); i++) {
                                    secondm.add(firstm.get(i));
                                }


                                // Four-channel copy of the colour image; getIntensityOfFragments
                                // reads channel 0 of it.
                                Mat srcImgGray = new Mat(grayBmp.getHeight(), grayBmp.getWidth(), CvType.CV_8U, new Scalar(4));
                                Utils.bitmapToMat(DNAAutoActivity.this.grayBmp.copy(Bitmap.Config.ARGB_8888, true), srcImgGray);

                                //create a new array list of gray values
                                ArrayList<Integer> intensity = new ArrayList<Integer>();

                                //for each fragment calculate the intensity and save it
                                for (int j = 0; j < firstm.size(); j++) {
                                    intensity.add(getIntensityOfFragments(secondm.get(j), srcImgGray));
                                }

                                // When there are more markers than candidates, the loop runs
                                // marker count minus dif times, which equals secondm's size, so
                                // every candidate becomes a marker. Example: 5 markers and 3
                                // candidates give dif 2 and three picks.
                                if ((ms.getmarkers().size() > secondm.size())) {
                                    int dif = ms.getmarkers().size() - secondm.size();

                                    for (int k = 0; k != ms.getmarkers().size() - dif; k++) {

                                        // indexOf returns the first equal value, so among tied
                                        // intensities the box further left wins. Removing from
                                        // intensity and secondm together keeps their indices
                                        // aligned.
                                        int max = Collections.max(intensity);
                                        int index = intensity.indexOf(max);
                                        markerlist.add(secondm.get(index));
                                        intensity.remove(index);
                                        secondm.remove(index);
                                    }
                                } else {
                                    // Takes exactly marker-count picks, brightest first. Example:
                                    // 5 markers and 6 candidates leave the dimmest candidate in
                                    // componentlist as an ordinary box.
                                    for (int m = 0; m != ms.getmarkers().size(); m++) {
                                        int max = Collections.max(intensity);
                                        int index = intensity.indexOf(max);
                                        markerlist.add(secondm.get(index));
                                        intensity.remove(index);
                                        secondm.remove(index);
                                    }
                                }

                                // Boxes are matched by all four edges, so any box equal to a
                                // marker is removed. Walking backwards keeps the remaining indices
                                // valid after each removal.
                                for (int p = componentlist.size() - 1; p >= 0; p--) {
                                    for (int x = 0; x < markerlist.size(); x++) {
                                        if ((componentlist.get(p).top == markerlist.get(x).top) && componentlist.get(p).bottom == markerlist.get(x).bottom && componentlist.get(p).left == markerlist.get(x).left && componentlist.get(p).right == markerlist.get(x).right) {
                                            componentlist.remove(p);
                                            break;
                                        }
                                    }
                                }
                                // A new copy, so the boxes are drawn on the plain colour image and
                                // not on the intermediate results in destImg.
                                grayBmp = RotationActivity.colorBmp.copy(Bitmap.Config.ARGB_8888, true);
                                Utils.bitmapToMat(grayBmp, destImg);
                                drawRectangles();
                                Utils.matToBitmap(destImg, grayBmp);

                                // activeBmp is handed to the ImageView on the UI thread; the image
                                // is enabled only once the lists are complete.
                                activeBmp = grayBmp;
                                dialog.dismiss();
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ivImage.setImageBitmap(activeBmp);
                                        ivImage.setEnabled(true);
                                    }
                                });
                                // Ends the while loop after this single pass.
                                continuerunning=false;

                            }
                            // Unlocks the orientation locked by the button handler once the loop
                            // has ended.
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);


                        }
                    });

                    // The worker rebuilds the lists; the image opens them once it is done.
                    ivImage.setEnabled(false);
                    // Must be set before start so that any throw inside the pass reaches the
                    // dialog.
                    thread.setUncaughtExceptionHandler(exceptionHandler);
                    // The last run cleared the flag, so each Detect sets it again.
                    continuerunning = true;
                    thread.start();

                }else {
                    Toast.makeText(DNAAutoActivity.this, "Enter a minimum size to detect",
                            Toast.LENGTH_LONG).show();
                }
            }
        });

        // Only enabled after a finished run or a restore with both lists non-empty, so the
        // full-screen view receives filled lists.
        ivImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.d("tag1", "clicked");
                Intent intent = new Intent(getApplicationContext(), FullScreenActivity.class);
                intent.putExtra("analysisorigin", analysisorigin);
                intent.putExtra("componentlist", componentlist);
                // Sorting by top edge hands the markers over in top-to-bottom order; this also
                // reorders the field itself.
                Collections.sort(markerlist, new Comparator<ConnectedComponent>() {
                    @Override
                    public int compare(ConnectedComponent lhs, ConnectedComponent rhs) {
                        return lhs.top - rhs.top;
                    }
                });

                intent.putExtra("markerlist", markerlist);
                intent.putExtra("origin", "Segmentation");

                startActivity(intent);
            }
        });


        btPrev = (ImageButton)findViewById(R.id.btPrev);
        btPrev.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        // Redraws saved boxes on a fresh copy of the colour image without running detection again.
        if(savedInstanceState!=null){
            if (savedInstanceState.getSerializable("componentlist")!=null) {
                componentlist = (ArrayList<ConnectedComponent>) savedInstanceState.getSerializable("componentlist");
                markerlist = (ArrayList<ConnectedComponent>) savedInstanceState.getSerializable("markerlist");
                destImg = new Mat();
                grayBmp = RotationActivity.colorBmp.copy(Bitmap.Config.ARGB_8888, true);
                Utils.bitmapToMat(grayBmp, destImg);
                drawRectangles();
                Utils.matToBitmap(destImg, grayBmp);
                activeBmp = grayBmp;

                ivImage.setImageBitmap(activeBmp);
                // The image stays disabled unless both lists have entries.
                if (componentlist.size() != 0 && markerlist.size() != 0) {
                    ivImage.setEnabled(true);
                }
            }
        }
    }

    /**
     * Clearing the flag stops a pass that has not yet started; dismissing the dialog keeps it from
     * outliving its window.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        continuerunning = false;
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
    }

    /**
     * Single-pass labelling with 8-connectivity over the already visited neighbours: left,
     * up-left, up and up-right. Pixels whose channel 0 is at most 50 are objects. The outer ring
     * of the image is never labelled. Every final component is appended to conList2, and those
     * with at least minsize pixels go to componentlist as well.
     */
    public void findConnectedComponents(Mat img,Mat matDestImg,ArrayList<ConnectedComponent> conList2,int minsize){

        try{
            ConnectedComponent component;
            // Maps each live label to its component; when two labels meet, the absorbed one is
            // removed, so each entry left stands for one area.
            Hashtable<Integer, ConnectedComponent> connectedComponentHashTable = new Hashtable<Integer, ConnectedComponent>();

            // Zero means background or not yet visited; labels start at 1.
            int[][] labels = new int[img.height()][img.width()];
            int label = 0;
            System.out.println("Start finding connected components...");
            //for each pixel
            for (int y = 1; y < img.height()-1; y++) {
                // Rows and columns start at 1 and stop one short of the edge, so the x-1, x+1 and
                // y-1 neighbours are always inside the array.
                for (int x = 1; x < img.width()-1; x++) {
                    //pixel is an object pixel
                    if (img.get(y,x) [0]<= 50) {
                        //pixel left is an object pixel
                        if (labels[y][(x - 1)] != 0) {
                            // Left neighbour labelled: the pixel takes that label. Then up-left,
                            // up and up-right are each checked for a different label to merge into
                            // it.
                            labels[y][x] = labels[y][(x - 1)];
                            component = connectedComponentHashTable.get(labels[y][(x - 1)]);

                            if (component == null){
                                System.out.println(y +"\t"+ x+"\t"+labels[y][x]);
                                System.out.println(labels[y][(x - 1)] );
                            }
                            component.noPixels = component.noPixels + 1;
                            if (component.right < x) {
                                component.right =  x;
                            }

                            connectedComponentHashTable.put(labels[y][(x - 1)], component);
                            // Merging rewrites only those cells still read later: row y-1 from the
                            // join point rightwards, and row y from x-2 leftwards. Row y is read
                            // in full by row y+1. Other cells of the old label are never looked at
                            // again.
                            if ((labels[(y - 1)][(x - 1)] != 0) && (labels[(y - 1)][(x - 1)] != labels[y][(x - 1)]) ){
                                int curLabel = labels[(y - 1)][(x - 1)];

                                // Starts at x-1 because cells of row y-1 further left are no
                                // longer read by any pixel in row y.
                                for (int x2 = x - 1; x2 < img.width(); x2++) {
                                    if (labels[(y - 1)][x2] == curLabel){ labels[(y - 1)][x2] = labels[y][(x - 1)]; }
                                }
                                //Scan 2: / pattern
                                for (int x2 = x - 2; x2 > 0; x2--) {
                                    if (labels[y][x2] == curLabel) {
                                        labels[y][x2] = labels[y][(x - 1)];
                                    }
                                }
                                // The absorbed component's pixel count and its left, right and top
                                // edges are folded into the kept one.
                                ConnectedComponent otherComponent = connectedComponentHashTable.get(curLabel);


                                component.noPixels = component.noPixels + otherComponent.noPixels;
                                if (otherComponent.left < component.left){ component.left = otherComponent.left;}
                                if (otherComponent.right > component.right){component.right = otherComponent.right;}
                                if (otherComponent.top < component.top){ component.top = otherComponent.top;}
                                connectedComponentHashTable.put(labels[y][(x - 1)], component);
                                connectedComponentHashTable.remove(curLabel);

                            }

                            // The up neighbour can still carry a different label even after the
                            // up-left merge, because the two may be separate areas when up-left is
                            // background.
                            if ((labels[(y - 1)][x] != 0) && (labels[(y - 1)][x] != labels[y][(x - 1)])){
                                int curLabel = labels[(y - 1)][x];
                                //Scan 1: | pattern
                                for (int x2 = x; x2 < img.width(); x2++) {
                                    if (labels[(y - 1)][x2] == curLabel) {
                                        labels[(y - 1)][x2] = labels[y][(x - 1)];
                                    }
                                }
                                //Scan 2: / pattern
                                for (int x2 = x - 2; x2 > 0; x2--) {
                                    if (labels[y][x2] == curLabel) {
                                        labels[y][x2] = labels[y][(x - 1)];
                                    }
                                }
                                ConnectedComponent otherComponent = connectedComponentHashTable.get(curLabel);
                                component.noPixels = component.noPixels + otherComponent.noPixels;
                                //if the other component is in width more to the left
                                if (otherComponent.left < component.left) {
                                    //Set the left pixel
                                    component.left = otherComponent.left;
                                }
                                //if the other component is in width more to the right
                                if (otherComponent.right > component.right) {
                                    //Set the right pixel
                                    component.right = otherComponent.right;
                                }
                                if (otherComponent.top < component.top) {
                                    component.top = otherComponent.top;
                                }
                                //Update the hash table with the new pixel count, and the new rectangle.
                                connectedComponentHashTable.put(labels[y][(x - 1)], component);
                                //Since the object label number have changed, remove the old label from the hash table.
                                connectedComponentHashTable.remove(curLabel);
                            }

                            // The up-right neighbour can belong to an area not yet touching this
                            // one; this is where a V-shaped meeting is joined.
                            if ((labels[(y - 1)][(x + 1)] != 0) && (labels[(y - 1)][(x + 1)] != labels[y][(x - 1)])) {
                                int curLabel = labels[(y - 1)][(x + 1)];
                                //Scan 1: \ pattern

                                for (int x2 = x + 1; x2 < img.width(); x2++) {
                                    if (labels[(y - 1)][x2] == curLabel) {
                                        labels[(y - 1)][x2] = labels[y][(x - 1)];
                                    }
                                }
                                //Scan 2: / pattern
                                for (int x2 = x - 2; x2 > 0; x2--) {
                                    if (labels[y][x2] == curLabel) {
                                        labels[y][x2] = labels[y][(x - 1)];
                                    }
                                }
                                ConnectedComponent otherComponent = connectedComponentHashTable.get(curLabel);
                                component.noPixels = component.noPixels + otherComponent.noPixels;
                                //if the other component is in width more to the left
                                if (otherComponent.left < component.left) {
                                    //Set the left pixel
                                    component.left = otherComponent.left;
                                }
                                //if the other component is in width more to the right
                                if (otherComponent.right > component.right) {
                                    //Set the right pixel
                                    component.right = otherComponent.right;
                                }
                                if (otherComponent.top < component.top) {
                                    component.top = otherComponent.top;
                                }
                                //Update the hash table with the new pixel count, and the new rectangle.
                                connectedComponentHashTable.put(labels[y][(x - 1)], component);
                                //Since the object label number have changed, remove the old label from the hash table.
                                connectedComponentHashTable.remove(curLabel);
                            }
                        }
                        //Pixel to the left is background
                        else {
                            // Left is background and up-left is labelled. The up neighbour, if an
                            // object, already shares up-left's label through the left rule on row
                            // y-1, so only up-right needs a merge check.
                            if (labels[(y - 1)][(x - 1)] != 0) {

                                labels[y][x] = labels[(y - 1)][(x - 1)];
                                component = connectedComponentHashTable.get(labels[(y - 1)][(x - 1)]);

                                //increase no pixles in current component
                                component.noPixels = component.noPixels + 1;
                                //if current pixel is further to the right than existing pixels
                                if (component.right < x) {
                                    //Set the right pixel
                                    component.right = x;
                                }
                                if (component.bottom < y) {
                                    component.bottom = y;
                                }
                                //Update the hash table with the new information for one component
                                connectedComponentHashTable.put(labels[(y - 1)][(x - 1)], component);

                                if ((labels[(y - 1)][(x + 1)] != 0) && (labels[(y - 1)][(x + 1)] != labels[(y - 1)][(x - 1)])){
                                    int curLabel = labels[(y - 1)][(x + 1)];
                                    //Scan 1: \ pattern
                                    for (int x2 = x + 1; x2 < img.width(); x2++) {
                                        if (labels[(y - 1)][x2] == curLabel){
                                            labels[(y - 1)][x2] = labels[(y - 1)][(x - 1)];
                                        }
                                    }

                                    //Scan 2: / pattern
                                    for (int x2 = x - 2; x2 > 0; x2--) {
                                        if (labels[y][x2] == curLabel) {
                                            labels[y][x2] = labels[(y - 1)][(x - 1)];
                                        }
                                    }
                                    ConnectedComponent otherComponent = connectedComponentHashTable.get(curLabel);
                                    component.noPixels = component.noPixels + otherComponent.noPixels;
                                    //if the other component is in width more to the left
                                    if (otherComponent.left < component.left) {
                                        //Set the left pixel
                                        component.left = otherComponent.left;
                                    }
                                    //if the other component is in width more to the right
                                    if (otherComponent.right > component.right) {
                                        //Set the right pixel
                                        component.right = otherComponent.right;
                                    }
                                    if (otherComponent.top < component.top) {
                                        component.top = otherComponent.top;
                                    }
                                    //Update the hash table with the new pixel count, and the new rectangle.
                                    connectedComponentHashTable.put(labels[(y - 1)][(x - 1)], component);
                                    //Since the object label number have changed, remove the old label from the hash table.
                                    connectedComponentHashTable.remove(curLabel);
                                }
                            }
                            //Pixel to the left (x..)and upper left (x..) is background
                            else {
                                // Up is labelled and left and up-left are background. An object at
                                // up-right would already share up's label, so no merge is needed.
                                if (labels[(y - 1)][x] != 0) {
                                    labels[y][x] = labels[(y - 1)][x];

                                    component = connectedComponentHashTable.get(labels[(y - 1)][x]);
                                    //increase no pixles in current component
                                    component.noPixels = component.noPixels + 1;

                                    if (component.bottom < y) {
                                        component.bottom = y;
                                    }
                                    connectedComponentHashTable.put(labels[(y - 1)][x], component);
                                }
                                //Pixel to the left (x..), upper left (x..) and upper (x.x) is background
                                else {
                                    // Only up-right is labelled, so the component may grow
                                    // leftwards here and left is updated.
                                    if (labels[(y - 1)][(x + 1)] != 0) {
                                        labels[y][x] = labels[(y - 1)][(x + 1)];
                                        component = connectedComponentHashTable.get(labels[(y - 1)][(x + 1)]);
                                        component.noPixels = component.noPixels + 1;

                                        if (component.bottom < y) {
                                            component.bottom = y;
                                        }

                                        if (component.left > x) {
                                            component.left = x;
                                        }
                                        connectedComponentHashTable.put(labels[(y - 1)][(x + 1)], component);
                                        //Pixel to the left (x..), upper left (x..), upper (x.x) and upper right (..x) is background
                                    } else {
                                        // None of the four neighbours is an object, so a new
                                        // component starts as a one-pixel box.
                                        label += 1;
                                        labels[y][x] = label;
                                        component = new ConnectedComponent();
                                        component.noPixels = 1;
                                        component.label = label;
                                        component.right = x;
                                        component.left = x;
                                        component.bottom = y;
                                        component.top = y;
                                        connectedComponentHashTable.put(labels[y][x], component);

                                    }
                                }
                            }
                        }
                    }
                }
            }
            System.out.println("Finnished finding connected components.");
            //Iterate over the hash table and add the connected components to an array list for optimal access
            Enumeration<Integer> componentEnum = connectedComponentHashTable.keys();
            // Hashtable enumeration order is not defined, so conList2 comes out unordered; the
            // worker sorts componentlist afterwards.
            while(componentEnum.hasMoreElements()) {
                conList2.add(connectedComponentHashTable.get(componentEnum.nextElement()));
            }
            //delete rectangles which are less than a certain size
            for (int i = 0; i < conList2.size(); i++) {
                // Boxes with at least minsize pixels are kept; a bottom at or past the image
                // height is set to that height.
                if (conList2.get(i).noPixels >= minsize) {
                    if (conList2.get(i).bottom < originalBmp.getHeight()){
                        componentlist.add(conList2.get(i));
                    }
                    else{
                        conList2.get(i).bottom = originalBmp.getHeight();
                        componentlist.add(conList2.get(i));
                    }
                }
            }
            System.out.println("Finnished drawing connected components.");
        }catch(final  Throwable e) {
            // This runs on the worker, whose uncaught-exception handler shows the error.
            throw e;
        }

    }
    /**
     * destImg must already hold the image. Boxes are drawn 2 pixels thick into the four-channel
     * Mat from bitmapToMat, so Scalar(255,0,0) shows red for ordinary boxes and (255,255,0) shows
     * yellow for markers.
     */
    public void drawRectangles(){
        //Draw rectangles around the connected components
        for(int j=0;j<componentlist.size();j++){
            int top = componentlist.get(j).top;
            int bottom = componentlist.get(j).bottom;
            int left = componentlist.get(j).left;
            int right = componentlist.get(j).right;
            Imgproc.rectangle(destImg, new org.opencv.core.Point(left, top), new org.opencv.core.Point(right, bottom), new Scalar(255, 0, 0), 2);


        }
        for(int j=0;j<markerlist.size();j++){
            int top = markerlist.get(j).top;
            int bottom = markerlist.get(j).bottom;
            int left = markerlist.get(j).left;
            int right = markerlist.get(j).right;
            Imgproc.rectangle(destImg, new org.opencv.core.Point(left, top), new org.opencv.core.Point(right, bottom), new Scalar(255, 255, 0), 2);


        }

    }
    /**
     * For each box, takes the mean channel 0 of the colour image over the box as the starting
     * brightness, then lets downwardsTest slide the box down. The boxes are changed in place.
     */
    public void fixRectangles(){
        try {
            Mat srcImgFixRec = new Mat(grayBmp.getHeight(), grayBmp.getWidth(), CvType.CV_8U, new Scalar(4));
            Utils.bitmapToMat(DNAAutoActivity.this.grayBmp.copy(Bitmap.Config.ARGB_8888, true), srcImgFixRec);

            for(int i=0; i < componentlist.size(); i++){
                int xpoint = 0;
                int ypoint = 0;
                int pixelValue = 0;

                while((componentlist.get(i).left+xpoint) <= (componentlist.get(i).right)){
                   while((componentlist.get(i).top+ypoint) <= (componentlist.get(i).bottom)){
                       double[] pixel = srcImgFixRec.get(componentlist.get(i).top+ypoint,componentlist.get(i).left+xpoint);
                       pixelValue = (int) (pixelValue + pixel[0]);
                       ypoint++;
                   }
                    ypoint = 0;
                    xpoint++;
                }
                // Integer division of the summed values by the box's pixel count. Example: a 3 x 2
                // box summing to 600 starts at 100.
                int averagePixelValue = pixelValue/((componentlist.get(i).right - componentlist.get(i).left + 1) * (componentlist.get(i).bottom - componentlist.get(i).top + 1));
                downwardsTest(averagePixelValue, componentlist.get(i), srcImgFixRec);

            }

        }catch(final  Throwable e){
            // This runs on the worker, whose uncaught-exception handler shows the error.
            throw e;
        }
    }

    /**
     * Mirror of downwardsTest: slides the box up one row at a time while the mean stays at or
     * above the previous one and bottom/64 is above 0, that is, while bottom is at least 64. A
     * rejected step is not taken back. Example: old 100 and 98 one row up leaves the box one row
     * higher.
     */
    private void upwardsTest(int oldPixelValue, ConnectedComponent myRectangle, Mat mat) {

        try {
            int stop =0;

            myRectangle.top--;
            myRectangle.bottom--;

            while(stop != 1){
                // Integer division, so any bottom below 64 gives 0 and stops after the first test.
                int divisor = myRectangle.bottom / 64;
                int xpoint = 0;
                int ypoint = 0;
                int pixelValue = 0;

                while((myRectangle.left+xpoint) <=(myRectangle.right)){
                    while(((myRectangle.top+ypoint) <=(myRectangle.bottom))){
                        if((myRectangle.top+ypoint)>=0){
                            double[] pixel = mat.get(myRectangle.top+ypoint, myRectangle.left+xpoint);
                            pixelValue = (int) (pixelValue + pixel[0]);
                            ypoint++;
                        }else{
                            break;
                        }

                    }
                    ypoint = 0;
                    xpoint++;

                }

                int averagePixelValue = pixelValue/((myRectangle.right - myRectangle.left) * (myRectangle.bottom - myRectangle.top));
                if(averagePixelValue >= oldPixelValue && divisor > 0){
                    oldPixelValue = averagePixelValue;
                    myRectangle.top--;
                    myRectangle.bottom--;
                }
                else{
                    stop = 1;
                }


            }
        }catch(final  Throwable e){
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Error:");
            builder.setMessage("We apologize for the inconvenience caused" + "\n\n" + e.toString())
                    .setCancelable(false)
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Intent intent = new Intent(DNAAutoActivity.this, HomeActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }

    }

    /**
     * Slides a box down one row per step while the mean brightness of its area does not drop,
     * stopping at height/32 accepted steps or before the bottom reaches the image's last row.
     */
    private void downwardsTest(int oldPixelValue, ConnectedComponent myRectangle, Mat mat){
        //move down a number of pixels
        //Find intense (incress) of pixel value and detirmine if above or below a certan value
        //if below the minimum value do not move and exit the loop
        Log.d("tag1","max pixels to move: "+ ((originalBmp.getHeight())/32));

        // movePixel counts accepted steps and is compared with maxsteps.
        int stop =0;
        int movePixel = 0;

        // The first step is tested like the others; a step that is not accepted is taken back.
        myRectangle.top++;
        myRectangle.bottom++;

        while(stop != 1){
            // maxsteps limits how many steps the box moves down.
            int maxsteps = (originalBmp.getHeight()) / 32;
            int xpoint = 0;
            int ypoint = 0;
            int pixelValue = 0;


            while((myRectangle.left+xpoint) <=(myRectangle.right)){
                // Rows at or past the Mat's height are left out of the sum.
                while(((myRectangle.top+ypoint) <=(myRectangle.bottom)) && (myRectangle.top+ypoint)<mat.height()){
                    double[] pixel = mat.get(myRectangle.top+ypoint,myRectangle.left+xpoint);
                    pixelValue = (int) (pixelValue + pixel[0]);
                    ypoint++;



                }
                ypoint = 0;
                xpoint++;

            }

            // Example: start mean 100; one row down gives 104, which is accepted. Two rows down
            // gives 101, which is below 104, so the box is moved back and ends one row below where
            // it began, with movePixel 1. For a 640-row image at most 20 steps are accepted.
            int averagePixelValue = pixelValue/((myRectangle.right - myRectangle.left + 1) * (myRectangle.bottom - myRectangle.top + 1));
            if((myRectangle.bottom+1) < (grayBmp.getHeight())&& movePixel < maxsteps && averagePixelValue >= oldPixelValue){
                oldPixelValue = averagePixelValue;
                myRectangle.top++;
                myRectangle.bottom++;
                movePixel++;

            }
            else{
                // Restores the last accepted position.
                myRectangle.top--;
                myRectangle.bottom--;
                stop = 1;
            }


        }
        Log.d("tag1","pixels moved: "+ movePixel);

    }

    /**
     * The score is the box's mean of channel 0, used only to rank candidates against each other.
     */
    private int getIntensityOfFragments(ConnectedComponent myRectangle, Mat mat){
        // Sums channel 0 column by column over the inclusive box edges.
        int xpoint = 0;
        int ypoint = 0;
        int pixelValue = 0;

        while((myRectangle.left+xpoint) <=(myRectangle.right)){

            while((myRectangle.top+ypoint) <=(myRectangle.bottom)) {

                double[] pixel = mat.get(myRectangle.top + ypoint, myRectangle.left + xpoint);
                pixelValue = (int) (pixelValue + pixel[0]);
                ypoint++;
            }

            ypoint = 0;
            xpoint++;
        }
        // Example: left 10, right 12, top 5, bottom 6 cover 3*2 = 6 pixels; a sum of 900 gives
        // 150. The division truncates.
        pixelValue = pixelValue/(((myRectangle.right - myRectangle.left + 1)*(myRectangle.bottom - myRectangle.top + 1)));
        return pixelValue;
    }

    /**
     * Encodes the bitmap as PNG into memory and returns the bytes.
     */
    public byte[] compressImage(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so Android ignores the quality argument for this format.
        bitmap.compress(Bitmap.CompressFormat.PNG, 0, baos);
        return baos.toByteArray();
    }
}
