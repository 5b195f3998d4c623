package com.prilenex.robotic.bellinofree.camera.face;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;
import org.opencv.ml.CvSVM;
import org.opencv.ml.CvSVMParams;

/**
 ** The class for the smile detector with the SVM classifier from OpenCV.
 **
 ** In the constructor the neutral and smile
 ** images are trained. Later a prediction can be done whether it is a smile.
 **/

public class SmileDetectorSVM {
    /**  Class members */
    private CascadeDetector mFaceDetector, mMouthDetector;
    private CvSVM mSmileClassifier;
    private ArrayList<Mat> mSmileImages, mNeutralImages;
    private Mat mTrainingImages;
    private File mClassifierFile;
    private Context mContext;
    private boolean mIsInitialize;
    private Rect[] mFaceRects;
    private Rect mOffSetMouthRect;

    /** Data to the training of the smile and neutral images */
    private static final String ASSET_PATH_SMILE = "img/train/smile", ASSET_PATH_NEUTRAL = "img/train/neutral";
    /**
     * Every training and prediction image is resized to 43x19, so each sample becomes one row of
     * 43 * 19 = 817 float features. Training and prediction must use the same size.
     */
    private static final Size trainSize = new Size(43, 19);
    /**
     * These values must match the float labels written in trainSVM: 1 for neutral and 2 for smile.
     */
    private static final int LABEL_NEUTRAL = 1, LABEL_SMILE = 2;
    private static final String DIR_CLASSIFIER = "svmClassifier", SMILE_CLASSIFIER_NAME =  "smile.xml";

    /**
     * The detection result from the detector. It can be a smile or a neutral face. NO_FACE for no face ;)
     */
    public enum DetectResult {
        NO_FACE,
        NO_SMILE,
        SMILE
    }

    /**
     * Constructor with the context
     * @param context
     */
    public SmileDetectorSVM(Context context) {
        mContext = context;
        mSmileImages = new ArrayList<>();
        mNeutralImages = new ArrayList<>();
        mFaceDetector = new CascadeDetector(context, "cascade", "haarcascade_frontalface_alt.xml");
        mMouthDetector = new CascadeDetector(context, "cascade", "haarcascade_mcs_mouth.xml");
        mIsInitialize = false;
        // Passing false reuses a classifier file saved by an earlier run instead of retraining
        // from the assets.
        init(false);
    }

    /**
     * Load an train the images
     * @param forceNewXml If the class has already trained images, this time they will not be trains but take the
     *                    older train result. With this flag it can be forced to do a new training
     * @return Returns if the detector is successfully initialized
     */
    public boolean init(boolean forceNewXml) {
        mSmileImages.clear();
        mNeutralImages.clear();
        mTrainingImages = new Mat();

        if(!mFaceDetector.isCascadeFileLoaded()) {
            Log.e("bellino", "Cascade file of the face detection is not loaded.");
            mIsInitialize = false;
            return mIsInitialize;
        }
        mFaceDetector.setDetectionSize(0.3f, 0.0f);

        if(!mMouthDetector.isCascadeFileLoaded()) {
            Log.d("bellino", "Cascade file of the mouth detection is not loaded.");
            mIsInitialize = false;
            return  mIsInitialize;
        }
        mMouthDetector.setDetectionSize(0.25f, 0.0f);
        mMouthDetector.setMinNeighbors(0);

        File classifierDir = mContext.getDir(DIR_CLASSIFIER, Context.MODE_PRIVATE);
        mClassifierFile = new File(classifierDir, SMILE_CLASSIFIER_NAME);

        // A saved classifier is loaded without reading any training images. Only forceNewXml or a
        // missing file triggers a new training.
        if(mClassifierFile.exists() && !forceNewXml) {
            mSmileClassifier = new CvSVM();
            mSmileClassifier.load(mClassifierFile.getAbsolutePath());
        } else {
            // If the asset folders can't be listed or a folder holds no image, this returns false
            // and mIsInitialize stays false.
            if(!loadAndTrainImages())
                return false;
        }
        classifierDir.delete();
        mIsInitialize = true;
        return mIsInitialize;
    }

