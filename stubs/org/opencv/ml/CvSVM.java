// Stand-in for OpenCV 2.4's CvSVM: hands on to org.opencv.ml.SVM (OpenCV 3 and later). SVM wants
// CV_32S responses to classify, where CvSVM took float labels, so they are converted.
package org.opencv.ml;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class CvSVM {
    public static final int LINEAR = SVM.LINEAR;
    public static final int C_SVC = SVM.C_SVC;

    private SVM mSvm;

    public CvSVM() {
    }

    public CvSVM(Mat trainData, Mat responses, Mat varIdx, Mat sampleIdx, CvSVMParams params) {
        mSvm = SVM.create();
        mSvm.setType(params.svmType);
        mSvm.setKernel(params.kernelType);
        Mat labels = new Mat();
        responses.convertTo(labels, CvType.CV_32S);
        mSvm.train(TrainData.create(trainData, Ml.ROW_SAMPLE, labels, varIdx, sampleIdx));
    }

    public void save(String filename) {
        mSvm.save(filename);
    }

    public void load(String filename) {
        mSvm = SVM.load(filename);
    }

    public float predict(Mat sample) {
        return mSvm.predict(sample);
    }
}
