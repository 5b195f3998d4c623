/*
 * Wraps a native LBPH model in OpenCV's FaceRecognizer by passing the long from the native factory
 * to the superclass, so the facerec library must be loaded first.
 */
package com.prilenex.robotic.bellinofree.camera.face;

import org.opencv.contrib.FaceRecognizer;

/**
 * Local Binary Pattern Histograms recognizer, made by the native library "facerec".
 */
public class LBPHFaceRecognizer extends FaceRecognizer {

    public LBPHFaceRecognizer(int radius, int neighbors, int gridX, int gridY, double threshold) {
        super(createLBPHFaceRecognizer(radius, neighbors, gridX, gridY, threshold));
    }

    private static native long createLBPHFaceRecognizer(int radius, int neighbors, int gridX, int gridY,
                                                        double threshold);
}
