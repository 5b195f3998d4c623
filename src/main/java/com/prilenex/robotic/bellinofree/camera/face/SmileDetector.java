package com.prilenex.robotic.bellinofree.camera.face;

import android.content.Context;
import android.util.Log;

import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Rect;

/**
 * This class detects a smile based on face detection, in close-shot frame.
 * The cascade files are loaded from the assets directory.
 *
 */

public class SmileDetector {

    private CascadeDetector mFaceDetector;
    private CascadeDetector mSmileDetector;
    private boolean mIsInitialize;

    public static enum DetectResult {
        NO_FACE, NO_SMILE, SMILE
    }

    public SmileDetector(Context context) {

        // Both assets are expected under the "cascade" asset subfolder.
        mFaceDetector = new CascadeDetector(context, "cascade", "haarcascade_frontalface_alt.xml");
        mSmileDetector = new CascadeDetector(context, "cascade", "our_smilecascade.xml");
        mIsInitialize = false;

        init();

    }

    public boolean init() {

        boolean success = false;

        if (!mFaceDetector.isCascadeFileLoaded()) {
            Log.e("bellino", "Cascade file of the face detection is not loaded.");
            mIsInitialize = false;
        } else {
            // Faces must be at least 30% of the frame height, which fits close-up frames; there is
            // no upper limit.
            mFaceDetector.setDetectionSize(0.3f, 0f);
            mFaceDetector.setRectangle(CascadeDetector.RECT_COLOR_GREEN, 2);

            if (!mSmileDetector.isCascadeFileLoaded()) {
                Log.d("bellino", "Cascade file of the mouth detection is not loaded.");
                mIsInitialize = false;
            } else {

                mSmileDetector.setDetectionSize(0.22f, 0.58f);
                // Zero neighbors keeps every raw candidate; the position filter below then does
                // the screening.
                mSmileDetector.setMinNeighbors(0);
                mSmileDetector.setRectangle(CascadeDetector.RECT_COLOR_RED, 2);

                success = true;
                mIsInitialize = true;
            }
        }

        return success;
    }

    public boolean isInitialize() {
        return mIsInitialize;
    }

    /**
     * Detects firstly a face at the frame. If exactly one face was detected, a smile is searched
     * in the lower middle part of the face.
     *
     * @param frame the camera frame
     * @return state of smile detection. The possible results are from the enum type DetectResult.
     */
    public DetectResult smileDetection(Mat frame) {

        Rect[] detections;

        DetectResult result = DetectResult.NO_FACE;

        if (isInitialize()) {
            detections = mFaceDetector.detect(frame);

            // With zero or several faces, the result stays NO_FACE.
            if (detections.length == 1) { // if there is one face in the frame, we want to detect mouth

                result = DetectResult.NO_SMILE;

                mFaceDetector.drawRectInImage(frame, detections);

                // submat shares its data with frame, so drawing on frame before detecting leaves
                // the green border inside the face crop.
                Mat croppedFace = frame.submat(detections[0]);

                Rect[] mouths = mSmileDetector.detect(croppedFace);

                for (int i = 0; i < mouths.length; i++) {
                    // Horizontal distance between the mouth center and the face center, in pixels
                    // of the crop.
                    int variance = Math.abs((mouths[i].x + mouths[i].width / 2) - (croppedFace.width() / 2));

                    // A smile must lie between 60% and 90% of the face height and within width/30
                    // of the center. For a 150 px face that means y > 90, bottom < 135, and an
                    // offset under 5 px.
                    if (mouths[i].y > (croppedFace.height() * 0.6f)
                            && (mouths[i].y + mouths[i].height) < (croppedFace.height() * 0.9f) && variance < (croppedFace.width()/30)) {

                        Log.d("bellino", "Variance " + variance);

                        // Just for visualising, we draw a rectangle in the original picture
                        Point pt1 = new Point(mouths[i].x + detections[0].x, mouths[i].y + detections[0].y);
                        Point pt2 = new Point(pt1.x + mouths[i].width, pt1.y + mouths[i].height);
                        Rect offSetMouthRect = new Rect(pt1, pt2);
                        mSmileDetector.drawRectInImage(frame, offSetMouthRect);
                        result = DetectResult.SMILE;
                        break;
                    }
                }

            }

        }

        return result;
    }

}
