package com.prilenex.robotic.bellinofree.camera.face;

import android.util.Log;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;

import org.opencv.contrib.FaceRecognizer;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.highgui.Highgui;
import org.opencv.imgproc.Imgproc;

/**
 * This class is consider all know person objects and train them via the machine learning algorithm
 * Eigenfaces, Fisherfaces or Local Binary Pattern Histograms (LBPH). It is possible to recognize
 * persons, add a new person in the training context or delete a person.
 *
 */

public class PersonRecognizer {

    public static enum RecognizerType {
        EIGEN, FISHER, LBPH
    }

    public static final String UNKNOWN_NAME = "UNKNOWN";

    private ArrayList<Person> mKnownPersons;
    private String mPath;
    private RecognizerType mRecognizerType;
    private FaceRecognizer mFaceRecognizer;

    private final double mMaxDistance;

    /**
     * One-element arrays act as out parameters for predict and are reused across calls.
     */
    private int[] mLabel = new int[1];
    private double[] mConfidence = new double[1];

    /**
     * Constructor for a PersonRecognizer-path. It is needed to give the recognizer some informations
     * in order to store all files and to opencv standard functions.
     *
     * @param path        in that storage directory, the file directory of all known persons will be
     *                    stored.
     * @param maxDistance is the confidence value which is used in the opencv standard train and
     *                    predict functions for the threshold of LBPH recognizer. So it influences
     *                    the accuracy.
     */
    public PersonRecognizer(String path, double maxDistance) {

        this.mPath = path;

        mKnownPersons = new ArrayList<Person>();

        File f = new File(mPath);

        if (!f.exists()) {
            Log.d("bellino", "Create a new directory to store the known person");
            f.mkdirs();
        }

        this.mMaxDistance = maxDistance;

        // LBPH parameters in order: radius 1, 8 neighbors, an 8x8 grid, then the distance
        // threshold.
        mFaceRecognizer = new LBPHFaceRecognizer(1, 8, 8, 8, maxDistance);

        mRecognizerType = RecognizerType.LBPH;

    }

    /**
     * return the currently used type of face recognizer.
     *
     * @return mRecognizerType
     */
    public RecognizerType getRecognizerType() {
        return mRecognizerType;
    }

    /**
     * Load all known persons from the storage directory. The labelNum is the sub directory num and
     * pictures are the pictures in the sub directory.<br>
     *
     * WARNING: All existing (Known OR Unknown) person objects will be cleared. All files in the
     * storage directory will be loaded.
     */
    public void loadPersons() {
        mKnownPersons.clear();

        File path = new File(mPath);

        FilenameFilter pngFilter = new FilenameFilter() {

            @Override
            public boolean accept(File dir, String name) {
                // The check ignores case, so ".PNG" files are also loaded.
                return name.toLowerCase().endsWith(".png");
            }
        };

        // all file in directory are folders, so that all files are person sub directories.
        File[] personDirsFile = path.listFiles();

        int labelNum;
        String filename;
        String name;

        // listFiles returns null when mPath is missing or unreadable.
        for (File dir : personDirsFile) {

            Log.d("bellino", dir.getName());

            if (dir.isDirectory()) {

                // Every subdirectory name must be a plain integer label; any other name makes
                // valueOf throw NumberFormatException.
                labelNum = Integer.valueOf(dir.getName());

                File[] pictures = dir.listFiles(pngFilter);

                if (pictures.length > 0) {
                    // file names have the form labelNum + "_" + name + "_" + picNum + ".png"
                    filename = pictures[0].getName();
                    // The name is taken from the first file, between the first and the last
                    // underscore. For example "3_Anna_Lee_7.png" gives "Anna_Lee".
                    name = filename.substring(filename.indexOf('_') + 1);
                    name = name.substring(0, name.lastIndexOf('_'));
                    Log.d("bellino", "Person name:" + name + " labelNumber:" + labelNum);

                    Person newPerson = new Person(labelNum, name);

                    for (File p : pictures) {
                        Mat pic = Highgui.imread(p.getAbsolutePath());
                        // Pictures past MAX_PICTURE are dropped silently, because the result is
                        // ignored. imread returns BGR, while train converts with RGB2GRAY.
                        newPerson.appendPictures(pic);
                    }

                    mKnownPersons.add(newPerson);
                }

            }

        }

        train();
    }

