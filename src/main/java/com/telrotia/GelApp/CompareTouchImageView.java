package com.telrotia.GelApp;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Matrix;

import java.util.ArrayList;

import com.telrotia.GelApp.Markers.ConnectedComponent;

import org.opencv.android.Utils;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

/**
 * Full-screen view of CompareFullScreenActivity's marker boxes, each labelled with its entry in
 * markervalues. Zooming and panning come from TouchImageView, whose edit modes stay off here. A
 * tap inside a box opens CompareEditDialog for it.
 */
public class CompareTouchImageView extends TouchImageView {

    public CompareTouchImageView(Context context, Bitmap originalBitmap) {
        super(context, originalBitmap);
        drawRectangles();
    }

    /**
     * Redraws from the plain picture (bmap) every marker box in red, 2 px thick, with its value in
     * black from the box's centre, in the font CompareActivity labels with.
     */
    private void drawRectangles(){
        ArrayList<ConnectedComponent> markerlist = CompareFullScreenActivity.markerlist;
        Utils.bitmapToMat(bmap, drawmat);
        for(int l = 0; l < markerlist.size(); l++){
            Imgproc.rectangle(drawmat, new Point(markerlist.get(l).left, markerlist.get(l).top),
                    new Point(markerlist.get(l).right, markerlist.get(l).bottom), new Scalar(255, 0, 0), 2);
            int centerx = (markerlist.get(l).left + markerlist.get(l).right)/2;
            int centery = (markerlist.get(l).top + markerlist.get(l).bottom)/2;
            // markervalues is read at every redraw, so a label follows an edit.
            Imgproc.putText(drawmat, " " + CompareFullScreenActivity.markervalues.get(l), new Point(centerx, centery), Imgproc.FONT_HERSHEY_COMPLEX, 1, new Scalar(0, 0, 0), 2);
        }
        // RGB_565 drops the alpha channel, which the three-value colours leave at 0.
        Bitmap bmp = Bitmap.createBitmap(drawmat.cols(), drawmat.rows(), Bitmap.Config.RGB_565);
        Utils.matToBitmap(drawmat, bmp);
        setImageBitmap(bmp);
    }

    /**
     * TouchImageView calls this on a release within CLICK px of the press. The press point is
     * mapped through the inverse image matrix into bitmap pixels, and the first box holding it gets
     * CompareEditDialog. The labels are redrawn when the dialog closes, whether the value was
     * changed or not.
     */
    @Override
    public boolean performClick() {
        boolean handled = super.performClick();
        Matrix inverse = new Matrix();
        getImageMatrix().invert(inverse);
        float[] events = {start.x, start.y};
        inverse.mapPoints(events);

        ArrayList<ConnectedComponent> markerlist = CompareFullScreenActivity.markerlist;
        for(int l = 0; l < markerlist.size(); l++){
            if(events[0] >= markerlist.get(l).left && events[0] <= markerlist.get(l).right
                    && events[1] >= markerlist.get(l).top && events[1] <= markerlist.get(l).bottom){
                CompareEditDialog editdialog = new CompareEditDialog(context, l);
                editdialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        drawRectangles();
                    }
                });
                editdialog.show();
                break;
            }
        }
        return handled;
    }
}
