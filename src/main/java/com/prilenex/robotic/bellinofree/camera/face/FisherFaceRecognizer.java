package com.prilenex.robotic.bellinofree.camera.face;

import org.opencv.contrib.FaceRecognizer;

/**
 * Fisherfaces recognizer, made by the native library "facerec". It needs two persons to train.
 */
public class FisherFaceRecognizer extends FaceRecognizer {

    public FisherFaceRecognizer(int components, double threshold) {
        // The facerec library must be loaded first; the native call returns the new recognizer's
        // address, which FaceRecognizer keeps.
        super(createFisherFaceRecognizer(components, threshold));
    }

    private static native long createFisherFaceRecognizer(int components, double threshold);
}
