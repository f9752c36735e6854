package com.telrotia.GelApp.Markers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.view.MotionEvent;

import com.telrotia.GelApp.TouchImageView;

import java.util.ArrayList;

import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

/**
 * Full-screen editor of MarkerEditActivity's marker boxes. With both modes off, TouchImageView
 * zooms and pans. Edit mode draws a new box by dragging, erase mode removes the boxes touched or
 * dragged around. confirmation() writes the boxes and their colours back to MarkerEditActivity.
 */
public class MarkerTouchImageView extends TouchImageView {

    boolean editmode = false;
    boolean erasemode = false;

    // The boxes are copied into a local list, so drawing and erasing stay local until
    // confirmation() writes them back.
    ArrayList<ConnectedComponent> addedmarkerlist = new ArrayList<ConnectedComponent>();

    Bitmap bmap;
    Bitmap rectanglebmap;
    Mat drawmat;

    // Corners of the box being dragged, in bitmap pixels
    float rtop = 0;
    float rleft = 0;
    float rright = 0;
    float rbottom = 0;

    public MarkerTouchImageView(Context context, Bitmap originalBitmap) {
        super(context, originalBitmap);
        bmap = originalBitmap;
        drawmat = new Mat(bmap.getHeight(), bmap.getWidth(), CvType.CV_8UC1);
        for(int l = 0; l < MarkerEditActivity.markerlist.size(); l++){
            addedmarkerlist.add(MarkerEditActivity.markerlist.get(l));
        }
        drawRectangles();
    }

    // The modes are kept here and never passed to TouchImageView, whose own edit modes would draw
    // on FullScreenActivity's lists.
    @Override
    public void setEditMode(boolean x) {
        editmode = x;
    }

    @Override
    public void setEraseMode(boolean x) {
        erasemode = x;
    }

    /**
     * In edit or erase mode every event is handled here, so a drag draws a box instead of panning
     * and pinching does not zoom. Otherwise TouchImageView's listener gets the event.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent rawEvent) {
        if(!editmode && !erasemode){
            return super.dispatchTouchEvent(rawEvent);
        }

        // map the touch point into image coordinates
        Matrix inverse = new Matrix();
        getImageMatrix().invert(inverse);
        float[] events = {rawEvent.getX(), rawEvent.getY()};
        inverse.mapPoints(events);

        switch (rawEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Both corners start at the press, so a tap leaves an empty box rather than one
                // reaching back to the previous drag.
                rtop = events[1];
                rleft = events[0];
                rbottom = events[1];
                rright = events[0];

                if(erasemode){
                    // remove every box the touch point lies in
                    for(int l = addedmarkerlist.size()-1; l > -1; l--){
                        if(events[0] >= addedmarkerlist.get(l).left && events[0] <= addedmarkerlist.get(l).right
                                && events[1] >= addedmarkerlist.get(l).top && events[1] <= addedmarkerlist.get(l).bottom){
                            addedmarkerlist.remove(l);
                        }
                    }
                    drawRectangles();
                }
                break;

            case MotionEvent.ACTION_MOVE:
                // The current finger position becomes the opposite corner of the box.
                rbottom = events[1];
                rright = events[0];
                drawcurrentrectangle();
                break;

            case MotionEvent.ACTION_UP:
                // Orders the corners so rtop <= rbottom and rleft <= rright, whichever way the
                // finger was dragged.
                if(rtop>rbottom){
                    float temp = rtop;
                    rtop = rbottom;
                    rbottom = temp;
                }
                if(rleft>rright){
                    float temp = rleft;
                    rleft = rright;
                    rright = temp;
                }

                // A new box is kept only when it has an area and lies on the picture.
                if(editmode && rleft < rright && rtop < rbottom
                        && rleft >= 0 && rtop >= 0 && rright < bmap.getWidth() && rbottom < bmap.getHeight()){
                    ConnectedComponent rectangle = new ConnectedComponent();
                    rectangle.left = (int)rleft;
                    rectangle.right = (int)rright;
                    rectangle.top = (int)rtop;
                    rectangle.bottom = (int)rbottom;
                    addedmarkerlist.add(rectangle);
                }

                if(erasemode){
                    // remove every box lying inside the dragged area
                    for(int l = addedmarkerlist.size()-1; l > -1; l--){
                        if(addedmarkerlist.get(l).left >= rleft && addedmarkerlist.get(l).right <= rright
                                && addedmarkerlist.get(l).top >= rtop && addedmarkerlist.get(l).bottom <= rbottom){
                            addedmarkerlist.remove(l);
                        }
                    }
                }
                drawRectangles();
                break;
        }
        return true;
    }

    /**
     * Draws the box being dragged on a fresh copy of rectanglebmap, so the preview from the
     * previous move does not pile up: yellow while drawing, black while erasing.
     */
    private void drawcurrentrectangle(){
        Utils.bitmapToMat(rectanglebmap, drawmat);
        Scalar color = editmode ? new Scalar(255, 255, 0) : new Scalar(0, 0, 0);
        Imgproc.rectangle(drawmat, new Point(rleft, rtop), new Point(rright, rbottom), color, 2);
        Bitmap bmp = Bitmap.createBitmap(drawmat.cols(), drawmat.rows(), Bitmap.Config.RGB_565);
        Utils.matToBitmap(drawmat, bmp);
        setImageBitmap(bmp);
    }

    /**
     * Redraws from bmap every box in addedmarkerlist in yellow, 2 px thick, and keeps the frame in
     * rectanglebmap as the base for drawcurrentrectangle.
     */
    private void drawRectangles(){
        Utils.bitmapToMat(bmap, drawmat);
        for(int l = 0; l < addedmarkerlist.size(); l++){
            Imgproc.rectangle(drawmat, new Point(addedmarkerlist.get(l).left, addedmarkerlist.get(l).top),
                    new Point(addedmarkerlist.get(l).right, addedmarkerlist.get(l).bottom), new Scalar(255, 255, 0), 2);
        }
        // RGB_565 drops the alpha channel, which the three-value colours leave at 0.
        rectanglebmap = Bitmap.createBitmap(drawmat.cols(), drawmat.rows(), Bitmap.Config.RGB_565);
        Utils.matToBitmap(drawmat, rectanglebmap);
        setImageBitmap(rectanglebmap);
    }

    /**
     * Writes the boxes back to MarkerEditActivity.markerlist and fills MarkerEditActivity.colorlist
     * in the same order with each box's {red, green, blue}, read from the picture at the box's
     * centre as CompareActivity reads the bands it matches against these colours.
     */
    @Override
    public void confirmation(){
        MarkerEditActivity.markerlist.clear();
        MarkerEditActivity.colorlist.clear();
        for(int l = 0; l < addedmarkerlist.size(); l++){
            ConnectedComponent marker = addedmarkerlist.get(l);
            MarkerEditActivity.markerlist.add(marker);
            int pixelColor = bmap.getPixel((marker.left + marker.right)/2, (marker.top + marker.bottom)/2);
            MarkerEditActivity.colorlist.add(new int[]{Color.red(pixelColor), Color.green(pixelColor), Color.blue(pixelColor)});
        }
    }
}
