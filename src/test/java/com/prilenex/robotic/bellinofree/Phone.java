package com.prilenex.robotic.bellinofree;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Looper;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;

import com.prilenex.robotic.bellinofree.animation.AnimationView;
import com.prilenex.robotic.bellinofree.hearing.VoiceRecognitionService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.List;

/**
 * The phone's part around the real MainActivity under Robolectric, for the start and the tests:
 * installed packages, the system's binding of VoiceRecognitionService, the speech engine, the
 * microphone, the window's surface and, with realTime, a clock that follows the wall clock.
 */
public class Phone {

  /**
   * waitUntilListening gives up after a minute of wall-clock time.
   */
  private static final long WAIT_MILLIS = 60000;

  public final ActivityController<MainActivity> controller;

  public final MainActivity activity;

  private final Application mApp = RuntimeEnvironment.getApplication();

  private final boolean mRealTime;

  private final PrintStream mOut;

  private final List<String> mSpoken = new ArrayList<>();

  private ServiceController<VoiceRecognitionService> mService;

  private TextToSpeech mTts;

  private int mTtsSpoken;

  /**
   * Wall-clock time of the last pump; with realTime, the next pump moves the looper clock on by
   * the difference.
   */
  private long mLastPump = System.currentTimeMillis();

  /** Installs the packages that MainActivity needs, then starts it. */
  public Phone(boolean realTime, PrintStream out) {
    mRealTime = realTime;
    mOut = out;
    installPackages(MainActivity.GOOGLE_PACKAGE_NAME, MainActivity.TTS_PACKAGE_NAME);
    // As on a device, unbindService does not call onServiceDisconnected; pause stands in for the
    // system by destroying and remaking the service.
    shadowOf(mApp).setUnbindServiceCallsOnServiceDisconnected(false);
    // The binder must be registered before setup, because the activity binds while it starts.
    createService();
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    AnimationView face = (AnimationView) activity.findViewById(R.id.idAnimationView);
    // Robolectric's window never creates the face's surface, so the callbacks are called here for
    // a 1080 by 1920 screen.
    face.surfaceCreated(face.getHolder());
    face.surfaceChanged(face.getHolder(), PixelFormat.RGBA_8888, 1080, 1920);
    // Runs the start-up messages and readies the first speech engine.
    pump();
  }

  public Phone() {
    this(false, null);
  }

  public static void installPackages(String... names) {
    ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
    for (String name : names) {
      PackageInfo info = new PackageInfo();
      info.packageName = name;
      packageManager.installPackage(info);
    }
  }

  /** The system makes the service and hands its binder to the next bindService. */
  private void createService() {
    Intent intent = new Intent(mApp, VoiceRecognitionService.class);
    mService = Robolectric.buildService(VoiceRecognitionService.class, intent).create();
    // Every bindService for this intent receives the binder of the service built above.
    shadowOf(mApp).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
        mService.get().onBind(intent));
  }

  /** Pauses the activity; the service that it unbinds is destroyed, as the system does. */
  public void pause() {
    // The count of unbinds so far, so that only a pause that actually unbinds destroys the
    // service.
    int unbound = shadowOf(mApp).getUnboundServiceConnections().size();
    controller.pause();
    if (shadowOf(mApp).getUnboundServiceConnections().size() > unbound) {
      mService.destroy();
      // A fresh service is ready for the bind when the activity resumes.
      createService();
    }
  }

  public void resume() {
    controller.resume();
  }

  /** Pauses and stops the activity, and the window destroys the face's surface. */
  public void stop() {
    pause();
    controller.stop();
    AnimationView face = (AnimationView) activity.findViewById(R.id.idAnimationView);
    face.surfaceDestroyed(face.getHolder());
  }

  /**
   * Runs what is due on the main looper (with realTime, after moving the clock on by the wall
   * clock's time), readies each new speech engine and collects what it has said.
   */
  public void pump() {
    long now = System.currentTimeMillis();
    if (mRealTime) {
      // With realTime, a pump 40 ms after the last one moves the clock on by 40 ms, so timers fire
      // as on a device.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - mLastPump));
    } else {
      shadowOf(Looper.getMainLooper()).idle();
    }
    mLastPump = now;
    TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
    // An engine made after a resume is a new instance: it gets onInit SUCCESS once, and its
    // sentence count starts again at 0.
    if (tts != null && tts != mTts) {
      mTts = tts;
      mTtsSpoken = 0;
      shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    }
    try {
      List<String> said = mTts == null ? new ArrayList<String>() : shadowOf(mTts).getSpokenTextList();
      // Only the sentences added since the last pump are collected.
      for (String sentence : said.subList(mTtsSpoken, said.size())) {
        mSpoken.add(sentence);
        if (mOut != null) {
          mOut.println(sentence);
        }
      }
      mTtsSpoken = said.size();
    } catch (ConcurrentModificationException e) {
      // The engine is speaking right now: collect it on the next pump.
    }
    try {
      // The short sleep lets the animation thread and other background threads run between pumps.
      Thread.sleep(10);
    } catch (InterruptedException e) {
      // Restores the interrupt flag that sleep cleared.
      Thread.currentThread().interrupt();
    }
  }

  /**
   * Moves the clock on, running what falls due. What the bot says meanwhile is collected by the
   * next pump, so that waitUntilListening returns it.
   */
  public void idleFor(Duration duration) {
    shadowOf(Looper.getMainLooper()).idleFor(duration);
  }

  /** True while a recognizer of the service listens. */
  public boolean listening() {
    SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
    // A destroyed recognizer, or one that was never started, does not count as listening.
    return recognizer != null && !shadowOf(recognizer).isDestroyed()
        && shadowOf(recognizer).getLastRecognizerIntent() != null;
  }

  /** The recognizer that listens hears words. */
  public void say(String words) {
    Bundle results = new Bundle();
    results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(words)));
    // The latest recognizer receives the words even when it is not listening, which is why Start
    // checks listening first.
    shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
  }

  /** Pumps until the bot listens, and returns what it said meanwhile. */
  public List<String> waitUntilListening() {
    // Only the sentences said from now on are returned.
    int from = mSpoken.size();
    long end = System.currentTimeMillis() + WAIT_MILLIS;
    // A do-while loop, so the answer to words just said is pumped even though the recognizer still
    // shows as listening.
    do {
      pump();
      if (System.currentTimeMillis() > end) {
        // The message includes everything said so far, to show where the bot got stuck.
        throw new AssertionError("The bot does not listen; it said " + mSpoken);
      }
    } while (!listening());
    return new ArrayList<>(mSpoken.subList(from, mSpoken.size()));
  }

  /** Says the words to the bot, and returns what it answers until it listens again. */
  public List<String> answer(String words) {
    say(words);
    return waitUntilListening();
  }
}
