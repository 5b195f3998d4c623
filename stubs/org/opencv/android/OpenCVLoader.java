// Stand-in for OpenCV for Android's OpenCVLoader: loads Debian's OpenCV native library
// (Core.NATIVE_LIBRARY_NAME) from java.library.path. There is no OpenCV Manager app on this host.
package org.opencv.android;

import android.content.Context;

import org.opencv.core.Core;

public class OpenCVLoader {
    /** The status given to the callback when no OpenCV Manager is installed. */
    public static final int MARKET_ERROR = 2;

    public static boolean initDebug() {
        try {
            System.loadLibrary(Core.NATIVE_LIBRARY_NAME);
            return true;
        } catch (UnsatisfiedLinkError e) {
            return false;
        }
    }

    /**
     * Fails at once, never seeking OpenCV Manager.
     */
    public static boolean initAsync(String version, Context appContext, LoaderCallbackInterface callback) {
        callback.onManagerConnected(MARKET_ERROR);
        return false;
    }
}
