package com.prilenex.robotic.bellinofree.camera.face;

import java.util.ArrayList;

import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * This class stores all pictures of one person and the associated name. It is possible to
 * append or set the pictures of the person.
 *
 */

public class Person {

    /**
     * Every stored picture is scaled to 128x128, because the recognizers need equally sized
     * training images.
     */
    public static final int PIC_WIDTH = 128;
    public static final int PIC_HEIGHT = 128;

    public static final int MAX_PICTURE = 100;

    private int mLabelNum;
    private String mName;
    private ArrayList<Mat> mPictures;

    /**
     * Constructor for a person. The size of the pictures List is determined with 100. <br>
     * Note the label number is zero per default.
     *
     * @param name of the person.
     */
    public Person(String name) {
        this(0, name);
    }

    /**
     * Constructor for a person. The size of the pictures List is determined with 100.
     *
     * @param labelNum the label number
     * @param name     of the person.
     */
    public Person(int labelNum, String name) {
        this.mLabelNum = labelNum;
        this.mName = name;
        // MAX_PICTURE is only the initial capacity here; appendPictures and setPictures enforce it.
        this.mPictures = new ArrayList<Mat>(MAX_PICTURE);
    }

    /**
     * Append a picture of this person in the existing picture list.
     *
     * @param pictures images of the person - the image size will be changed to the defaults.
     * @return true in case of success or false if the size of the picture list exceed 100, in
     * other case.
     */
    public boolean appendPictures(Mat... pictures) {
        boolean success = false;

        // The whole batch is rejected if it would exceed the limit, so a partial append never
        // happens.
        if (mPictures.size() + pictures.length > MAX_PICTURE) {
            success = false;
        } else {
            addPicsInRequiredSize(pictures);

            success = true;
        }

        return success;
    }

    /**
     * This function sets a picture of this person. The old picture will be cleared. <br>
     *
     * @param pictures images of the person - the image size will be changed to the defaults
     * @return true in case of success or false if the size of the picture list exceed 100, in
     * other case.
     */
    public boolean setPictures(Mat... pictures) {
        boolean success = false;

        if (pictures.length > MAX_PICTURE) {
            success = false;
        } else {
            // The old pictures are cleared only after the size check passes, so a rejected call
            // keeps them.
            mPictures.clear();

            addPicsInRequiredSize(pictures);

            success = true;
        }

        return success;
    }

    /**
     * Adds the resized picture as a Mat in the mPictures List.
     *
     * @param pictures List of each picture
     */
    private void addPicsInRequiredSize(Mat... pictures) {

        final Size requiredSize = new Size(PIC_WIDTH, PIC_HEIGHT);

        for (Mat p : pictures) {
            Mat resizedPic = resizePictures(p, requiredSize);

            mPictures.add(resizedPic);
        }

    }

    /**
     * Resizes the picture to the given requiredSize. The resized picture is return as a Mat.
     *
     * @param pic          input images of the person
     * @param requiredSize the required size in width and height of the resized picture
     * @return return the resized picture as a Mat.
     */

    public static Mat resizePictures(Mat pic, Size requiredSize) {

        Mat resizedPic = new Mat();

        // The image size will be changed to the required size, because all images must be the same size.
        Imgproc.resize(pic, resizedPic, requiredSize);

        return resizedPic;
    }

    /**
     * Return the list of pictures of this person.
     *
     * @return the pictures in their current state.
     */
    public ArrayList<Mat> getPictures() {
        // Returns the live list, so callers can modify it without any limit check.
        return mPictures;
    }

    /**
     * This function sets a new label for the person. It can be updated with this function.
     *
     * @param labelNum of the person
     */
    public void setLabelNum(int labelNum) {
        this.mLabelNum = labelNum;
    }

    /**
     * Return number of this person.
     *
     * @return number of the person
     */
    public int getLabelNum() {
        return mLabelNum;
    }

    /**
     * Returns the name of this person.
     *
     * @return name of this person
     */
    public String getName() {
        return mName;
    }


}
