package com.prilenex.robotic.bellinofree.camera.face;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfRect;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;
import org.opencv.objdetect.CascadeClassifier;
import org.opencv.objdetect.Objdetect;

/**
 * This class is responsible to detect objects in a picture with help of a cascade classifier. It
 * is also possible to set parameters of the cascade classifier, to draw the computed rectangles
 * and get detection results.
 *
 */

public class CascadeDetector {

    /**
     * Name of the private app directory that cascade assets are copied into.
     */
    private static final String DIR_CASCADE = "cascade";

    public static final Scalar RECT_COLOR_BLUE = new Scalar(0, 0, 255, 255);
    public static final Scalar RECT_COLOR_RED = new Scalar(255, 0, 0, 255);
    public static final Scalar RECT_COLOR_GREEN = new Scalar(0, 255, 0, 255);

    private Context mContext;
    private CascadeClassifier mDetector;
    private File mCascadeFile;
    private MatOfRect mDetectAreas;
    private Rect[] mDetectedRects;
    private boolean isCascadeFileLoaded;

    private int mNumberOfDetections;
    private Scalar mRectColor = RECT_COLOR_BLUE;
    private int mRectThickness = 3;
    /**
     * Fractions of the image height; zero means no limit, so detectMultiScale receives a zero Size
     * for that bound.
     */
    private float mRelativeMinSize = 0.0f;
    private float mRelativeMaxSize = 0.0f;
    private double mScaleFactor = 1.1;
    private int mMinNeighbors = 3;

    /**
     * Replaced by a new Mat on each detect call, so it only ever holds the gray copy of the latest
     * input.
     */
    private Mat mGray;

    /**
     * This is the constructor of the class an initialize all standard variables. At least one
     * cascade file should be loaded.
     *
     * @param context     The context of the application to load the files.
     * @param cascadePath A path, where the cascade file is inserted in an directory. It must be an
     *                    asset reference and not a reference to a file.
     * @param cascadeName name of cascade file, in the given asset sub path
     */
    public CascadeDetector(Context context, String cascadePath, String cascadeName) {
        this.mContext = context;
        mDetectAreas = new MatOfRect();

        // A failed load is not thrown; callers must check isCascadeFileLoaded() before calling
        // detect, since mDetector stays null.
        setCascadeFile(cascadePath, cascadeName);
    }

    /**
     * This function sets the size of the area in which an object should be detected. If a size
     * outside of [0..1] is delivered or the max size is not bigger than the min size, the sizes
     * stay unchanged. It is possible to disable the minimal or maximal size by setting it to
     * zero.
     *
     * @param minSize a size between [0..1]: areaSize / pictureSize <= 1
     * @param maxSize a size between [0..1]: areaSize / pictureSize <= 1
     * @return true: in case the sizes are between [0..1] and max > min (or one of them is zero),
     * false in other case.
     */
    public boolean setDetectionSize(float minSize, float maxSize) {
        boolean success = false;

        // Zero on either side switches that bound off, so the ordering check applies only when
        // both are set. For example (0.3, 0) is accepted and (0.5, 0.4) is rejected.
        if (minSize >= 0 && minSize <= 1 && maxSize >= 0 && maxSize <= 1 &&
                (minSize == 0 || maxSize == 0 || maxSize > minSize)) {
            this.mRelativeMinSize = minSize;
            this.mRelativeMaxSize = maxSize;
            success = true;
        }

        return success;
    }

    /**
     * This function sets the minimum number of neighbors that every candidate rect must have, to
     * retain it.<br>
     * <br>
     * This parameter influences the quality of the detected rects. Higher value results in fewer
     * detections but with higher quality.
     *
     * @param value sets the number of neighbors.
     */
    public void setMinNeighbors(int value) {
        this.mMinNeighbors = value;
    }

