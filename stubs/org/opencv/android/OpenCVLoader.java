/*
 * Stand-in for OpenCV's Android glue class org.opencv.android.OpenCVLoader. The Android OpenCV
 * SDK is not served for a desktop JVM; here the natives come from org.openpnp:opencv, so
 * initDebug() loads those. Only the member the app calls (initDebug) is provided.
 */
package org.opencv.android;

public class OpenCVLoader {

    private static boolean loaded;

    /** Loads the OpenCV natives once; true if they are (or already were) loaded. */
    public static synchronized boolean initDebug() {
        if (loaded) {
            return true;
        }
        try {
            nu.pattern.OpenCV.loadLocally();
            loaded = true;
        } catch (Throwable t) {
            loaded = false;
        }
        return loaded;
    }
}
