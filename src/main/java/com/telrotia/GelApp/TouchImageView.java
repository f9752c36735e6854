/*
 * A pan-and-zoom image view on which the user draws and erases axis-aligned boxes over a bitmap,
 * rendering them with OpenCV. Every constructor stores the bitmaps in static fields and ends in
 * sharedConstructing, which copies the boxes held in FullScreenActivity's static lists, draws them
 * and installs the touch listener. On touch down the point is mapped into bitmap pixels through
 * the inverse image matrix. Each move extends the box and shows it through drawcurrentrectangle,
 * and release either commits it to rectanglelist or addedmarkerlist (and to templist for undoTemp)
 * or erases boxes. drawRectangles re-renders every committed box on bmap, and confirmation writes
 * the lists and the last rendered frame back to FullScreenActivity.
 */
package com.telrotia.GelApp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

import com.telrotia.GelApp.Markers.ConnectedComponent;

import java.util.ArrayList;

import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

public class TouchImageView extends ImageView {

    /**
     * The single transform behind the picture; onTouch hands it to setImageMatrix after every
     * event, so getImageMatrix in later events returns it and its inverse maps touches into bitmap
     * pixels.
     */
    Matrix matrix;

    // Touch states
    static final int NONE = 0; //default, no dragging or zooming
    static final int DRAG = 1; //dragging first pixel
    static final int ZOOM = 2; //zooming first pixel
    /**
     * Used as a pixel threshold rather than a touch state: a release that moved fewer than 3
     * pixels on both axes from the down point counts as a click.
     */
    static final int CLICK = 3; //max movement in pixels still counted as a click
    /**
     * DRAG is set on every touch down and ZOOM by onScaleBegin. Any release resets it to NONE, and
     * so does every move while a drawing mode is on, which keeps the picture from panning under
     * the finger while a box is drawn.
     */
    int mode = NONE;
    /**
     * The three mode flags are independent. On release the edit branch runs first, then marker,
     * then erase, and a rejected box in edit or marker mode returns before the later branches run.
     */
    boolean editmode = false;
    boolean erasemode = false;
    boolean markermode = false;

    // Remember some things for zooming
    PointF last = new PointF();
    /**
     * Down position in view coordinates, kept for the click test on release; last instead advances
     * with each pan step.
     */
    PointF start = new PointF();
    /**
     * Bounds for saveScale in onScale; setMaxZoom replaces the upper one.
     */
    float minScale = 1f;
    float maxScale = 8f;
    /**
     * Scratch buffer for matrix.getValues in fixTrans; onTouch declares a local Matrix of the same
     * name that hides it there.
     */
    float[] m;

    /**
     * viewWidth and viewHeight come from the latest onMeasure and are the sizes fixTrans and
     * onScale clamp against.
     */
    int viewWidth, viewHeight, oldMeasuredWidth, oldMeasuredHeight;
    /**
     * Zoom relative to the fitted picture; onMeasure refits the picture to the view only while
     * this is exactly 1.
     */
    float saveScale = 1f;
    /**
     * On-screen size of the picture at fit scale, set by onMeasure; multiplied by saveScale it
     * gives the current content size used for clamping.
     */
    protected float origWidth, origHeight;
    /**
     * Intrinsic size of the current drawable, read on each release; a new box must lie strictly
     * inside 0..imagewidth by 0..imageheight.
     */
    float imagewidth, imageheight;
    /**
     * Static, so all instances share them and each constructor overwrites them; the last view
     * built decides which picture the others draw on.
     */
    public static Bitmap originalBmp;
    public static Bitmap activeBmp;

    Canvas canvas = null;


    Context context;
    /**
     * After construction componentlist and markerlist point at FullScreenActivity's lists.
     * rectanglelist and addedmarkerlist hold this view's working boxes, and templist holds the
     * boxes added here, in order, for undoTemp.
     */
    ArrayList<ConnectedComponent> componentlist =  new ArrayList<ConnectedComponent>();
    ArrayList<ConnectedComponent> markerlist =  new ArrayList<ConnectedComponent>();
    ArrayList<ConnectedComponent> templist =  new ArrayList<ConnectedComponent>();
    ArrayList<ConnectedComponent> rectanglelist =  new ArrayList<ConnectedComponent>();
    ArrayList<ConnectedComponent> addedmarkerlist =  new ArrayList<ConnectedComponent>();

