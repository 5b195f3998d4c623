/*
 * Exercises the face package against real OpenCV under Robolectric, using PNG pictures from the
 * test resources: cascade face detection, cascade file handling, learning and recognizing persons
 * with storage on disk, the recognizer types, the two smile detectors and Person's picture limit.
 * Pictures are read as BGR and turned into the RGBA that the camera delivers, and faces are
 * cropped with the same detector before they are learned or recognized. Each test first loads
 * OpenCV and the facerec library that the recognizers' native factories need.
 */
package com.prilenex.robotic.bellinofree.camera.face;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.Mat;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FaceTest {

  private final Context context = RuntimeEnvironment.getApplication();

  @Before
  public void loadOpenCV() {
    // initDebug must succeed before any Mat is made, and facerec must be loaded before a
    // recognizer is built.
    assertTrue(OpenCVLoader.initDebug());
    System.loadLibrary("facerec");
  }

  /** A test picture as the camera hands it on: RGBA. */
  static Mat picture(String name) {
    Mat rgba = new Mat();
    // imread yields BGR channels, hence the conversion to RGBA.
    Imgproc.cvtColor(Imgcodecs.imread(FaceTest.class.getResource("/faces/" + name + ".png").getPath()), rgba,
        Imgproc.COLOR_BGR2RGBA);
    return rgba;
  }

  private CascadeDetector faceDetector() {
    CascadeDetector detector = new CascadeDetector(context, "cascade", "haarcascade_frontalface_alt.xml");
    // Every detector here uses the same sizes, so the counts below depend on these two values.
    detector.setDetectionSize(0.3f, 0f);
    return detector;
  }

  /** The face of a picture, as the camera crops it. */
  private Mat face(String name) {
    Mat picture = picture(name);
    // Takes the first detection, so a picture without a face would throw here; only face pictures
    // go through it.
    return picture.submat(faceDetector().detect(picture)[0]);
  }

  private Person person(String name, String picture) {
    Person person = new Person(name);
    // Ten crops of the same picture give a person with ten pictures.
    for (int i = 0; i < 10; i++) {
      person.appendPictures(face(picture));
    }
    return person;
  }

  @Test
  public void cascadeDetectorFindsFaces() {
    CascadeDetector detector = faceDetector();
    assertTrue(detector.isCascadeFileLoaded());
    // The four-face picture gives four rectangles, and getNumberOfDetections reports the count of
    // the last call.
    assertEquals(4, detector.detect(picture("four")).length);
    assertEquals(4, detector.getNumberOfDetections());
    assertEquals(0, detector.detect(picture("nobody")).length);
    // The pair 0.5 and 0.4 is expected to be refused with false.
    assertFalse(detector.setDetectionSize(0.5f, 0.4f));
    // A cascade that is not in the assets leaves the detector unloaded instead of throwing.
    assertFalse(new CascadeDetector(context, "cascade", "missing.xml").isCascadeFileLoaded());
  }

  @Test
  public void cascadeDetectorOnABitmap() {
    Bitmap bitmap = BitmapFactory.decodeStream(FaceTest.class.getResourceAsStream("/faces/two.png"));
    int corner = bitmap.getPixel(0, 0);
    CascadeDetector detector = faceDetector();
    assertTrue(detector.detect(bitmap));
    assertEquals(2, detector.getNumberOfDetections());
    // Detecting on a Bitmap must leave the corner's red channel within 1 of its old value, and a
    // null bitmap gives false.
    assertEquals(Color.red(corner), Color.red(bitmap.getPixel(0, 0)), 1);
    assertFalse(detector.detect((Bitmap) null));
  }

  @Test
  public void cascadeFilesAreDeleted() {
    faceDetector();
    // Building a detector copies the cascade into the private "cascade" directory; deleting it
    // returns true only while the file is there.
    File cascade = new File(context.getDir("cascade", Context.MODE_PRIVATE), "haarcascade_frontalface_alt.xml");
    assertTrue(cascade.isFile());
    assertTrue(CascadeDetector.deleteCascadeFile(context, "haarcascade_frontalface_alt.xml"));
    assertFalse(cascade.exists());
    assertFalse(CascadeDetector.deleteCascadeFile(context, "haarcascade_frontalface_alt.xml"));
    faceDetector();
    CascadeDetector.deleteAllCascadeFiles(context);
    // deleteAllCascadeFiles empties the directory, including a fresh copy.
    assertEquals(0, context.getDir("cascade", Context.MODE_PRIVATE).list().length);
  }

  @Test
  public void personRecognizerLearnsRecognizesAndForgets() {
    String path = context.getFilesDir() + "/persons/";
    // With the threshold 90.0 only the learned face is expected to be recognized.
    PersonRecognizer recognizer = new PersonRecognizer(path, 90.0);
    assertEquals(PersonRecognizer.UNKNOWN_NAME, recognizer.recognizePerson(face("astronaut")));
    assertTrue(recognizer.addNewPerson(person("anna", "astronaut")));
    // The first person gets label 1: folder 1 holds ten files named by label, name and index from
    // 1 to 10.
    assertEquals(10, new File(path, "1").list().length);
    assertTrue(new File(path, "1/1_anna_10.png").isFile());
    assertEquals("anna", recognizer.recognizePerson(face("astronaut")));
    assertEquals(PersonRecognizer.UNKNOWN_NAME, recognizer.recognizePerson(face("messi")));

    // A second recognizer on the same path knows anna once loadPersons has read the folders back.
    PersonRecognizer again = new PersonRecognizer(path, 90.0);
    again.loadPersons();
    assertEquals("anna", again.recognizePerson(face("astronaut")));
    assertTrue(again.addNewPerson(person("leo", "messi")));
    assertEquals("leo", again.recognizePerson(face("messi")));

    // Deleting an unknown label gives false; deleting label 1 removes its folder, and the next
    // person added takes label 1 again.
    assertFalse(again.deletePerson(7));
    assertTrue(again.deletePerson(1));
    assertFalse(new File(path, "1").exists());
    assertTrue(again.addNewPerson(person("bea", "astronaut")));
    assertTrue(new File(path, "1/1_bea_1.png").isFile());
    // deleteAllPerson leaves the root folder empty.
    assertTrue(again.deleteAllPerson());
    assertEquals(0, new File(path).list().length);
  }

  @Test
  public void eigenAndFisherRecognizersTrainAndPredict() {
    // The threshold here is 5000.0 rather than 90.0, and with it both types are expected to name
    // each learned face.
    PersonRecognizer recognizer = new PersonRecognizer(context.getFilesDir() + "/persons/", 5000.0);
    recognizer.addNewPerson(person("anna", "astronaut"));
    recognizer.changeRecognizer(PersonRecognizer.RecognizerType.FISHER);
    // With only one learned person, Fisher is expected to return UNKNOWN_NAME; the second person
    // is added next.
    assertEquals(PersonRecognizer.UNKNOWN_NAME, recognizer.recognizePerson(face("astronaut")));
    recognizer.addNewPerson(person("leo", "messi"));
    // After changeRecognizer the type is reported back and both persons are told apart, so
    // switching keeps the learned persons.
    for (PersonRecognizer.RecognizerType type : new PersonRecognizer.RecognizerType[] {
        PersonRecognizer.RecognizerType.EIGEN, PersonRecognizer.RecognizerType.FISHER}) {
      recognizer.changeRecognizer(type);
      assertEquals(type, recognizer.getRecognizerType());
      assertEquals("anna", recognizer.recognizePerson(face("astronaut")));
      assertEquals("leo", recognizer.recognizePerson(face("messi")));
    }
  }

  @Test
  public void smileDetector() {
    SmileDetector detector = new SmileDetector(context);
    assertTrue(detector.isInitialize());
    // Whole pictures are passed, not crops; the detector finds the face itself and gives NO_FACE
    // when there is none.
    assertEquals(SmileDetector.DetectResult.SMILE, detector.smileDetection(picture("astronaut")));
    assertEquals(SmileDetector.DetectResult.NO_SMILE, detector.smileDetection(picture("messi")));
    assertEquals(SmileDetector.DetectResult.NO_FACE, detector.smileDetection(picture("nobody")));
  }

  @Test
  public void smileDetectorSvmTrainsSavesLoadsAndClassifies() {
    File classifier = new File(context.getDir("svmClassifier", Context.MODE_PRIVATE), "smile.xml");
    // No saved classifier exists at first, so the first construction must train and write
    // smile.xml.
    assertFalse(classifier.exists());
    SmileDetectorSVM trained = new SmileDetectorSVM(context);
    assertTrue(trained.isInitialize());
    assertTrue(classifier.isFile());
    long saved = classifier.lastModified();

    SmileDetectorSVM loaded = new SmileDetectorSVM(context);
    // The second construction loads the file: its modification time is unchanged, so it is not
    // written again.
    assertEquals(saved, classifier.lastModified());
    for (SmileDetectorSVM detector : new SmileDetectorSVM[] {trained, loaded}) {
      assertEquals(SmileDetectorSVM.DetectResult.SMILE, detector.smileDetection(picture("astronaut")));
      assertEquals(SmileDetectorSVM.DetectResult.NO_SMILE, detector.smileDetection(picture("messi")));
      assertEquals(SmileDetectorSVM.DetectResult.NO_FACE, detector.smileDetection(picture("nobody")));
    }
  }

  @Test
  public void smileDetectorSvmWithoutTrainingImagesIsNotInitialized() {
    // Only getApplicationContext is changed, and the context it returns hands out an empty
    // AssetManager, so the detector finds no training images.
    Context noTrainingImages = new ContextWrapper(context) {
      @Override
      public Context getApplicationContext() {
        return new ContextWrapper(context) {
          @Override
          public AssetManager getAssets() {
            return new AssetManager();
          }
        };
      }
    };
    SmileDetectorSVM detector = new SmileDetectorSVM(noTrainingImages);
    assertFalse(detector.isInitialize());
    // Without initialization every picture, even a smiling one, gives NO_FACE.
    assertEquals(SmileDetectorSVM.DetectResult.NO_FACE, detector.smileDetection(picture("astronaut")));
  }

  @Test
  public void personKeepsAtMostAHundredPictures() {
    Mat picture = picture("astronaut");
    Person person = new Person("anna");
    // A new Person starts with label 0.
    assertEquals(0, person.getLabelNum());
    for (int i = 0; i < Person.MAX_PICTURE; i++) {
      assertTrue(person.appendPictures(picture));
    }
    // Appending beyond MAX_PICTURE returns false and stores nothing more.
    assertFalse(person.appendPictures(picture));
    assertEquals(Person.MAX_PICTURE, person.getPictures().size());
    // Stored pictures have PIC_WIDTH columns.
    assertEquals(Person.PIC_WIDTH, person.getPictures().get(0).cols());
    // Too many pictures are refused and leave the old list intact; an accepted call replaces the
    // list rather than adding to it.
    assertFalse(person.setPictures(new Mat[Person.MAX_PICTURE + 1]));
    assertEquals(Person.MAX_PICTURE, person.getPictures().size());
    assertTrue(person.setPictures(picture, picture));
    assertEquals(2, person.getPictures().size());
  }
}