    /**
     * Load all images to start a training. Exits the application if
     * an image can't be opened.
     */
    private boolean loadAndTrainImages() {
        AssetManager assetManager = mContext.getApplicationContext().getAssets();
        String[] smileFileNames, neutralFileNames;

        try {
            smileFileNames = assetManager.list(ASSET_PATH_SMILE);
            neutralFileNames = assetManager.list(ASSET_PATH_NEUTRAL);
        } catch(IOException ex) {
            Log.e("bellino", "Error: Could not load the smile detection images");
            mIsInitialize = false;
            return  false;
        }

        // The counter is used only for the log output.
        int i = 0;
        for(String filename : smileFileNames) {
            Bitmap smileBitmap = loadBitmapFromAssets(ASSET_PATH_SMILE + "/" + filename);
            Mat smileImg = new Mat();
            Utils.bitmapToMat(smileBitmap, smileImg);
            Imgproc.cvtColor(smileImg, smileImg, Imgproc.COLOR_BGR2GRAY);
            Log.d("bellino", "Load smile image number " + i);
            mSmileImages.add(smileImg);
            i++;
            smileBitmap.recycle();
        }

        i = 0;
        for(String filename : neutralFileNames) {
            Bitmap neutralBitmap = loadBitmapFromAssets(ASSET_PATH_NEUTRAL + "/" + filename);
            Mat neutralImg = new Mat();
            Utils.bitmapToMat(neutralBitmap, neutralImg);

            Imgproc.cvtColor(neutralImg, neutralImg, Imgproc.COLOR_BGR2GRAY);
            Log.d("bellino", "Load neutral image number " + i);
            mNeutralImages.add(neutralImg);
            i++;
            neutralBitmap.recycle();
        }
        return trainSVM();
    }

    /**
     * Function returns if the detector is initialized.
     * @return Whether the detector is initialized.
     */
    public boolean isInitialize() {
        return mIsInitialize;
    }

    /**
     * The SVM classifier will be trained
     * @return false if there are not enough images to train
     */
    private boolean trainSVM() {
        if(mSmileImages.size() > 0 && mNeutralImages.size() > 0) {
            // The order matters. Neutral rows are pushed first and smile rows after them, which
            // matches the label fill below. For example, 3 neutral and 2 smile images give the
            // labels [1, 1, 1, 2, 2].
            train(LABEL_NEUTRAL);
            train(LABEL_SMILE);

            float[] labels = new float[mSmileImages.size() + mNeutralImages.size()];
            Arrays.fill(labels, 0, mNeutralImages.size(), LABEL_NEUTRAL);
            Arrays.fill(labels, mNeutralImages.size(), labels.length, LABEL_SMILE);
            // There is one float response per training row. Its row count equals the number of
            // rows pushed into mTrainingImages.
            Mat labelsMat = new Mat(labels.length, 1, CvType.CV_32FC1);
            Log.d("bellino", "Labels: " + Arrays.toString(labels));
            labelsMat.put(0, 0, labels);

            CvSVMParams params = new CvSVMParams();
            params.set_kernel_type(CvSVM.LINEAR);
            params.set_svm_type(CvSVM.C_SVC);

            // The empty Mats select all features and all samples for training.
            mSmileClassifier = new CvSVM(mTrainingImages, labelsMat, new Mat(), new Mat(), params);
            // The result is stored so later init(false) calls can load it instead of retraining.
            mSmileClassifier.save(mClassifierFile.getAbsolutePath());
            Log.d("bellino", SMILE_CLASSIFIER_NAME +" is created.");
            return true;
        } else {
            Log.e("bellino", "Error: Not enough image data to start the training.");
            return false;
        }
    }

    /**
     * Preprocessing the image and then train it. For the aligning all image will be
     * resized in one common size
     * @param type What kind of type will be trained. LABEL_NEUTRAL / LABEL_SMILE
     */
    private void train(int type) {
        ArrayList<Mat> images;
        switch (type) {
            case LABEL_NEUTRAL:
                images = mNeutralImages;
                break;
            case LABEL_SMILE:
                images = mSmileImages;
                break;
            default:
                Log.e("bellino", "Error: Unknown training type.");
                return;
        }

        for(Mat image : images) {
            /** Preparing the image */
            Mat imgOut = new Mat();
            // This scales the 8-bit range 0..255 to 0..1.
            image.convertTo(imgOut, CvType.CV_32FC1, 1 / 255.0);
            Imgproc.resize(imgOut, imgOut, trainSize);
            // reshape(1, 1) flattens the 43x19 image into a single 817-column row, and push_back
            // appends it as a new sample row.
            mTrainingImages.push_back(imgOut.reshape(1, 1));
        }
    }