    /**
     * Base picture for the live preview: the last frame drawRectangles produced, so committed
     * boxes stay visible under the box being dragged.
     */
    Bitmap rectanglebmap;
    Bitmap bmap;
    /**
     * Working OpenCV image that every render writes into; confirmation exports whatever frame it
     * holds.
     */
    Mat drawmat;

    /**
     * Corners of the box being dragged, in bitmap pixels. Release swaps them so that rtop is at
     * most rbottom and rleft is at most rright.
     */
    float rtop = 0;
    float rleft = 0;
    float rright = 0;
    float rbottom = 0;

    /**
     * Unswapped copies of the same corners, used only by the preview, so the outline follows the
     * finger when dragging up or to the left.
     */
    float dtop = 0;
    float dleft = 0;
    float dright = 0;
    float dbottom = 0;

    float imagetop = 0;
    float imagebottom = 0;
    float imageleft = 0;
    float imageright = 0;

    GestureDetector gestureDetector;
    ScaleGestureDetector mScaleDetector;

    /**
     * Both bitmaps go into the shared static fields before sharedConstructing, which needs
     * originalBmp to be non-null.
     */
    public TouchImageView(Context context, Bitmap originalBitmap, Bitmap activeBitmap) {
        super(context);
        originalBmp = originalBitmap;
        activeBmp = activeBitmap;
        sharedConstructing(context);
    }

    public TouchImageView(Context context, AttributeSet attrs, Bitmap originalBitmap, Bitmap activeBitmap) {
        super(context, attrs);
        originalBmp = originalBitmap;
        activeBmp = activeBitmap;
        sharedConstructing(context);
    }

    /**
     * Leaves activeBmp as it was.
     */
    public TouchImageView(Context context, Bitmap originalBitmap) {
        super(context);
        originalBmp = originalBitmap;
        sharedConstructing(context);
    }


