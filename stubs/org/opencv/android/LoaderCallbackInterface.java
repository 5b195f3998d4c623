// Stand-in for OpenCV for Android's LoaderCallbackInterface, which no registry serves for this JVM:
// the status that OpenCVLoader reports to its callback.
package org.opencv.android;

public interface LoaderCallbackInterface {
    int SUCCESS = 0;

    void onManagerConnected(int status);
}
