/*
 * Connects an OpenCV front-camera view to four frame-driven tasks (face counting, face
 * recognition, learning a new person and smile detection) and reports each task's outcome through
 * a manager socket. Each frame is optionally rotated for portrait mode, then the socket's current
 * state picks one task, which moves its own state machine one step on that frame. Each task resets
 * its counters in INIT, processes up to FRAME_PROCESSING_LOOPS frames, sends one message and then
 * stays in DONE until onCameraViewStarted sets all four states back to INIT. OpenCV setup runs
 * either inline or through the OpenCV Manager, and its callback enables the view and creates the
 * detectors, reusing any that already exist. The frame, counter and face rectangle fields are
 * shared by all tasks.
 */
package com.prilenex.robotic.bellinofree.camera;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceView;

import com.prilenex.robotic.bellinofree.camera.face.CascadeDetector;
import com.prilenex.robotic.bellinofree.camera.face.Person;
import com.prilenex.robotic.bellinofree.camera.face.PersonRecognizer;
import com.prilenex.robotic.bellinofree.camera.face.SmileDetector;
import com.prilenex.robotic.bellinofree.manager.BotManager;

import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.CameraBridgeViewBase;
import org.opencv.android.JavaCameraView;
import org.opencv.android.LoaderCallbackInterface;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.imgproc.Imgproc;

/**
 * Manages all camera functions. It creates and receives camera frames, analyze camera frames and
 * send results back to the master.
 */
public class CameraManager implements CameraBridgeViewBase.CvCameraViewListener2 {

    /**
     * Bundle keys: DATA_FACE_COUNT carries the averaged count in FACES messages; DATA_NAME carries
     * the name in KNOWN_FACE messages and is also read from the socket's data when a get-to-know
     * task starts.
     */
    public static final String DATA_FACE_COUNT = "NumberOfFaces";
    public static final String DATA_NAME = "Name";

    // Number of frames processed per task
    private final int FRAME_PROCESSING_LOOPS = 30;
    // how much pictures to take for the FacePicture collection
    private final int PIC_SIZE = 10;

    /**
     * getState on this socket chooses the task for each frame, and each task sends its single
     * result through it.
     */
    private BotManager.ManagerSockets.CameraSocket mManagerSocket;

    public enum CameraMode {
        PORTRAIT_MODE,
        LANDSCAPE_MODE
    }
    /**
     * Read on every frame in onCameraFrame, so a setMode call takes effect on the next frame.
     */
    private CameraMode mCameraMode;

    private Context context;

    private CascadeDetector mFaceDetector;
    private PersonRecognizer mPersonRecognizer;
    private SmileDetector mSmileDetector;

    /**
     * Frame count of whichever task is running; all four tasks share it and each resets it in its
     * INIT step.
     */
    private int mCounter;
    /**
     * Net smile vote: +1 for each SMILE frame, -1 for each NO_SMILE frame.
     */
    private int mSmileCounter;
    /**
     * Holds the sum of detections over the counted frames, then is divided in place to give their
     * mean.
     */
    private double mTotalFaces;
    private int mDetectedFaces;

    private Rect[] mFaceRects;
    private Mat mFaceArea;
    /**
     * Current frame; it is returned to the view for display, so rectangles drawn into it appear on
     * screen.
     */
    private Mat mRgba;
    private int width, height;
    /**
     * mFrames counts frames in the current FPS window; mStartTime is the nanoTime at which that
     * window began.
     */
    float mFrames, mStartTime;
    /**
     * True between onCameraViewStarted and onCameraViewStopped.
     */
    private boolean mIsStarted;

    private String mRecognizedName;

    private Person mNewPerson;

    // Camera view (J means OpenCV Java)
    private JavaCameraView openCameraView;

    /**
     * Each task machine moves at most one state per frame, so INIT and CALCULATE each use up a
     * frame without detecting anything; DONE has no action, so a finished task idles until the
     * states are reset.
     */
    private enum FaceDetectionStates {
        INIT,
        DETECT,
        CALCULATE,
        PASS_RESULT,
        DONE
    }
    private FaceDetectionStates mFaceDetectionState;

    private enum FaceRecognitionStates {
        INIT,
        RECOGNIZE,
        PASS_RESULT,
        DONE
    }
    private FaceRecognitionStates mFaceRecognitionState;