    /**
     * Sets neither bitmap, so sharedConstructing works on whatever originalBmp an earlier
     * construction stored; it must already be non-null.
     */
    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        sharedConstructing(context);
    }

    /**
     * Affects only later pinches; a saveScale already above the new maximum is not reduced until
     * the next scale event.
     */
    public void setMaxZoom(float x) {
        maxScale = x;
    }


    public void setEditMode(boolean x) {
        editmode = x;
    }

    public void setEraseMode(boolean x) {
        erasemode = x;
    }
    public void setMarkersmode(boolean x) {
        markermode = x;
    }

    /**
     * Removes the most recent entry of templist and every box in either list whose four edges
     * equal it. Matching is by value, so a loaded box with identical edges goes too: if the last
     * added box is (10,20,30,40) and rectanglelist also holds a loaded (10,20,30,40), both are
     * removed. With templist empty nothing changes.
     */
    public void undoTemp(){

        if(templist.size()>0){


            int tl = templist.get(templist.size()-1).left;
            int tr = templist.get(templist.size()-1).right;
            int tt = templist.get(templist.size()-1).top;
            int tb = templist.get(templist.size()-1).bottom;

            //remove from rectanglelist
            for(int l = rectanglelist.size()-1; l > -1; l--){
                if((rectanglelist.get(l).left == tl&&
                    rectanglelist.get(l).right == tr&&
                    rectanglelist.get(l).top == tt&&
                    rectanglelist.get(l).bottom == tb
                )){
                    rectanglelist.remove(l);
                }
            }

            //remove from markerlist
            for(int l = addedmarkerlist.size()-1; l > -1; l--){
                if((addedmarkerlist.get(l).left == tl&&
                        addedmarkerlist.get(l).right == tr&&
                        addedmarkerlist.get(l).top == tt&&
                        addedmarkerlist.get(l).bottom == tb
                )){
                    addedmarkerlist.remove(l);
                }
            }
            templist.remove(templist.size()-1);
            // Re-renders from bmap so the removed boxes disappear from the picture.
            drawRectangles();
        }
    }

    private void sharedConstructing(Context context) {
        super.setClickable(true);
        this.context = context;
        setBackgroundColor(Color.rgb(198, 198, 198));


        // Boxes are always drawn onto this base, so committed boxes never pile up across renders.
        bmap = originalBmp;
        drawmat = new Mat(bmap.getHeight(), bmap.getWidth(), CvType.CV_8UC1);
        // The preview's base until drawRectangles draws the first frame of boxes.
        rectanglebmap = bmap;

        // rectanglelist gets the same component objects but is its own list, so additions and
        // removals here reach the activity only through confirmation.
        componentlist = FullScreenActivity.componentlist;
        if(componentlist.size()!=0){
            for(int l = 0; l<componentlist.size(); l++){
                rectanglelist.add(componentlist.get(l));
            }
        }
        // Shows the bare picture first; drawRectangles then replaces it when there are boxes to
        // draw.
        this.setImageBitmap(bmap);
        if(rectanglelist.size()>0){
            drawRectangles();
        }

        // The second drawRectangles call renders both lists, so markers appear together with the
        // loaded components.
        markerlist = FullScreenActivity.markerlist;
        if(markerlist.size()!=0){
            for(int l = 0; l<markerlist.size(); l++){
                addedmarkerlist.add(markerlist.get(l));
            }
        }
        if(addedmarkerlist.size()> 0){
            drawRectangles();
        }



        // Fed every raw event before the switch, so pinches are seen in all modes; onScale itself
        // ignores them in edit and marker mode.
        mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());

        matrix = new Matrix();
        m = new float[9];
        setImageMatrix(matrix);
        // MATRIX scale type makes the view draw through the matrix alone, which the fit, pan and
        // zoom code relies on.
        setScaleType(ScaleType.MATRIX);

        setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent rawEvent) {
                mScaleDetector.onTouchEvent(rawEvent);
                PointF curr = new PointF(rawEvent.getX(), rawEvent.getY());
                // A fresh box for every event; it is only filled and stored on a release whose box
                // passes the bounds check.
                ConnectedComponent rectangle = new ConnectedComponent();
                switch (rawEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        //save current touched point for drag function
                        last.set(curr);
                        //save a start position of cursor
                        start.set(last);
                        mode = DRAG;
                        Log.d("tag1", "actual location: " + rawEvent.getX() + " , " + rawEvent.getY());
                        Log.d("tag1", "addedmarkerlist: " + addedmarkerlist.size());
                        Matrix m = new Matrix();
                        getImageMatrix().invert(m);
                        float[] e = {rawEvent.getX(), rawEvent.getY()};
                        Log.d("tag1", "inverse location: " + e[0] + " , " +  e[1]);


                        // Touch coordinates are mapped through the inverse image matrix into
                        // bitmap pixels, the same space the boxes are stored and drawn in. Both
                        // corners start here, so a tap does not reach back to the previous drag.
                        if(editmode||markermode||erasemode){
                            // map the touch point into image coordinates
                            Matrix inverse = new Matrix();
                            getImageMatrix().invert(inverse);
                            float[] events = {rawEvent.getX(), rawEvent.getY()};
                            inverse.mapPoints(events);

                            rtop = events[1];
                            rleft = events[0];
                            rbottom = events[1];
                            rright = events[0];

                            dtop = events[1];
                            dleft = events[0];
                        }

                        // Erasing by tap: resets bmap and drawmat to the original picture, then
                        // removes every box whose normalized rectangle contains the mapped point,
                        // edges included. For a box with left 50, right 10, top 5 and bottom 40
                        // the test uses x 10..50 and y 5..40, so a touch at (20,30) removes it.
                        if(erasemode){
                            bmap = originalBmp;
                            drawmat = new Mat(bmap.getHeight(), bmap.getWidth(), CvType.CV_8UC1);
                            Matrix inverse = new Matrix();
                            getImageMatrix().invert(inverse);
                            float[] events = {rawEvent.getX(), rawEvent.getY()};
                            inverse.mapPoints(events);

                            // remove every box the touch point lies in
                            for(int l = rectanglelist.size()-1; l>-1; l--){
                                float tempTop = rectanglelist.get(l).top;
                                float tempLeft = rectanglelist.get(l).left;
                                float tempRight = rectanglelist.get(l).right;
                                float tempBottom = rectanglelist.get(l).bottom;
                                float maxy = 0;
                                float miny = 0;
                                float maxx = 0;
                                float minx = 0;
                                if(tempTop>tempBottom){
                                    maxy = tempTop;
                                    miny = tempBottom;
                                }
                                else{
                                    maxy = tempBottom;
                                    miny = tempTop;
                                }
                                if(tempLeft>tempRight){
                                    maxx = tempLeft;
                                    minx = tempRight;
                                }
                                else{
                                    maxx = tempRight;
                                    minx = tempLeft;
                                }
                                if(events[0] <= maxx&&events[0] >= minx&&events[1] <= maxy&&events[1] >= miny){
                                    rectanglelist.remove(l);
                                    drawRectangles();
                                }
                            }
                            // Same containment test for the marker boxes.
                            for(int l = addedmarkerlist.size()-1; l>-1; l--){
                                float tempTop = addedmarkerlist.get(l).top;
                                float tempLeft = addedmarkerlist.get(l).left;
                                float tempRight = addedmarkerlist.get(l).right;
                                float tempBottom = addedmarkerlist.get(l).bottom;
                                float maxy = 0;
                                float miny = 0;
                                float maxx = 0;
                                float minx = 0;
                                if(tempTop>tempBottom){
                                    maxy = tempTop;
                                    miny = tempBottom;
                                }
                                else{
                                    maxy = tempBottom;
                                    miny = tempTop;
                                }
                                if(tempLeft>tempRight){
                                    maxx = tempLeft;
                                    minx = tempRight;
                                }
                                else{
                                    maxx = tempRight;
                                    minx = tempLeft;
                                }
                                if(events[0] <= maxx&&events[0] >= minx&&events[1] <= maxy&&events[1] >= miny){
                                    addedmarkerlist.remove(l);
                                    drawRectangles();
                                }
                            }
                        }
                        break;

                    case MotionEvent.ACTION_POINTER_UP:
                        mode = NONE;
                        break;


                    case MotionEvent.ACTION_UP:
                        mode = NONE;
                        int xDiff = (int) Math.abs(curr.x - start.x);
                        int yDiff = (int) Math.abs(curr.y - start.y);
                        // Example: a release 2 pixels right and 1 down from the down point is a
                        // click; 3 pixels on either axis is not.
                        if (xDiff < CLICK && yDiff < CLICK)
                            performClick();




                        // The drawable is the last bitmap given to setImageBitmap, which every
                        // render creates at the bitmap's own size, so these are bitmap pixel
                        // dimensions.
                        Drawable d = getDrawable();
                        imagewidth = d.getIntrinsicWidth();
                        imageheight = d.getIntrinsicHeight();

                        float width = 0;
                        float height = 0;

                        if(editmode){
                            Log.d("tag1", "width: " + width);
                            Log.d("tag1", "height: " + height);
                            Log.d("tag1", "rtop: " + rtop);
                            Log.d("tag1", "rleft: " + rleft);
                            Log.d("tag1", "rright: " + rright);
                            Log.d("tag1", "rbottom: " + rbottom);

                            // Box bounds are the image's own pixel extent starting at 0,0, the
                            // same space the mapped corners are in.
                            width = imagewidth;
                            height = imageheight;
                            float ivtop = 0;
                            float ivleft = 0;
                            float ivbottom = ivtop + height;
                            float ivright = ivleft + width;
                            Log.d("tag1", "ivtop: " + getTop());
                            Log.d("tag1", "ivleft: " + getLeft());
                            Log.d("tag1", "ivright: " + ivright);
                            Log.d("tag1", "ivbottom: " + ivbottom);

                            // Normalizes the drag. Dragging from (80,60) to (20,10) gives top 10,
                            // bottom 60, left 20, right 80.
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

                            // The box, in bitmap pixels, is kept only when it lies strictly inside
                            // the image's intrinsic size, wherever the view sits. Otherwise nothing
                            // is added and the early return skips the marker and erase handling
                            // for this release.
                            if(rtop > ivtop && rbottom < ivbottom && rleft > ivleft && rright < ivright){
                                // The int casts truncate, so a corner at 20.7 is stored as 20.
                                rectangle.left = (int)rleft;
                                rectangle.right = (int)rright;
                                rectangle.top = (int)rtop;
                                rectangle.bottom = (int)rbottom;

                                int temp2;

                                if(rtop>rbottom){
                                    temp2 = rectangle.top;
                                    rectangle.top=rectangle.bottom;
                                    rectangle.bottom=temp2;
                                }
                                if(rleft>rright){
                                    temp2 = rectangle.left;
                                    rectangle.left=rectangle.right;
                                    rectangle.right=temp2;
                                }

                                // The same object goes into templist and rectanglelist; undoTemp
                                // later finds it in rectanglelist by its coordinates.
                                templist.add(rectangle);
                                rectanglelist.add(rectangle);
                                drawRectangles();
                                Log.d("tag1", "drawn rectangle");
                            }
                            else{
                                // Re-rendering clears the preview outline of a rejected box; the
                                // matrix is still applied before returning, as at the end of every
                                // handled event.
                                drawRectangles();
                                Log.d("tag1", "no drawn rectangle");
                                setImageMatrix(matrix);
                                invalidate();
                                return true;
                            }
                        }

                        // Same acceptance rule as edit mode, but the box goes to addedmarkerlist.
                        // The local width and height stay 0 here unless edit mode also ran, and
                        // are only logged.
                        if(markermode){
                            Log.d("tag1", "width: " + width);
                            Log.d("tag1", "height: " + height);
                            Log.d("tag1", "rtop: " + rtop);
                            Log.d("tag1", "rleft: " + rleft);
                            Log.d("tag1", "rright: " + rright);
                            Log.d("tag1", "rbottom: " + rbottom);
                            float ivtop = 0;
                            float ivleft = 0;
                            float ivbottom = ivtop + imageheight;
                            float ivright = ivleft + imagewidth;
                            Log.d("tag1", "ivtop: " + getTop());
                            Log.d("tag1", "ivleft: " + getLeft());
                            Log.d("tag1", "ivright: " + ivright);
                            Log.d("tag1", "ivbottom: " + ivbottom);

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

                            if(rtop > ivtop && rbottom < ivbottom && rleft > ivleft && rright < ivright){
                                rectangle.left = (int)rleft;
                                rectangle.right = (int)rright;
                                rectangle.top = (int)rtop;
                                rectangle.bottom = (int)rbottom;
                                int temp2;

                                if(rtop>rbottom){
                                    temp2 = rectangle.top;
                                    rectangle.top=rectangle.bottom;
                                    rectangle.bottom=temp2;
                                }
                                if(rleft>rright){
                                    temp2 = rectangle.left;
                                    rectangle.left=rectangle.right;
                                    rectangle.right=temp2;
                                }

                                templist.add(rectangle);
                                addedmarkerlist.add(rectangle);
                                drawRectangles();
                                Log.d("tag1", "drawn rectangle");
                            }
                            else{
                                drawRectangles();
                                Log.d("tag1", "no drawn rectangle");
                                setImageMatrix(matrix);
                                invalidate();
                                return true;
                            }
                        }

                        // Erasing by drag: after normalizing the drag area, removes every box
                        // lying wholly inside it, edges included. With a drag from (0,0) to
                        // (100,100), a box spanning 10..50 on both axes is removed, while one
                        // reaching x 120 is kept.
                        if(erasemode){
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
                            // remove every box lying inside the dragged area
                            for(int l = rectanglelist.size()-1; l>-1; l--){
                                // Each stored box is normalized first, since its edges may have
                                // been saved in either order.
                                float tempTop = rectanglelist.get(l).top;
                                float tempLeft = rectanglelist.get(l).left;
                                float tempRight = rectanglelist.get(l).right;
                                float tempBottom = rectanglelist.get(l).bottom;
                                if(tempTop>tempBottom){
                                    float temp = tempTop;
                                    tempTop = tempBottom;
                                    tempBottom = temp;
                                }
                                if(tempLeft>tempRight){
                                    float temp = tempLeft;
                                    tempLeft = tempRight;
                                    tempRight = temp;
                                }
                                if(tempRight <= rright&&tempLeft >= rleft&&tempTop >= rtop&&tempBottom <= rbottom){
                                    rectanglelist.remove(l);
                                    drawRectangles();
                                }
                                else {
                                    // A render runs on every iteration whether or not a box was
                                    // removed.
                                    drawRectangles();
                                }
                            }

                            for(int l = addedmarkerlist.size()-1; l>-1; l--){
                                float tempTop = addedmarkerlist.get(l).top;
                                float tempLeft = addedmarkerlist.get(l).left;
                                float tempRight = addedmarkerlist.get(l).right;
                                float tempBottom = addedmarkerlist.get(l).bottom;
                                if(tempTop>tempBottom){
                                    float temp = tempTop;
                                    tempTop = tempBottom;
                                    tempBottom = temp;
                                }
                                if(tempLeft>tempRight){
                                    float temp = tempLeft;
                                    tempLeft = tempRight;
                                    tempRight = temp;
                                }
                                if(tempRight <= rright&&tempLeft >= rleft&&tempTop >= rtop&&tempBottom <= rbottom){
                                    addedmarkerlist.remove(l);
                                    drawRectangles();
                                }
                                else {
                                    drawRectangles();
                                }
                            }
                            // Redraws even when both lists are empty, so the erase preview goes.
                            drawRectangles();
                        }
                        break;


                    case MotionEvent.ACTION_MOVE:
                        if(editmode||markermode||erasemode){
                            // Turns off panning for this move, so a drag while drawing changes
                            // only the box.
                            mode = NONE;



                            Matrix inverse = new Matrix();
                            getImageMatrix().invert(inverse);
                            float[] events = {rawEvent.getX(), rawEvent.getY()};
                            inverse.mapPoints(events);

                            // Only the far corner follows the finger; the near corner stays where
                            // the touch began.
                            rbottom = events[1];
                            rright = events[0];

                            dbottom = events[1];
                            dright = events[0];

                            drawcurrentrectangle();

                        }

                        //if dragging
                        if (mode == DRAG) {
                            float deltaX = curr.x - last.x;
                            float deltaY = curr.y - last.y;
                            float fixTransX = getFixDragTrans(deltaX, viewWidth, origWidth * saveScale);
                            float fixTransY = getFixDragTrans(deltaY, viewHeight, origHeight * saveScale);
                            matrix.postTranslate(fixTransX, fixTransY);
                            fixTrans();
                            last.set(curr.x, curr.y);
                        }
                        break;
                }

                // Every event, handled or not, reapplies the matrix and requests a redraw.
                setImageMatrix(matrix);
                invalidate();
                return true; // indicate rawEvent was handled
            }
        });
    }

    /**
     * Draws the in-progress box on a fresh copy of rectanglebmap, so the preview from the previous
     * move does not pile up. rectanglebmap holds the last frame drawRectangles produced, or the
     * bare picture before the first.
     */
    private void drawcurrentrectangle(){
        // Rendering from a fresh copy of rectanglebmap on each move replaces the previous outline
        // instead of adding to it. If several modes are on, marker mode wins over edit, and edit
        // over erase.
        Utils.bitmapToMat(rectanglebmap, drawmat);
        if(markermode){
            // bitmapToMat yields RGBA channels, so this outline is yellow; edit boxes are drawn
            // red and the erase area black.
            Imgproc.rectangle(drawmat, new Point(dleft, dtop), new Point(dright, dbottom), new Scalar(255, 255, 0, 0), 2);
            Bitmap bmp = Bitmap.createBitmap(drawmat.cols(), drawmat.rows(), Bitmap.Config.RGB_565);
            Utils.matToBitmap(drawmat, bmp);
            setImageBitmap(bmp);
        }
        else if(editmode){
            Imgproc.rectangle(drawmat, new Point(dleft, dtop), new Point(dright, dbottom), new Scalar(255, 0, 0, 0), 2);
            Bitmap bmp = Bitmap.createBitmap(drawmat.cols(), drawmat.rows(), Bitmap.Config.RGB_565);
            Utils.matToBitmap(drawmat, bmp);
            setImageBitmap(bmp);
        }
        else if(erasemode){
            Imgproc.rectangle(drawmat, new Point(dleft, dtop), new Point(dright, dbottom), new Scalar(0, 0, 0, 0), 2);
            Bitmap bmp = Bitmap.createBitmap(drawmat.cols(), drawmat.rows(), Bitmap.Config.RGB_565);
            Utils.matToBitmap(drawmat, bmp);
            setImageBitmap(bmp);
        }
    }

    /**
     * Builds the committed frame from bmap: edit boxes in red, marker boxes in yellow, each 2
     * pixels thick.
     */
    private void drawRectangles(){
        Utils.bitmapToMat(bmap, drawmat);
        for(int l = 0; l < rectanglelist.size(); l++) {
            Imgproc.rectangle(drawmat, new Point(rectanglelist.get(l).left, rectanglelist.get(l).top),
                    new Point(rectanglelist.get(l).right, rectanglelist.get(l).bottom), new Scalar(255, 0, 0, 0), 2);
        }
        for(int l = 0; l < addedmarkerlist.size(); l++){
            Imgproc.rectangle(drawmat, new Point(addedmarkerlist.get(l).left, addedmarkerlist.get(l).top),
                    new Point(addedmarkerlist.get(l).right, addedmarkerlist.get(l).bottom), new Scalar(255, 255, 0, 0), 2);
        }
        Bitmap bmp = Bitmap.createBitmap(drawmat.cols(), drawmat.rows(), Bitmap.Config.RGB_565);
        // The new bitmap becomes the preview base before it is filled; it is the same object that
        // matToBitmap fills, so the preview sees the finished frame.
        rectanglebmap = bmp;
        Utils.matToBitmap(drawmat, bmp);
        setImageBitmap(bmp);
    }


    /**
     * Reads the current translation and shifts the picture by whatever getFixTrans reports, so
     * panning and zooming never leave it out of bounds.
     */
    void fixTrans() {
        matrix.getValues(m);
        float transX = m[Matrix.MTRANS_X];
        float transY = m[Matrix.MTRANS_Y];

        float fixTransX = getFixTrans(transX, viewWidth, origWidth * saveScale);
        float fixTransY = getFixTrans(transY, viewHeight, origHeight * saveScale);

        if (fixTransX != 0 || fixTransY != 0)
            matrix.postTranslate(fixTransX, fixTransY);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);
        if (oldMeasuredHeight == viewWidth && oldMeasuredHeight == viewHeight ||
                viewWidth == 0 || viewHeight == 0)
            return;
        oldMeasuredHeight = viewHeight;
        oldMeasuredWidth = viewWidth;
        // Fit to screen. Example: a 1080x1920 view and a 540x540 bitmap give scaleX 2 and scaleY
        // about 3.56, so the scale is 2. The picture is 1080 pixels square, is shifted down by
        // (1920-1080)/2 = 420, and origWidth and origHeight both become 1080.
        if (saveScale == 1) {
            // Fit to screen.
            float scale;
            Drawable drawable = getDrawable();
            // Without a drawable or with a zero size the scale would divide by zero, so measuring
            // stops before the fit.
            if (drawable == null || drawable.getIntrinsicWidth() == 0 || drawable.getIntrinsicHeight() == 0)
                return;
            int bmWidth = drawable.getIntrinsicWidth();
            int bmHeight = drawable.getIntrinsicHeight();
            float scaleX = (float) viewWidth / bmWidth;
            float scaleY = (float) viewHeight / bmHeight;
            scale = Math.min(scaleX, scaleY);
            matrix.setScale(scale, scale);
            float redundantYSpace = viewHeight - (scale * bmHeight);
            float redundantXSpace = viewWidth - (scale * bmWidth);
            redundantYSpace /= 2f;
            redundantXSpace /= 2f;
            matrix.postTranslate(redundantXSpace, redundantYSpace);
            origWidth = viewWidth - 2f * redundantXSpace;
            origHeight = viewHeight - 2f * redundantYSpace;
            setImageMatrix(matrix);
        }
        // Clamping also runs when zoomed, so a size change keeps the zoomed picture in bounds.
        fixTrans();
    }

    /**
     * Repoints the two fields at the working lists before clearing the activity's lists. Before
     * this, componentlist and markerlist referred to those very lists, so clearing first would
     * have emptied the source of the copy.
     */
    public void confirmation(){
        componentlist = rectanglelist;
        markerlist = addedmarkerlist;

        int l;
        FullScreenActivity.componentlist.clear();
        for(l = 0; l<componentlist.size(); l++){
            FullScreenActivity.componentlist.add(componentlist.get(l));
        }
        FullScreenActivity.markerlist.clear();
        for(l = 0; l<markerlist.size(); l++){
            FullScreenActivity.markerlist.add(markerlist.get(l));
        }

        // Exports drawmat, which holds the frame rendered last, normally by drawRectangles after a
        // release.
        Bitmap bmp = Bitmap.createBitmap(drawmat.cols(), drawmat.rows(), Bitmap.Config.RGB_565);
        Utils.matToBitmap(drawmat, bmp);
        // Stored as a mutable ARGB_8888 copy rather than the RGB_565 render.
        FullScreenActivity.activeBmp = bmp.copy(Bitmap.Config.ARGB_8888, true);

    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        //DEBUG
        Log.d("tag1", "Left: "+getLeft());
        Log.d("tag1", "Right: "+getRight());
        Log.d("tag1", "Top: "+getTop());
        Log.d("tag1", "Bottom: "+getBottom());
    }


    /**
     * Returns the shift needed to bring trans back into its allowed range. Content smaller than
     * the view may sit anywhere from 0 to the spare space; larger content must cover the view.
     * Example: view 1000 and content 1500 allow -500..0, so trans -600 returns 100. View 1000 and
     * content 800 allow 0..200, so trans 250 returns -50.
     */
    float getFixTrans(float trans, float viewSize, float contentSize) {
        float minTrans, maxTrans;

        if (contentSize <= viewSize) {
            minTrans = 0;
            maxTrans = viewSize - contentSize;
        } else {
            minTrans = viewSize - contentSize;
            maxTrans = 0;
        }

        if (trans < minTrans)
            return -trans + minTrans;
        if (trans > maxTrans)
            return -trans + maxTrans;
        return 0;
    }

    /**
     * Panning on an axis is ignored while the content fits within the view on that axis.
     */
    float getFixDragTrans(float delta, float viewSize, float contentSize) {
        if (contentSize <= viewSize) {
            return 0;
        }
        return delta;
    }


    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Set at the start of every pinch, even in modes where onScale changes nothing.
            mode = ZOOM;
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {

            // Pinch-zoom works only when neither edit nor marker mode is on; erase mode still
            // zooms.
            if(!editmode&&!markermode){
                float mScaleFactor = detector.getScaleFactor();
                float origScale = saveScale;
                // Clamps the running scale and rescales the step to match. Example: saveScale 7
                // with factor 1.5 would give 10.5, so saveScale becomes 8 and the applied factor
                // 8/7, about 1.14.
                saveScale *= mScaleFactor;
                if (saveScale > maxScale) {
                    saveScale = maxScale;
                    mScaleFactor = maxScale / origScale;
                } else if (saveScale < minScale) {
                    saveScale = minScale;
                    mScaleFactor = minScale / origScale;
                }

                // While the zoomed content is no larger than the view on some axis, zoom pivots on
                // the view centre; otherwise it pivots on the pinch focus.
                if (origWidth * saveScale <= viewWidth || origHeight * saveScale <= viewHeight)
                    matrix.postScale(mScaleFactor, mScaleFactor, viewWidth / 2, viewHeight / 2);
                else
                    matrix.postScale(mScaleFactor, mScaleFactor, detector.getFocusX(), detector.getFocusY());

                // Re-clamps after scaling, since scaling about a pivot can move the picture's
                // edges past the view bounds.
                fixTrans();}
            return true;
        }
    }
}
