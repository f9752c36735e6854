/*
 * Finds dark fragments in a stored filtered gel image, splits a left-hand run of them off as
 * marker bands, and hands both sets to a full-screen editor. A button starts a worker thread that
 * labels dark pixels into connected components, keeps those with at least the entered pixel count,
 * sorts them by left edge and nudges each box vertically on a grayscale copy of
 * RotationActivity.colorBmp. The leftmost components are then cut from the end until their centres
 * lie close to a fitted straight line; the survivors move to markerlist and the rest stay in
 * componentlist. Boxes are drawn onto a copy of the colour image, which the image view shows and
 * then opens in FullScreenActivity. Both lists survive recreation through the saved instance
 * state, and the screen orientation is pinned while the worker runs.
 */
package com.telrotia.GelApp.DNA;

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
import android.util.Log;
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

import com.telrotia.GelApp.FullScreenActivity;
import com.telrotia.GelApp.HomeActivity;
import com.telrotia.GelApp.InternalStorage;
import com.telrotia.GelApp.Markers.ConnectedComponent;
import com.telrotia.GelApp.Markers.MarkerStandard;
import com.telrotia.GelApp.R;
import com.telrotia.GelApp.RotationActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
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

public class DNASegmentationActivity extends Activity {

    EditText etMinsize;
    ImageButton btEdge, btSaveSettings, btCompare, btPrev;
    ProgressDialog dialog;
    /**
     * Set to originalBmp at the start of each detection pass and read as the labelling input.
     */
    public static Bitmap takenBmp;
    /**
     * Minimum pixel count a component needs to be kept. It is 450 until a run overwrites it with
     * the entered value.
     */
    public static int minsize = 450;
    /**
     * grayBmp is the grayscale copy that fixRectangles reads, and later the colour copy the boxes
     * are drawn on. activeBmp is the bitmap shown in the image view and sent to the full-screen
     * view.
     */
    public static Bitmap grayBmp, activeBmp;
    /**
     * Loaded from internal storage under "gaborBmp". It is the detector's input and the first
     * image shown.
     */
    public Bitmap originalBmp;
    ImageView ivImage, ivLoading;
    /**
     * Passed on unchanged to FullScreenActivity; it stays empty when the intent carries no such
     * extra.
     */
    String analysisorigin = "";

    /**
     * Non-marker components after a run, ordered by left edge. They are saved across recreation
     * and sent to the full-screen view.
     */
    ArrayList<ConnectedComponent> componentlist = new ArrayList<>();
    /**
     * Components taken to be the marker lane. They are sorted by top before being sent on.
     */
    ArrayList<ConnectedComponent> markerlist = new ArrayList<>();

    ArrayList<ConnectedComponent> addedcomponentlist = new ArrayList<>();
    int sigmatochange = 12;

    /**
     * Loop flag for the worker. It is cleared by Cancel, by the crash handler, by onDestroy and at
     * the end of each pass, and set again just before a new thread starts.
     */
    boolean continuerunning = true;
    /**
     * The current worker. It is kept so that a click while it is alive does nothing.
     */
    Thread td;

    /**
     * Drawing target shared by the worker, drawRectangles and the restore path in onCreate.
     */
    Mat destImg;


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (componentlist.size() != 0) {
            outState.putSerializable("componentlist", componentlist);
            outState.putSerializable("markerlist", markerlist);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Nothing is restored here; onCreate reads the saved lists from the same bundle.
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dnasegmentationactivity);