    /**
     * Returns the mouth region or null. Null is returned when faceCheck finds anything other than
     * exactly one face, or when no mouth candidate passes the position checks. When faceCheck is
     * false, the whole frame is treated as the face. On success, mOffSetMouthRect holds the mouth
     * in frame coordinates.
     */
    private Mat mouthDetection(Mat frame, boolean faceCheck) {
        Mat faceCrop;
        if(faceCheck) {
            mFaceRects = mFaceDetector.detect(frame);
            if (mFaceRects.length != 1)
                return null;
            faceCrop = frame.submat(mFaceRects[0]);
        }
        else {
            faceCrop = frame;
            mFaceRects = new Rect[1];
            mFaceRects[0] = new Rect(0, 0, faceCrop.width(), faceCrop.height());
        }
        Rect[] rects = mMouthDetector.detect(faceCrop);

        Mat mouthMat = null;
        for(int i = 0; i < rects.length; i++) {
            int halfCropWidth = faceCrop.width() / 2;
            int centerRect = rects[i].x + rects[i].width / 2;
            // This is the horizontal distance of the candidate's center from the face center, in
            // pixels.
            int variance = Math.abs(centerRect - halfCropWidth);
            // bottom
            if(rects[i].y > (3 * faceCrop.height()) / 5
                    // Upper mouth
                    && rects[i].y + rects[i].height < faceCrop.height()
                    // Center
                    && (variance < faceCrop.width() / 50)) {

                Log.d("bellino", "Variance " + variance);
                // The face offset is added so the rectangle refers to the full frame rather than
                // the face crop.
                Point leftTop = new Point(rects[i].x + mFaceRects[0].x, rects[i].y + mFaceRects[0].y);
                Point rightBot = new Point(leftTop.x + rects[i].width, leftTop.y + rects[i].height);
                mOffSetMouthRect = new Rect(leftTop, rightBot);
                mouthMat = faceCrop.submat(rects[i]);
                // The first candidate that passes is used and the rest are ignored.
                break;
            }
        }
        return mouthMat;
    }


    /**
     * Load an image from the assets with the correct path of the image
     * @param name The path to the image.
     * @return The decoded bitmap. The application exits if the asset can't be opened.
     */
    private Bitmap loadBitmapFromAssets(String name) {
        Bitmap bmp = null;
        try {
            // On any exception the process exits, so the catch never hands null back to the loops.
            InputStream input = mContext.getResources().getAssets().open(name);
            bmp = BitmapFactory.decodeStream(input);
            input.close();
        } catch (Exception ex) {
            Log.e("bellino", "Error failed to open the assets. Message:" + ex.getMessage() + " " + ex.toString());
            System.exit(-1);
        }
        return bmp;
    }

    /**
     * Predicts the image with the database. It is a smile or neutral face?
     * This processes only works when the face image is resized to the correct size,
     * color and value.
     *
     * @param face The received face as a matrix object
     * @return Returns if it is predicted as smile (true), neutral (false)
     */
    private boolean predict(Mat face) {
        // The face Mat is resized and converted in place, so the caller's Mat is changed.
        Imgproc.resize(face, face, trainSize);
        Imgproc.cvtColor(face, face, Imgproc.COLOR_RGB2GRAY);
        Mat faceOut = new Mat();
        // Scaled to 0..1, as the training images are.
        face.convertTo(faceOut, CvType.CV_32FC1, 1 / 255.0);
        // The input is one row of 817 values, the same layout the classifier was trained on.
        float label = mSmileClassifier.predict(faceOut.reshape(1, 1));

        Log.d("bellino", "Label predict: " + label);

        // Any label other than 2 counts as neutral.
        return (label == LABEL_SMILE);
    }

    /**
     * In the image a smile or a neutral face will be detected with the trained
     * classifier. The detected face is marked with a rectangle in the frame.
     *
     * @param frame The whole image
     * @return Returns the predicted result.
     */
    public DetectResult smileDetection(Mat frame) {
        // NO_FACE is returned when the detector is not initialized or when the frame doesn't
        // contain exactly one face.
        DetectResult predictResult = DetectResult.NO_FACE;
        if(!isInitialize())
            return predictResult;

        mFaceRects = mFaceDetector.detect(frame);
        // Frames with zero faces or with several faces are not classified.
        if(mFaceRects.length == 1) {
            Mat faceMat = frame.submat(mFaceRects[0]);

            if (predict(faceMat)) {
                mFaceDetector.setRectangle(CascadeDetector.RECT_COLOR_RED, 3);
                mFaceDetector.drawRectInImage(frame, mFaceRects);
                predictResult = DetectResult.SMILE;
            }
            else {
                mFaceDetector.setRectangle(CascadeDetector.RECT_COLOR_GREEN, 3);
                predictResult = DetectResult.NO_SMILE;
            }
            mFaceDetector.drawRectInImage(frame, mFaceRects);
        }
        return predictResult;
    }
}
