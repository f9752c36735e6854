/*
 * Runs a Gabor filter and then a binary threshold over a stored image, previews each stage, and
 * hands the chosen result to a segmentation screen. onCreate loads the bitmap saved as
 * "gaussianBmp", sizes the preview, and wires a slider, text field and plus/minus pair for each of
 * lambda, sigma and threshold. Lambda and sigma changes rebuild gaborBmp from originalBmp.
 * Threshold changes binarize gaborBmp, or before any Gabor pass the earlier source, into
 * activeBmp. The listeners share the bitmap fields and the static counters, and many of them write
 * to another control whose listener then runs the same step again. Next saves activeBmp and opens
 * the protein or DNA segmentation screen chosen by the "analysisorigin" extra.
 */
package com.telrotia.GelApp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Display;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.telrotia.GelApp.DNA.DNASegmentationActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * Every OpenCV pass below runs synchronously inside a view listener, so it runs on the UI thread
 * that delivers those callbacks, and each step allocates fresh Mats and bitmaps.
 */
public class GaborActivity extends Activity {
    /**
     * Preview whose layout size is fixed once in onCreate from the screen and the input's aspect
     * ratio; every step only swaps the bitmap it shows.
     */
    ImageView ivImage;
    /**
     * originalBmp is the loaded input and the source of every Gabor pass; gaborBmp holds the last
     * Gabor output; activeBmp is what the preview shows and what Next saves; takenBmp is the
     * source read by the threshold and inverse steps, and the threshold steps overwrite it with
     * their own output.
     */
    public Bitmap originalBmp, activeBmp, gaborBmp,takenBmp;
    /**
     * Static, so these survive from one instance of the screen to the next in the same process,
     * while the instance fields sigma and lambda restart at 0. In this declaration only inverse
     * has an initializer (1); the other four start at 0. currentprogress is scratch space that
     * every handler overwrites, and the lambda and sigma plus/minus buttons read it back after
     * their text writes.
     */
    public static int currentprogress,lambdavalue,sigmavalue,thresholdvalue, inverse = 1;
    /**
     * Size given to getGaborKernel for the square Gabor kernel. OpenCV builds a kernel of
     * 2*(kernelSize/2)+1 pixels a side, so 24 gives 25x25.
     */
    int kernelSize = 24;
    /**
     * sigma and lambda start at 0 and change only through the sigma and lambda handlers and
     * Recommended; a sigma edit therefore builds its kernel with whatever lambda was last set, and
     * the reverse.
     */
    double sigma = 0, theta = Math.PI/2, lambda = 0, gamma = 1,psi = 3.0/2.0;
    EditText etLambda, etSigma, etThreshold;
    SeekBar sbLambda, sbSigma, sbThreshold;
    TextView tvLambda, tvSigma, tvThreshold;
    Button btThresholdMinus, btThresholdPlus,btLambdaMinus,btLambdaPlus,btSigmaMinus,btSigmaPlus;
    /**
     * btNext and btInverse start disabled; a Gabor pass enables Next, and a threshold step or
     * Recommended enables Inverse.
     */
    ImageButton btNext, btPrev, btInverse;
    /**
     * Stays empty when the launching intent has no "analysisorigin" extra; only the exact string
     * "Protein" selects the protein path in Next and Recommended, and any other value selects the
     * DNA path.
     */
    String analysisorigin = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gaboractivity);
        // The dialog is built on every creation, but it is shown only when the stored preference
        // allows it.
        final Dialog instructiondialog = new Dialog(this);
        instructiondialog.setContentView(R.layout.instructiondialog);
        instructiondialog.setTitle("Attention");
        instructiondialog.setCancelable(true);
        TextView tvInstructions = (TextView) instructiondialog.findViewById(R.id.tvInstructions);
        ImageView ivInstructions = (ImageView) instructiondialog.findViewById(R.id.ivInstructions);
        final CheckBox donotshow = (CheckBox) instructiondialog.findViewById(R.id.donotshow);
        Button btOk = (Button) instructiondialog.findViewById(R.id.btOk);
        // A missing key reads as "nothing" and is then treated as "Show", so the dialog appears on
        // a first visit. Only the value "Show" opens it; "DoNotShow", or any other stored string,
        // skips it.
        final SharedPreferences donotshowinstructions = getSharedPreferences("instructions", Context.MODE_PRIVATE);
        String show = donotshowinstructions.getString("gaborinstructions","nothing");
        if (show.equals("nothing")) {
            show = "Show";
        }
        if (show.equals("Show")) {
            tvInstructions.setText("For optimal detection:\n1) Please ensure the image is on a white background, and the bands as black blobs\n2) Asjust the size of the fragment blobs using the three adjustment bars below\n3) Please press the inverse button should the image be showing a black background with white blobs, after applying the threshold value \n\nPlease click \u0093Recommended Settings\u0094 to use preset suggested values. This will allow detection of the fragments that are displayed as black blobs on the white background. \n\nTo visualize the fragments, please adjust using the three filter bars below. Should you get a black background with white blobs, please click on the inverse button. ");
            ivInstructions.setImageBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.gabor_instruction));
            instructiondialog.show();
            // The OK listener is attached only when the dialog is shown. Since the dialog is
            // cancelable, closing it with back or an outside tap dismisses it without writing the
            // preference, so it shows again next time.
            btOk.setOnClickListener(new OnClickListener() {
               @Override
               public void onClick(View v) {
                   // commit writes synchronously; the checkbox picks between the two stored
                   // values, so unticking it on a later visit restores the dialog.
                   if (donotshow.isChecked()) {
                       SharedPreferences.Editor editor = donotshowinstructions.edit();
                       editor.putString("gaborinstructions","DoNotShow");
                       editor.commit();
                   } else {
                       SharedPreferences.Editor editor = donotshowinstructions.edit();
                       editor.putString("gaborinstructions","Show");
                       editor.commit();
                   }
                   instructiondialog.dismiss();
               }
           });
         }

        // Read before any listener is created, because Next and Recommended branch on this value
        // each time they run.
        if(getIntent().hasExtra("analysisorigin")) {
            analysisorigin = getIntent().getStringExtra("analysisorigin");
        }
        LinearLayout ll = (LinearLayout) findViewById(R.id.gaboractivity);
        ll.requestFocus();
        ivImage = (ImageView) findViewById(R.id.ivImage);
        try {
            // readBitmap may throw IOException or ClassNotFoundException, and both are caught at
            // the end of onCreate. A throw here happens before any listener below is attached, so
            // the screen stays without handlers and only the error dialog works.
            originalBmp = InternalStorage.readBitmap(this, "gaussianBmp");
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int width = size.x;
            int height = size.y;
            // These lines take the shorter screen side and keep 80 percent of it as the preview
            // width. Example: a 1080x1920 screen gives 1080, then 864; a 1000x500 input then gets
            // a 864-wide preview that is 500*864/1000 = 432 tall. The integer division truncates
            // any fraction.
            if (width < height) {
                height = width;
            }
            height = (int) (height*.8);
            ivImage.getLayoutParams().height = (originalBmp.getHeight()*height)/originalBmp.getWidth();
            ivImage.getLayoutParams().width = height;
            // The preview shows this ARGB_8888 copy of the input until the first Gabor or
            // threshold step replaces activeBmp.
            activeBmp = originalBmp.copy(Bitmap.Config.ARGB_8888, true);
            ivImage.setImageBitmap(activeBmp);

            btInverse = (ImageButton) findViewById(R.id.btInverse);
            // Stays disabled until a threshold step with a nonzero value or Recommended has run,
            // so thresholdvalue has normally been set before this runs.
            btInverse.setEnabled(false);
            btInverse.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The static flag flips before the pass, so with the default of 1 the first
                    // press uses THRESH_BINARY. The new value also persists for Recommended, which
                    // reads it.
                    if (inverse == 1) {
                        inverse = 0;
                    } else {
                        inverse = 1;
                    }
                    // With no threshold step yet, the original image is the fallback source.
                    if (takenBmp == null) {
                        takenBmp = originalBmp;
                    }
                    // The preallocated type and fill are replaced: bitmapToMat reallocates src as
                    // a four-channel 8-bit Mat from the ARGB_8888 copy, and cvtColor then reduces
                    // it to one gray channel that threshold can compare.
                    Mat src = new Mat(takenBmp.getHeight(), takenBmp.getWidth(), CvType.CV_8UC1, Scalar.all(4));
                    Bitmap tempBmp = takenBmp.copy(Bitmap.Config.ARGB_8888,true);
                    Utils.bitmapToMat(tempBmp,src);
                    Imgproc.cvtColor(src,src, Imgproc.COLOR_BGR2GRAY);
                    Mat dst = new Mat(takenBmp.getHeight(), takenBmp.getWidth(), CvType.CV_8UC1, Scalar.all(4));

                    // No dilation here, unlike the threshold handlers. With thresholdvalue 28, a
                    // gray pixel of 40 becomes 0 under BINARY_INV and 255 under BINARY, and a
                    // pixel of 28 or less becomes 255 and 0 respectively. On the 0/255 output left
                    // by a threshold handler, the INV mode swaps black and white whenever the
                    // threshold is below 255.
                    if (inverse == 1) {
                        Imgproc.threshold(src,dst,thresholdvalue,255,Imgproc.THRESH_BINARY_INV);
                    } else {
                        Imgproc.threshold(src,dst,thresholdvalue,255,Imgproc.THRESH_BINARY);
                    }

                    // matToBitmap needs a bitmap of the Mat's size, so a new one is made each
                    // press. takenBmp is left unchanged, so pressing again thresholds the same
                    // source with the other mode.
                    Bitmap dst_bmp = Bitmap.createBitmap(dst.cols(), dst.rows(), Bitmap.Config.ARGB_8888);
                    Utils.matToBitmap(dst, dst_bmp);
                    activeBmp = dst_bmp;
                    ivImage.setImageBitmap(activeBmp);
                }
            });

            btNext = (ImageButton) findViewById(R.id.btNext);
            btNext.setEnabled(false);
            btNext.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The exact string "Protein" picks SegmentationActivity; every other value,
                    // including the empty default, picks DNASegmentationActivity. Both branches
                    // save the same image first.
                    if (analysisorigin.equals("Protein")) {
                        Intent intent = new Intent(getApplicationContext(), SegmentationActivity.class);
                        try {
                            // activeBmp can be null after a threshold step to 0 run before any
                            // Gabor pass, because that step assigns gaborBmp to it; the original
                            // is saved instead.
                            if (activeBmp == null) {
                                InternalStorage.writeBitmap(GaborActivity.this, "gaborBmp", originalBmp);
                            } else {
                                // The saved image is whatever the preview currently shows, whether
                                // Gabor output or thresholded. It is stored under the name
                                // "gaborBmp", which is a storage name, separate from the gaborBmp
                                // field.
                                InternalStorage.writeBitmap(GaborActivity.this, "gaborBmp", activeBmp);
                            }
                        } catch (IOException e) {
                            // The dialog cannot be dismissed without OK, and OK opens HomeActivity
                            // with CLEAR_TOP. The return below means the segmentation screen is
                            // never started after a failed save.
                            AlertDialog.Builder alert = new AlertDialog.Builder(GaborActivity.this);
                            alert.setTitle("Error:");
                            alert.setMessage("We apologize for the inconvenience caused\n\n" + e.toString()).setCancelable(false).setPositiveButton("Ok",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            Intent i = new Intent(GaborActivity.this, HomeActivity.class);
                                            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            startActivity(i);
                                        }
                                    });
                            AlertDialog error = alert.create();
                            error.show();
                            return;
                        }
                        // The origin is forwarded so the next screen receives the same value this
                        // one was given.
                        intent.putExtra("analysisorigin", analysisorigin);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(getApplicationContext(), DNASegmentationActivity.class);
                        try {
                            if (activeBmp == null) {
                                InternalStorage.writeBitmap(GaborActivity.this, "gaborBmp", originalBmp);
                            } else {
                                InternalStorage.writeBitmap(GaborActivity.this, "gaborBmp", activeBmp);
                            }
                        } catch (IOException e) {
                            // The DNA branch reports a failed save through HomeActivity.showError
                            // instead of a local dialog; the return likewise skips starting the
                            // DNA screen.
                            HomeActivity.showError(GaborActivity.this, e);
                            return;
                        }
                        intent.putExtra("analysisorigin", analysisorigin);
                        startActivity(intent);
                    }
                }
            });
            btPrev = (ImageButton) findViewById(R.id.btPrev);
            btPrev.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Prev only finishes this screen and saves nothing. The static counters keep
                    // their values for the next visit.
                    finish();
                }
            });

            etThreshold = (EditText) findViewById(R.id.etThreshold);
            // Stays disabled until a Gabor pass or Recommended enables it. A disabled field still
            // takes setText, and setText still fires the watcher below.
            etThreshold.setEnabled(false);
            etThreshold.setFilters(new InputFilter[]{new InputFilterMinMax("0", "255")});
            etThreshold.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    //set the cursor to the end
                    int length = etThreshold.getText().length();
                    // setText calls from other handlers reset the cursor to the start, so the
                    // cursor is moved to the end to keep typed digits appending.
                    etThreshold.setSelection(length, length);
                    // A Gabor result, when there is one, is always the source, so each new
                    // threshold starts from the filtered image rather than from an earlier binary
                    // output. Before any Gabor pass, the last threshold output, or else the
                    // original, is used.
                    if (gaborBmp == null) {
                        if (takenBmp == null) {
                            takenBmp = originalBmp;
                        }
                    } else {
                        takenBmp = gaborBmp;
                    }

                        int pos = etThreshold.getText().length();
                        etThreshold.setSelection(pos, pos);
                        // An empty field counts as 0 and takes the no-threshold branch, so
                        // clearing the field leaves the preview as it is.
                        if (etThreshold.getText().toString().equals("")) {
                            currentprogress = 0;
                        } else {
                            currentprogress = Integer.parseInt(etThreshold.getText().toString());
                        }
                        // thresholdvalue is shared with the plus/minus buttons, the inverse button
                        // and Recommended, so typing here also moves the value those start from.
                        thresholdvalue = currentprogress;
                        if (currentprogress != 0) {

                            Mat src = new Mat(takenBmp.getHeight(), takenBmp.getWidth(), CvType.CV_8UC1, Scalar.all(4));
                            Bitmap tempBmp = takenBmp.copy(Bitmap.Config.ARGB_8888,true);
                            Utils.bitmapToMat(tempBmp,src);
                            Imgproc.cvtColor(src,src, Imgproc.COLOR_BGR2GRAY);
                            Mat dst = new Mat(takenBmp.getHeight(), takenBmp.getWidth(), CvType.CV_8UC1, Scalar.all(4));
                            // A 2x2 rectangular dilation sets each pixel to the maximum of its 2x2
                            // window, so bright areas grow by one pixel and dark bands shrink. For
                            // example, a dark band covering columns 3 to 5 inside bright columns
                            // ends up covering only columns 4 and 5. The threshold then runs on
                            // the dilated gray image.
                            Mat tempElement = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(
                                    2, 2));
                            Imgproc.dilate(src, src, tempElement);
                            // Always THRESH_BINARY here, whatever the inverse flag holds. Values
                            // strictly above the threshold become 255 and the rest become 0: with
                            // 28, a dilated value of 29 turns white, and 28 or 20 turns black.
                            Imgproc.threshold(src,dst,thresholdvalue,255,Imgproc.THRESH_BINARY);
                            Bitmap dst_bmp = Bitmap.createBitmap(dst.cols(), dst.rows(), Bitmap.Config.ARGB_8888);
                            Utils.matToBitmap(dst, dst_bmp);
                            activeBmp = dst_bmp;
                            // The binary result becomes takenBmp, which the inverse button reads.
                            // The next threshold step discards it in favour of gaborBmp whenever a
                            // Gabor result exists.
                            takenBmp = activeBmp;
                            ivImage.setImageBitmap(activeBmp);
                            btInverse.setEnabled(true);
                            // A programmatic setProgress does not call the bar's
                            // onStopTrackingTouch, and its onProgressChanged is empty, so this
                            // sync does not start another pass.
                            sbThreshold.setProgress(thresholdvalue);
                        } else {
                            // At 0 nothing is recomputed; the current activeBmp is shown again and
                            // the bar is moved to 0.
                            ivImage.setImageBitmap(activeBmp);
                            sbThreshold.setProgress(thresholdvalue);
                        }
                }
            });

            sbThreshold = (SeekBar) findViewById(R.id.sbThreshold);
            // Disabled until a Gabor pass or Recommended; only a touch release below starts a
            // threshold step from this bar.
            sbThreshold.setEnabled(false);
            sbThreshold.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // This runs only when a drag is released, never for setProgress calls from
                    // other handlers. The source is chosen the same way as in the text watcher.
                    if (gaborBmp == null) {
                        if (takenBmp == null) {
                            takenBmp = originalBmp;
                        }
                    } else {
                        takenBmp = gaborBmp;
                    }
                    currentprogress = sbThreshold.getProgress();
                    thresholdvalue = currentprogress;
                    if (currentprogress != 0) {

                        Mat src = new Mat(takenBmp.getHeight(), takenBmp.getWidth(), CvType.CV_8UC1, Scalar.all(4));
                        Bitmap tempBmp = takenBmp.copy(Bitmap.Config.ARGB_8888,true);
                        Utils.bitmapToMat(tempBmp,src);
                        Imgproc.cvtColor(src,src, Imgproc.COLOR_BGR2GRAY);
                        Mat dst = new Mat(takenBmp.getHeight(), takenBmp.getWidth(), CvType.CV_8UC1, Scalar.all(4));
                        Mat tempElement = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(
                                2, 2));
                        Imgproc.dilate(src, src, tempElement);
                        Imgproc.threshold(src,dst,thresholdvalue,255,Imgproc.THRESH_BINARY);
                        Bitmap dst_bmp = Bitmap.createBitmap(dst.cols(), dst.rows(), Bitmap.Config.ARGB_8888);
                        Utils.matToBitmap(dst, dst_bmp);
                        activeBmp = dst_bmp;
                        takenBmp = activeBmp;
                        ivImage.setImageBitmap(activeBmp);
                        btInverse.setEnabled(true);
                        // Writing the text fires etThreshold's watcher, which runs its own
                        // threshold step with the same value on the source it chooses.
                        etThreshold.setText(""+thresholdvalue);
                    } else {
                        // At 0 the view shows the unthresholded Gabor image, which Next then saves.
                        // If no Gabor pass has run yet, gaborBmp is null and the view is cleared.
                        activeBmp = gaborBmp;
                        ivImage.setImageBitmap(activeBmp);
                        // The text write also fires the watcher, whose zero branch shows activeBmp
                        // again and moves the bar to 0.
                        etThreshold.setText(""+thresholdvalue);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress,
                                              boolean fromUser) {
                }
            });
            btThresholdMinus = (Button) findViewById(R.id.btMinusThreshold);
            // Besides Recommended, only the lambda and sigma plus/minus buttons enable this pair;
            // the text and slider passes leave them disabled.
            btThresholdMinus.setEnabled(false);
            btThresholdMinus.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (gaborBmp == null) {
                        if (takenBmp == null) {
                            takenBmp = originalBmp;
                        }
                    } else {
                        takenBmp = gaborBmp;
                    }
                    // The value never goes below 0; at 0 a click does nothing at all.
                    if (thresholdvalue > 0) {
                        thresholdvalue--;
                        // The text write fires the watcher, which runs a full threshold step
                        // before this handler's own step below, so each click thresholds twice.
                        sbThreshold.setProgress(thresholdvalue);
                        etThreshold.setText("" + thresholdvalue);
                        // Read back from the bar rather than from thresholdvalue; setProgress
                        // clamps to the bar's maximum, so the two can differ if that maximum is
                        // lower.
                        currentprogress = sbThreshold.getProgress();
                        if (currentprogress != 0) {

                            Mat src = new Mat(takenBmp.getHeight(), takenBmp.getWidth(), CvType.CV_8UC1, Scalar.all(4));
                            Bitmap tempBmp = takenBmp.copy(Bitmap.Config.ARGB_8888,true);
                            Utils.bitmapToMat(tempBmp,src);
                            Imgproc.cvtColor(src,src, Imgproc.COLOR_BGR2GRAY);
                            Mat dst = new Mat(takenBmp.getHeight(), takenBmp.getWidth(), CvType.CV_8UC1, Scalar.all(4));
                            Mat tempElement = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(
                                    2, 2));
                            Imgproc.dilate(src, src, tempElement);
                            Imgproc.threshold(src,dst,thresholdvalue,255,Imgproc.THRESH_BINARY);
                            Bitmap dst_bmp = Bitmap.createBitmap(dst.cols(), dst.rows(), Bitmap.Config.ARGB_8888);
                            Utils.matToBitmap(dst, dst_bmp);
                            activeBmp = dst_bmp;
                            takenBmp = activeBmp;
                            ivImage.setImageBitmap(activeBmp);
                            btInverse.setEnabled(true);
                            etThreshold.setText("" + thresholdvalue);
                        } else {
                            // Going from 1 down to 0 lands here. The unthresholded Gabor result,
                            // or null before any Gabor pass, becomes the image shown and saved.
                            activeBmp = gaborBmp;
                            ivImage.setImageBitmap(activeBmp);
                            etThreshold.setText("" + thresholdvalue);
                        }
                    }
                }
            });

            btThresholdPlus = (Button) findViewById(R.id.btPlusThreshold);
            btThresholdPlus.setEnabled(false);
            btThresholdPlus.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (gaborBmp == null) {
                        if (takenBmp == null) {
                            takenBmp = originalBmp;
                        }
                    } else {
                        takenBmp = gaborBmp;
                    }
                    // The value stops at 255, the largest 8-bit threshold; above it no pixel could
                    // be set white.
                    if (thresholdvalue < 255) {
                        thresholdvalue++;
                        // As with minus, the text write fires the watcher's step before this
                        // handler runs its own.
                        sbThreshold.setProgress(thresholdvalue);
                        etThreshold.setText("" + thresholdvalue);
                        currentprogress = sbThreshold.getProgress();
                        if (currentprogress != 0) {

                            Mat src = new Mat(takenBmp.getHeight(), takenBmp.getWidth(), CvType.CV_8UC1, Scalar.all(4));
                            Bitmap tempBmp = takenBmp.copy(Bitmap.Config.ARGB_8888,true);
                            Utils.bitmapToMat(tempBmp,src);
                            Imgproc.cvtColor(src,src, Imgproc.COLOR_BGR2GRAY);
                            Mat dst = new Mat(takenBmp.getHeight(), takenBmp.getWidth(), CvType.CV_8UC1, Scalar.all(4));
                            Mat tempElement = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(
                                    2, 2));
                            Imgproc.dilate(src, src, tempElement);
                            Imgproc.threshold(src,dst,thresholdvalue,255,Imgproc.THRESH_BINARY);
                            Bitmap dst_bmp = Bitmap.createBitmap(dst.cols(), dst.rows(), Bitmap.Config.ARGB_8888);
                            Utils.matToBitmap(dst, dst_bmp);
                            activeBmp = dst_bmp;
                            takenBmp = activeBmp;
                            ivImage.setImageBitmap(activeBmp);
                            btInverse.setEnabled(true);
                            etThreshold.setText("" + thresholdvalue);
                        } else {
                            ivImage.setImageBitmap(gaborBmp);
                            etThreshold.setText("" + thresholdvalue);
                        }
                    }
                }
            });


            etLambda = (EditText) findViewById(R.id.etLambda);
            // Each change to this field rebuilds the Gabor image from originalBmp with the typed
            // wavelength and the current sigma.
            etLambda.setFilters(new InputFilter[]{new InputFilterMinMax("0", "100")});
            etLambda.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    //set the cursor to the end
                    int length = etLambda.getText().length();
                    // Keeps the cursor at the end after setText calls from the slider and buttons,
                    // which reset it to the start.
                    etLambda.setSelection(length, length);
                    // An empty field counts as 0, which shows the original image without
                    // filtering.
                    if (etLambda.getText().toString().equals("")) {
                        currentprogress = 0;
                    } else {
                        currentprogress = Integer.parseInt(etLambda.getText().toString());
                    }
                    lambdavalue = currentprogress;
                    if (currentprogress != 0) {
                        // Only a nonzero value reaches the kernel; the double field keeps its last
                        // nonzero value when the text is 0 or empty.
                        lambda = lambdavalue;

                        // bitmapToMat replaces this Mat with a four-channel copy of originalBmp;
                        // the gray conversion makes it one channel, so the filter output is
                        // single-channel too.
                        Mat src = new Mat(originalBmp.getHeight(), originalBmp.getWidth(), CvType.CV_8UC1);
                        Utils.bitmapToMat(originalBmp,src);
                        Imgproc.cvtColor(src, src, Imgproc.COLOR_BGR2GRAY);

                        Mat gabor_img = new Mat();
                        // The kernel is 25x25 and fixed at theta PI/2, gamma 1 and psi 1.5. Only
                        // sigma and lambda come from the controls.
                        Mat kernel = Imgproc.getGaborKernel(new Size(kernelSize,kernelSize), sigma, theta, lambda, gamma, psi, CvType.CV_32F);
                        // ddepth -1 keeps the 8-bit depth of the gray input, so the filtered
                        // values saturate: negative responses become 0 and anything above 255
                        // becomes 255. The result is therefore a gray image that the threshold
                        // steps can binarize directly.
                        Imgproc.filter2D(src, gabor_img, -1, kernel);
                        Bitmap tempBmp = Bitmap.createBitmap(gabor_img.cols(),gabor_img.rows(),Bitmap.Config.ARGB_8888);
                        Utils.matToBitmap(gabor_img,tempBmp);
                        // The new Gabor image replaces the old one; from now on every threshold
                        // step starts from it.
                        gaborBmp = tempBmp;
                        activeBmp = gaborBmp;
                        ivImage.setImageBitmap(activeBmp);
                        // setProgress only moves the bar; the bar's handler runs on touch release,
                        // so this does not loop.
                        sbLambda.setProgress(lambdavalue);
                        // The threshold bar and field and Next become usable once a Gabor image
                        // exists. The threshold plus/minus buttons stay as they were.
                        sbThreshold.setEnabled(true);
                        btNext.setEnabled(true);
                        etThreshold.setEnabled(true);
                    } else {
                        // At 0 the original is shown, but gaborBmp and the lambda field keep their
                        // earlier values, so a threshold step afterwards still reads the old Gabor
                        // image.
                        activeBmp = originalBmp;
                        ivImage.setImageBitmap(activeBmp);
                        sbLambda.setProgress(lambdavalue);
                    }
                }
            });

            sbLambda = (SeekBar) findViewById(R.id.sbLambda);
            sbLambda.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // This runs only on touch release. A programmatic setProgress from the text
                    // watcher or the buttons does not reach it.
                    currentprogress = sbLambda.getProgress();
                    lambdavalue = currentprogress;
                    if (currentprogress != 0) {
                        lambda = lambdavalue;

                        Mat src = new Mat(originalBmp.getHeight(), originalBmp.getWidth(), CvType.CV_8UC1);
                        Utils.bitmapToMat(originalBmp,src);
                        Imgproc.cvtColor(src, src, Imgproc.COLOR_BGR2GRAY);

                        Mat gabor_img = new Mat();
                        Mat kernel = Imgproc.getGaborKernel(new Size(kernelSize,kernelSize), sigma, theta, lambda, gamma, psi, CvType.CV_32F);
                        Imgproc.filter2D(src, gabor_img, -1, kernel);
                        Bitmap tempBmp = Bitmap.createBitmap(gabor_img.cols(),gabor_img.rows(),Bitmap.Config.ARGB_8888);
                        Utils.matToBitmap(gabor_img,tempBmp);
                        gaborBmp = tempBmp;
                        activeBmp = gaborBmp;
                        ivImage.setImageBitmap(activeBmp);
                        // Writing the text fires etLambda's watcher, which runs the same Gabor
                        // pass with the same sigma and lambda again, so each release filters twice
                        // with the same result.
                        etLambda.setText(""+lambdavalue);
                        sbThreshold.setEnabled(true);
                        btNext.setEnabled(true);
                        etThreshold.setEnabled(true);
                    } else {
                        activeBmp = originalBmp;
                        ivImage.setImageBitmap(activeBmp);
                        // The text write sends the watcher into its zero branch, which shows the
                        // original again and keeps the bar at 0.
                        etLambda.setText(""+lambdavalue);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress,
                                              boolean fromUser) {
                }
            });
            btLambdaPlus = (Button) findViewById(R.id.btPlusLambda);
            btLambdaPlus.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The value stops at 100, the top of the range this screen steps lambda
                    // through.
                    if (lambdavalue < 100) {
                        lambdavalue++;
                        sbLambda.setProgress(lambdavalue);
                        // The text write fires the watcher first, and the watcher sets
                        // currentprogress to the new lambdavalue, so the check below effectively
                        // tests the new lambda. Example: going from 0 to 1, the watcher sets
                        // currentprogress to 1 and filters, and this handler filters again.
                        etLambda.setText("" + lambdavalue);
                        if (currentprogress != 0) {
                            lambda = lambdavalue;

                            Mat src = new Mat(originalBmp.getHeight(), originalBmp.getWidth(), CvType.CV_8UC1);
                            Utils.bitmapToMat(originalBmp,src);
                            Imgproc.cvtColor(src, src, Imgproc.COLOR_BGR2GRAY);

                            Mat gabor_img = new Mat();
                            Mat kernel = Imgproc.getGaborKernel(new Size(kernelSize,kernelSize), sigma, theta, lambda, gamma, psi, CvType.CV_32F);
                            Imgproc.filter2D(src, gabor_img, -1, kernel);
                            Bitmap tempBmp = Bitmap.createBitmap(gabor_img.cols(),gabor_img.rows(),Bitmap.Config.ARGB_8888);
                            Utils.matToBitmap(gabor_img,tempBmp);
                            gaborBmp = tempBmp;
                            activeBmp = gaborBmp;
                            ivImage.setImageBitmap(activeBmp);
                            // Writing lambda's text again fires its watcher, which repeats the same
                            // Gabor pass.
                            etLambda.setText("" + lambdavalue);
                            sbThreshold.setEnabled(true);
                            btNext.setEnabled(true);
                            etThreshold.setEnabled(true);
                            // Only these buttons and Recommended enable the threshold plus/minus
                            // pair.
                            btThresholdMinus.setEnabled(true);
                            btThresholdPlus.setEnabled(true);
                        } else {
                            activeBmp = originalBmp;
                            ivImage.setImageBitmap(activeBmp);
                            etLambda.setText("" + lambdavalue);
                        }
                    }
                }
            });

            btLambdaMinus = (Button) findViewById(R.id.btMinusLambda);
            btLambdaMinus.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The value never goes below 0.
                    if (lambdavalue > 0) {
                        lambdavalue--;
                        sbLambda.setProgress(lambdavalue);
                        // As with plus, the watcher runs first and leaves currentprogress equal to
                        // the new lambdavalue. Going from 1 to 0, the watcher sets it to 0, so the
                        // branch below shows the original instead of filtering.
                        etLambda.setText("" + lambdavalue);
                        if (currentprogress != 0) {
                            lambda = lambdavalue;

                            Mat src = new Mat(originalBmp.getHeight(), originalBmp.getWidth(), CvType.CV_8UC1);
                            Utils.bitmapToMat(originalBmp,src);
                            Imgproc.cvtColor(src, src, Imgproc.COLOR_BGR2GRAY);

                            Mat gabor_img = new Mat();
                            Mat kernel = Imgproc.getGaborKernel(new Size(kernelSize,kernelSize), sigma, theta, lambda, gamma, psi, CvType.CV_32F);
                            Imgproc.filter2D(src, gabor_img, -1, kernel);
                            Bitmap tempBmp = Bitmap.createBitmap(gabor_img.cols(),gabor_img.rows(),Bitmap.Config.ARGB_8888);
                            Utils.matToBitmap(gabor_img,tempBmp);
                            gaborBmp = tempBmp;
                            activeBmp = gaborBmp;
                            ivImage.setImageBitmap(activeBmp);
                            etLambda.setText("" + lambdavalue);
                            sbThreshold.setEnabled(true);
                            btNext.setEnabled(true);
                            etThreshold.setEnabled(true);
                            btThresholdMinus.setEnabled(true);
                            btThresholdPlus.setEnabled(true);
                        } else {
                            activeBmp = originalBmp;
                            ivImage.setImageBitmap(activeBmp);
                            etLambda.setText("" + lambdavalue);
                        }
                    }
                }
            });

            etSigma = (EditText) findViewById(R.id.etSigma);
            // Mirrors the lambda field: each change rebuilds the Gabor image with the typed sigma
            // and the current lambda.
            etSigma.setFilters(new InputFilter[]{new InputFilterMinMax("0", "100")});
            etSigma.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    //set the cursor to the end
                    int length = etSigma.getText().length();
                    // Moves the cursor to the end after setText from the slider or buttons, which
                    // reset it to the start.
                    etSigma.setSelection(length, length);
                    if (etSigma.getText().toString().equals("")) {
                        currentprogress = 0;
                    } else {
                        currentprogress = Integer.parseInt(etSigma.getText().toString());
                    }
                    sigmavalue = currentprogress;
                    if (currentprogress != 0) {
                        // The double field changes only for nonzero input; at 0 the previous sigma
                        // stays for the next lambda pass.
                        sigma = sigmavalue;

                        Mat src = new Mat(originalBmp.getHeight(), originalBmp.getWidth(), CvType.CV_8UC1);
                        Utils.bitmapToMat(originalBmp,src);
                        Imgproc.cvtColor(src, src, Imgproc.COLOR_BGR2GRAY);

                        Mat gabor_img = new Mat();
                        Mat kernel = Imgproc.getGaborKernel(new Size(kernelSize,kernelSize), sigma, theta, lambda, gamma, psi, CvType.CV_32F);
                        Imgproc.filter2D(src, gabor_img, -1, kernel);
                        Bitmap tempBmp = Bitmap.createBitmap(gabor_img.cols(),gabor_img.rows(),Bitmap.Config.ARGB_8888);
                        Utils.matToBitmap(gabor_img,tempBmp);
                        gaborBmp = tempBmp;
                        activeBmp = gaborBmp;
                        ivImage.setImageBitmap(activeBmp);
                        // Moving the bar programmatically does not call its release handler, so
                        // there is no second pass from here.
                        sbSigma.setProgress(sigmavalue);
                        sbThreshold.setEnabled(true);
                        btNext.setEnabled(true);
                        etThreshold.setEnabled(true);
                    } else {
                        // At 0 the original is shown again; gaborBmp keeps the last Gabor result
                        // for the threshold steps.
                        activeBmp = originalBmp;
                        ivImage.setImageBitmap(activeBmp);
                        sbSigma.setProgress(sigmavalue);
                    }
                }
            });

            sbSigma = (SeekBar) findViewById(R.id.sbSigma);
            sbSigma.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Runs only when a drag ends, not for setProgress calls from the watcher or
                    // the buttons.
                    currentprogress = sbSigma.getProgress();
                    sigmavalue = currentprogress;
                    if (currentprogress != 0) {
                        sigma = sigmavalue;

                        Mat src = new Mat(originalBmp.getHeight(), originalBmp.getWidth(), CvType.CV_8UC1);
                        Utils.bitmapToMat(originalBmp,src);
                        Imgproc.cvtColor(src, src, Imgproc.COLOR_BGR2GRAY);

                        Mat gabor_img = new Mat();
                        Mat kernel = Imgproc.getGaborKernel(new Size(kernelSize,kernelSize), sigma, theta, lambda, gamma, psi, CvType.CV_32F);
                        Imgproc.filter2D(src, gabor_img, -1, kernel);
                        Bitmap tempBmp = Bitmap.createBitmap(gabor_img.cols(),gabor_img.rows(),Bitmap.Config.ARGB_8888);
                        Utils.matToBitmap(gabor_img,tempBmp);
                        gaborBmp = tempBmp;
                        activeBmp = gaborBmp;
                        ivImage.setImageBitmap(activeBmp);
                        // The text write fires etSigma's watcher, which repeats this pass with the
                        // same values.
                        etSigma.setText(""+sigmavalue);
                        sbThreshold.setEnabled(true);
                        btNext.setEnabled(true);
                        etThreshold.setEnabled(true);
                    } else {
                        activeBmp = originalBmp;
                        ivImage.setImageBitmap(activeBmp);
                        etSigma.setText("" + sigmavalue);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress,
                                              boolean fromUser) {
                }
            });
            btSigmaPlus = (Button) findViewById(R.id.btPlusSigma);
            btSigmaPlus.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The value stops at 100.
                    if (sigmavalue < 100) {
                        sigmavalue++;
                        sbSigma.setProgress(sigmavalue);
                        // The watcher fired by this write sets currentprogress to the new
                        // sigmavalue before the check below, so the check tests the new sigma.
                        etSigma.setText("" + sigmavalue);
                        if (currentprogress != 0) {
                            sigma = sigmavalue;

                            Mat src = new Mat(originalBmp.getHeight(), originalBmp.getWidth(), CvType.CV_8UC1);
                            Utils.bitmapToMat(originalBmp,src);
                            Imgproc.cvtColor(src, src, Imgproc.COLOR_BGR2GRAY);

                            Mat gabor_img = new Mat();
                            Mat kernel = Imgproc.getGaborKernel(new Size(kernelSize,kernelSize), sigma, theta, lambda, gamma, psi, CvType.CV_32F);
                            Imgproc.filter2D(src, gabor_img, -1, kernel);
                            Bitmap tempBmp = Bitmap.createBitmap(gabor_img.cols(),gabor_img.rows(),Bitmap.Config.ARGB_8888);
                            Utils.matToBitmap(gabor_img,tempBmp);
                            gaborBmp = tempBmp;
                            activeBmp = gaborBmp;
                            ivImage.setImageBitmap(activeBmp);
                            etSigma.setText("" + sigmavalue);
                            sbThreshold.setEnabled(true);
                            btNext.setEnabled(true);
                            etThreshold.setEnabled(true);
                            btThresholdMinus.setEnabled(true);
                            btThresholdPlus.setEnabled(true);
                        } else {
                            activeBmp = originalBmp;
                            ivImage.setImageBitmap(activeBmp);
                            etSigma.setText("" + sigmavalue);
                        }
                    }
                }
            });

            btSigmaMinus = (Button) findViewById(R.id.btMinusSigma);
            btSigmaMinus.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The value never goes below 0; from 1 the watcher sets currentprogress to 0
                    // and the branch below shows the original.
                    if (sigmavalue > 0) {
                        sigmavalue--;
                        sbSigma.setProgress(sigmavalue);
                        etSigma.setText("" + sigmavalue);
                        if (currentprogress != 0) {
                            sigma = sigmavalue;

                            Mat src = new Mat(originalBmp.getHeight(), originalBmp.getWidth(), CvType.CV_8UC1);
                            Utils.bitmapToMat(originalBmp,src);
                            Imgproc.cvtColor(src, src, Imgproc.COLOR_BGR2GRAY);

                            Mat gabor_img = new Mat();
                            Mat kernel = Imgproc.getGaborKernel(new Size(kernelSize,kernelSize), sigma, theta, lambda, gamma, psi, CvType.CV_32F);
                            Imgproc.filter2D(src, gabor_img, -1, kernel);
                            Bitmap tempBmp = Bitmap.createBitmap(gabor_img.cols(),gabor_img.rows(),Bitmap.Config.ARGB_8888);
                            Utils.matToBitmap(gabor_img,tempBmp);
                            gaborBmp = tempBmp;
                            activeBmp = gaborBmp;
                            ivImage.setImageBitmap(activeBmp);
                            etSigma.setText("" + sigmavalue);
                            sbThreshold.setEnabled(true);
                            btNext.setEnabled(true);
                            etThreshold.setEnabled(true);
                            btThresholdMinus.setEnabled(true);
                            btThresholdPlus.setEnabled(true);
                        } else {
                            activeBmp = originalBmp;
                            ivImage.setImageBitmap(activeBmp);
                            etSigma.setText("" + sigmavalue);
                        }
                    }
                }
            });

            ImageButton btRecommended = (ImageButton) findViewById(R.id.btRecommended);
            btRecommended.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // "Protein" applies 28 for sigma, lambda and threshold; every other origin
                    // applies 3, 11 and 240. Both branches then run one Gabor pass and one
                    // threshold pass that honours the inverse flag.
                    if (analysisorigin.equals("Protein")) {
                        try {
                            // Moving the bars from code does not call their release handlers;
                            // these calls only line up the sliders.
                            sbSigma.setProgress(28);
                            sbLambda.setProgress(28);
                            sbThreshold.setProgress(28);

                            // Each write fires its watcher in order: a sigma pass with the current
                            // lambda, then a lambda pass with sigma 28, then a threshold step on
                            // that result. The sigma watcher also enables Next, which this handler
                            // does not touch itself. The watchers have already set the fields
                            // assigned just below.
                            etSigma.setText("28");
                            etLambda.setText("28");
                            etThreshold.setText("28");

                            sigmavalue = 28;
                            lambdavalue = 28;
                            thresholdvalue = 28;

                            sigma = 28;
                            lambda = 28;

                            // A final Gabor pass with both values set, so the preview does not
                            // depend on what the watchers produced.
                            Mat src = new Mat(originalBmp.getHeight(), originalBmp.getWidth(), CvType.CV_8UC1);
                            Utils.bitmapToMat(originalBmp, src);
                            Imgproc.cvtColor(src, src, Imgproc.COLOR_BGR2GRAY);

                            Mat gabor_img = new Mat();
                            Mat kernel = Imgproc.getGaborKernel(new Size(kernelSize, kernelSize), sigma, theta, lambda, gamma, psi, CvType.CV_32F);
                            Imgproc.filter2D(src, gabor_img, -1, kernel);
                            Bitmap tempBmp = Bitmap.createBitmap(gabor_img.cols(), gabor_img.rows(), Bitmap.Config.ARGB_8888);
                            Utils.matToBitmap(gabor_img, tempBmp);
                            gaborBmp = tempBmp;
                            activeBmp = gaborBmp;

                            // gaborBmp was just assigned from createBitmap, so the source here is
                            // always the new Gabor image.
                            if (gaborBmp == null) {
                                if (takenBmp == null) {
                                    takenBmp = originalBmp;
                                }
                            } else {
                                takenBmp = gaborBmp;
                            }

                            Mat src1 = new Mat(takenBmp.getHeight(), takenBmp.getWidth(), CvType.CV_8UC1, Scalar.all(4));
                            Bitmap tempBmp1 = takenBmp.copy(Bitmap.Config.ARGB_8888, true);
                            Utils.bitmapToMat(tempBmp1, src1);
                            Imgproc.cvtColor(src1, src1, Imgproc.COLOR_BGR2GRAY);
                            Mat dst = new Mat(takenBmp.getHeight(), takenBmp.getWidth(), CvType.CV_8UC1, Scalar.all(4));

                            // Unlike the threshold handlers, this step reads the inverse flag.
                            // With the default of 1, Gabor values above 28 turn black and the rest
                            // white; after one inverse press the mapping is reversed.
                            if (inverse == 1) {
                                Mat tempElement = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(
                                        2, 2));
                                Imgproc.dilate(src1, src1, tempElement);
                                Imgproc.threshold(src1, dst, thresholdvalue, 255, Imgproc.THRESH_BINARY_INV);
                                inverse = 1;
                            } else {
                                Mat tempElement = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(
                                        2, 2));
                                Imgproc.dilate(src1, src1, tempElement);
                                Imgproc.threshold(src1, dst, thresholdvalue, 255, Imgproc.THRESH_BINARY);
                                inverse = 0;
                            }

                            Bitmap dst_bmp = Bitmap.createBitmap(dst.cols(), dst.rows(), Bitmap.Config.ARGB_8888);
                            Utils.matToBitmap(dst, dst_bmp);
                            activeBmp = dst_bmp;
                            ivImage.setImageBitmap(activeBmp);
                            // Enables Inverse and the four threshold controls together. This lets
                            // the plus/minus pair work even if no lambda or sigma button was ever
                            // pressed.
                            btInverse.setEnabled(true);

                            etThreshold.setEnabled(true);
                            sbThreshold.setEnabled(true);
                            btThresholdMinus.setEnabled(true);
                            btThresholdPlus.setEnabled(true);
                        } catch (Throwable e){
                            // Any Throwable from this chain, including OpenCV errors, ends here;
                            // OK returns to HomeActivity with CLEAR_TOP.
                            AlertDialog.Builder alert = new AlertDialog.Builder(GaborActivity.this);
                            alert.setTitle("Error:");
                            alert.setMessage("We apologize for the inconvenience caused\n\n" + e.toString()).setCancelable(false).setPositiveButton("Ok",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            Intent i = new Intent(GaborActivity.this, HomeActivity.class);
                                            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            startActivity(i);
                                        }
                                    });
                            AlertDialog error = alert.create();
                            error.show();
                        }
                    } else {
                        try {
                            // The DNA values are 3, 11 and 240. With inverse 1 only Gabor values
                            // above 240 turn black; with inverse 0 only those turn white.
                            sbSigma.setProgress(3);
                            sbLambda.setProgress(11);
                            sbThreshold.setProgress(240);

                            // As in the protein branch, these writes fire their watchers in
                            // sequence before the explicit passes below repeat the work.
                            etSigma.setText("3");
                            etLambda.setText("11");
                            etThreshold.setText("240");

                            sigmavalue = 3;
                            lambdavalue = 11;
                            thresholdvalue = 240;

                            sigma = 3;
                            lambda = 11;

                            Mat src = new Mat(originalBmp.getHeight(), originalBmp.getWidth(), CvType.CV_8UC1);
                            Utils.bitmapToMat(originalBmp, src);
                            Imgproc.cvtColor(src, src, Imgproc.COLOR_BGR2GRAY);

                            Mat gabor_img = new Mat();
                            Mat kernel = Imgproc.getGaborKernel(new Size(kernelSize, kernelSize), sigma, theta, lambda, gamma, psi, CvType.CV_32F);
                            Imgproc.filter2D(src, gabor_img, -1, kernel);
                            Bitmap tempBmp = Bitmap.createBitmap(gabor_img.cols(), gabor_img.rows(), Bitmap.Config.ARGB_8888);
                            Utils.matToBitmap(gabor_img, tempBmp);
                            gaborBmp = tempBmp;
                            activeBmp = gaborBmp;

                            if (gaborBmp == null) {
                                if (takenBmp == null) {
                                    takenBmp = originalBmp;
                                }
                            } else {
                                takenBmp = gaborBmp;
                            }

                            Mat src1 = new Mat(takenBmp.getHeight(), takenBmp.getWidth(), CvType.CV_8UC1, Scalar.all(4));
                            Bitmap tempBmp1 = takenBmp.copy(Bitmap.Config.ARGB_8888, true);
                            Utils.bitmapToMat(tempBmp1, src1);
                            Imgproc.cvtColor(src1, src1, Imgproc.COLOR_BGR2GRAY);
                            Mat dst = new Mat(takenBmp.getHeight(), takenBmp.getWidth(), CvType.CV_8UC1, Scalar.all(4));

                            // Same inverse-aware threshold as the protein branch, here with 240 as
                            // the cutoff, after the same 2x2 dilation.
                            if (inverse == 1) {
                                Mat tempElement = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(
                                        2, 2));
                                Imgproc.dilate(src1, src1, tempElement);
                                Imgproc.threshold(src1, dst, thresholdvalue, 255, Imgproc.THRESH_BINARY_INV);
                                inverse = 1;
                            } else {
                                Mat tempElement = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(
                                        2, 2));
                                Imgproc.dilate(src1, src1, tempElement);
                                Imgproc.threshold(src1, dst, thresholdvalue, 255, Imgproc.THRESH_BINARY);
                                inverse = 0;
                            }

                            Bitmap dst_bmp = Bitmap.createBitmap(dst.cols(), dst.rows(), Bitmap.Config.ARGB_8888);
                            Utils.matToBitmap(dst, dst_bmp);
                            activeBmp = dst_bmp;
                            ivImage.setImageBitmap(activeBmp);
                            // Same enabling as the protein branch; Next was enabled by the sigma
                            // watcher fired above.
                            btInverse.setEnabled(true);

                            etThreshold.setEnabled(true);
                            sbThreshold.setEnabled(true);
                            btThresholdMinus.setEnabled(true);
                            btThresholdPlus.setEnabled(true);
                        } catch (Throwable e){
                            // Errors in the DNA defaults get the same dialog, and OK leads back to
                            // HomeActivity with CLEAR_TOP.
                            AlertDialog.Builder alert = new AlertDialog.Builder(GaborActivity.this);
                            alert.setTitle("Error:");
                            alert.setMessage("We apologize for the inconvenience caused\n\n" + e.toString()).setCancelable(false).setPositiveButton("Ok",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            Intent i = new Intent(GaborActivity.this, HomeActivity.class);
                                            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            startActivity(i);
                                        }
                                    });
                            AlertDialog error = alert.create();
                            error.show();
                        }
                    }
                }
            });
        } catch (IOException e) {
            // Reached when the stored "gaussianBmp" cannot be read. No control listener exists at
            // this point, and OK returns to HomeActivity with CLEAR_TOP.
            AlertDialog.Builder alert = new AlertDialog.Builder(GaborActivity.this);
            alert.setTitle("Error:");
            alert.setMessage("We apologize for the inconvenience caused\n\n" + e.toString()).setCancelable(false).setPositiveButton("Ok",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Intent i = new Intent(GaborActivity.this, HomeActivity.class);
                            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(i);
                        }
                    });
            AlertDialog error = alert.create();
            error.show();
        } catch (ClassNotFoundException e) {
            // A class-resolution failure while reading the stored bitmap gets the same dialog and
            // the same route back to HomeActivity.
            AlertDialog.Builder alert = new AlertDialog.Builder(GaborActivity.this);
            alert.setTitle("Error:");
            alert.setMessage("We apologize for the inconvenience caused\n\n" + e.toString()).setCancelable(false).setPositiveButton("Ok",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Intent i = new Intent(GaborActivity.this, HomeActivity.class);
                            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(i);
                        }
                    });
            AlertDialog error = alert.create();
            error.show();
        }
    }

    //compress the image passed in
    public byte[] compressImage(Bitmap bitmap){
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // PNG is lossless, so Android ignores the quality argument of 0 and keeps every pixel; the
        // returned array holds the whole encoded image.
        bitmap.compress(Bitmap.CompressFormat.PNG, 0, byteArrayOutputStream);
        return byteArrayOutputStream.toByteArray();
    }
}