        //Show instruction dialog
        final Dialog instructiondialog;
        instructiondialog = new Dialog(this);
        instructiondialog.setContentView(R.layout.instructiondialog);
        instructiondialog.setTitle("Attention");
        instructiondialog.setCancelable(true);
        TextView instructionsText = instructiondialog.findViewById(R.id.tvInstructions);
        ImageView instructionsImage = instructiondialog.findViewById(R.id.ivInstructions);
        final CheckBox donotshowbox = (CheckBox) instructiondialog.findViewById(R.id.donotshow);
        final Button okButton = (Button) instructiondialog.findViewById(R.id.btOk);
        final SharedPreferences donotshowinstructions = getSharedPreferences("instructions",
                Context.MODE_PRIVATE);
        // A stored "DoNotShow" hides the dialog. A missing value reads as "nothing" and is treated
        // like "Show", so the dialog appears on first use.
        String doNotShowAgain = donotshowinstructions.getString("segmentationinstructions", "nothing");
        if (doNotShowAgain.equals("nothing")) {
            doNotShowAgain = "Show";
        }
        if (doNotShowAgain.equals("Show")) {
            instructionsText.setText("Please enter the minimum pixel size (recommended: 200 - 450) of the fragments,  " +
                    "if no fragments are detected, you can reduce/increase the pixel size. \n\n" +
                    "Upon detection, please click on the image to edit/add/remove the auto-detected fragments." );
            Bitmap dialogImage = ((BitmapDrawable)getResources().getDrawable(R.drawable.segmentation_instruction)).getBitmap();
            instructionsImage.setImageBitmap(dialogImage);
            instructiondialog.show();
            // OK rewrites the preference on every press, so unticking the box brings the dialog
            // back next time.
            okButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (donotshowbox.isChecked()) {
                        // save preference, do not show this dialog again
                        SharedPreferences.Editor editor = donotshowinstructions.edit();
                        editor.putString("segmentationinstructions", "DoNotShow");
                        editor.commit();
                    } else {
                        // let the dialog show again
                        SharedPreferences.Editor editor = donotshowinstructions.edit();
                        editor.putString("segmentationinstructions", "Show");
                        editor.commit();
                    }

                    instructiondialog.dismiss();
                }
            });
        }

        if (getIntent().hasExtra("analysisorigin")) {
            analysisorigin = getIntent().getStringExtra("analysisorigin");
        }

        LinearLayout layout = (LinearLayout) findViewById(R.id.dnasegmentationlayout);
        layout.requestFocus();

        ivImage = (ImageView) findViewById(R.id.ivImage);
        // The image stays unclickable until a run or a restored state has produced lists to edit.
        ivImage.setEnabled(false);

        try {
            // This read can throw IOException or ClassNotFoundException. The catch blocks at the
            // end of onCreate handle both with a dialog that leads back to HomeActivity.
            originalBmp = InternalStorage.readBitmap(this, "gaborBmp");
            //determines screen size and sets original bitmap accordingly
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int width = size.x;
            int height = size.y;
            int shortside;
            // shortside is the smaller screen dimension, so the image fits in either orientation.
            if (width >= height) {
                shortside = height;
            } else {
                shortside = width;
            }
            // Example: a 1080 x 2280 screen gives shortside 1080 and a width of 864. A 1000 x 750
            // bitmap then gets a height of 864 * 750 / 1000 = 648, keeping its aspect ratio.
            int imageWidth = (int) (shortside * 0.8);
            ivImage.getLayoutParams().height = imageWidth * originalBmp.getHeight() / originalBmp.getWidth();
            ivImage.getLayoutParams().width = imageWidth;
            ivImage.setImageBitmap(originalBmp);
            etMinsize = (EditText) findViewById(R.id.etMinsize);
            etMinsize.setHint("size to segment fragments");

            // Installed on each worker thread. Any throwable from detection is handled on the UI
            // thread: the loop flag is cleared, the progress dialog closed and an error shown
            // whose Ok returns to HomeActivity with the activities above it cleared.
            final Thread.UncaughtExceptionHandler exceptionHandler = new Thread.UncaughtExceptionHandler() {

                public void uncaughtException(Thread t, final Throwable e) {
                    DNASegmentationActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            continuerunning = false;
                            dialog.dismiss();
                            AlertDialog.Builder builder = new AlertDialog.Builder(DNASegmentationActivity.this);
                            builder.setTitle("Error:");
                            builder.setMessage("Error: " + e.toString()).setCancelable(
                                    false).setPositiveButton("Ok",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            Intent i = new Intent(DNASegmentationActivity.this, HomeActivity.class);
                                            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            startActivity(i);
                                        }
                                    });
                            AlertDialog alert = builder.create();
                            alert.show();
                        }
                    });
                }
            };

            btEdge = (ImageButton) findViewById(R.id.btEdge);
            btEdge.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // A cancelled run goes on to its end, so no second one starts beside it.
                    if (td != null && td.isAlive()) {
                        return;
                    }
                    // An empty field is refused with a toast. A non-numeric entry gets past this
                    // check, makes parseInt throw in the worker, and is then reported by the
                    // handler.
                    if (!etMinsize.getText().toString().matches("")) {
                        // Pins the orientation to the current one. A rotation would otherwise
                        // recreate the activity while the worker still writes to this instance's
                        // fields; the worker releases the pin at its end.
                        final int currentOrientation = getResources().getConfiguration().orientation;
                        setRequestedOrientation(currentOrientation == Configuration.ORIENTATION_PORTRAIT ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        // The worker rebuilds the lists; the image opens them once it is done.
                        ivImage.setEnabled(false);
                        // A new progress dialog is made for each run. The worker dismisses it, and
                        // its Cancel button only clears the loop flag and cancels the dialog.
                        dialog = new ProgressDialog(DNASegmentationActivity.this);
                        dialog.setTitle("Loading");
                        dialog.setMessage("Detection in progress");
                        dialog.setCancelable(false);
                        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        continuerunning = false;
                                        dialog.cancel();
                                    }
                                });
                        dialog.show();
                        td = new Thread(new Runnable() {
                            public void run() {
                                // The body runs once, because the flag is cleared at its end. The
                                // while only keeps a second pass from starting.
                                while (continuerunning) {
                                    takenBmp = originalBmp;

                                    // bitmapToMat fills the Mat with the bitmap's pixels, and the
                                    // result is reduced to one gray channel for labelling.
                                    Mat source = new Mat(takenBmp.getHeight(), takenBmp.getWidth(), CvType.CV_8UC1,
                                            new Scalar(4));
                                    Utils.bitmapToMat(takenBmp, source);
                                    Imgproc.cvtColor(source, source, Imgproc.COLOR_BGR2GRAY);
                                    ArrayList<ConnectedComponent> components = new ArrayList<>();
                                    destImg = new Mat();
                                    // destImg is a three-channel copy of the gray image, so
                                    // coloured lines can be drawn on it.
                                    Imgproc.cvtColor(source, destImg, Imgproc.COLOR_GRAY2BGR);

                                    // The entered size replaces the static minsize before
                                    // labelling.
                                    minsize = Integer.parseInt(etMinsize.getText().toString());

                                    //runs detection algorithm
                                    componentlist.clear();
                                    components.clear();
                                    markerlist.clear();

                                    findConnectedComponents(source, destImg, components, minsize);
                                    // Ordering by left edge puts the leftmost lane first, and the
                                    // marker selection below relies on that order.
                                    Collections.sort(componentlist, new Comparator<ConnectedComponent>() {
                                        @Override
                                        public int compare(ConnectedComponent lhs, ConnectedComponent rhs) {
                                            return lhs.left - rhs.left;
                                        }
                                    });

                                    //converts the color image to grayscale
                                    grayBmp = RotationActivity.colorBmp.copy(Bitmap.Config.ARGB_8888, true);
                                    Mat sourceGrayBmp = new Mat(grayBmp.getHeight(), grayBmp.getWidth(), CvType.CV_8UC1,
                                            new Scalar(4));
                                    Utils.bitmapToMat(grayBmp.copy(Bitmap.Config.ARGB_8888, true),
                                            sourceGrayBmp);
                                    Imgproc.cvtColor(sourceGrayBmp, destImg, Imgproc.COLOR_BGR2GRAY);
                                    Utils.matToBitmap(destImg, grayBmp);

                                    // Shifts each box up and then down towards brighter rows on
                                    // grayBmp before any markers are chosen.
                                    fixRectangles();

                                    MarkerStandard ms;
                                    // The number of markers in HomeActivity's standard decides how
                                    // many candidates are taken.
                                    ms = HomeActivity.ms;
                                    Log.d("tag1", "marker standard size: " + ms.getmarkers().size());
                                    ArrayList<ConnectedComponent> componentmarkers = new ArrayList<>();
                                    int i = 0;
                                    // Candidates are the first entries of componentlist. With 5
                                    // markers and 12 components the first 6 are taken; with 8
                                    // markers and 6 components the first 5 are taken.
                                    if(ms.getmarkers().size() < componentlist.size()) {

                                        for (i = 0; i < ms.getmarkers().size() + 1; i++) {
                                            componentmarkers.add(componentlist.get(i));
                                        }
                                    } else {
                                        for (i = 0; i < componentlist.size()-1; i++) {
                                            componentmarkers.add(componentlist.get(i));
                                        }
                                    }

                                    // Starts above the threshold so that the fitting loop runs at
                                    // least once.
                                    double residualsum = 9999;
                                    while (residualsum > 30) {
                                        // Find top point
                                        // Find bottom point, to draw using opencv
                                        ConnectedComponent topcomponent = new ConnectedComponent();
                                        // 9999 and 0 are starting values. The first candidate
                                        // whose top lies between them replaces each one.
                                        topcomponent.top = 9999;
                                        ConnectedComponent bottomcomponent = new ConnectedComponent();
                                        bottomcomponent.top = 0;
                                        for (i = 0; i < componentmarkers.size(); i++) {
                                            if (componentmarkers.get(i).top < topcomponent.top)
                                            {
                                                topcomponent = componentmarkers.get(i);
                                            }
                                            if (componentmarkers.get(i).top > bottomcomponent.top)
                                            {
                                                bottomcomponent = componentmarkers.get(i);
                                            }
                                        }

                                        // Find x = by + a regression line
                                        double sumx = 0, sumy = 0, sumxy = 0, sumsqy = 0;
                                        for (i = 0; i < componentmarkers.size(); i++) {
                                            // left + right is divided as an int, so centres are
                                            // truncated before they become double; for example, 11
                                            // and 14 give 12.
                                            double x = (componentmarkers.get(i).left + componentmarkers.get(i).right) / 2;
                                            double y = (componentmarkers.get(i).top + componentmarkers.get(i).bottom) / 2;
                                            sumsqy += y * y;
                                            sumxy += x * y;
                                            sumy += y;
                                            sumx += x;
                                        }
                                        double meany = sumy / componentmarkers.size();
                                        double meanx = sumx / componentmarkers.size();
                                        double b = (sumxy - sumy * meanx) / (sumsqy - sumy * meany);
                                        double a = meanx - meany * b;

                                        // y component
                                        double yp1 = (topcomponent.top + topcomponent.bottom) / 2;
                                        double yp2 = (bottomcomponent.top + bottomcomponent.bottom) / 2;
                                        //      x = by + a
                                        // x component
                                        double xp1 = (yp1) * b + a;
                                        double xp2 = (yp2) * b + a;


                                        // If the summed distance of all sections to the regression line is small enough, stop
                                        double simplecasesigma = 30;
                                        //        Check current summed distance
                                        residualsum = 0;
                                        for (i = componentmarkers.size() - 1; i > -1; i--) {
                                            double xcomp = (componentmarkers.get(i).left + componentmarkers.get(i).right) / 2;
                                            double ycomp = (componentmarkers.get(i).top + componentmarkers.get(i).bottom) / 2;
                                            residualsum = residualsum + (Math.abs(xcomp - (ycomp * b + a)));
                                        }
                                        // Too far off: the candidate with the largest left edge is
                                        // dropped, and the fit is repeated on the rest.
                                        if (residualsum > simplecasesigma) {
                                            Log.d("tag1", "graphaverage: " + residualsum);
                                            Log.d("tag1", "thresholdvalue: " + simplecasesigma);
                                            // Remove last item
                                            componentmarkers.remove(componentmarkers.size() - 1);
                                        }

                                        // Draw line between top point and bottom point
                                        Imgproc.line(destImg, new org.opencv.core.Point(xp1, yp1), new org.opencv.core.Point(xp2, yp2), new Scalar(255, 0, 255), 5);
                                    }

                                    Log.d("tag1", "componentmarkers: " + componentmarkers.size());
                                    // Add marker components to markerlist

                                    for (i = 0; i < componentmarkers.size(); i++) {
                                        markerlist.add(componentmarkers.get(i));
                                    }

                                    // Remove marker components from components list
                                    for (i = markerlist.size() - 1; i >= 0; i--) {
                                        componentlist.remove(i);
                                    }

                                    // The gray image with the fitted lines is copied into an
                                    // RGB_565 bitmap, which activeBmp holds until the boxed image
                                    // replaces it below.
                                    Bitmap tempBmp = Bitmap.createBitmap(destImg.cols(), destImg.rows(),
                                            Bitmap.Config.RGB_565);
                                    Utils.matToBitmap(destImg, tempBmp);
                                    activeBmp = tempBmp;
                                    // destImg is refilled from a fresh colour copy, so the boxes
                                    // are drawn on the colour image. That result then becomes
                                    // activeBmp.
                                    grayBmp = RotationActivity.colorBmp.copy(Bitmap.Config.ARGB_8888, true);
                                    Utils.bitmapToMat(grayBmp, destImg);

                                    drawRectangles(); // Draws rectangles around DNA components
                                    Utils.matToBitmap(destImg, grayBmp);
                                    activeBmp = grayBmp;
                                    // The dialog is dismissed from the worker, while the image
                                    // update and the enabling run on the UI thread.
                                    dialog.dismiss();
                                    DNASegmentationActivity.this.runOnUiThread(new Runnable() {
                                        public void run() {
                                            ivImage.setImageBitmap(activeBmp);
                                            ivImage.setEnabled(true);
                                        }
                                    });

                                    continuerunning = false;
                                }
                                // Releases the orientation pinned when the run started. This
                                // happens after a finished pass and after a cancelled one.
                                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                            }
                        });
                        // The handler is set before start so that exceptions from the first pass
                        // reach it.
                        td.setUncaughtExceptionHandler(exceptionHandler);
                        // Re-armed here because the previous run, or a cancel, left the flag
                        // false.
                        continuerunning = true;
                        td.start();

                        // Registered after the thread starts. The Cancel button's dialog.cancel()
                        // triggers this toast.
                        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                Toast.makeText(DNASegmentationActivity.this, "Detection cancelled",
                                        Toast.LENGTH_SHORT).show();
                            }
                        });

                    } else {
                        Toast.makeText(DNASegmentationActivity.this, "Enter a minimum size to detect",
                                Toast.LENGTH_LONG).show();
                    }
                }
            });
            ivImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Sends the original image and the boxed image as PNG byte arrays, along with
                    // both lists, to the full-screen editor.
                    Intent intent = new Intent(getApplicationContext(), FullScreenActivity.class);
                    intent.putExtra("analysisorigin", analysisorigin);
                    byte[] byteArray = compressImage(originalBmp);
                    intent.putExtra("BMP", byteArray);
                    byteArray = compressImage(activeBmp);
                    intent.putExtra("BMP2", byteArray);
                    intent.putExtra("componentlist", componentlist);
                    // Sort markerlist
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

            btPrev = findViewById(R.id.btPrev);
            btPrev.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });

            // Restore path: when saved lists exist, the boxes are redrawn on a fresh colour copy,
            // because only the lists are in the saved state.
            if (savedInstanceState == null || savedInstanceState.getSerializable("componentlist") == null) {

            } else {
                componentlist = (ArrayList<ConnectedComponent>) savedInstanceState.getSerializable("componentlist");
                markerlist = (ArrayList<ConnectedComponent>) savedInstanceState.getSerializable("markerlist");
                // draw rectangles around image after rotating again

                destImg = new Mat();
                grayBmp = RotationActivity.colorBmp.copy(Bitmap.Config.ARGB_8888, true);
                Utils.bitmapToMat(grayBmp, destImg);
                drawRectangles();
                Utils.matToBitmap(destImg, grayBmp);
                activeBmp = grayBmp;
                // Display image to main image view
                ivImage.setImageBitmap(activeBmp);
                // The image is enabled only when both lists are non-empty.
                if ((componentlist.size() == 0) || (markerlist.size() == 0)) {
                } else {
                    ivImage.setEnabled(true);
                }
            }
        } catch (IOException e) {
            // Storage or deserialisation failures end in a dialog that cannot be cancelled, whose
            // Ok returns to HomeActivity.
            AlertDialog.Builder builder = new AlertDialog.Builder(DNASegmentationActivity.this);
            builder.setTitle("Error:");
            builder.setMessage("We apologize for the inconvenience caused\n\n" + e.toString()).setCancelable(
                    false).setPositiveButton("Ok",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Intent i = new Intent(DNASegmentationActivity.this, HomeActivity.class);
                            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(i);
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        } catch (ClassNotFoundException classError) {
            AlertDialog.Builder builder = new AlertDialog.Builder(DNASegmentationActivity.this);
            builder.setTitle("Error:");
            builder.setMessage("We apologize for the inconvenience caused\n\n" + classError.toString()).setCancelable(
                    false).setPositiveButton("Ok",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Intent i = new Intent(DNASegmentationActivity.this, HomeActivity.class);
                            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(i);
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    @Override
    protected void onDestroy() {
        // Clears the loop flag so that a running worker stops after its current pass, and closes
        // the progress dialog if it is still showing.
        super.onDestroy();
        continuerunning = false;
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }

    /**
     * Single-pass labelling of the pixels whose channel 0 is at most 50. Each pixel looks at its
     * left, upper-left, upper and upper-right neighbours, all visited earlier in row-major order,
     * takes a label from them and merges differing neighbour labels into it. Pixel counts and
     * bounding boxes are kept per label in a hashtable. Components with at least minsize pixels go
     * into componentlist, and the components parameter receives every label left in the table.
     */
    public void findConnectedComponents(Mat srcImg, Mat destImg, ArrayList<ConnectedComponent> components, int minsize) {

        try {

            // Maps each live label to its component. Merged labels are removed, so the table ends
            // with one entry per surviving label.
            Hashtable<Integer, ConnectedComponent> table = new Hashtable<>();

            // Java fills the new array with zeros, and 0 means unlabelled; real labels start at 1.
            int[][] labels = new int[srcImg.height()][srcImg.width()];

            byte GRAY = 0;
            int label = 0;
            int x = 0;
            int i = 0;

            System.out.println("Start finding connected components...");

            // The outer rows and columns are skipped, so i-1, x-1 and x+1 are always valid
            // indices.
            for (i = 1; i < srcImg.height() - 1; i++) {
                for (x = 1; x < srcImg.width() - 1

                        ; x++) {
                    int labelsearched = -1;
                    // only dark pixels belong to components
                    if (srcImg.get(i, x)[GRAY] <= 50) {
                        // Left neighbour labelled: the pixel joins that neighbour's component. The
                        // bottom needs no update, because that neighbour already sits on row i.
                        if (labels[i][x - 1] != 0) {
                            labels[i][x] = labels[i][x - 1];
                            ConnectedComponent c = table.get(labels[i][x - 1]);
                            if (c == null) {
                                System.out.println(i + "\t" + x + "\t" + labels[i][x]);
                                System.out.println(labels[i][x - 1]);
                            }
                            c.noPixels = c.noPixels + 1;
                            if (c.right < x) {
                                c.right = x;
                            }
                            table.put(labels[i][x - 1], c);

                            //first case
                            if ((labels[i - 1][x - 1] != 0) && (labels[i - 1][x - 1] != labels[i][x - 1])) {
                                labelsearched = labels[i - 1][x - 1];
                                for (int xx = x - 1; xx < srcImg.width(); xx++) {
                                    if (labels[i - 1][xx] == labelsearched) {
                                        labels[i - 1][xx] = labels[i][x - 1];
                                    }
                                }
                                for (int xx = x - 2; xx > 0; xx--) {
                                    if (labels[i][xx] == labelsearched) {
                                        labels[i][xx] = labels[i][x - 1];
                                    }
                                }

                                ConnectedComponent d = table.get(labelsearched);
                                c.noPixels = c.noPixels + d.noPixels;
                                if (d.left < c.left) {
                                    c.left = d.left;
                                }
                                if (d.right > c.right) {
                                    c.right = d.right;
                                }
                                if (d.top < c.top) {
                                    c.top = d.top;
                                }
                                table.put(labels[i][x - 1], c);
                                table.remove(labelsearched);
                            }

                            //second case
                            if ((labels[i - 1][x] != 0) && (labels[i - 1][x] != labels[i][x - 1])) {
                                labelsearched = labels[i - 1][x];
                                for (int xx = x; xx < srcImg.width(); xx++) {
                                    if (labels[i - 1][xx] == labelsearched) {
                                        labels[i - 1][xx] = labels[i][x - 1];
                                    }
                                }
                                for (int xx = x - 2; xx > 0; xx--) {
                                    if (labels[i][xx] == labelsearched) {
                                        labels[i][xx] = labels[i][x - 1];
                                    }
                                }
                                ConnectedComponent d = table.get(labelsearched);
                                c.noPixels = c.noPixels + d.noPixels;
                                if (d.left < c.left) {
                                    c.left = d.left;
                                }
                                if (d.right > c.right) {
                                    c.right = d.right;
                                }
                                if (d.top < c.top) {
                                    c.top = d.top;
                                }

                                table.put(labels[i][x - 1], c);
                                table.remove(labelsearched);
                            }


                            //third case
                            if ((labels[i - 1][x + 1] != 0) && (labels[i - 1][x + 1] != labels[i][x - 1])) {
                                labelsearched = labels[i - 1][x + 1];

                                for (int xx = x + 1; xx < srcImg.width(); xx++) {
                                    if (labels[i - 1][xx] == labelsearched) {
                                        labels[i - 1][xx] = labels[i][x - 1];
                                    }
                                }
                                for (int xx = x - 2; xx > 0; xx--) {
                                    if (labels[i][xx] == labelsearched) {
                                        labels[i][xx] = labels[i][x - 1];
                                    }
                                }
                                ConnectedComponent d = table.get(labelsearched);
                                c.noPixels = c.noPixels + d.noPixels;
                                if (d.left < c.left) {
                                    c.left = d.left;
                                }
                                if (d.right > c.right) {
                                    c.right = d.right;
                                }
                                if (d.top < c.top) {
                                    c.top = d.top;
                                }

                                table.put(labels[i][x - 1], c);
                                table.remove(labelsearched);
                            }
                        } //above cases.
                        //not above cases now
                        else if (labels[i - 1][x - 1] != 0) {
                            labels[i][x] = labels[i - 1][x - 1];

                            ConnectedComponent c = table.get(labels[i - 1][x - 1]);
                            c.noPixels = c.noPixels + 1;
                            if (c.right < x) {
                                c.right = x;
                            }
                            if (c.bottom < i) {
                                c.bottom = i;
                            }
                            table.put(labels[i - 1][x - 1], c);

                            //tenth case
                            if ((labels[i - 1][x + 1] != 0) && (labels[i - 1][x + 1] != labels[i - 1][x - 1])) {
                                labelsearched = labels[i - 1][x + 1];
                                for (int xx = x + 1; xx < srcImg.width(); xx++) {
                                    if (labels[i - 1][xx] == labelsearched) {
                                        labels[i - 1][xx] = labels[i - 1][x - 1];
                                    }
                                }
                                for (int xx = x - 2; xx > 0; xx--) {
                                    if (labels[i][xx] == labelsearched) {
                                        labels[i][xx] = labels[i - 1][x - 1];
                                    }
                                }
                                ConnectedComponent d = table.get(labelsearched);
                                c.noPixels = c.noPixels + d.noPixels;
                                if (d.left < c.left) {
                                    c.left = d.left;
                                }
                                if (d.right > c.right) {
                                    c.right = d.right;
                                }
                                if (d.top < c.top) {
                                    c.top = d.top;
                                }

                                table.put(labels[i - 1][x - 1], c);
                                table.remove(labelsearched);
                            }
                        } else if (labels[i - 1][x] != 0) {
                            labels[i][x] = labels[i - 1][x];

                            ConnectedComponent c = table.get(labels[i - 1][x]);
                            c.noPixels = c.noPixels + 1;
                            if (c.bottom < i) {
                                c.bottom = i;
                            }
                            table.put(labels[i - 1][x], c);


                        } else if (labels[i - 1][x + 1] != 0) {
                            labels[i][x] = labels[i - 1][x + 1];

                            ConnectedComponent c = table.get(labels[i - 1][x + 1]);
                            c.noPixels = c.noPixels + 1;
                            if (c.bottom < i) {
                                c.bottom = i;
                            }
                            if (c.left > x) {
                                c.left = x;
                            }
                            table.put(labels[i - 1][x + 1], c);
                        }
                        //else give it new label
                        else {
                            label = label + 1;
                            labels[i][x] = label;
                            ConnectedComponent c = new ConnectedComponent();
                            c.noPixels = 1;
                            c.label = label;
                            c.right = x;
                            c.left = x;
                            c.bottom = i;
                            c.top = i;
                            table.put(labels[i][x], c);
                        }
                    }
                }
            }
            System.out.println("Finnished finding connected components.");

            // Every remaining table entry is copied into components, in the hashtable's own key
            // order.
            Enumeration<Integer> keys = table.keys();
            while (keys.hasMoreElements()) {
                int key = keys.nextElement();
                components.add(table.get(key));
            }

            // Size filter: with minsize 450, a 449-pixel blob is dropped and a 450-pixel blob is
            // kept. A bottom at or past originalBmp's height is set to that height.
            for (i = 0; i < components.size(); i++) {
                if (components.get(i).noPixels >= minsize) {
                    if (components.get(i).bottom < originalBmp.getHeight()) {
                        componentlist.add(components.get(i));
                    } else {
                        components.get(i).bottom = originalBmp.getHeight();
                        componentlist.add(components.get(i));
                    }
                }
            }

            System.out.println("Finnished drawing connected components.");
        } catch (Throwable t) {
            // This runs on the worker, whose uncaught-exception handler shows the error.
            throw t;
        }

    }

    /**
     * Draws boxes 2 pixels thick onto whatever destImg holds at the time: components in one colour
     * and markers in another. With the RGBA Mats that bitmapToMat produces, these come out red and
     * yellow.
     */
    public void drawRectangles() {// draws rectangles around the connected components onto destImg
        // draw segmented components rectangles
        for (int i = 0; i < componentlist.size(); i++) {
            int componentTop = componentlist.get(i).top;
            int componentbottom = componentlist.get(i).bottom;
            int componentleft = componentlist.get(i).left;
            int componentright = componentlist.get(i).right;
            Imgproc.rectangle(destImg, new org.opencv.core.Point(componentleft, componentTop),
                    new org.opencv.core.Point(componentright, componentbottom), new Scalar(255, 0, 0), 2);
        }
        for (int i = 0; i < markerlist.size(); i++) {
            int componentTop = markerlist.get(i).top;
            int componentbottom = markerlist.get(i).bottom;
            int componentleft = markerlist.get(i).left;
            int componentright = markerlist.get(i).right;
            Imgproc.rectangle(destImg, new org.opencv.core.Point(componentleft, componentTop),
                    new org.opencv.core.Point(componentright, componentbottom), new Scalar(255, 255, 0), 2);
        }
    }

    /**
     * Each box is scored by the mean of channel 0 over its columns and rows, bounds included, and
     * is then shifted up and afterwards down while the mean does not fall. downwardsTest starts
     * from wherever upwardsTest left the box, with the mean there as its threshold.
     */
    public void fixRectangles() {//shifts each component vertically towards higher average intensity
        try {
            // A mutable copy of grayBmp is turned into an RGBA Mat, and every intensity test reads
            // its channel 0.
            Mat sourceGrayBmp = new Mat(grayBmp.getHeight(), grayBmp.getWidth(), CvType.CV_8UC1,
                    new Scalar(4));
            Utils.bitmapToMat(grayBmp.copy(Bitmap.Config.ARGB_8888, true),
                    sourceGrayBmp);

            for (int i = 0; i < componentlist.size(); i++) {//loop through the components
                int avgintensity = 0;
                int y = 0;
                for (int x = 0; componentlist.get(i).left + x <= componentlist.get(i).right; x++) {
                    for (y = 0; componentlist.get(i).top + y <= componentlist.get(i).bottom; y++) {
                        double[] arr = sourceGrayBmp.get(componentlist.get(i).top + y, componentlist.get(i).left + x);
                        avgintensity += arr[0];
                    }
                }
                // Integer mean over the box, bounds included. Example: left 10, right 19, top 5
                // and bottom 9 cover 10 × 5 = 50 pixels, so a sum of 6000 gives a mean of 120.
                avgintensity = avgintensity /((componentlist.get(i).right-componentlist.get(i).left+1) * (componentlist.get(i).bottom-componentlist.get(i).top+1));
                // upwardsTest moves the box and returns the mean at its final place, which becomes
                // the threshold for the downward pass.
                avgintensity = upwardsTest(avgintensity, componentlist.get(i), sourceGrayBmp);
                Log.d("tag1", "component: " + i + " top: " + componentlist.get(i).top + " bottom: " + componentlist.get(i).bottom);
                downwardsTest(avgintensity, componentlist.get(i), sourceGrayBmp);
            }
        } catch (Throwable t) {
            // This runs on the worker, whose uncaught-exception handler shows the error.
            throw t;
        }
    }

    /**
     * Moves the box up one row at a time, keeping its height, as long as the mean of the newly
     * covered window is at least the previous mean and the box's top is inside the image; a window
     * that fails is left again. Each accepted step raises the threshold to the new mean, which is
     * returned. Rows above the top of the image are skipped rather than read.
     */
    private int upwardsTest(int intensity,ConnectedComponent component, Mat source) {
        try {
            boolean done = false;
            int y = 0;
            component.top--;
            component.bottom--;
            while(!done) {
                int avgintensity = 0;
                for (int x = 0; component.left + x <= component.right; x++) {
                    for (y = 0; component.top + y <= component.bottom; y++) {
                        if (component.top + y < 0) {
                            continue;
                        }
                        double[] arr = source.get(component.top + y, component.left + x);
                        avgintensity += arr[0];
                    }
                }
                // The divisor counts the skipped rows as well, so a window that reaches above the
                // image gets a lower mean.
                avgintensity = avgintensity /((component.right-component.left+1) * (component.bottom-component.top+1));
                // Example: with a threshold of 120, a window mean of 123 is accepted and the
                // threshold becomes 123. A following mean of 121 is rejected, and the box moves
                // back down one row.
                if (avgintensity >= intensity && component.top >= 0)
                {
                    component.top--;
                    component.bottom--;
                    intensity = avgintensity;
                } else {
                    component.top++;
                    component.bottom++;
                    done = true;
                }
            }
        } catch (Throwable t) {
            // This runs on the worker, whose uncaught-exception handler shows the error.
            throw t;
        }
        return intensity;
    }

    /**
     * Works like upwardsTest in the other direction. Starting from where upwardsTest left the box,
     * it tries one row lower at a time and accepts while the window mean is at least the
     * threshold, raising the threshold to that mean. A failing window is left again by moving back
     * up. It stops without stepping back once the box's bottom reaches the last row of grayBmp.
     */
    private void downwardsTest(int intensity,ConnectedComponent component, Mat source) {
        boolean done = false;
        component.top++;
        component.bottom++;
        int y = 0;
        while(!done) {
            int avgintensity = 0;
            for (int x = 0; component.left + x <= component.right; x++) {
                for (y = 0; component.top + y <= component.bottom; y++) {
                    // A row at or beyond the image height ends the inner loop for the current
                    // column, but the divisor still counts that row.
                    if (component.top + y >= source.height()) {
                        break;
                    }
                    double[] arr = source.get(component.top + y, component.left + x);
                    avgintensity += arr[0];
                }
            }
            // Example: with a threshold of 120, a mean of 125 after the first step down is
            // accepted and the threshold becomes 125. A following mean of 118 sends the box back
            // up one row and ends the loop.
            avgintensity = avgintensity /((component.right-component.left+1) * (component.bottom-component.top+1));
            if (component.bottom+1 >= grayBmp.getHeight()) {
                done = true;
            } else if (avgintensity >= intensity)
            {
                component.top++;
                component.bottom++;
                intensity = avgintensity;
            } else {
                component.top--;
                component.bottom--;
                done = true;
            }
        }
    }

    /**
     * Reads channel 0 of source at every row of each column of the fragment's box, bounds
     * included.
     */
    private int getIntensityOfFragments(ConnectedComponent fragment, Mat source) {
        int avgintensity = 0;
        int y = 0;
        for (int x = 0; fragment.left + x <= fragment.right; x++) {
            for (y = 0; fragment.top + y <= fragment.bottom; y++) {
                double[] arr = source.get(fragment.top + y, fragment.left + x);
                avgintensity += arr[0];
            }
            avgintensity = avgintensity /((fragment.right-fragment.left) * (fragment.bottom-fragment.top));
        }
        return avgintensity;
    }

    public byte[] compressImage(Bitmap bmp) {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        // PNG is lossless and ignores the quality argument. The bytes let a bitmap travel as an
        // intent extra.
        bmp.compress(Bitmap.CompressFormat.PNG, 0, byteStream);
        return byteStream.toByteArray();
    }
}
