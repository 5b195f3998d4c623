// Stand-in for OpenCV 2.4's contrib FaceRecognizer: hands on to org.opencv.face.FaceRecognizer,
// which owns the native cv::Ptr<cv::face::FaceRecognizer> at addr.
package org.opencv.contrib;

import java.util.List;

import org.opencv.core.Mat;

/**
 * Lacks 2.4's update, save and load.
 */
public class FaceRecognizer {
    private final org.opencv.face.FaceRecognizer mRecognizer;

    protected FaceRecognizer(long addr) {
        mRecognizer = org.opencv.face.FaceRecognizer.__fromPtr__(addr);
    }

    public void train(List<Mat> src, Mat labels) {
        mRecognizer.train(src, labels);
    }

    public void predict(Mat src, int[] label, double[] confidence) {
        mRecognizer.predict(src, label, confidence);
    }
}