    private enum GetToKnowStates {
        INIT,
        RECORD,
        SAVE_PERSON,
        PASS_RESULT,
        DONE
    }
    private GetToKnowStates mGetToKnowState;

    private enum SmileDetectionStates {
        INIT,
        DETECT,
        PASS_RESULT,
        DONE
    }
    private SmileDetectionStates mSmileDetectionState;

    /**
     * Net vote size that ends smile detection early: eight more SMILE than NO_SMILE frames, or the
     * reverse.
     */
    private static final int MAX_DETECT_SIZE = 8;

    public void setMode(CameraMode mode) {
        mCameraMode = mode;
    }

    /**
     * Initialize components
     */
    public CameraManager(Context context, JavaCameraView view, BotManager.ManagerSockets.CameraSocket socket) {
        // The loader callback and openCameraView are set before init() runs, because init may call
        // the callback at once and that callback enables openCameraView.
        Log.d("bellino", "creating and setting view");
        //set view as first view
        view.setZOrderOnTop(true);

        this.context = context;

        mManagerSocket = socket;

        // portrait mode by default
        mCameraMode = CameraMode.PORTRAIT_MODE;

        // Callback for the OpenCV initialization
        loaderCallback = new BaseLoaderCallback(context) {
            // On SUCCESS this loads the "facerec" native library, enables the view, and builds
            // each detector only if its field is null, so later calls from start() reuse the
            // existing ones.
            @Override
            public void onManagerConnected(int status) {
                switch (status) {
                    case LoaderCallbackInterface.SUCCESS: {
                        // Load native library after(!) OpenCV initialization
                        System.loadLibrary("facerec");
                        Log.d("bellino", "OpenCV loaded successfully in " + Thread.currentThread().getName());
                        openCameraView.enableView();

                        // create face detector
                        if (mFaceDetector == null) {
                            Log.d("bellino", "Face detector is created.");
                            mFaceDetector = new CascadeDetector(context, "cascade",
                                    "haarcascade_frontalface_alt.xml");
                        } else {
                            Log.d("bellino", "Face detector already exists.");
                        }
                        // Detect faces in that ratio.
                        mFaceDetector.setDetectionSize(0.3f, 0.0f);
                        // Set color and thickness of the face rectangle
                        mFaceDetector.setRectangle(CascadeDetector.RECT_COLOR_GREEN, 2);

                        // Without the cascade file this returns before the person recognizer and
                        // smile detector are created.
                        if (!mFaceDetector.isCascadeFileLoaded()) {
                            Log.e("bellino", "Cascade file of the face detection is not loaded.");
                            return;
                        }

                        // create face recognizer
                        if (mPersonRecognizer == null) {
                            Log.d("bellino", "Person recognizer is created.");
                            String faceDataDir = context.getFilesDir() + "/recognizerPersons/";
                            mPersonRecognizer = new PersonRecognizer(faceDataDir, 90.0);
                            mPersonRecognizer.loadPersons();
                        } else {
                            Log.d("bellino", "Person recognizer already exists.");
                        }

                        // create smile detector
                        if (mSmileDetector == null) {
                            Log.d("bellino", "Smile detector is created");
                            mSmileDetector = new SmileDetector(context);
                        } else {
                            Log.d("bellino", "Smile detector already exists.");
                            // When the smile detector is created here there is no break, so
                            // control continues into default and SUCCESS is also handed to the
                            // base class handler.
                            return;
                        }

                    }
                    // Any status other than SUCCESS goes to the base class handler.
                    default: {
                        super.onManagerConnected(status);
                    }
                    break;
                }
            }
        };

        // set up the camera view
        openCameraView = view;
        openCameraView.setCameraIndex(CameraBridgeViewBase.CAMERA_ID_FRONT);
        // This manager registers itself as the listener class
        openCameraView.setCvCameraViewListener(this);

        mIsStarted = false;

        init();
    }

    /**
     * Final, and assigned in the constructor before init() is first called.
     */
    private final BaseLoaderCallback loaderCallback;