    /**
     * Sets a cascade Classifier with it's cascade descripton file.
     *
     * @param cascadePath a path, where the cascade file is inserted in an directory. It must be an
     *                    asset reference and not a reference to a file.
     * @param cascadeName name of cascade file, in the given asset sub path
     */
    public void setCascadeFile(String cascadePath, String cascadeName) {

        InputStream is = null;
        FileOutputStream os = null;

        try {
            // Load the asset resources
            // This files are not normal mobile files. These files are asset resources,
            // so it is needed to use the AssetManager!

            if (cascadePath != null && !cascadePath.isEmpty())
                is = mContext.getAssets().open(cascadePath + "/" + cascadeName);
            else
                is = mContext.getAssets().open(cascadeName);

            Log.d("bellino", "Cascade name: " + cascadeName);

            // available() is only an estimate of the asset size and is used here only for logging.
            Log.d("bellino", "Bytes " + is.available());

            // Cascade training result file
            File cascadeDir = mContext.getDir(DIR_CASCADE, Context.MODE_PRIVATE);
            // CascadeClassifier needs a real file path and cannot read assets directly, so the
            // asset is copied into app storage first.
            mCascadeFile = new File(cascadeDir, cascadeName);

            if (!mCascadeFile.exists()) {
                Log.d("bellino", "create File");
                mCascadeFile.getParentFile().mkdirs();
                mCascadeFile.createNewFile();
            }

            // delete() on a directory succeeds only when it is empty, and at this point it holds
            // the file just created.
            cascadeDir.delete();

            // the old content of the file is overwritten
            os = new FileOutputStream(mCascadeFile, false);

            byte[] buffer = new byte[4096];
            int byteRead;
            // Copies in 4 KB chunks until read returns -1 at end of stream.
            while ((byteRead = is.read(buffer)) != -1) {
                os.write(buffer, 0, byteRead);
            }
            os.flush();
            is.close();
            os.close();

        } catch (IOException e) {
            // An exception after open leaves the streams open, so they are closed here.
            try {
                if (is != null)
                    is.close();
                if (os != null)
                    os.close();
            } catch (IOException closeError) {
                Log.e("bellino", "Error: The cascade file streams could not be closed.");
            }
            Log.e("bellino", "Error: It could not load the cascade file int the file object.");
            isCascadeFileLoaded = false;
            return;
        }

        // An unparseable file gives an empty classifier rather than an exception, so emptiness is
        // checked explicitly.
        CascadeClassifier detector = new CascadeClassifier(mCascadeFile.getAbsolutePath());

        if (detector.empty()) {
            Log.e("bellino", "Error: Failed to load the cascade file in the cascade classifier.");
            isCascadeFileLoaded = false;
        } else {
            this.mDetector = detector;
            isCascadeFileLoaded = true;
        }

    }

    /**
     * Returns if the cascade file is loaded successfully.
     *
     * @return true if succeeded, else false.
     */
    public boolean isCascadeFileLoaded() {
        return isCascadeFileLoaded;
    }

    /**
     * Can set the color and the thickness of the rectangle [mRectColor and mRectThickness] which
     * is drawn in an image.
     *
     * @param color     the color of the rectangle.
     * @param thickness the thickness of the rectangle.
     */
    public void setRectangle(Scalar color, int thickness) {
        this.mRectColor = color;
        this.mRectThickness = thickness;

    }

    /**
     * Returns the number of detections in the picture in which detection was done last time.
     *
     * @return Number of detections. If it was not detected, it will return 0.
     */
    public int getNumberOfDetections() {
        return mNumberOfDetections;
    }

    /**
     * Returns a array of all the detections.
     *
     * @return an array with detection result
     */
    public Rect[] getDetectedRects() {
        // Returns the internal array from the last detect, or null if detect has never run.
        return mDetectedRects;
    }