    /**
     * Change currently used RecognizerType and train the new recognizer with the existing persons.
     *
     * @param type of the desired recognizer.
     */
    public void changeRecognizer(RecognizerType type) {

        mRecognizerType = type;

        switch (mRecognizerType) {
            case EIGEN:
                // The number of components is 100. Fisherfaces needs at least two distinct labels
                // to train.
                mFaceRecognizer = new EigenFaceRecognizer(100, mMaxDistance);
                break;
            case FISHER:
                mFaceRecognizer = new FisherFaceRecognizer(100, mMaxDistance);
                break;
            case LBPH:
                mFaceRecognizer = new LBPHFaceRecognizer(1, 8, 8, 8, mMaxDistance);
                break;
            default:
                break;
        }

        // The new recognizer starts untrained, so it is retrained from the persons in memory
        // straight away.
        train();
    }

    /**
     * Calls the predict function of the recognizer in the opencv algorithm. In case of zero known
     * persons this function just returns {@value #UNKNOWN_NAME}. If there are known persons, so it
     * is possible to return a name as String.
     *
     * @param picture a frame, which was delivered by the camera preview, that was cropped to the
     *                face-shape.
     * @return name as String, or {@value #UNKNOWN_NAME} in case of unknown person.
     */
    public String recognizePerson(Mat picture) {

        String name = UNKNOWN_NAME;

        // With fewer persons than training needs, the recognizer is untrained and can't predict.
        if (mKnownPersons.size() >= minPersonsToTrain()) {
            // The picture is brought to the training size, since the recognizers compare images of
            // equal dimensions.
            Mat resizedPic = Person.resizePictures(picture, new Size(Person.PIC_WIDTH, Person.PIC_HEIGHT));
            Mat gray = new Mat();
            Imgproc.cvtColor(resizedPic, gray, Imgproc.COLOR_RGB2GRAY);

            mFaceRecognizer.predict(gray, mLabel, mConfidence);

            Log.d("bellino", "recognized Label and probability: " + mLabel[0] + "  " + mConfidence[0]);

            // If predict returns a label with no known person (for example -1 above the
            // threshold), the result falls back to UNKNOWN_NAME.
            name = getNameFromLabel(mLabel[0]);

        }

        return name;
    }

    /**
     * Return the name to a given label number of a known person. Note: Unknown persons will always
     * have the same name {@value #UNKNOWN_NAME}
     *
     * @param label number of the person, that should recognized.
     * @return persons fullname or {@value #UNKNOWN_NAME} in case of unknown person or not found
     * label.
     */
    private String getNameFromLabel(int label) {
        String name = UNKNOWN_NAME;

        for (Person p : mKnownPersons) {

            if (p.getLabelNum() == label) {
                name = p.getName();
                break;
            }

        }

        return name;
    }

    /**
     * Add a new person to the training context. So it is possible to recognize this person in the
     * project context.
     *
     * @param person Person include all pictures and the name of the person.
     * @return true in case of success and false in other case.
     */
    public boolean addNewPerson(Person person) {

        boolean success = true;

        boolean search;
        int labelCanidate = 0;

        // Chooses the smallest free label starting from 1, so label 0 is never assigned and freed
        // labels are reused.
        do {
            search = false;
            labelCanidate++;

            for (Person p : mKnownPersons) {

                if (labelCanidate == p.getLabelNum()) {
                    search = true;
                    break;
                }

            }

        } while (search);

        Log.d("bellino", "New label number is " + labelCanidate);

        person.setLabelNum(labelCanidate);

        // The person is added and training runs only if every picture was written. A partial
        // failure leaves files on disk.
        if (savePerson(person)) {
            mKnownPersons.add(person);
            train();
        } else success = false;

        return success;

    }

