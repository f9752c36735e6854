/*
 * Shows a stored bitmap full screen in a zoomable CalculateTouchImageView and lets the user change
 * how its band-size annotations are drawn, pick values at points, clear those points and export
 * the result. onCreate may first show an instruction dialog, depending on a saved preference. It
 * then copies the component, marker and value lists from the launching intent into static fields,
 * reads the "colorBmp" bitmap from internal storage and makes the touch view the content view.
 * Each menu action sets a static field on CalculateTouchImageView (edit mode, text, fragment or
 * marker colour, font scale, drawing matrix) and then asks the live view to redraw. When the
 * bitmap cannot be read, a dialog that cannot be cancelled sends the user back to HomeActivity
 * with the activities above it cleared.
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
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.telrotia.GelApp.Markers.ConnectedComponent;

import java.io.IOException;
import java.util.ArrayList;

import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;

public class CalculateFullScreenActivity extends Activity {

    /**
     * Set only when the bitmap loads in onCreate; every menu branch except the mode toggle and
     * export calls it, so those branches need a successful load.
     */
    public CalculateTouchImageView imgView;
    /**
     * The bitmap read from internal storage under the name "colorBmp" and handed to the touch
     * view.
     */
    public Bitmap originalBmp;
    /**
     * Local copy of the point-values mode; the toggle in onOptionsItemSelected keeps it equal to
     * CalculateTouchImageView.editmode.
     */
    boolean editmode = false;

    /**
     * Static, so these lists outlive a single activity instance: when an intent lacks the matching
     * extra, the contents left by an earlier instance stay in place.
     */
    public static ArrayList<ConnectedComponent> componentlist = new ArrayList<ConnectedComponent>();
    public static ArrayList<ConnectedComponent> markerlist = new ArrayList<ConnectedComponent>();
    /**
     * Raw list; its element type is whatever the sender put into the "componentvalues" extra.
     */
    public static ArrayList componentvalues = new ArrayList();
    /**
     * The options menu passed in by the framework, kept from onCreateOptionsMenu.
     */
    public Menu menu;


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This layout is only shown until setContentView(imgView) below replaces it, and it stays
        // on screen if the bitmap fails to load.
        setContentView(R.layout.calculatefullscreenactivity);

        final Dialog instructiondialog = new Dialog(this);
        instructiondialog.setContentView(R.layout.instructiondialog);
        instructiondialog.setTitle("Attention");
        instructiondialog.setCancelable(true);
        final TextView instructionsText = (TextView) instructiondialog.findViewById(R.id.tvInstructions);
        final ImageView instructionsImage = (ImageView) instructiondialog.findViewById(R.id.ivInstructions);
        final CheckBox donotshowbox = (CheckBox) instructiondialog.findViewById(R.id.donotshow);
        final Button okButton = (Button) instructiondialog.findViewById(R.id.btOk);

        // A missing key reads as "nothing" and is treated as "Show", so the dialog appears until
        // the user saves "DoNotShow"; any other stored value also skips it.
        final SharedPreferences donotshowinstructions = getSharedPreferences("instructions", Context.MODE_PRIVATE);
        String show = donotshowinstructions.getString("calculateinstructions", "nothing");
        if (show.equals("nothing")) {
            show = "Show";
        }

        if (show.equals("Show")) {
            instructionsText.setText("To get additional values at a specific point, please click on 'Values at point' (These points are not saved).   You can stop this anytime, by clicking the 'Stop' button.\n\n" +
                    "Click the 'Clear values' to remove any unwanted points.\n\n" +
                    "To export the picture (with band sizes), please click on 'Export calculations'. These images are saved at 'Pictures/saved_images'. Alternatively, you may do a screenshot (this would also capture the specific point values).");
            // The cast assumes the drawable resource decodes to a BitmapDrawable.
            instructionsImage.setImageBitmap(((BitmapDrawable) getResources().getDrawable(R.drawable.calculation_instruction)).getBitmap());
            instructiondialog.show();

            //OK button//
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        if (donotshowbox.isChecked()) {
                            SharedPreferences.Editor editor = donotshowinstructions.edit();
                            editor.putString("calculateinstructions", "DoNotShow");
                            editor.commit();
                        } else {
                            SharedPreferences.Editor editor = donotshowinstructions.edit();
                            editor.putString("calculateinstructions", "Show");
                            editor.commit();
                        }
                        instructiondialog.dismiss();
                    } catch (Exception e) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(CalculateFullScreenActivity.this);

                        builder.setTitle("Error:");
                        builder.setMessage("We apologize for the inconvenience caused\n\n" + e.toString())
                                .setCancelable(false)
                                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        Intent intent = new Intent(CalculateFullScreenActivity.this, HomeActivity.class);
                                        // clear the activities above home
                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        startActivity(intent);
                                    }
                                });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                }
            });
        }

        // Each extra, when present, replaces the whole static list with the deserialized one
        // through an unchecked cast.
        if (getIntent().hasExtra("componentlist")) {
            componentlist = (ArrayList) getIntent().getSerializableExtra("componentlist");
        }

        if (getIntent().hasExtra("markerlist")) {
            markerlist = (ArrayList) getIntent().getSerializableExtra("markerlist");
        }

        if (getIntent().hasExtra("componentvalues")) {
            componentvalues = (ArrayList) getIntent().getSerializableExtra("componentvalues");
        }

        // readBitmap can throw IOException or ClassNotFoundException; both catch blocks below do
        // the same thing.
        try {
            originalBmp = InternalStorage.readBitmap(this, "colorBmp");
            imgView = new CalculateTouchImageView(this, originalBmp);
            // Lets the user zoom in up to eight times the fitted size.
            imgView.setMaxZoom(8f);
            setContentView(imgView);
        } catch (IOException e) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle("Error:");
            builder.setMessage("We apologize for the inconvenience caused\n\n" + e.toString())
                    .setCancelable(false)
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Intent intent = new Intent(CalculateFullScreenActivity.this, HomeActivity.class);
                            // clear the activities above home
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        } catch (ClassNotFoundException e) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle("Error:");
            builder.setMessage("We apologize for the inconvenience caused\n\n" + e.toString())
                    .setCancelable(false)
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Intent intent = new Intent(CalculateFullScreenActivity.this, HomeActivity.class);
                            // clear the activities above home
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.menu = menu;
        getMenuInflater().inflate(R.menu.calculatemenu, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem clickedItem) {
        super.onOptionsItemSelected(clickedItem);
        switch (clickedItem.getItemId()) {
            // Toggles point-values mode: the activity flag, the view's static flag and the item
            // title change together, between "Stop" and "Values \nat point".
            case R.id.btInstant:
                if (!editmode) {
                    editmode = true;
                    clickedItem.setTitle("Stop");
                    CalculateTouchImageView.editmode = true;
                } else {
                    editmode = false;
                    clickedItem.setTitle("Values \nat point");
                    CalculateTouchImageView.editmode = false;
                }
                break;
            case R.id.btClear:
                // Clearing puts valuesbmp back on screen and rebuilds drawmat from it, which drops
                // any point values drawn since valuesbmp was made.
                imgView.setImageBitmap(CalculateTouchImageView.valuesbmp);
                CalculateTouchImageView.drawmat = new Mat(CalculateTouchImageView.valuesbmp.getHeight(), CalculateTouchImageView.valuesbmp.getWidth(), CvType.CV_8UC1);
                // Utils.bitmapToMat fills drawmat with the pixels of valuesbmp, so later drawing
                // on drawmat starts from that clean image.
                Utils.bitmapToMat(CalculateTouchImageView.valuesbmp, CalculateTouchImageView.drawmat);
                break;
            case R.id.btExport:
                // exportFinalImage is static, so it takes the image from CalculateTouchImageView's
                // shared state rather than from imgView; ExportSaveDialog receives the result.
                Bitmap exportedimage = CalculateTouchImageView.exportFinalImage();

                ExportSaveDialog exportdialog = new ExportSaveDialog(this, exportedimage);
                exportdialog.show();
                break;
            // Text colour choices: each Scalar is given in red, green, blue order (for example
            // 255, 255, 0 for yellow), and only the labels are redrawn.
            case R.id.btRed:
                CalculateTouchImageView.textcolor = new Scalar(255, 0, 0);
                imgView.drawText();
                break;
            case R.id.btWhite:
                CalculateTouchImageView.textcolor = new Scalar(255, 255, 255);
                imgView.drawText();
                break;
            case R.id.btYellow:
                CalculateTouchImageView.textcolor = new Scalar(255, 255, 0);
                imgView.drawText();
                break;
            case R.id.btBlue:
                CalculateTouchImageView.textcolor = new Scalar(0, 0, 255);
                imgView.drawText();
                break;
            case R.id.btGreen:
                CalculateTouchImageView.textcolor = new Scalar(0, 255, 0);
                imgView.drawText();
                break;
            case R.id.btBlack:
                CalculateTouchImageView.textcolor = new Scalar(0, 0, 0);
                imgView.drawText();
                break;
            // Font scale choices: the value is a multiplier, for example 0.30 makes labels three
            // tenths of the normal size and 1.50 one and a half times it. Rectangles are redrawn
            // first and text second, so the labels end up on top.
            case R.id.btSizebig:
                CalculateTouchImageView.selectedFontScale = 1.10;
                imgView.drawRectangles();
                imgView.drawText();
                break;
            case R.id.btSizenormal:
                CalculateTouchImageView.selectedFontScale = 1.0;
                imgView.drawRectangles();
                imgView.drawText();
                break;
            case R.id.btSizesmall:
                CalculateTouchImageView.selectedFontScale = 0.5;
                imgView.drawRectangles();
                imgView.drawText();
                break;
            case R.id.btSizevbigger:
                CalculateTouchImageView.selectedFontScale = 1.25;
                imgView.drawRectangles();
                imgView.drawText();
                break;
            case R.id.btSizexbigger:
                CalculateTouchImageView.selectedFontScale = 1.50;
                imgView.drawRectangles();
                imgView.drawText();
                break;
            case R.id.btSizevsmall:
                CalculateTouchImageView.selectedFontScale = 0.40;
                imgView.drawRectangles();
                imgView.drawText();
                break;
            case R.id.btSizexsmall:
                CalculateTouchImageView.selectedFontScale = 0.30;
                imgView.drawRectangles();
                imgView.drawText();
                break;
            // Fragment colour choices set fragmentcolor with the same red, green, blue Scalars and
            // redraw only the rectangles.
            case R.id.btRedFragment:
                CalculateTouchImageView.fragmentcolor = new Scalar(255, 0, 0);
                imgView.drawRectangles();
                break;
            case R.id.btWhiteFragment:
                CalculateTouchImageView.fragmentcolor = new Scalar(255, 255, 255);
                imgView.drawRectangles();
                break;
            case R.id.btYellowFragment:
                CalculateTouchImageView.fragmentcolor = new Scalar(255, 255, 0);
                imgView.drawRectangles();
                break;
            case R.id.btBlueFragment:
                CalculateTouchImageView.fragmentcolor = new Scalar(0, 0, 255);
                imgView.drawRectangles();
                break;
            case R.id.btGreenFragment:
                CalculateTouchImageView.fragmentcolor = new Scalar(0, 255, 0);
                imgView.drawRectangles();
                break;
            case R.id.btBlackFragment:
                CalculateTouchImageView.fragmentcolor = new Scalar(0, 0, 0);
                imgView.drawRectangles();
                break;
            // Marker colour choices work the same way through markercolor and a rectangle redraw.
            case R.id.btRedMarker:
                CalculateTouchImageView.markercolor = new Scalar(255, 0, 0);
                imgView.drawRectangles();
                break;
            case R.id.btWhiteMarker:
                CalculateTouchImageView.markercolor = new Scalar(255, 255, 255);
                imgView.drawRectangles();
                break;
            case R.id.btYellowMarker:
                CalculateTouchImageView.markercolor = new Scalar(255, 255, 0);
                imgView.drawRectangles();
                break;
            case R.id.btBlueMarker:
                CalculateTouchImageView.markercolor = new Scalar(0, 0, 255);
                imgView.drawRectangles();
                break;
            case R.id.btGreenMarker:
                CalculateTouchImageView.markercolor = new Scalar(0, 255, 0);
                imgView.drawRectangles();
                break;
            case R.id.btBlackMarker:
                CalculateTouchImageView.markercolor = new Scalar(0, 0, 0);
                imgView.drawRectangles();
                break;

        }
        return true;

    }
}
