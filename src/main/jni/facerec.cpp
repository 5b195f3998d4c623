// The native library "facerec": makes the face recognizers of camera/face on OpenCV's face module.
// Each function returns a new cv::Ptr<cv::face::FaceRecognizer>, which the Java side's
// org.opencv.face.FaceRecognizer takes over.
#include <jni.h>
#include <opencv2/face.hpp>

using cv::Ptr;
using cv::face::FaceRecognizer;

extern "C" {

JNIEXPORT jlong JNICALL
Java_com_prilenex_robotic_bellinofree_camera_face_LBPHFaceRecognizer_createLBPHFaceRecognizer(
        JNIEnv *, jclass, jint radius, jint neighbors, jint gridX, jint gridY, jdouble threshold) {
    return (jlong) new Ptr<FaceRecognizer>(
            cv::face::LBPHFaceRecognizer::create(radius, neighbors, gridX, gridY, threshold));
}

JNIEXPORT jlong JNICALL
Java_com_prilenex_robotic_bellinofree_camera_face_EigenFaceRecognizer_createEigenFaceRecognizer(
        JNIEnv *, jclass, jint components, jdouble threshold) {
    return (jlong) new Ptr<FaceRecognizer>(cv::face::EigenFaceRecognizer::create(components, threshold));
}

JNIEXPORT jlong JNICALL
Java_com_prilenex_robotic_bellinofree_camera_face_FisherFaceRecognizer_createFisherFaceRecognizer(
        JNIEnv *, jclass, jint components, jdouble threshold) {
    return (jlong) new Ptr<FaceRecognizer>(cv::face::FisherFaceRecognizer::create(components, threshold));
}

}
