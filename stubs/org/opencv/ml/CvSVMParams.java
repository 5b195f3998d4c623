// Stand-in for OpenCV 2.4's CvSVMParams: the SVM type and kernel that CvSVM hands on to
// org.opencv.ml.SVM, with 2.4's defaults.
package org.opencv.ml;

public class CvSVMParams {
    int svmType = CvSVM.C_SVC;
    int kernelType = SVM.RBF;

    public void set_kernel_type(int kernelType) {
        this.kernelType = kernelType;
    }

    public void set_svm_type(int svmType) {
        this.svmType = svmType;
    }
}
