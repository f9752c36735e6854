package com.telrotia.GelApp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.telrotia.GelApp.Markers.ConnectedComponent;

import java.util.ArrayList;

import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

/**
 * Full-screen view of the protein results: the boxes of CalculateFullScreenActivity's lists with
 * their values written beside them. Zooming and panning come from TouchImageView, whose edit
 * modes stay off here. The drawing settings are static, so CalculateFullScreenActivity's menu sets
 * them and later instances keep them.
 */
public class CalculateTouchImageView extends TouchImageView {

    // While on, a tap writes the value at that point
    public static boolean editmode = false;

    // The picture with the boxes and values but without the points, so "Clear" can go back to it
    public static Bitmap valuesbmp;
    // The picture as last drawn. Points are added here
    public static Mat drawmat;

    // Colours are given in R, G, B order, matching the RGBA mat from bitmapToMat
    public static Scalar textcolor = new Scalar(0, 255, 0);
    public static Scalar fragmentcolor = new Scalar(255, 0, 0);
    public static Scalar markercolor = new Scalar(255, 255, 0);
    public static double selectedFontScale = 1.0;

    public CalculateTouchImageView(Context context, Bitmap originalBitmap) {
        super(context, originalBitmap);
        // The activity's own flag starts off on every launch, so this one is put in step with it.
        editmode = false;
        // bmap is the picture the parent constructor was given; every redraw starts from it.
        drawmat = new Mat(bmap.getHeight(), bmap.getWidth(), CvType.CV_8UC1);
        drawRectangles();
    }

    protected ArrayList<ConnectedComponent> getComponentlist(){
        return CalculateFullScreenActivity.componentlist;
    }

    protected ArrayList<ConnectedComponent> getMarkerlist(){
        return CalculateFullScreenActivity.markerlist;
    }

    protected ArrayList getComponentvalues(){
        return CalculateFullScreenActivity.componentvalues;
    }

    protected ArrayList getMarkervalues(){
        return CalculateActivity.markervalues;
    }

    protected double getEdw(){
        return CalculateActivity.edw;
    }

    protected double getTopmarkercenter(){
        return CalculateActivity.topmarkercenter;
    }

    /**
     * Redraws from the plain picture the fragment boxes in fragmentcolor and the marker boxes in
     * markercolor, 2 px thick, and keeps that frame in rectanglebmap. The values are then written
     * again over it, because the menu's colour items call only this method.
     */
    public void drawRectangles(){
        Utils.bitmapToMat(bmap, drawmat);
        ArrayList<ConnectedComponent> fragments = getComponentlist();
        for(int l = 0; l < fragments.size(); l++){
            Imgproc.rectangle(drawmat, new Point(fragments.get(l).left, fragments.get(l).top),
                    new Point(fragments.get(l).right, fragments.get(l).bottom), fragmentcolor, 2);
        }
        // Markers are drawn after the fragments, so their outlines lie on top where they overlap.
        ArrayList<ConnectedComponent> markers = getMarkerlist();
        for(int l = 0; l < markers.size(); l++){
            Imgproc.rectangle(drawmat, new Point(markers.get(l).left, markers.get(l).top),
                    new Point(markers.get(l).right, markers.get(l).bottom), markercolor, 2);
        }
        // RGB_565 drops the alpha channel, which the three-value colours leave at 0.
        rectanglebmap = Bitmap.createBitmap(drawmat.cols(), drawmat.rows(), Bitmap.Config.RGB_565);
        Utils.matToBitmap(drawmat, rectanglebmap);
        drawText();
    }

    /**
     * Writes the values over the frame of boxes in rectanglebmap, in textcolor and
     * selectedFontScale: each fragment's calculated value, rounded, from its centre, and each
     * marker's value from the middle of its right edge. The result becomes valuesbmp and drawmat,
     * so any points written before are gone.
     */
    public void drawText(){
        Utils.bitmapToMat(rectanglebmap, drawmat);
        ArrayList<ConnectedComponent> fragments = getComponentlist();
        ArrayList fragmentvalues = getComponentvalues();
        for(int l = 0; l < fragments.size(); l++){
            int centerx = (fragments.get(l).left + fragments.get(l).right)/2;
            int centery = (fragments.get(l).top + fragments.get(l).bottom)/2;
            // The values are the Floats ScatterGraph stored, in componentlist order.
            double value = ((Number) fragmentvalues.get(l)).doubleValue();
            Imgproc.putText(drawmat, " " + Math.round(value), new Point(centerx, centery), Imgproc.FONT_HERSHEY_COMPLEX, selectedFontScale, textcolor, 2);
        }
        ArrayList<ConnectedComponent> markers = getMarkerlist();
        ArrayList markervalues = getMarkervalues();
        for(int l = 0; l < markers.size(); l++){
            int centery = (markers.get(l).top + markers.get(l).bottom)/2;
            Imgproc.putText(drawmat, " " + markervalues.get(l), new Point(markers.get(l).right, centery), Imgproc.FONT_HERSHEY_COMPLEX, selectedFontScale, textcolor, 2);
        }
        valuesbmp = Bitmap.createBitmap(drawmat.cols(), drawmat.rows(), Bitmap.Config.RGB_565);
        Utils.matToBitmap(drawmat, valuesbmp);
        setImageBitmap(valuesbmp);
    }

    /**
     * The picture to export: the boxes and values without the points.
     */
    public static Bitmap exportFinalImage(){
        return valuesbmp;
    }

    /**
     * TouchImageView calls this on a release within CLICK px of the press. In edit mode the press
     * point is mapped through the inverse image matrix into bitmap pixels, and the value at that
     * height is written there as a dot and its number. A tap off the picture does nothing.
     */
    @Override
    public boolean performClick() {
        boolean handled = super.performClick();
        if(editmode){
            Matrix inverse = new Matrix();
            getImageMatrix().invert(inverse);
            float[] events = {start.x, start.y};
            inverse.mapPoints(events);

            if(events[0] >= 0 && events[0] < drawmat.cols() && events[1] >= 0 && events[1] < drawmat.rows()){
                // The distance is measured like the fragments' in the calculation: edw plus the
                // offset from the top marker's centre.
                double value = ScatterGraph.instantCalculate(getEdw() + events[1] - getTopmarkercenter());
                Point point = new Point(events[0], events[1]);
                Imgproc.circle(drawmat, point, 3, textcolor, Imgproc.FILLED);
                Imgproc.putText(drawmat, " " + Math.round(value), point, Imgproc.FONT_HERSHEY_COMPLEX, selectedFontScale, textcolor, 2);
                Bitmap bmp = Bitmap.createBitmap(drawmat.cols(), drawmat.rows(), Bitmap.Config.RGB_565);
                Utils.matToBitmap(drawmat, bmp);
                setImageBitmap(bmp);
            }
        }
        return handled;
    }
}
