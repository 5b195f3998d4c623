/*
 * Wraps a native Eigenfaces model in OpenCV's FaceRecognizer: the constructor hands the long that
 * the native factory returns to the superclass.
 */
package com.prilenex.robotic.bellinofree.camera.face;

import org.opencv.contrib.FaceRecognizer;

/**
 * Eigenfaces recognizer, made by the native library "facerec".
 */
public class EigenFaceRecognizer extends FaceRecognizer {

    public EigenFaceRecognizer(int components, double threshold) {
        super(createEigenFaceRecognizer(components, threshold));
    }

    private static native long createEigenFaceRecognizer(int components, double threshold);
}
