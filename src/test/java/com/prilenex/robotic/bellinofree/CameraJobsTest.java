/*
 * Runs whole camera conversations through Phone: each test points the emulated front camera at a
 * test picture, speaks sentences and compares what the bot says until it listens again. setUp
 * greets the bot first, so every test starts inside a conversation, and tearDown stops the
 * activity so its face surface and service are released.
 */
package com.prilenex.robotic.bellinofree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.CameraBridgeViewBase;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CameraJobsTest {

  private static final String LOOK = "Please look at me.";

  private Phone phone;

  /** The front camera sees the test picture faces/name.png. */
  static void camera(String name) {
    // System properties are global to the JVM, so the chosen picture stays in place for later
    // tests, ConversationTest included, until the next call.
    System.setProperty(CameraBridgeViewBase.PICTURE_PROPERTY,
        CameraJobsTest.class.getResource("/faces/" + name + ".png").getPath());
  }

  @Before
  public void setUp() {
    phone = new Phone();
    // Waits for the first listening state before speaking, since say needs a recognizer that
    // listens; the greeting then opens the conversation that the other questions need.
    phone.waitUntilListening();
    phone.answer("hello");
  }

  @After
  public void tearDown() {
    phone.stop();
  }

  private void assertJoke(String picture, String answer) {
    camera(picture);
    List<String> said = phone.answer("tell me a joke");
    // A joke is exactly two sentences: the joke itself, then the reaction to what the camera sees
    // after it.
    assertEquals(2, said.size());
    assertTrue(said.get(0), said.get(0).startsWith("Here is a joke. "));
    // The prefix is 16 characters, so the joke sentence must be longer than 26 characters and an
    // empty joke fails.
    assertTrue(said.get(0).length() > "Here is a joke. ".length() + 10);
    assertEquals(answer, said.get(1));
  }

  @Test
  public void jokeThenSmile() {
    assertJoke("astronaut", "I am glad you like it!");
  }

  @Test
  public void jokeWithoutSmile() {
    assertJoke("messi", "You are not laughing. Was it that bad?");
  }

  @Test
  public void jokeToNobody() {
    assertJoke("nobody", "Nobody is there to laugh.");
  }

  @Test
  public void doYouSeeMe() {
    camera("astronaut");
    assertEquals(Arrays.asList("Yes, I see you."), phone.answer("do you see me"));
    camera("two");
    // Two faces are spelled out while four are given as a digit; both forms are fixed by these
    // checks.
    assertEquals(Arrays.asList("I see two faces."), phone.answer("do you see me"));
    camera("four");
    assertEquals(Arrays.asList("I see 4 faces."), phone.answer("can you see us"));
    camera("nobody");
    assertEquals(Arrays.asList("No, I don't see anyone."), phone.answer("do you see me"));
  }

  @Test
  public void learnsAFaceAndKnowsItAgain() {
    camera("astronaut");
    assertEquals(Arrays.asList("I don't know you yet. What is your name?"), phone.answer("who am i"));
    assertEquals(Arrays.asList("I understood anna. Is that right?"), phone.answer("my name is anna"));
    // Confirming the name makes the bot ask the user to look, take the pictures and greet; the ten
    // pictures then lie in the folder of label 1, named by label, name and index.
    assertEquals(Arrays.asList(LOOK, "Nice to meet you!"), phone.answer("yes"));
    File person = new File(phone.activity.getFilesDir(), "recognizerPersons/1");
    assertEquals(10, person.list().length);
    assertTrue(new File(person, "1_anna_1.png").isFile());
    assertEquals(Arrays.asList("Hi again. You are anna"), phone.answer("do you know me"));
    camera("messi");
    // A different face is not taken for anna, so the bot asks for a name again.
    assertEquals(Arrays.asList("I don't know you yet. What is your name?"), phone.answer("who am i"));
  }

  @Test
  public void noToTheNameAsksAgain() {
    camera("astronaut");
    phone.answer("who am i");
    phone.answer("my name is ana");
    assertEquals(Arrays.asList("What is your name, then?"), phone.answer("no"));
    assertEquals(Arrays.asList("I understood anna. Is that right?"), phone.answer("my name is anna"));
  }

  @Test
  public void learningWithoutAFaceOffersToTryAgain() {
    camera("astronaut");
    phone.answer("who am i");
    phone.answer("my name is anna");
    camera("nobody");
    String again = "I could not see your face. Shall I try again?";
    // Each yes retries the capture and, with no face in view, offers another try; no ends the
    // learning, and ordinary questions are answered again afterwards.
    assertEquals(Arrays.asList(LOOK, again), phone.answer("yes"));
    assertEquals(Arrays.asList(LOOK, again), phone.answer("yes"));
    assertEquals(Arrays.asList("All right, maybe another time."), phone.answer("no"));
    assertEquals(Arrays.asList("I am fine, thank you."), phone.answer("how are you"));
  }
}
