/*
 * Tests the spoken dialogue: greeting, fixed answers, questions not understood, silence, goodbye
 * and the activity's pause and resume. Unlike CameraJobsTest, setUp does not greet, so each test
 * starts with a bot that listens but has not been greeted.
 */
package com.prilenex.robotic.bellinofree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.view.View;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class ConversationTest {

  private Phone phone;

  @Before
  public void setUp() {
    phone = new Phone();
    phone.waitUntilListening();
  }

  @After
  public void tearDown() {
    phone.stop();
  }

  @Test
  public void helloThenQuestions() {
    assertEquals(Arrays.asList("Hello! Nice to see you."), phone.answer("hello"));
    assertEquals(Arrays.asList("I am fine, thank you."), phone.answer("how are you"));
    assertEquals(Arrays.asList("My name is Tobi."), phone.answer("what is your name"));
  }

  @Test
  public void theBotListensOnlyOnceTheEngineHasSpoken() {
    // Keeps the listener the app registered on the engine, then replaces it with one that only
    // records utterance ids, so the app is not told when speaking ends.
    TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
    UtteranceProgressListener engine = shadowOf(tts).getUtteranceProgressListener();
    List<String> spoken = new ArrayList<>();
    tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
      @Override
      public void onStart(String utteranceId) {
      }

      @Override
      public void onDone(String utteranceId) {
        spoken.add(utteranceId);
      }

      @Override
      public void onError(String utteranceId) {
      }
    });
    phone.say("hello");
    // Two hundred pumps, each sleeping 10 ms, give the bot ample time to answer and, if it were
    // wrong, to start listening early.
    for (int i = 0; i < 200; i++) {
      phone.pump();
    }
    assertEquals("Hello! Nice to see you.", shadowOf(tts).getLastSpokenText());
    // The sentence was spoken but the app has had no onDone, so it must not listen yet.
    assertFalse(phone.listening());
    // Forwarding the recorded id to the app's own listener is what lets it start listening again.
    engine.onDone(spoken.get(0));
    phone.waitUntilListening();
  }

  @Test
  public void notUnderstoodThenTheSameQuestionAgain() {
    phone.answer("hello");
    assertEquals(Arrays.asList("Sorry, I did not understand you."), phone.answer("what time is it"));
    assertEquals(Arrays.asList("My name is Tobi."), phone.answer("what is your name"));
  }

  @Test
  public void silenceEndsTheConversation() {
    phone.answer("hello");
    // Advances the looper clock past a minute of silence; the sentence spoken meanwhile is
    // collected by the next pump inside waitUntilListening.
    phone.idleFor(Duration.ofSeconds(61));
    assertEquals(Arrays.asList("I will have a rest now. Say hello when you need me."), phone.waitUntilListening());
    assertEquals(Arrays.asList("Hello! Nice to see you."), phone.answer("hello"));
  }

  @Test
  public void goodbyeThenWaitsForAGreeting() {
    phone.answer("hello");
    assertEquals(Arrays.asList("Goodbye! See you soon."), phone.answer("goodbye"));
    // After goodbye the bot still listens but gives no answer until it is greeted again.
    assertEquals(Arrays.asList(), phone.answer("how are you"));
    assertEquals(Arrays.asList("Hello! Nice to see you."), phone.answer("hello"));
  }

  @Test
  public void pauseStopsAndResumeStartsAgain() {
    phone.answer("hello");
    CameraJobsTest.camera("astronaut");
    phone.say("do you see me");
    // One pump lets the question start the camera, whose view is visible while the bot looks.
    phone.pump();
    View camera = phone.activity.findViewById(R.id.idCameraView);
    assertEquals(View.VISIBLE, camera.getVisibility());
    TextToSpeech voice = ShadowTextToSpeech.getLastTextToSpeechInstance();
    // Pausing hides the camera, shuts the speech engine down and stops listening; Phone.pause also
    // destroys and recreates the service the activity unbound.
    phone.pause();
    phone.pump();
    assertEquals(View.INVISIBLE, camera.getVisibility());
    assertTrue(shadowOf(voice).isShutdown());
    assertFalse(phone.listening());
    phone.resume();
    // After resume the bot listens again without saying anything, and it answers a greeting as at
    // the start.
    assertEquals(Arrays.asList(), phone.waitUntilListening());
    assertEquals(Arrays.asList("Hello! Nice to see you."), phone.answer("hello"));
    List<String> said = phone.answer("tell me a joke");
    // The joke still gets the smile reaction from the picture set above, so the camera works again
    // after resume.
    assertTrue(said.get(0).startsWith("Here is a joke. ") && said.get(0).endsWith("."));
    assertEquals("I am glad you like it!", said.get(1));
  }
}