    /**
     * Checks if the OpenCV library is available.
     * Otherwise use the OpenCV manager for initialization
     */
    private void init() {
        // initDebug looks for OpenCV bundled in the package; if found, the callback runs directly
        // on the calling thread, otherwise initAsync asks the OpenCV Manager and the callback
        // arrives later.
        if (!OpenCVLoader.initDebug()) {
            Log.d("bellino", "Internal OpenCV libary not found. Using OpenCV Manager for initialization");

            OpenCVLoader.initAsync("2.4.11", context, loaderCallback);
        } else {
            Log.d("bellino", "OpenCV libary found inside package. Using it!");
            loaderCallback.onManagerConnected(LoaderCallbackInterface.SUCCESS);
        }
    }

    /**
     * Set frame-display visible, and start the calculation of new frames.
     */
    public void start() {
        // Re-running init() calls the loader callback again, which enables the view once more and
        // keeps the detectors already built.
        openCameraView.setVisibility(SurfaceView.VISIBLE);
        init();
    }

    /**
     * Stops the camera view and hides it
     */
    public void stop() {
        if (openCameraView != null) {
            openCameraView.disableView();
            openCameraView.setVisibility(SurfaceView.INVISIBLE);
        }
    }

    /**
     * Transposes and flips the frame for portrait mode, keeping the original size
     *
     * @param image image from the camera
     * @return rotated image
     */
    public static Mat rotateFrame(Mat image) {
        // Transposing and then flipping around both axes (code -1) mirrors the image across its
        // anti-diagonal, turning a 640x480 frame into 480x640; the resize then scales it back to
        // 640x480. The result is a new Mat that the caller must release.
        Mat transposedImage = image.t();
        Core.flip(transposedImage, transposedImage, -1);
        Imgproc.resize(transposedImage, transposedImage, image.size());
        return transposedImage;
    }

    public boolean isStarted() {
        return mIsStarted;
    }

    @Override
    public void onCameraViewStarted(int width, int height) {
        Log.d("bellino", "onCameraViewStarted");

        this.width = width;
        this.height = height;

        mStartTime = System.nanoTime();
        mIsStarted = true;

        mFaceDetectionState = FaceDetectionStates.INIT;
        mFaceRecognitionState = FaceRecognitionStates.INIT;
        mGetToKnowState = GetToKnowStates.INIT;
        mSmileDetectionState = SmileDetectionStates.INIT;
    }

    @Override
    public void onCameraViewStopped() {
        Log.d("bellino", "onCameraViewStopped");

        mIsStarted = false;
    }

    @Override
    public Mat onCameraFrame(CameraBridgeViewBase.CvCameraViewFrame inputFrame) {
        // Only portrait mode releases the previous frame, because only then is mRgba a Mat made by
        // rotateFrame rather than the camera frame's own buffer.
        if (CameraMode.PORTRAIT_MODE == mCameraMode) {
            // rotateFrame makes a new image each frame; the last one has been shown by now.
            if (mRgba != null)
                mRgba.release();
            mRgba = CameraManager.rotateFrame(inputFrame.rgba());
        } else {
            mRgba = inputFrame.rgba();
        }

        // calculate FPS
        mFrames++;
        // Logs how many frames arrived in a window of just over one second, e.g. 25 frames in 1.02
        // s logs 25, then starts a new window.
        if (System.nanoTime() - mStartTime > 1e9) {
            Log.d("bellino", "FPS Camera: " + mFrames);
            mFrames = 0;
            mStartTime = System.nanoTime();
        }

        // The chosen task runs one step on mRgba, so anything it draws is in the frame returned
        // below.
        switch(mManagerSocket.getState()) {
            case IDLE:
                break;
            case FACE_DETECTION:
                faceDetection();
                break;
            case FACE_RECOGNITION:
                faceRecognition();
                break;
            case GET_TO_KNOW:
                getToKnow();
                break;
            case SMILE_DETECTION:
                smileDetection();
                break;
            default:
                Log.e("bellino", "Wrong camera manager message.");
        }

        return mRgba;
    }

