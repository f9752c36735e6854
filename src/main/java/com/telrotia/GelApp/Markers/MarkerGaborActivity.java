/*
 * Lets the user pick a marker image, turns it to grayscale, filters it with a Gabor kernel and
 * then binarizes the result with an adjustable threshold and an optional inversion. A picture
 * arrives either through an "imgsrc" path extra read in onCreate or through the picker, whose
 * result goes through getGalleryImagePath or getPath into LoadPicture. The sigma, lambda and
 * threshold each have a seek bar, a text field and plus/minus buttons, all sharing static fields
 * (sigmavalue, lambdavalue, thresholdvalue, inverse, currentprogress), and each control pushes its
 * value into its partners, so one change usually fires several listeners in turn. The bitmap
 * fields form a chain: originalBmp is the gray source, gaborBmp the latest filter result, takenBmp
 * the input to thresholding, and activeBmp what Next compresses to PNG and hands to
 * MarkerSegmentActivity together with the marker type.
 */
package com.telrotia.GelApp.Markers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.telrotia.GelApp.HomeActivity;
import com.telrotia.GelApp.InputFilterMinMax;
import com.telrotia.GelApp.R;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * The type Marker gabor activity.
 */
public class MarkerGaborActivity extends Activity{
    /**
     * The Bt inverse.
     */
    ImageButton btInverse;
    /**
     * The Bt image.
     */
    ImageButton btImage;
    /**
     * The Bt next.
     */
    ImageButton btNext;
    /**
     * The Bt prev.
     */
    ImageButton btPrev;
    /**
     * The Et sigma.
     */
    EditText etSigma;
    /**
     * The Et lambda.
     */
    EditText etLambda;
    /**
     * The Et threshold.
     */
    EditText etThreshold;
    /**
     * The Bt sigma plus.
     */
    Button btSigmaPlus;
    /**
     * The Bt sigma minus.
     */
    Button btSigmaMinus;
    /**
     * The Bt lambda plus.
     */
    Button btLambdaPlus;
    /**
     * The Bt lambda minus.
     */
    Button btLambdaMinus;
    /**
     * The Bt threshold plus.
     */
    Button btThresholdPlus;
    /**
     * The Bt threshold minus.
     */
    Button btThresholdMinus;
    /**
     * The Sb sigma.
     */
    SeekBar sbSigma;
    /**
     * The Sb lambda.
     */
    SeekBar sbLambda;
    /**
     * The Sb threshold.
     */
    SeekBar sbThreshold;
    /**
     * The Iv image.
     */
    ImageView ivImage;
    /**
     * The File.
     */
    File file;
    /**
     * The Original bmp.
     */
    public Bitmap originalBmp;
    /**
     * The Gabor bmp.
     */
    public Bitmap gaborBmp;
    /**
     * The Active bmp.
     */
    public Bitmap activeBmp;
    /**
     * The Taken bmp.
     */
    public Bitmap takenBmp;
    /**
     * The constant colorBmp.
     */
    public static Bitmap colorBmp;
    /**
     * The Filepath.
     */
    public static String filepath;
    /**
     * The Filetitle.
     */
    public static String filetitle ="";
    /**
     * The Markertype.
     */
    public static String markertype="";
    /**
     * The constant currentprogress.
     */
    public static int currentprogress;
    /**
     * The Sigmavalue.
     */
    public static int sigmavalue;
    /**
     * The Lambdavalue.
     */
    public static int lambdavalue;
    /**
     * The Thresholdvalue.
     */
    public static int thresholdvalue;
    /**
     * The Inverse.
     */
    public static int inverse = 1;
    /**
     * The Kernel size.
     */
    int kernelSize = 24;
    /**
     * The Sigma.
     */
    double sigma=0.0;
    /**
     * The Theta.
     */
    double theta=Math.PI/2;
    /**
     * The Lambda.
     */
    double lambda=0.0;
    /**
     * The Gamma.
     */
    double gamma=1.0;
    /**
     * The Psi.
     */
    double psi=1.5;
    /**
     * Request code for the ACTION_GET_CONTENT picker used up to KitKat; onActivityResult resolves
     * its result with getGalleryImagePath.
     */
    public static final int GALLERY_CHOOSER_INTENT = 3;
    /**
     * Request code for the ACTION_OPEN_DOCUMENT picker used above KitKat; onActivityResult takes a
     * persistable grant on its URI and resolves it with getPath.
     */
    public static final int GALLERY_KITKAT_INTENT_CALLED = 4;
    private Uri outPutfileUri;

