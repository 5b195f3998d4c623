package com.prilenex.robotic.bellinofree;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.opencv.android.CameraBridgeViewBase;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app on the phone that Robolectric plays: each line of standard input is what the user
 * says, each sentence that the bot speaks is printed. The front camera sees the picture, or folder
 * of pictures, given as the argument.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

  /**
   * A new String instance, so the identity check below matches only this marker and never an input
   * line with the same text.
   */
  private static final String END = new String("end of input");

  public static void main(String[] args) {
    if (args.length > 0) {
      System.setProperty(CameraBridgeViewBase.PICTURE_PROPERTY, new File(args[0]).getAbsolutePath());
    }
    // Running the test through JUnitCore gives the Robolectric environment that Phone needs.
    Result result = new JUnitCore().run(Start.class);
    for (Failure failure : result.getFailures()) {
      System.err.println(failure.getTrace());
    }
    // Exit code 0 only when the run passed.
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  @Test
  public void run() {
    final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
    Thread microphone = new Thread(new Runnable() {
      @Override
      public void run() {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
          for (String line = in.readLine(); line != null; line = in.readLine()) {
            lines.add(line);
          }
        } catch (IOException e) {
          e.printStackTrace();
        }
        // The end marker is added after end of input and after a read error too.
        lines.add(END);
      }
    });
    // As a daemon, the thread blocked in readLine does not keep the JVM alive.
    microphone.setDaemon(true);
    microphone.start();

    Phone phone = new Phone(true, System.out);
    String line = null;
    while (true) {
      phone.pump();
      if (line == null) {
        // A new line is taken only once the previous one has been said.
        line = lines.poll();
      }
      // Each line waits until the bot listens; so does the end of the input.
      if (line != null && phone.listening()) {
        if (line == END) {
          break;
        }
        phone.say(line);
        line = null;
      }
    }
    phone.stop();
  }
}
