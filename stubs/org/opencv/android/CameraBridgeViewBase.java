// Stand-in for OpenCV for Android's CameraBridgeViewBase, the front camera as a device. What it sees
// is the picture file, or the folder of pictures taken in turn, that the system property
// camera.picture names; with none, black frames. The front sensor of a phone held upright sees the
// scene turned and mirrored, so each picture is handed on transposed and flipped on both axes.
package org.opencv.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

public abstract class CameraBridgeViewBase extends SurfaceView {

    public static final int CAMERA_ID_FRONT = 98;

    /** The system property that names what the camera sees. */
    public static final String PICTURE_PROPERTY = "camera.picture";

    private static final long FRAME_MILLIS = 33;

    protected int mCameraIndex;
    private CvCameraViewListener2 mListener;
    private Thread mThread;
    private volatile boolean mRunning;

    public interface CvCameraViewFrame {
        Mat rgba();

        Mat gray();
    }

    public interface CvCameraViewListener2 {
        void onCameraViewStarted(int width, int height);

        void onCameraViewStopped();

        Mat onCameraFrame(CvCameraViewFrame inputFrame);
    }

    public CameraBridgeViewBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCameraIndex(int cameraIndex) {
        mCameraIndex = cameraIndex;
    }

    public void setCvCameraViewListener(CvCameraViewListener2 listener) {
        mListener = listener;
    }

    /** Starts the camera: onCameraViewStarted, then frame after frame on a thread of its own. */
    public synchronized void enableView() {
        if (mThread != null) {
            return;
        }
        final List<Mat> pictures = takePictures();
        // Frames start at once, whereas the real view waits for its surface to exist.
        mListener.onCameraViewStarted(pictures.get(0).cols(), pictures.get(0).rows());
        mRunning = true;
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; mRunning; i++) {
                    final Mat picture = pictures.get(i % pictures.size());
                    // The returned Mat is dropped; the real view draws it on the surface.
                    mListener.onCameraFrame(new CvCameraViewFrame() {
                        @Override
                        public Mat rgba() {
                            // This is a fresh copy on each call, where the real frame hands out
                            // one reused Mat.
                            return picture.clone();
                        }

                        @Override
                        public Mat gray() {
                            Mat gray = new Mat();
                            Imgproc.cvtColor(picture, gray, Imgproc.COLOR_RGBA2GRAY);
                            return gray;
                        }
                    });
                    try {
                        Thread.sleep(FRAME_MILLIS);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }, "camera");
        mThread.start();
    }

    /** Ends the frame thread, then calls onCameraViewStopped. */
    public synchronized void disableView() {
        if (mThread == null) {
            return;
        }
        mRunning = false;
        try {
            mThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        mThread = null;
        mListener.onCameraViewStopped();
    }

    private static List<Mat> takePictures() {
        List<Mat> pictures = new ArrayList<>();
        String name = System.getProperty(PICTURE_PROPERTY, "");
        File[] files = name.isEmpty() ? new File[0]
                : new File(name).isDirectory() ? new File(name).listFiles() : new File[]{new File(name)};
        Arrays.sort(files);
        for (File file : files) {
            Mat bgr = Imgcodecs.imread(file.getPath());
            if (!bgr.empty()) {
                Mat picture = new Mat();
                Imgproc.cvtColor(bgr, picture, Imgproc.COLOR_BGR2RGBA);
                picture = picture.t();
                Core.flip(picture, picture, -1);
                pictures.add(picture);
            }
        }
        if (pictures.isEmpty()) {
            pictures.add(new Mat(480, 640, CvType.CV_8UC4, new Scalar(0, 0, 0, 255)));
        }
        return pictures;
    }
}
