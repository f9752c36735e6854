/*
 * Stand-in for OpenCV's Android glue class org.opencv.android.Utils. The Android OpenCV SDK is
 * not served for a desktop JVM, so the two bitmap/Mat copies the app calls are written here in
 * plain Java over Bitmap.getPixels/setPixels and Mat.get/put.
 */
package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class Utils {

    /** Makes mat a CV_8UC4 RGBA image of the bitmap's size holding the bitmap's pixels. */
    public static void bitmapToMat(Bitmap bmp, Mat mat) {
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        int[] argb = new int[w * h];
        bmp.getPixels(argb, 0, w, 0, 0, w, h);
        byte[] rgba = new byte[w * h * 4];
        for (int i = 0, j = 0; i < argb.length; i++, j += 4) {
            int c = argb[i];
            rgba[j] = (byte) (c >> 16);
            rgba[j + 1] = (byte) (c >> 8);
            rgba[j + 2] = (byte) c;
            rgba[j + 3] = (byte) (c >>> 24);
        }
        mat.create(h, w, CvType.CV_8UC4);
        mat.put(0, 0, rgba);
    }

    /**
     * Writes an 8UC1 (gray), 8UC3 (RGB) or 8UC4 (RGBA) mat into bmp, which must have the mat's
     * size and be mutable.
     */
    public static void matToBitmap(Mat mat, Bitmap bmp) {
        int w = mat.cols();
        int h = mat.rows();
        int type = mat.type();
        if (bmp.getWidth() != w || bmp.getHeight() != h) {
            throw new IllegalArgumentException("Mat " + w + "x" + h + " and bitmap "
                    + bmp.getWidth() + "x" + bmp.getHeight() + " differ in size");
        }
        if (type != CvType.CV_8UC1 && type != CvType.CV_8UC3 && type != CvType.CV_8UC4) {
            throw new IllegalArgumentException("Mat type " + CvType.typeToString(type)
                    + " is not 8UC1, 8UC3 or 8UC4");
        }
        int cn = mat.channels();
        byte[] data = new byte[w * h * cn];
        mat.get(0, 0, data);
        int[] argb = new int[w * h];
        for (int i = 0, j = 0; i < argb.length; i++, j += cn) {
            int r = data[j] & 0xff;
            if (cn == 1) {
                argb[i] = 0xff000000 | (r << 16) | (r << 8) | r;
            } else {
                int g = data[j + 1] & 0xff;
                int b = data[j + 2] & 0xff;
                int a = cn == 4 ? data[j + 3] & 0xff : 0xff;
                argb[i] = (a << 24) | (r << 16) | (g << 8) | b;
            }
        }
        bmp.setPixels(argb, 0, w, 0, 0, w, h);
    }
}