    /**
     * Averages face detections over FRAME_PROCESSING_LOOPS frames: one INIT frame, 30 DETECT
     * frames, one CALCULATE frame and one PASS_RESULT frame, so the message goes out on the 33rd
     * frame after the task starts. Example: 45 detections over 30 frames give a mean of 1.5,
     * rounded to 2, and FACES is sent with a count of 2.
     */
    private void faceDetection() {
        switch (mFaceDetectionState) {
            case INIT:
                mCounter = 0;
                mTotalFaces = 0;
                mDetectedFaces = 0;
                mFaceDetectionState = FaceDetectionStates.DETECT;
                break;
            case DETECT:
                mFaceRects = mFaceDetector.detect(mRgba);

                mFaceDetector.drawRectInImage(mRgba, mFaceRects);
                mTotalFaces += mFaceDetector.getNumberOfDetections();

                mCounter++;
                if (mCounter >= FRAME_PROCESSING_LOOPS) {
                    mFaceDetectionState = FaceDetectionStates.CALCULATE;
                }
                break;
            case CALCULATE:
                // need the mean number of faces detected
                mTotalFaces /= mCounter;
                // Rounds half up, so a mean below 0.5 (e.g. 14 detections over 30 frames, 0.47)
                // becomes 0 and yields NOTHING.
                mDetectedFaces = (int)Math.round(mTotalFaces);
                Log.d("bellino", "Detected Faces: " + mDetectedFaces);
                mFaceDetectionState = FaceDetectionStates.PASS_RESULT;
                break;
            case PASS_RESULT:
                // NOTHING is sent with a null bundle; only FACES carries data.
                Bundle data = null;
                BotManager.CameraMessages result;
                if (mDetectedFaces == 0) {
                    result = BotManager.CameraMessages.NOTHING;
                } else {
                    result = BotManager.CameraMessages.FACES;
                    data = new Bundle();
                    data.putInt(DATA_FACE_COUNT, mDetectedFaces);
                }

                mManagerSocket.sendManagerMessage(result, data);

                mFaceDetectionState = FaceDetectionStates.DONE;
                break;
            default:
                break;
        }
    }

    /**
     * Ends early on the first frame whose single face maps to a known name, otherwise after 30
     * frames. Frames with zero or several faces skip recognition, so mRecognizedName stays "" if
     * no frame held exactly one face, or holds UNKNOWN_NAME if the last single-face frame was not
     * matched.
     */
    private void faceRecognition() {
        switch(mFaceRecognitionState) {
            case INIT:
                mCounter = 0;
                mFaceRecognitionState = FaceRecognitionStates.RECOGNIZE;
                mRecognizedName = "";
                break;
            case RECOGNIZE:
                mFaceRects = mFaceDetector.detect(mRgba);

                if (mFaceRects.length == 1) {
                    // create submat and set ROI
                    mFaceArea = mRgba.submat(mFaceRects[0]);
                    mRecognizedName = mPersonRecognizer.recognizePerson(mFaceArea);

                    if (! mRecognizedName.equals(PersonRecognizer.UNKNOWN_NAME)) {
                        mFaceRecognitionState = FaceRecognitionStates.PASS_RESULT;
                    }
                    Log.d("bellino", "Recognized Person name is " + mRecognizedName);
                }

                mFaceDetector.drawRectInImage(mRgba, mFaceRects);

                mCounter++;
                if (mCounter >= FRAME_PROCESSING_LOOPS) {
                    mFaceRecognitionState = FaceRecognitionStates.PASS_RESULT;
                }
                break;
            case PASS_RESULT:
                Bundle data = null;
                BotManager.CameraMessages result;
                // An empty name means no frame had exactly one face.
                if(mRecognizedName.isEmpty()) {
                    result = BotManager.CameraMessages.NOTHING;
                } else {
                    if(mRecognizedName.equals(PersonRecognizer.UNKNOWN_NAME)) {
                        result = BotManager.CameraMessages.UNKNOWN_FACE;
                    } else {
                        result = BotManager.CameraMessages.KNOWN_FACE;
                        data = new Bundle();
                        data.putString(DATA_NAME, mRecognizedName);
                    }
                }
                mManagerSocket.sendManagerMessage(result, data);

                mFaceRecognitionState = FaceRecognitionStates.DONE;
                break;
        }
    }