    /**
     * This calls the detectMultiScale()-Function of the classifier. It is possible to specify the
     * minimum and maximum size of the object that will be detected.
     *
     * @param inputImage on which the detection should be computed
     * @return the rectangles of all detected objects.
     */
    public Rect[] detect(Mat inputImage) {

        mGray = new Mat();
        // Assumes a 3-channel RGB input; a 4-channel RGBA Mat from bitmapToMat does not match this
        // conversion code.
        Imgproc.cvtColor(inputImage, mGray, Imgproc.COLOR_RGB2GRAY);
        // Index 0 is the minimum side length and index 1 the maximum, both in pixels; the
        // detection window is square.
        float[] absoluteSize = computeAbsoluteDetectSize(mGray);

        // scale the image instead of the classifier
        mDetector.detectMultiScale(mGray, mDetectAreas, mScaleFactor, mMinNeighbors, Objdetect.CASCADE_SCALE_IMAGE, new Size(absoluteSize[0], absoluteSize[0]), new Size(absoluteSize[1], absoluteSize[1]));

        // mDetectAreas is reused, and its contents are overwritten on every call.
        mDetectedRects = mDetectAreas.toArray();

        mNumberOfDetections = mDetectedRects.length;

        return mDetectedRects;

    }

    private float[] computeAbsoluteDetectSize(Mat inputFrame) {
        int height = inputFrame.rows();

        float[] absoluteSize = new float[]{0, 0};

        // Only the image height is used. For example, a height of 480 and a relative size of 0.3
        // give 144 px; values that round to 0 stay 0, meaning no limit.
        if (Math.round(height * this.mRelativeMinSize) > 0)
            absoluteSize[0] = Math.round(height * this.mRelativeMinSize);

        if (Math.round(height * this.mRelativeMaxSize) > 0)
            absoluteSize[1] = Math.round(height * this.mRelativeMaxSize);

        return absoluteSize;
    }

    /**
     * Draws the list of detected rects (delivered by detection point) in the image. A detection
     * point is the detection point of {@link #detect(Mat)}.
     *
     * @param inputImage image to draw in
     * @param detections rectangles to draw
     */
    public void drawRectInImage(Mat inputImage, Rect... detections) {

        for (int i = 0; i < detections.length; i++) {
            Imgproc.rectangle(inputImage, detections[i].tl(), detections[i].br(), mRectColor, mRectThickness);
        }
    }

    /**
     * This function calls {@link #detect(Mat)} and detects the object in a bitmap.
     *
     * @param inBitmap the bitmap to search in
     * @return true if the bitmap is not null, false in other case.
     */
    public boolean detect(Bitmap inBitmap) {
        boolean success = false;

        if (inBitmap != null) {

            // The type given here is a placeholder, because bitmapToMat reallocates the Mat as
            // 4-channel RGBA.
            Mat m = new Mat(inBitmap.getHeight(), inBitmap.getWidth(), CvType.CV_8UC1);
            Utils.bitmapToMat(inBitmap, m);

            this.detect(m);

            // Writes the Mat back into the caller's bitmap; detect(Mat) does not draw, so the
            // pixels come back unchanged.
            Utils.matToBitmap(m, inBitmap);
            success = true;
        }

        return success;
    }

    /**
     * @param cascadeName name of cascade file, in the given asset sub path
     * @return true: the file was in the cascade directory, false: other wise
     */
    public static boolean deleteCascadeFile(Context context, String cascadeName) {
        boolean success = false;

        // The same folder that setCascadeFile writes to.
        File cascadeDir = context.getDir(DIR_CASCADE, Context.MODE_PRIVATE);
        File cascadeFile = new File(cascadeDir, cascadeName);

        if (cascadeFile.exists()) {
            cascadeFile.delete();
            success = true;
        }

        return success;
    }

    public static void deleteAllCascadeFiles(Context context) {
        File cascadeDir = context.getDir(DIR_CASCADE, Context.MODE_PRIVATE);

        // listFiles returns null if the directory cannot be read.
        for (File f : cascadeDir.listFiles())
            f.delete();

    }

}