    /**
     * This function stores all pictures and the name of one person.
     *
     * @param person Person include all pictures and the name of a person.
     * @return true in case of success and false in other case.
     */
    private boolean savePerson(Person person) {

        int labelNum = person.getLabelNum();
        String name = person.getName();
        ArrayList<Mat> pictures = person.getPictures();

        // The directory name must be the label alone, because loadPersons parses it back as an
        // integer.
        File saveDir = new File(mPath + "/" + labelNum);
        saveDir.mkdir();

        int picNum = 1;

        for (Mat pic : pictures) {
            String fileName = labelNum + "_" + name + "_" + picNum + ".png";

            File newPic = new File(saveDir, fileName);
            if (!Highgui.imwrite(newPic.getAbsolutePath(), pic)) {
                Log.e("bellino", "Error: The picture could not be saved.");
                return false;
            }

            picNum++;
        }

        return true;
    }

    /**
     * Delete a known person with all his pictures from the storage directory and from the
     * list of known persons. In case of not found or failure we return false.
     *
     * @param labelNum of the person that should deleted.
     * @return true in case of deleting files and person was successful or false in other case.
     */
    public boolean deletePerson(int labelNum) {

        // if we don't find any matching path for ID in the person path list, so we return without success.
        Person desiredPerson = null;

        for (Person p : mKnownPersons) {
            if (p.getLabelNum() == labelNum)
                desiredPerson = p;
        }

        if (desiredPerson == null)
            return false;

        File personPath = new File(mPath + "/" + labelNum);

        if (!personPath.isDirectory()) {

            Log.e("bellino", "The person path is no directory");
            return false;
        }

        // delete all pictures of a directory
        File[] fileList = personPath.listFiles();

        for (File f : fileList) {
            if (!f.delete())
                return false;
        }

        // The directory is removed only after all its files are deleted; the result of this delete
        // is not checked.
        personPath.delete();

        // The recognizer is not retrained here, so it can still predict a deleted label until the
        // next training.
        mKnownPersons.remove(desiredPerson);

        return true;
    }

    /**
     * Deletes all person directories in the storage directory. Only the RecognizerType is never
     * changed.
     *
     * @return true in case of success or false in other case.
     */
    public boolean deleteAllPerson() {

        boolean successful = true;

        File path = new File(mPath);
        String[] fileList = path.list();

        for (String f : fileList) {
            // Every entry must be an integer name of a person currently loaded in memory;
            // otherwise deletion stops and the method returns false.
            successful = deletePerson(Integer.valueOf(f));

            if (!successful)
                break;
        }

        return successful;
    }

    /**
     * Fisherfaces needs at least two distinct labels to train; the other recognizers need one.
     */
    private int minPersonsToTrain() {
        return mRecognizerType == RecognizerType.FISHER ? 2 : 1;
    }

    /**
     * This function is hidden, because the user doesn't have to train the recognizer manually. The
     * recognizer is trained by the other functions, for example {@link #addNewPerson(Person)}.
     */
    private void train() {

        ArrayList<Mat> allPictures = new ArrayList<>(1000);
        ArrayList<Mat> allGrayPics = new ArrayList<>(1000);
        ArrayList<Integer> allLabels = new ArrayList<>(1000);

        for (Person p : mKnownPersons) {
            // Produces one label entry per picture, so labels line up index for index with
            // allPictures.
            Integer[] personLabel = new Integer[p.getPictures().size()];
            Arrays.fill(personLabel, p.getLabelNum());

            allPictures.addAll(p.getPictures()); // Does not copy the complete copy of each array element!
            allLabels.addAll(Arrays.asList(personLabel));
        }

        // A 1xN CV_32S Mat is used because train expects 32-bit integer labels.
        Mat labels = new Mat(1, allLabels.size(), CvType.CV_32S);
        int labelTmp[] = new int[allLabels.size()];

        for (int i = 0; i < labelTmp.length; i++) {
            labelTmp[i] = allLabels.get(i);
        }

        labels.put(0, 0, labelTmp);

        for (int i = 0; i < allPictures.size(); i++) {
            Mat gray = new Mat();
            Imgproc.cvtColor(allPictures.get(i), gray, Imgproc.COLOR_RGB2GRAY);
            allGrayPics.add(gray);
        }

        // Training is skipped with no pictures or too few persons, which leaves the previous model
        // in place.
        if (allGrayPics.size() > 0 && mKnownPersons.size() >= minPersonsToTrain()) {
            mFaceRecognizer.train(allGrayPics, labels);
        }

    }

}