    /**
     * Runs before the activity may be destroyed, for example on rotation, so that onCreate can
     * reload the same picture from the stored path.
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        //save the current filepath
        if (filepath!=null){
            // An empty string rather than null is stored so that the restore check in onCreate can
            // call equals on the value without a null test.
            savedInstanceState.putString("filepath", filepath);
        }else{
            savedInstanceState.putString("filepath", "");
        }

    }

    /**
     * Builds the optional instruction dialog, looks up every control, attaches its listener with
     * the control still disabled, and only then loads a picture from the extra or the saved state.
     * Loading has to come last, because it enables the controls and its setProgress and setText
     * calls fire listeners that reach into the other control fields.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.markergaboractivity);
        // markertype is static, so without the extra it keeps the value a previous instance
        // stored, or "" at first start; LoadPicture picks its default values from it.
        if (getIntent().hasExtra("markertype")){
            markertype = getIntent().getStringExtra("markertype");
        }

        //Check preferences
        final Dialog instructiondialog = new Dialog(this);

        instructiondialog.setContentView(R.layout.instructiondialog);
        instructiondialog.setTitle("Attention");
        instructiondialog.setCancelable(true);
        // Get the components of the view
        TextView instructions = (TextView) instructiondialog.findViewById(R.id.tvInstructions);
        ImageView instructionImage = (ImageView) instructiondialog.findViewById(R.id.ivInstructions);
        final CheckBox donotshowbox = (CheckBox) instructiondialog.findViewById(R.id.donotshow);
        Button button = (Button) instructiondialog.findViewById(R.id.btOk);

        //readFromPreferences
        final SharedPreferences donotshowinstructions = getSharedPreferences("instructions", Context.MODE_PRIVATE);
        // "nothing" marks a preference never written and is treated like "Show"; any other stored
        // value, such as "DoNotShow", skips the dialog entirely.
        String show = donotshowinstructions.getString("markergaborinstructions", "nothing");
        if (show.equals("nothing")) {
            show = "Show";
        }

        if (show.equals("Show")) {
            instructions.setText("Please select a suitable marker image. For optimal detection, we recommend during the marker\n\n"
                    +"For optimal detection:\n1) Please ensure the image is on a white background, and the bands as black blobs" +
                    "\n2) Asjust the size of the fragment blobs using the three adjustment bars below"+
                    "\n3) Please press the inverse button should the image be showing a black background with white blobs");
            instructionImage.setImageBitmap(
                    ((BitmapDrawable) getResources().getDrawable(
                            R.drawable.markergabor_instruction)).getBitmap()
            );
            instructiondialog.show();

            // The listener is attached only when the dialog is shown. It writes "DoNotShow" or
            // "Show" according to the box, so unticking it later brings the dialog back; commit
            // writes synchronously before the dialog closes.
            button.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (donotshowbox.isChecked()) {
                                SharedPreferences.Editor editor = donotshowinstructions.edit();
                                editor.putString("markergaborinstructions", "DoNotShow");
                                editor.commit();

                            } else {
                                SharedPreferences.Editor editor = donotshowinstructions.edit();
                                editor.putString("markergaborinstructions", "Show");
                                editor.commit();
                            }
                            instructiondialog.dismiss();
                        }
                    });
        }



        // Keeps the soft keyboard closed when the screen opens, even though three EditTexts are on
        // it.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        ivImage = (ImageView) findViewById(R.id.ivImage);
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        //Check device portrait or landscape
        int orientation = getResources().getConfiguration().orientation;
        // In portrait the image view's height is set to the screen width in pixels, giving it a
        // square area of the full width; in landscape the layout height stays as declared.
        if (orientation == Configuration.ORIENTATION_PORTRAIT){
            // Set ImageView's height to the screen width
            ViewGroup.LayoutParams paramsimg = ivImage.getLayoutParams();
            paramsimg.height = size.x;
        }

        //New Image Button
        btImage = (ImageButton) findViewById(R.id.btImage);
        // Picks the picker by API level; the request code tells onActivityResult which
        // path-resolving helper applies.
        btImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // This version split must match the one in getPath. Up to KitKat a content URI goes
                // to the MediaStore query directly. Above it, getPath expects a document URI from
                // ACTION_OPEN_DOCUMENT.
                if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT){
                    Intent gallery = new Intent();
                    gallery.setType("image/*");
                    gallery.setAction(Intent.ACTION_GET_CONTENT);
                    startActivityForResult(gallery,GALLERY_CHOOSER_INTENT);

                }else{
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("image/*");

                    startActivityForResult(intent, GALLERY_KITKAT_INTENT_CALLED);
                }
            }
        });

        //Prev Button
        btPrev = (ImageButton) findViewById(R.id.btPrev);
        // Closes this screen and returns to whatever activity lies below it in the back stack.
        btPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //Next Button
        btNext = (ImageButton) findViewById(R.id.btNext);
        // Stays disabled until a picture is loaded, since with no picture both activeBmp and
        // originalBmp are null and compressImage would have nothing to compress.
        btNext.setEnabled(false);
        btNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands the current result to the segmentation screen as PNG bytes in the "BMP"
                // extra, with the marker type alongside. Any Throwable from compression or from
                // starting the activity is shown in a non-cancelable dialog whose OK returns to
                // HomeActivity.
                try{
                    Intent i = new Intent(getApplicationContext(), MarkerSegmentActivity.class);

                    byte [] byteArray;
                    // activeBmp is normally the last displayed result (filtered or thresholded);
                    // originalBmp serves as the fallback when it has not been set.
                    if (activeBmp==null){
                        byteArray = compressImage(originalBmp);
                    }else{
                        byteArray=compressImage(activeBmp);
                    }

                    i.putExtra("markertype",markertype);
                    i.putExtra("BMP", byteArray);

                    startActivity(i);
                }catch (Throwable e){
                    AlertDialog.Builder alert = new AlertDialog.Builder(MarkerGaborActivity.this);
                    alert.setTitle("Error:");
                    alert.setMessage("We apologize for the inconvenience caused"+ "\n\n" +e.toString())
                            .setCancelable(false)
                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(MarkerGaborActivity.this,HomeActivity.class);
                                    // CLEAR_TOP finishes every activity above an existing
                                    // HomeActivity in the task, so this screen and its
                                    // predecessors are removed instead of being stacked under a
                                    // new home screen.
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    MarkerGaborActivity.this.startActivity(intent);
                                }
                            });
                    AlertDialog alertDialog = alert.create();
                    alertDialog.show();
                }
            }
        });

        //Inverse Button
        btInverse = (ImageButton) findViewById(R.id.btInverse);
        // Enabled later by the sigma seek bar, by a threshold plus/minus step, or by LoadPicture.
        btInverse.setEnabled(false);
        btInverse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    // inverse flips between 1 and 0; it is static, so the chosen mode also carries
                    // into the threshold listeners and into a later LoadPicture of this process.
                    if (inverse == 1){
                        inverse=0;
                    }else{
                        inverse=1;
                    }
                    // takenBmp is the image the threshold controls work on. Before any of them
                    // ran, only the sigma bar enabled this button, and the Gabor result is the
                    // one to invert. The copy gives bitmapToMat an ARGB_8888 bitmap whatever
                    // takenBmp's own config is. The Mat is reallocated as four-channel RGBA.
                    if (takenBmp == null) takenBmp = gaborBmp;
                    Mat mat = new Mat(takenBmp.getHeight(),takenBmp.getWidth(), CvType.CV_8UC1, new Scalar(4));
                    Utils.bitmapToMat(takenBmp.copy(Bitmap.Config.ARGB_8888, true), mat);

                    // bitmapToMat yields four channels; the gray conversion reduces them to one
                    // 8-bit channel, the form threshold expects.
                    Imgproc.cvtColor(mat, mat, Imgproc.COLOR_BGR2GRAY);

                    Mat threshmat = new Mat(takenBmp.getHeight(),takenBmp.getWidth(), CvType.CV_8UC1, new Scalar(4));
                    // With inverse 1, THRESH_BINARY_INV makes pixels above the threshold 0 and the
                    // rest 255; with 0 it is the reverse. For threshold 55, a gray value of 80
                    // becomes 0 when inverted and 255 otherwise.
                    if (inverse==1){
                        Imgproc.threshold(mat, threshmat, thresholdvalue, 255.0, Imgproc.THRESH_BINARY_INV);
                    }else{
                        Imgproc.threshold(mat, threshmat, thresholdvalue, 255.0, Imgproc.THRESH_BINARY);
                    }

                    // The output bitmap must have exactly the Mat's columns and rows, or
                    // matToBitmap rejects it.
                    Bitmap threshout = Bitmap.createBitmap(threshmat.cols(),  threshmat.rows(),Bitmap.Config.ARGB_8888);

                    Utils.matToBitmap(threshmat, threshout);
                    ivImage.setImageBitmap(threshout);

                    // Only activeBmp changes and takenBmp is left as it was, so pressing the
                    // button twice thresholds the same source both times and restores the earlier
                    // picture.
                    activeBmp = threshout;

                }catch (Throwable e){
                    AlertDialog.Builder alert = new AlertDialog.Builder(MarkerGaborActivity.this);
                    alert.setTitle("Error:");
                    alert.setMessage("We apologize for the inconvenience caused"+ "\n\n" +e.toString())
                            .setCancelable(false)
                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(MarkerGaborActivity.this,HomeActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    MarkerGaborActivity.this.startActivity(intent);
                                }
                            });
                    AlertDialog alertDialog = alert.create();
                    alertDialog.show();
                }
            }
        });

        /**
         * Sigma edittext
         */
        etSigma = (EditText) findViewById(R.id.etSigma);
        // The bounds 0 and 100 handed to InputFilterMinMax match the range the plus and minus
        // buttons keep sigmavalue in.
        etSigma.setEnabled(false);
        etSigma.setFilters(new InputFilter[]{new InputFilterMinMax("0", "100")});
        etSigma.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Keeps the cursor at the end of the text, including after setText calls made by
                // the seek bar and the buttons.
                int pos = etSigma.getText().length();
                etSigma.setSelection(pos, pos);
                // An empty field counts as 0; Integer.parseInt would throw on an empty string.
                if (etSigma.getText().toString().equals("")){
                    currentprogress=0;
                }else{
                    currentprogress = Integer.parseInt(etSigma.getText().toString());
                }
                // currentprogress is static and shared by every listener in this class, so it
                // holds whatever the most recently fired listener parsed or read, not necessarily
                // sigma.
                sigmavalue = currentprogress;
                if (currentprogress!=0) sigma= sigmavalue;
                // Zero is skipped because the Gabor kernel divides by sigma, and so is a lambda
                // still 0, as it is until first set when the picture came with the path extra.
                // Otherwise lambda keeps whatever value it last had.
                if (currentprogress!=0 && lambda!=0){

                    // originalBmp is the RGB_565 gray copy made at load time; bitmapToMat
                    // reallocates the Mat as four-channel RGBA, and the next line reduces it to
                    // one channel again.
                    Mat mat = new Mat(originalBmp.getHeight(),originalBmp.getWidth(), CvType.CV_8UC1);
                    Utils.bitmapToMat(originalBmp,mat);
                    Imgproc.cvtColor(mat, mat, Imgproc.COLOR_BGR2GRAY);
                    Mat dest = new Mat();
                    // Only sigma and lambda vary; the kernel is always 24 by 24 with theta pi/2,
                    // gamma 1.0 and psi 1.5, as float values. filter2D with depth -1 keeps the
                    // 8-bit input depth, so responses are saturated into 0 to 255.
                    Mat kernelgb = Imgproc.getGaborKernel(new Size(kernelSize,kernelSize), sigma, theta, lambda, gamma, psi, CvType.CV_32F);

                    Imgproc.filter2D(mat, dest, -1, kernelgb );
                    Bitmap outputgabor = Bitmap.createBitmap(dest.cols(),  dest.rows(),Bitmap.Config.ARGB_8888);
                    Utils.matToBitmap(dest, outputgabor);
                    gaborBmp = outputgabor;
                    activeBmp = outputgabor;
                    ivImage.setImageBitmap(activeBmp);
                    // When the bar's value differs, its listener filters again and writes the same
                    // number back into this field, which re-enters this method once; the chain
                    // stops because setProgress with an unchanged value does not call back.
                    sbSigma.setProgress(sigmavalue);
                    btNext.setEnabled(true);
                }else{
                    // Shows the unfiltered gray picture but leaves gaborBmp and activeBmp
                    // untouched, so Next still sends the last filter result.
                    ivImage.setImageBitmap(originalBmp);
                    sbSigma.setProgress(sigmavalue);
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }


        });


        /**
         * Sigma seekbar
         */
        sbSigma = (SeekBar) findViewById(R.id.sbSigma);
        sbSigma.setEnabled(false);
        sbSigma.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Fires for programmatic changes as well as touches, since fromUser is not
                // checked; the setProgress calls in the text listener and the buttons end up here.
                currentprogress=sbSigma.getProgress();
                sigmavalue = currentprogress;
                // Moving the bar to 0 leaves sigma at its last nonzero value, which the plus and
                // minus buttons later reuse.
                if (currentprogress!=0) sigma= sigmavalue;
                if (currentprogress!=0 && lambda!=0){

                    Mat mat = new Mat(originalBmp.getHeight(),originalBmp.getWidth(), CvType.CV_8UC1);
                    Utils.bitmapToMat(originalBmp,mat);
                    Imgproc.cvtColor(mat, mat, Imgproc.COLOR_BGR2GRAY);
                    Mat dest = new Mat();
                    Mat kernelgb = Imgproc.getGaborKernel(new Size(kernelSize,kernelSize), sigma, theta, lambda, gamma, psi, CvType.CV_32F);

                    Imgproc.filter2D(mat, dest, -1, kernelgb );
                    Bitmap outputgabor = Bitmap.createBitmap(dest.cols(),  dest.rows(),Bitmap.Config.ARGB_8888);
                    Utils.matToBitmap(dest, outputgabor);
                    gaborBmp = outputgabor;
                    activeBmp = outputgabor;
                    // Only the preview is scaled to 300 by 300 pixels, without keeping the aspect
                    // ratio; a 600 by 400 result is shown squeezed to 300 by 300 while gaborBmp
                    // and activeBmp stay 600 by 400.
                    Bitmap bmp = Bitmap.createScaledBitmap(outputgabor, 300, 300, true);
                    ivImage.setImageBitmap(bmp);
                    etSigma.setText(""+sigmavalue);
                    // This listener, unlike the sigma text listener, also unlocks the threshold
                    // bar, the threshold field and the inverse button once a filter result exists.
                    sbThreshold.setEnabled(true);
                    etThreshold.setEnabled(true);
                    btInverse.setEnabled(true);
                    btNext.setEnabled(true);
                }else{
                    ivImage.setImageBitmap(originalBmp);
                    etSigma.setText(""+sigmavalue);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }


            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

        });


        /**
         * Sigma buttons
         */
        btSigmaPlus = (Button) findViewById(R.id.btPlusSigma);
        btSigmaPlus.setEnabled(false);
        btSigmaPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Stops at 100, the same upper bound as the text field filter.
                if (sigmavalue < 100){
                    sigmavalue++;

                    // setProgress fires the bar listener and setText fires the text listener; both
                    // set currentprogress to the new value, so the test below sees the new sigma,
                    // for example 28 after a step from 27.
                    sbSigma.setProgress(sigmavalue);
                    etSigma.setText(""+sigmavalue);
                    Log.d("tag1", "sigmavalue: "+sigmavalue);
                    Log.d("tag1", "sigma seekbar: "+sbSigma.getProgress());

                    // The picture is filtered here again with the updated sigma, and this branch
                    // also enables the threshold plus and minus buttons, which neither sigma
                    // listener does.
                    if (currentprogress!=0)
                    {
                        sigma= sigmavalue;

                        Mat mat = new Mat(originalBmp.getHeight(),originalBmp.getWidth(), CvType.CV_8UC1);
                        Utils.bitmapToMat(originalBmp,mat);
                        Imgproc.cvtColor(mat, mat, Imgproc.COLOR_BGR2GRAY);
                        Mat dest = new Mat();
                        Mat kernelgb = Imgproc.getGaborKernel(new Size(kernelSize,kernelSize), sigma, theta, lambda, gamma, psi, CvType.CV_32F);
                        Imgproc.filter2D(mat, dest, -1, kernelgb );
                        Bitmap outputgabor = Bitmap.createBitmap(dest.cols(),  dest.rows(),Bitmap.Config.ARGB_8888);
                        Utils.matToBitmap(dest, outputgabor);
                        gaborBmp = outputgabor;
                        activeBmp = outputgabor;
                        ivImage.setImageBitmap(activeBmp);
                        etSigma.setText(""+sigmavalue);
                        sbThreshold.setEnabled(true);
                        btNext.setEnabled(true);
                        etThreshold.setEnabled(true);
                        btThresholdMinus.setEnabled(true);
                        btThresholdPlus.setEnabled(true);
                    }else{
                        // With no usable sigma, activeBmp falls back to the gray picture, so Next
                        // sends the unfiltered image while gaborBmp keeps the last filter result.
                        activeBmp = originalBmp;
                        ivImage.setImageBitmap(originalBmp);
                        etSigma.setText(""+sigmavalue);
                    }

                }
            }
        });

        btSigmaMinus = (Button) findViewById(R.id.btMinusSigma);
        btSigmaMinus.setEnabled(false);
        btSigmaMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Stops at 0; stepping down to 0 reaches the fallback branch below through
                // currentprogress 0.
                if (sigmavalue > 0){
                    sigmavalue--;
                    sbSigma.setProgress(sigmavalue);
                    etSigma.setText(""+sigmavalue);
                    Log.d("tag1", "sigmavalue: "+sigmavalue);
                    Log.d("tag1", "sigma seekbar: "+sbSigma.getProgress());

                    if (currentprogress!=0){

                        sigma= sigmavalue;
                        Mat mat = new Mat(originalBmp.getHeight(),originalBmp.getWidth(), CvType.CV_8UC1);
                        Utils.bitmapToMat(originalBmp,mat);
                        Imgproc.cvtColor(mat, mat, Imgproc.COLOR_BGR2GRAY);
                        Mat dest = new Mat();
                        Mat kernelgb = Imgproc.getGaborKernel(new Size(kernelSize,kernelSize), sigma, theta, lambda, gamma, psi, CvType.CV_32F);
                        Imgproc.filter2D(mat, dest, -1, kernelgb );
                        Bitmap outputgabor = Bitmap.createBitmap(dest.cols(),  dest.rows(),Bitmap.Config.ARGB_8888);
                        Utils.matToBitmap(dest, outputgabor);
                        gaborBmp = outputgabor;
                        activeBmp = outputgabor;
                        ivImage.setImageBitmap(activeBmp);
                        etSigma.setText(""+sigmavalue);
                        sbThreshold.setEnabled(true);
                        btNext.setEnabled(true);
                        etThreshold.setEnabled(true);
                        btThresholdMinus.setEnabled(true);
                        btThresholdPlus.setEnabled(true);
                    }else{
                        activeBmp = originalBmp;
                        ivImage.setImageBitmap(originalBmp);
                        etSigma.setText(""+sigmavalue);
                    }
                }
            }
        });

        /**
         * Lambda edittext
         */
        etLambda = (EditText) findViewById(R.id.etLambda);
        etLambda.setEnabled(false);
        // The bounds 0 and 100 match the range the lambda plus and minus buttons enforce.
        etLambda.setFilters(new InputFilter[]{new InputFilterMinMax("0", "100")});
        etLambda.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Same cursor handling as in the sigma field, so programmatic setText leaves the
                // cursor at the end.
                int pos = etLambda.getText().length();
                etLambda.setSelection(pos, pos);
                if (etLambda.getText().toString().equals("")){
                    currentprogress=0;
                }else{
                    currentprogress = Integer.parseInt(etLambda.getText().toString());
                }
                // lambdavalue mirrors the field, while the lambda field used by the kernel keeps
                // its last nonzero value when the text becomes 0 or empty.
                lambdavalue = currentprogress;
                if (currentprogress!=0) lambda = lambdavalue;
                // Zero is skipped because the kernel divides by lambda, and so is a sigma still 0.
                // Otherwise sigma keeps its current value.
                if (currentprogress!=0 && sigma!=0){

                    Mat mat = new Mat(originalBmp.getHeight(),originalBmp.getWidth(), CvType.CV_8UC1);
                    Utils.bitmapToMat(originalBmp,mat);
                    Imgproc.cvtColor(mat, mat, Imgproc.COLOR_BGR2GRAY);
                    Mat dest = new Mat();
                    Mat kernelgb = Imgproc.getGaborKernel(new Size(kernelSize,kernelSize), sigma, theta, lambda, gamma, psi, CvType.CV_32F);

                    Imgproc.filter2D(mat, dest, -1, kernelgb );
                    Bitmap outputgabor = Bitmap.createBitmap(dest.cols(),  dest.rows(),Bitmap.Config.ARGB_8888);
                    Utils.matToBitmap(dest, outputgabor);
                    gaborBmp = outputgabor;
                    activeBmp = outputgabor;
                    ivImage.setImageBitmap(activeBmp);
                    // Syncing the bar fires the lambda bar listener when the value differs; it
                    // filters again and writes the number back here, and the loop ends once
                    // setProgress no longer changes the bar.
                    sbLambda.setProgress(lambdavalue);
                    sbThreshold.setEnabled(true);
                    etThreshold.setEnabled(true);
                }else{
                    // Shows the gray picture without clearing gaborBmp or activeBmp, so Next keeps
                    // sending the last filtered result.
                    ivImage.setImageBitmap(originalBmp);
                    sbLambda.setProgress(lambdavalue);
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }

        });



        /**
         * Lambda seekbar
         */
        sbLambda = (SeekBar) findViewById(R.id.sbLambda);
        sbLambda.setEnabled(false);
        sbLambda.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Reached both by touch and by the setProgress calls in the lambda text listener
                // and buttons.
                currentprogress=sbLambda.getProgress();
                lambdavalue = currentprogress;
                if (currentprogress!=0) lambda= lambdavalue;
                if (currentprogress!=0 && sigma!=0){

                    Mat mat = new Mat(originalBmp.getHeight(),originalBmp.getWidth(), CvType.CV_8UC1);
                    Utils.bitmapToMat(originalBmp,mat);
                    Imgproc.cvtColor(mat, mat, Imgproc.COLOR_BGR2GRAY);
                    Mat dest = new Mat();
                    Mat kernelgb = Imgproc.getGaborKernel(new Size(kernelSize,kernelSize), sigma, theta, lambda, gamma, psi, CvType.CV_32F);
                    Imgproc.filter2D(mat, dest, -1, kernelgb );
                    Bitmap outputgabor = Bitmap.createBitmap(dest.cols(),  dest.rows(),Bitmap.Config.ARGB_8888);
                    Utils.matToBitmap(dest, outputgabor);
                    gaborBmp = outputgabor;
                    activeBmp = outputgabor;
                    // As with sigma, only the preview is forced to 300 by 300 pixels; the stored
                    // bitmaps keep the source size.
                    Bitmap bmp = Bitmap.createScaledBitmap(outputgabor, 300, 300, true);
                    ivImage.setImageBitmap(bmp);
                    etLambda.setText(""+lambdavalue);
                    // Unlocks thresholding once a filter result exists; the inverse button is not
                    // enabled here, unlike in the sigma bar listener.
                    sbThreshold.setEnabled(true);
                    etThreshold.setEnabled(true);
                    btNext.setEnabled(true);
                }else{
                    ivImage.setImageBitmap(originalBmp);
                    etLambda.setText(""+lambdavalue);
                }

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }


            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

        });


        btLambdaPlus = (Button) findViewById(R.id.btPlusLambda);
        btLambdaPlus.setEnabled(false);
        btLambdaPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Upper bound 100 as in the text filter; after setProgress and setText have fired
                // their listeners, currentprogress holds the new lambdavalue.
                if (lambdavalue < 100){
                    lambdavalue++;

                    sbLambda.setProgress(lambdavalue);
                    etLambda.setText(""+lambdavalue);
                    Log.d("tag1", "lambdavalue: "+lambdavalue);
                    Log.d("tag1", "lambda seekbar: "+sbLambda.getProgress());

                    // Filters again with the updated lambda and also enables the threshold plus
                    // and minus buttons.
                    if (currentprogress!=0)
                    {
                        lambda= lambdavalue;

                        Mat mat = new Mat(originalBmp.getHeight(),originalBmp.getWidth(), CvType.CV_8UC1);
                        Utils.bitmapToMat(originalBmp,mat);
                        Imgproc.cvtColor(mat, mat, Imgproc.COLOR_BGR2GRAY);
                        Mat dest = new Mat();
                        Mat kernelgb = Imgproc.getGaborKernel(new Size(kernelSize,kernelSize), sigma, theta, lambda, gamma, psi, CvType.CV_32F);
                        Imgproc.filter2D(mat, dest, -1, kernelgb );
                        Bitmap outputgabor = Bitmap.createBitmap(dest.cols(),  dest.rows(),Bitmap.Config.ARGB_8888);
                        Utils.matToBitmap(dest, outputgabor);
                        gaborBmp = outputgabor;
                        activeBmp = outputgabor;
                        ivImage.setImageBitmap(activeBmp);
                        etLambda.setText(""+lambdavalue);
                        sbThreshold.setEnabled(true);
                        btNext.setEnabled(true);
                        etThreshold.setEnabled(true);
                        btThresholdMinus.setEnabled(true);
                        btThresholdPlus.setEnabled(true);
                    }else{
                        // No usable lambda: activeBmp falls back to the gray picture, so Next
                        // sends it unfiltered.
                        activeBmp = originalBmp;
                        ivImage.setImageBitmap(originalBmp);
                        etLambda.setText(""+lambdavalue);
                    }

                }
            }
        });

        btLambdaMinus = (Button) findViewById(R.id.btMinusLambda);
        btLambdaMinus.setEnabled(false);
        btLambdaMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Lower bound 0; reaching 0 sends control to the fallback branch through
                // currentprogress 0.
                if (lambdavalue > 0){
                    lambdavalue--;
                    sbLambda.setProgress(lambdavalue);
                    etLambda.setText(""+lambdavalue);
                    Log.d("tag1", "lambdavalue: "+lambdavalue);
                    Log.d("tag1", "lambda seekbar: "+sbLambda.getProgress());

                    if (currentprogress!=0){

                        lambda= lambdavalue;

                        Mat mat = new Mat(originalBmp.getHeight(),originalBmp.getWidth(), CvType.CV_8UC1);
                        Utils.bitmapToMat(originalBmp,mat);
                        Imgproc.cvtColor(mat, mat, Imgproc.COLOR_BGR2GRAY);
                        Mat dest = new Mat();
                        Mat kernelgb = Imgproc.getGaborKernel(new Size(kernelSize,kernelSize), sigma, theta, lambda, gamma, psi, CvType.CV_32F);
                        Imgproc.filter2D(mat, dest, -1, kernelgb );
                        Bitmap outputgabor = Bitmap.createBitmap(dest.cols(),  dest.rows(),Bitmap.Config.ARGB_8888);
                        Utils.matToBitmap(dest, outputgabor);
                        gaborBmp = outputgabor;
                        activeBmp = outputgabor;
                        ivImage.setImageBitmap(activeBmp);
                        etLambda.setText(""+lambdavalue);
                        sbThreshold.setEnabled(true);
                        btNext.setEnabled(true);
                        etThreshold.setEnabled(true);
                        btThresholdMinus.setEnabled(true);
                        btThresholdPlus.setEnabled(true);
                    }else{
                        activeBmp = originalBmp;
                        ivImage.setImageBitmap(originalBmp);
                        etLambda.setText(""+lambdavalue);
                    }
                }
            }
        });


        /**
         * Threshold edittext
         */
        etThreshold = (EditText) findViewById(R.id.etThreshold);
        etThreshold.setEnabled(false);
        // The bounds 0 and 255 match the 8-bit gray range that threshold compares against and the
        // limit of the plus button.
        etThreshold.setFilters(new InputFilter[]{new InputFilterMinMax("0", "255")});
        etThreshold.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // This field reacts in afterTextChanged, unlike the sigma and lambda fields, which
            // react in onTextChanged; the effect is the same for each edit.
            @Override
            public void afterTextChanged(Editable s) {
                int pos2 = etThreshold.getText().length();
                etThreshold.setSelection(pos2, pos2);
                // Source choice: the Gabor result whenever one exists, otherwise takenBmp if
                // already set, otherwise the gray original. Because gaborBmp wins, a dilated
                // result stored in takenBmp by a threshold button is replaced by the Gabor picture
                // on the next edit here.
                if (gaborBmp == null){
                    if(takenBmp==null){
                        takenBmp = originalBmp;
                    }
                }else{

                    takenBmp = gaborBmp;
                }
                int pos = etThreshold.getText().length();
                etThreshold.setSelection(pos, pos);
                // An empty field counts as threshold 0, avoiding a parseInt failure on "".
                if (etThreshold.getText().toString().equals("")){
                    currentprogress=0;
                }else{
                    currentprogress = Integer.parseInt(etThreshold.getText().toString());
                }
                thresholdvalue = currentprogress;
                // Threshold 0 shows gaborBmp unthresholded and leaves activeBmp as it was; if no
                // Gabor result exists yet, setImageBitmap(null) clears the view.
                if (currentprogress!=0)
                {

                    Mat mat = new Mat(takenBmp.getHeight(),takenBmp.getWidth(), CvType.CV_8UC1, new Scalar(4));
                    Utils.bitmapToMat(takenBmp.copy(Bitmap.Config.ARGB_8888, true), mat);
                    Imgproc.cvtColor(mat, mat, Imgproc.COLOR_BGR2GRAY);
                    Mat threshmat = new Mat(takenBmp.getHeight(),takenBmp.getWidth(), CvType.CV_8UC1, new Scalar(4));
                    // The mode follows inverse: for threshold 102 a gray value of 150 becomes 0
                    // with inverse 1 and 255 with inverse 0.
                    if (inverse==1){
                        Imgproc.threshold(mat, threshmat, thresholdvalue, 255.0, Imgproc.THRESH_BINARY_INV);
                        inverse = 1;
                    }else{
                        Imgproc.threshold(mat, threshmat, thresholdvalue, 255.0, Imgproc.THRESH_BINARY);
                        inverse = 0;
                    }

                    Bitmap threshout = Bitmap.createBitmap(threshmat.cols(),  threshmat.rows(),Bitmap.Config.ARGB_8888);

                    Utils.matToBitmap(threshmat, threshout);
                    ivImage.setImageBitmap(threshout);
                    // Syncing the bar fires its listener, which thresholds again and writes the
                    // same number back here; the loop ends because setProgress with an unchanged
                    // value does not call back.
                    sbThreshold.setProgress(thresholdvalue);

                    // The thresholded picture becomes what Next sends; takenBmp stays the source,
                    // so later edits threshold the Gabor result again, not this binary image.
                    activeBmp = threshout;
                }else{
                    ivImage.setImageBitmap(gaborBmp);
                    sbThreshold.setProgress(thresholdvalue);
                }

            }

        });

        /**
         * Threshold seekbar
         */
        sbThreshold = (SeekBar) findViewById(R.id.sbThreshold);
        sbThreshold.setEnabled(false);
        sbThreshold.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Same source choice as the threshold text field: the Gabor result when present,
                // else takenBmp, else the gray original.
                if (gaborBmp == null){
                    if(takenBmp == null){
                        takenBmp = originalBmp;
                    }
                }else{

                    takenBmp = gaborBmp;
                }
                currentprogress = sbThreshold.getProgress();
                thresholdvalue = currentprogress;
                // Any nonzero value thresholds directly, without the dilation the plus and minus
                // buttons apply.
                if (currentprogress!=0){

                    Mat mat = new Mat(takenBmp.getHeight(),takenBmp.getWidth(), CvType.CV_8UC1, new Scalar(4));
                    Utils.bitmapToMat(takenBmp.copy(Bitmap.Config.ARGB_8888, true), mat);
                    Imgproc.cvtColor(mat, mat, Imgproc.COLOR_BGR2GRAY);
                    Mat threshmat = new Mat(takenBmp.getHeight(),takenBmp.getWidth(), CvType.CV_8UC1, new Scalar(4));
                    if (inverse==1){
                        Imgproc.threshold(mat, threshmat, thresholdvalue, 255.0, Imgproc.THRESH_BINARY_INV);
                        inverse = 1;
                    }else{
                        Imgproc.threshold(mat, threshmat, thresholdvalue, 255.0, Imgproc.THRESH_BINARY);
                        inverse = 0;
                    }

                    Bitmap threshout = Bitmap.createBitmap(threshmat.cols(),  threshmat.rows(),Bitmap.Config.ARGB_8888);

                    Utils.matToBitmap(threshmat, threshout);
                    ivImage.setImageBitmap(threshout);
                    // Writing the text fires the threshold text listener, which thresholds once
                    // more with the same value and calls setProgress with an unchanged value,
                    // ending the chain.
                    etThreshold.setText(""+thresholdvalue);
                    activeBmp = threshout;
                }else{
                    // At 0 the view shows gaborBmp, or nothing when it is null, and activeBmp
                    // keeps its previous value.
                    ivImage.setImageBitmap(gaborBmp);
                    etThreshold.setText(""+thresholdvalue);
                }

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }


            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

        });

        btThresholdPlus = (Button) findViewById(R.id.btPlusThreshold);
        btThresholdPlus.setEnabled(false);
        btThresholdPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The source is chosen before the step, so the thresholding below starts from the
                // Gabor result when one exists.
                if (gaborBmp == null){
                    if(takenBmp == null){
                        takenBmp = originalBmp;
                    }
                }else{

                    takenBmp = gaborBmp;
                }

                // Stops at 255, the top of the 8-bit range.
                if (thresholdvalue < 255){
                    thresholdvalue++;

                    // setProgress and setText run the listeners, which each threshold without
                    // dilation; the block below then replaces their result with its own dilated
                    // one.
                    sbThreshold.setProgress(thresholdvalue);
                    etThreshold.setText(""+thresholdvalue);
                    // Read back from the bar after the listeners ran, so it matches the stepped
                    // thresholdvalue.
                    currentprogress = sbThreshold.getProgress();
                    Log.d("tag1", "thresholdvalue: "+thresholdvalue);
                    Log.d("tag1", "threshold seekbar: "+sbThreshold.getProgress());

                    if (currentprogress!=0)
                    {
                        Mat mat = new Mat(takenBmp.getHeight(),takenBmp.getWidth(), CvType.CV_8UC1, new Scalar(4));
                        Utils.bitmapToMat(takenBmp.copy(Bitmap.Config.ARGB_8888, true), mat);
                        Imgproc.cvtColor(mat, mat, Imgproc.COLOR_BGR2GRAY);
                        Mat threshmat = new Mat(takenBmp.getHeight(),takenBmp.getWidth(), CvType.CV_8UC1, new Scalar(4));
                        // A 2 by 2 rectangular dilation replaces each pixel by the largest value
                        // in its 2 by 2 neighbourhood, widening bright areas by one pixel before
                        // thresholding. This step always uses THRESH_BINARY, whatever inverse
                        // holds.
                        Imgproc.dilate(mat, mat, Imgproc.getStructuringElement(Imgproc.MORPH_RECT,new  Size (2,2)) );
                        Imgproc.threshold(mat, threshmat, thresholdvalue, 255.0, Imgproc.THRESH_BINARY);
                        Bitmap threshout = Bitmap.createBitmap(threshmat.cols(),  threshmat.rows(),Bitmap.Config.ARGB_8888);
                        Utils.matToBitmap(threshmat, threshout);
                        activeBmp = threshout;
                        // takenBmp now holds the binary result, so a following inverse press
                        // thresholds this 0/255 image; at threshold 100 it simply swaps black and
                        // white. The next threshold edit resets takenBmp to gaborBmp when that
                        // exists.
                        takenBmp = threshout;
                        ivImage.setImageBitmap(activeBmp);
                        // Inversion becomes available once a thresholded picture exists.
                        btInverse.setEnabled(true);
                        etThreshold.setText(""+thresholdvalue);
                    }else{
                        // Threshold 0 shows the Gabor result, or nothing if it is null, without
                        // changing activeBmp.
                        ivImage.setImageBitmap(gaborBmp);
                        etThreshold.setText(""+thresholdvalue);
                    }

                }
            }
        });

        btThresholdMinus = (Button) findViewById(R.id.btMinusThreshold);
        btThresholdMinus.setEnabled(false);
        btThresholdMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same source choice as the plus button, made before the step.
                if (gaborBmp == null){
                    if(takenBmp == null){
                        takenBmp = originalBmp;
                    }
                }else{

                    takenBmp = gaborBmp;
                }

                // Stops at 0; stepping from 1 to 0 reaches the branch that shows the Gabor picture
                // instead of thresholding.
                if (thresholdvalue > 0){
                    thresholdvalue--;

                    sbThreshold.setProgress(thresholdvalue);
                    etThreshold.setText(""+thresholdvalue);

                    currentprogress = sbThreshold.getProgress();
                    Log.d("tag1", "thresholdvalue: "+thresholdvalue);
                    Log.d("tag1", "threshold seekbar: "+sbThreshold.getProgress());

                    if (currentprogress!=0)
                    {
                        Mat mat = new Mat(takenBmp.getHeight(),takenBmp.getWidth(), CvType.CV_8UC1, new Scalar(4));
                        Utils.bitmapToMat(takenBmp.copy(Bitmap.Config.ARGB_8888, true), mat);
                        Imgproc.cvtColor(mat, mat, Imgproc.COLOR_BGR2GRAY);
                        Mat threshmat = new Mat(takenBmp.getHeight(),takenBmp.getWidth(), CvType.CV_8UC1, new Scalar(4));
                        // Same 2 by 2 dilation and plain binary threshold as the plus button,
                        // independent of inverse.
                        Imgproc.dilate(mat, mat, Imgproc.getStructuringElement(Imgproc.MORPH_RECT,new  Size (2,2)) );
                        Imgproc.threshold(mat, threshmat, thresholdvalue, 255.0, Imgproc.THRESH_BINARY);
                        Bitmap threshout = Bitmap.createBitmap(threshmat.cols(),  threshmat.rows(),Bitmap.Config.ARGB_8888);
                        Utils.matToBitmap(threshmat, threshout);
                        activeBmp = threshout;
                        // As with the plus button, the binary result becomes the source for a
                        // later inverse press.
                        takenBmp = threshout;
                        ivImage.setImageBitmap(activeBmp);
                        btInverse.setEnabled(true);
                        etThreshold.setText(""+thresholdvalue);
                    }else{
                        ivImage.setImageBitmap(gaborBmp);
                        etThreshold.setText(""+thresholdvalue);
                    }
                }
            }
        });


        //Get image from sent filepath, is any
        try {
            // The caller may pass a file path directly. BitmapFactory.decodeFile returns null when
            // the file cannot be decoded, and the getHeight call below then throws into the catch
            // block.
            if (getIntent().hasExtra("imgsrc")){
                filepath = getIntent().getStringExtra("imgsrc");

                originalBmp = BitmapFactory.decodeFile(filepath);
                // colorBmp keeps a second decode of the file in its original colours, while
                // originalBmp is replaced by a gray copy below.
                colorBmp = BitmapFactory.decodeFile(filepath);

                Mat mat = new Mat(originalBmp.getHeight(),originalBmp.getWidth(), CvType.CV_8UC1, new Scalar(4));
                Utils.bitmapToMat(originalBmp.copy(Bitmap.Config.ARGB_8888, true), mat);
                Mat dest = new Mat();
                Imgproc.cvtColor(mat, dest, Imgproc.COLOR_BGR2GRAY);
                // RGB_565 keeps only 5 or 6 bits per channel, so the gray levels stored in
                // originalBmp are coarser than the 8-bit Mat they come from.
                Bitmap norm = Bitmap.createBitmap(dest.cols(),  dest.rows(),Bitmap.Config.RGB_565);
                Utils.matToBitmap(dest, norm);
                originalBmp = norm;
                // A mutable copy, so activeBmp and originalBmp are separate bitmaps.
                activeBmp = originalBmp.copy(Bitmap.Config.RGB_565, true);
                ivImage.setImageBitmap(originalBmp);
                // filetitle is null when the "mstitle" extra is absent.
                filetitle=getIntent().getStringExtra("mstitle");
                btNext.setEnabled(true);

                // Only the sigma and lambda controls are unlocked here and no default values are
                // applied; the threshold controls and inverse stay disabled until a sigma bar
                // change or a button step enables them.
                sbSigma.setEnabled(true);
                etSigma.setEnabled(true);
                etLambda.setEnabled(true);
                sbLambda.setEnabled(true);
            }
        } catch (Exception e) {
            // When the picture cannot be loaded, the buttons are disabled and a background thread
            // waits 2000 ms before returning to HomeActivity with CLEAR_TOP and closing this
            // screen.
            Toast.makeText(getApplicationContext(), "Image not found at path", Toast.LENGTH_SHORT).show();
            btNext.setEnabled(false);
            btPrev.setEnabled(false);
            btInverse.setEnabled(false);
            btImage.setEnabled(false);
            final Intent intent = new Intent(this,HomeActivity.class);
            Thread timerThread = new Thread(){
                public void run(){
                    try{
                        sleep(2000);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        finish();
                    }catch(Exception err){
                        AlertDialog.Builder alert = new AlertDialog.Builder(MarkerGaborActivity.this);
                        alert.setTitle("Error:");
                        alert.setMessage("We apologize for the inconvenience caused"+ "\n\n" +err.toString())
                                .setCancelable(false)
                                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent(MarkerGaborActivity.this,HomeActivity.class);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        MarkerGaborActivity.this.startActivity(intent);
                                    }
                                });
                        AlertDialog alertDialog = alert.create();
                        alertDialog.show();
                    }
                }
            };
            timerThread.start();
        }

        //If retrieving from orientation change
        if (savedInstanceState!=null){
            // The key is always written by onSaveInstanceState, so getString does not return null
            // here. A non-empty path is reloaded through LoadPicture, which also reapplies the
            // marker-type defaults instead of the values in use before.
            if (!savedInstanceState.getString("filepath").equals("")){
                filepath = savedInstanceState.getString("filepath");
                LoadPicture(filepath);
            }
        }


    }

    /**
     * Receives the result of either picker; the request code decides how the returned URI is
     * turned into a file path.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A null Intent, as when the picker is left without a choice, changes nothing.
        if (data==null){
            return;
        }
        if(requestCode == GALLERY_CHOOSER_INTENT){
            try {
                filepath = getGalleryImagePath(data);
                if (filepath!=null){

                    // The resolved path must name an existing file; otherwise a toast is shown and
                    // the current picture stays.
                    File imgfile = new File(filepath);
                    if (!imgfile.exists()){
                        Toast.makeText(this, "Image does not exist.", Toast.LENGTH_SHORT).show();
                    }else{

                        filepath = getGalleryImagePath(data);
                        if (filepath!=null){

                            File imgfile2 = new File(filepath);
                            if (!imgfile2.exists()){
                                Toast.makeText(this, "Image does not exist.", Toast.LENGTH_SHORT).show();
                            }else{

                                LoadPicture(filepath);
                            }
                        }
                    }
                }
            }catch (Throwable e){
                AlertDialog.Builder alert = new AlertDialog.Builder(MarkerGaborActivity.this);
                alert.setTitle("Error:");
                alert.setMessage("We apologize for the inconvenience caused"+ "\n\n" +e.toString())
                        .setCancelable(false)
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(MarkerGaborActivity.this,HomeActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                MarkerGaborActivity.this.startActivity(intent);
                            }
                        });
                AlertDialog alertDialog = alert.create();
                alertDialog.show();
            }
        }

        if (requestCode == GALLERY_KITKAT_INTENT_CALLED) {

            try{
                Uri uri = data.getData();

                // Only the read and write grant bits the picker set are kept;
                // takePersistableUriPermission keeps the grant past this session and throws
                // SecurityException when the grant cannot be persisted, which the catch below
                // reports.
                final int takeFlags = data.getFlags()
                        & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                getContentResolver().takePersistableUriPermission(uri, takeFlags);

                // getPath returns null when the cursor or the column yields nothing, and then
                // nothing is loaded.
                String filePath = getPath(uri);
                if(filePath != null){
                    // The static filepath is updated only once a path is found, so
                    // onSaveInstanceState stores the picture that was actually loaded.
                    filepath = filePath;
                    LoadPicture(filePath);
                }
            }catch (Throwable e){

                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setTitle("Error:");
                alert.setMessage("We apologize for the inconvenience caused"+ "\n\n" +e.toString())
                        .setCancelable(false)
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(MarkerGaborActivity.this,HomeActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                MarkerGaborActivity.this.startActivity(intent);
                            }
                        });
                AlertDialog alertDialog = alert.create();
                alertDialog.show();

            }
        }

    }

    /**
     * Loads the file at path into the gray working image, enables every control, then applies
     * default sigma, lambda and threshold values for the marker type and computes the Gabor and
     * dilated threshold results. A missing file only shows a toast and returns before the defaults
     * block.
     */
    public void LoadPicture (String path){

        File imgfile = new File(path);
        if (!imgfile.exists()){
            Toast.makeText(this, "Image does not exist.", Toast.LENGTH_SHORT).show();
            return;
        }else{

            //Clearing previous entries
            takenBmp = null;
            originalBmp = null;
            activeBmp = null;
            gaborBmp = null;
            colorBmp = null;


            // decodeFile returns null for an undecodable file, and bmp.copy then throws; callers
            // in onActivityResult catch this and show their error dialog.
            Bitmap bmp = BitmapFactory.decodeFile(path);
            originalBmp = bmp.copy(Bitmap.Config.ARGB_8888, false);
            colorBmp = bmp.copy(Bitmap.Config.ARGB_8888, false);
            Mat mat = new Mat(originalBmp.getHeight(),originalBmp.getWidth(), CvType.CV_8UC1, new Scalar(4));
            // A mutable ARGB_8888 copy is converted, so originalBmp itself is not written by
            // bitmapToMat.
            Utils.bitmapToMat(originalBmp.copy(Bitmap.Config.ARGB_8888, true), mat);

            Mat dest = new Mat();
            Imgproc.cvtColor(mat, dest, Imgproc.COLOR_BGR2GRAY);
            Bitmap norm = Bitmap.createBitmap(dest.cols(),  dest.rows(),Bitmap.Config.RGB_565);
            Utils.matToBitmap(dest, norm);
            originalBmp = norm;
            activeBmp = originalBmp.copy(Bitmap.Config.RGB_565, true);
            // Shows the gray picture first; the setProgress and setText calls below replace it as
            // their listeners run.
            ivImage.setImageBitmap(activeBmp);

            btNext.setEnabled(true);

            sbSigma.setEnabled(true);
            etSigma.setEnabled(true);
            etLambda.setEnabled(true);
            sbLambda.setEnabled(true);
            // Unlike the path-extra branch in onCreate, every control is unlocked here, including
            // the threshold ones and inverse.
            sbThreshold.setEnabled(true);
            etThreshold.setEnabled(true);
            btSigmaPlus.setEnabled(true);
            btSigmaMinus.setEnabled(true);
            btLambdaPlus.setEnabled(true);
            btLambdaMinus.setEnabled(true);
            btThresholdMinus.setEnabled(true);
            btThresholdPlus.setEnabled(true);
            btInverse.setEnabled(true);
        }

        //Setting default values for the protein markers
        if (markertype.equals("Protein")){
            // Each setProgress and setText fires its listener. Those listeners filter with
            // whichever partner value was set before. For example, sigma is applied while lambda
            // still holds its old value, and shows the picture unfiltered while that is 0.
            sbSigma.setProgress(28);
            sbLambda.setProgress(28);
            sbThreshold.setProgress(55);

            etSigma.setText("28");
            etLambda.setText("28");
            etThreshold.setText("55");

            //Initializing global variables
            sigmavalue = 28;
            lambdavalue =28;
            thresholdvalue=55;

            sigma=28;
            lambda=28;

            // Filters once more with both defaults in place, so gaborBmp matches 28 and 28
            // regardless of the order in which the listeners applied them.
            Mat mat = new Mat(originalBmp.getHeight(),originalBmp.getWidth(), CvType.CV_8UC1);
            Utils.bitmapToMat(originalBmp,mat);
            Imgproc.cvtColor(mat, mat, Imgproc.COLOR_BGR2GRAY);
            Mat dest = new Mat();
            Mat kernelgb = Imgproc.getGaborKernel(new Size(kernelSize,kernelSize), sigma, theta, lambda, gamma, psi, CvType.CV_32F);

            Imgproc.filter2D(mat, dest, -1, kernelgb );

            Bitmap outputgabor = Bitmap.createBitmap(dest.cols(),  dest.rows(),Bitmap.Config.ARGB_8888);
            Utils.matToBitmap(dest, outputgabor);
            gaborBmp = outputgabor;
            activeBmp = outputgabor;

            // gaborBmp was assigned just above, so takenBmp becomes the Gabor result here.
            if (gaborBmp == null){
                if(takenBmp==null){
                    takenBmp = originalBmp;
                }
            }else{

                takenBmp = gaborBmp;
            }

            Mat mat1 = new Mat(takenBmp.getHeight(),takenBmp.getWidth(), CvType.CV_8UC1, new Scalar(4));
            Utils.bitmapToMat(takenBmp.copy(Bitmap.Config.ARGB_8888, true), mat1);
            Imgproc.cvtColor(mat1, mat1, Imgproc.COLOR_BGR2GRAY);
            Mat threshmat = new Mat(takenBmp.getHeight(),takenBmp.getWidth(), CvType.CV_8UC1, new Scalar(4));
            // Here the dilation is combined with the inverse mode. With threshold 55 and inverse
            // 1, a dilated gray value of 40 becomes 255 and 70 becomes 0.
            if (inverse==1){
                Imgproc.dilate(mat1, mat1, Imgproc.getStructuringElement(Imgproc.MORPH_RECT,new  Size (2,2)) );
                Imgproc.threshold(mat1, threshmat, thresholdvalue, 255.0, Imgproc.THRESH_BINARY_INV);
                inverse = 1;
            }else{
                Imgproc.dilate(mat1, mat1, Imgproc.getStructuringElement(Imgproc.MORPH_RECT,new  Size (2,2)) );
                Imgproc.threshold(mat1, threshmat, thresholdvalue, 255.0, Imgproc.THRESH_BINARY);
                inverse = 0;
            }

            Bitmap threshout = Bitmap.createBitmap(threshmat.cols(),  threshmat.rows(),Bitmap.Config.ARGB_8888);

            Utils.matToBitmap(threshmat, threshout);
            // The dilated threshold result is stored in activeBmp but not set on ivImage, so Next
            // sends it while the screen still shows what the last listener displayed.
            activeBmp = threshout;

        }else{

            // Same sequence as the protein branch, with the defaults 2, 10 and 102.
            sbSigma.setProgress(2);
            sbLambda.setProgress(10);
            sbThreshold.setProgress(102);

            etSigma.setText("2");
            etLambda.setText("10");
            etThreshold.setText("102");

            //Initializing global variables
            sigmavalue = 2;
            lambdavalue =10;
            thresholdvalue=102;

            // Set after the listener calls so that the Gabor kernel below uses 2 and 10 whatever
            // the listeners left in these fields.
            sigma=2.0;
            lambda=10.0;

            Mat mat = new Mat(originalBmp.getHeight(),originalBmp.getWidth(), CvType.CV_8UC1);
            Utils.bitmapToMat(originalBmp,mat);
            Imgproc.cvtColor(mat, mat, Imgproc.COLOR_BGR2GRAY);
            Mat dest = new Mat();
            Mat kernelgb = Imgproc.getGaborKernel(new Size(kernelSize,kernelSize), sigma, theta, lambda, gamma, psi, CvType.CV_32F);

            Imgproc.filter2D(mat, dest, -1, kernelgb );

            Bitmap outputgabor = Bitmap.createBitmap(dest.cols(),  dest.rows(),Bitmap.Config.ARGB_8888);
            Utils.matToBitmap(dest, outputgabor);
            // Replaces whatever the listeners stored, so gaborBmp is the filter result for the
            // defaults.
            gaborBmp = outputgabor;
            activeBmp = outputgabor;

            if (gaborBmp == null){
                if(takenBmp==null){
                    takenBmp = originalBmp;
                }
            }else{

                takenBmp = gaborBmp;
            }

            Mat mat1 = new Mat(takenBmp.getHeight(),takenBmp.getWidth(), CvType.CV_8UC1, new Scalar(4));
            Utils.bitmapToMat(takenBmp.copy(Bitmap.Config.ARGB_8888, true), mat1);
            Imgproc.cvtColor(mat1, mat1, Imgproc.COLOR_BGR2GRAY);
            Mat threshmat = new Mat(takenBmp.getHeight(),takenBmp.getWidth(), CvType.CV_8UC1, new Scalar(4));
            if (inverse==1){
                Imgproc.dilate(mat1, mat1, Imgproc.getStructuringElement(Imgproc.MORPH_RECT,new  Size (2,2)) );
                // The same dilation and inverse-dependent threshold as in the protein branch, now
                // with threshold 102.
                Imgproc.threshold(mat1, threshmat, thresholdvalue, 255.0, Imgproc.THRESH_BINARY_INV);
                inverse = 1;
            }else{
                Imgproc.dilate(mat1, mat1, Imgproc.getStructuringElement(Imgproc.MORPH_RECT,new  Size (2,2)) );
                Imgproc.threshold(mat1, threshmat, thresholdvalue, 255.0, Imgproc.THRESH_BINARY);
                inverse = 0;
            }

            Bitmap threshout = Bitmap.createBitmap(threshmat.cols(),  threshmat.rows(),Bitmap.Config.ARGB_8888);

            Utils.matToBitmap(threshmat, threshout);
            // As in the protein branch, this result goes to Next without being displayed.
            activeBmp = threshout;
        }

    }

    /**
     * Gets gallery image path.
     *
     * @param data the data
     * @return the gallery image path
     */
    public String getGalleryImagePath(Intent data)
    {
        // Turns a GET_CONTENT result into a file path: with no MIME type it reads the MediaStore
        // DATA column for the URI, and for JPEG or PNG it uses the URI's own path. Other types
        // leave picturePath at its initial value, and any exception, such as a null cursor or an
        // empty result, returns null.
        try{    Uri selectedImage = data.getData();
            String picturePath="";
            String[] filePathColumn = {MediaStore.Images.Media.DATA};
            if (data.getType() == null) {
                Cursor cursor = getContentResolver().query(selectedImage,
                        filePathColumn, null, null, null);
                // The moveToFirst result is not checked; on an empty cursor the getString call
                // throws and the catch returns null.
                cursor.moveToFirst();
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                picturePath = cursor.getString(columnIndex);
                cursor.close();
            }else if(data.getType().equals("image/jpeg") || data.getType().equals("image/png")){
                picturePath = selectedImage.getPath();
            }
            return picturePath;
        }catch (Exception e){
            return null;
        }
    }

    /**
     * Compress image byte [ ].
     *
     * @param image the image
     * @return the byte [ ]
     */
    public byte[] compressImage(Bitmap image) {

        // PNG is lossless, so the quality argument 0 has no effect and the bytes hold the
        // full-resolution image; the whole array is later passed as an Intent extra.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 0, baos);

        return baos.toByteArray();

    }

    /**
     * Resolves a picked URI to a MediaStore file path, or returns null for a null URI, a null
     * cursor or a null column value.
     */
    private String getPath(Uri data) {
        String result = null;
        if (data == null) {
            return null;
        }
        String[] proj = { MediaStore.Images.Media.DATA };
        Cursor imagecursor = null;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            // getDocumentId throws IllegalArgumentException for a URI that is not a document URI;
            // this call sits outside the try, so the caller's Throwable handler reports it.
            String wholeID = DocumentsContract.getDocumentId(data);
            // Split at colon, use second item in the array
            String id = wholeID.split(":")[1];
            // where id is equal to
            String sel = MediaStore.Images.Media._ID + "=?";
            // For a document ID of "image:42" the id is "42", and the query matches row _ID 42
            // among external images. An ID without a colon makes the index 1 access throw, which
            // also reaches the caller's handler.
            imagecursor = getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, proj, sel,
                    new String[] { id }, null);
        } else {
            // Up to KitKat the content URI is queried directly for the DATA column.
            imagecursor = getContentResolver().query(data, proj, null, null,
                    null);
        }
        try {
            int column_index = imagecursor
                    .getColumnIndex(MediaStore.Images.Media.DATA);
            // A null cursor throws NullPointerException, which is swallowed. result then stays
            // null, as it does for a null column value.
            imagecursor.moveToFirst();
            result = imagecursor.getString(column_index);
            imagecursor.close();
        }catch (NullPointerException e){
        }
        // The cursor stays open when getString throws, because close is inside the same try.
        return result;
    }


}