    /**
     * Learns a new person: INIT needs socket data holding a DATA_NAME string. RECORD adds one face
     * crop per single-face frame; once PIC_SIZE crops exist, the next single-face frame moves to
     * SAVE_PERSON. If the frame limit is reached first, it goes straight to PASS_RESULT without
     * saving.
     */
    private void getToKnow() {
        switch(mGetToKnowState) {
            case INIT:
                Bundle data = mManagerSocket.getData();
                String name = data.getString(DATA_NAME);
                mNewPerson = new Person(name);
                mCounter = 0;
                mGetToKnowState = GetToKnowStates.RECORD;
                break;
            case RECORD:
                // Only frames with exactly one face add a picture, so the face crop cannot come
                // from the wrong person in a group.
                mFaceRects = mFaceDetector.detect(mRgba);

                if (mFaceRects.length == 1) {
                    // once enough images are collected, save the person
                    if (mNewPerson.getPictures().size() < PIC_SIZE) {
                        // just take the exact picture of the face
                        // create submat and set ROI
                        Mat faceArea = mRgba.submat(mFaceRects[0]);

                        mNewPerson.appendPictures(faceArea);
                    } else {
                        mGetToKnowState = GetToKnowStates.SAVE_PERSON;
                        // This frame is not counted, so the frame limit can't replace the save.
                        break;
                    }
                }

                mFaceDetector.drawRectInImage(mRgba, mFaceRects);

                mCounter++;
                if (mCounter >= FRAME_PROCESSING_LOOPS) {
                    mGetToKnowState = GetToKnowStates.PASS_RESULT;
                }
                break;
            case SAVE_PERSON:
                // after collecting the pictures, add the person to the recognizer
                mPersonRecognizer.addNewPerson(mNewPerson);

                mGetToKnowState = GetToKnowStates.PASS_RESULT;
                break;
            case PASS_RESULT:
                // NOTHING if the loop timed out, otherwise the new person was saved
                BotManager.CameraMessages result;
                // The save path leaves the frame that moved to SAVE_PERSON uncounted, so mCounter
                // below the limit means the person was added, and NEW_BUDDY is sent.
                if(mCounter >= FRAME_PROCESSING_LOOPS) {
                    result = BotManager.CameraMessages.NOTHING;
                } else {
                    result = BotManager.CameraMessages.NEW_BUDDY;
                }
                mManagerSocket.sendManagerMessage(result, null);

                mGetToKnowState = GetToKnowStates.DONE;
                break;
        }
    }

    /**
     * Votes over up to 30 frames: SMILE adds one, NO_SMILE subtracts one, NO_FACE changes nothing.
     * Eight straight smiles reach +8 and end early with SMILE; after 30 frames with 12 smiles and
     * 10 non-smiles the vote is +2, also SMILE.
     */
    private void smileDetection() {
        switch (mSmileDetectionState) {
            case INIT:
                mCounter = 0;
                mSmileCounter = 0;
                mSmileDetectionState = SmileDetectionStates.DETECT;
                break;
            case DETECT:
                switch (mSmileDetector.smileDetection(mRgba)) {
                    case NO_FACE:
                        Log.d("bellino", "No mouth has been detected.");
                        break;
                    case SMILE:
                        Log.d("bellino", "Smile has been detected.");
                        mSmileCounter++;
                        // Each frame moves the vote by one, so an exact check still catches the
                        // first time it reaches +8.
                        if (mSmileCounter == MAX_DETECT_SIZE)
                            mSmileDetectionState = SmileDetectionStates.PASS_RESULT;
                        break;
                    case NO_SMILE:
                        Log.d("bellino", "No Smile has been detected");
                        mSmileCounter--;
                        // abs is used because the vote is negative here; -8 ends detection early.
                        if (Math.abs(mSmileCounter) == MAX_DETECT_SIZE)
                            mSmileDetectionState = SmileDetectionStates.PASS_RESULT;
                        break;
                }
                mCounter++;
                if (mCounter >= FRAME_PROCESSING_LOOPS) {
                    mSmileDetectionState = SmileDetectionStates.PASS_RESULT;
                }
                break;
            case PASS_RESULT:
                BotManager.CameraMessages result;
                // A vote of 0 means no face was seen, or smiles and non-smiles came out even; both
                // send NO_ONE.
                if (mSmileCounter == 0)
                    result = BotManager.CameraMessages.NO_ONE;
                else if(mSmileCounter > 0)
                    result = BotManager.CameraMessages.SMILE;
                else
                    result = BotManager.CameraMessages.NO_SMILE;
                mManagerSocket.sendManagerMessage(result, null);

                mSmileDetectionState = SmileDetectionStates.DONE;
                break;
        }
    }
}
