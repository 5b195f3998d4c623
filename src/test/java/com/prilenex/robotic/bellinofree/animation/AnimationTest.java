/*
 * Checks the face drawing on a 40 by 40 bitmap by reading its centre pixel: first the frame that
 * SpriteAnimation picks on a synthetic sheet, then the animation BotFace chooses for each
 * BotManager.AnimationState. The AnimationSocket that BotFace reads is built and changed by
 * reflection, with no BotManager behind it.
 */
package com.prilenex.robotic.bellinofree.animation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.prilenex.robotic.bellinofree.manager.BotManager;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AnimationTest {

  /**
   * Centre colours expected for each of the face's animations; they are compared channel by
   * channel with a tolerance, and alpha is ignored.
   */
  private static final int BLINK = 0xFF00C853, TALKING = 0xFFFF6D00, FALL_ASLEEP = 0xFFAA00FF,
      SLEEP = 0xFF304FFE, DETECTING = 0xFF00B8D4, QUESTION = 0xFFD50000, SMILE = 0xFFFFD600;

  private final Bitmap screen = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);

  /** A sheet of ten frames, frame i in the colour i. */
  private static SpriteAnimation sprite(SpriteAnimation.PlayMode mode) {
    // The sheet is 100 pixels wide and column i gets red i / 10, so each 10-pixel-wide frame has
    // red equal to its index, 0 to 9, and one pixel tells which frame was drawn.
    Bitmap sheet = Bitmap.createBitmap(100, 10, Bitmap.Config.ARGB_8888);
    for (int i = 0; i < 100; i++) {
      for (int y = 0; y < 10; y++) {
        sheet.setPixel(i, y, Color.rgb(i / 10, 0, 0));
      }
    }
    SpriteAnimation animation = new SpriteAnimation(sheet, 0.05f, 10, 1, 10, mode);
    animation.setSize(40, 40);
    return animation;
  }

  private int frameShown(SpriteAnimation animation, float time) {
    // Draws onto the shared screen bitmap, so each call overwrites the pixel read next.
    animation.update(time);
    animation.drawFrame(new Canvas(screen));
    return Color.red(screen.getPixel(20, 20));
  }

  @Test
  public void loopStartsAgainAndNoLoopHoldsTheLastFrame() {
    SpriteAnimation loop = sprite(SpriteAnimation.PlayMode.LOOP);
    assertEquals(0, frameShown(loop, 0f));
    // The expected frames match the time divided by 0.05, taken as elapsed time: 0.16 gives frame
    // 3, and 0.61 gives 12, which LOOP wraps to 2.
    assertEquals(3, frameShown(loop, 0.16f));
    assertEquals(2, frameShown(loop, 0.61f));
    assertFalse(loop.isFinished());

    SpriteAnimation once = sprite(SpriteAnimation.PlayMode.NO_LOOP);
    assertEquals(3, frameShown(once, 0.16f));
    assertFalse(once.isFinished());
    // In NO_LOOP the same 12 is held at the last frame, 9, and only then is the animation
    // finished.
    assertEquals(9, frameShown(once, 0.61f));
    assertTrue(once.isFinished());
  }

  private static BotManager.ManagerSockets.AnimationSocket socket() throws Exception {
    Constructor<BotManager.ManagerSockets> sockets = BotManager.ManagerSockets.class.getDeclaredConstructor(BotManager.class);
    sockets.setAccessible(true);
    Constructor<BotManager.ManagerSockets.AnimationSocket> socket = BotManager.ManagerSockets.AnimationSocket.class
        .getDeclaredConstructor(BotManager.ManagerSockets.class, BotManager.AnimationState.class);
    socket.setAccessible(true);
    // The outer ManagerSockets gets a null BotManager, since only the socket's state is read.
    return socket.newInstance(sockets.newInstance((BotManager) null), BotManager.AnimationState.IDLE);
  }

  private static void setState(BotManager.ManagerSockets.AnimationSocket socket, BotManager.AnimationState state)
      throws Exception {
    // Writes the private state directly, without going through any bot logic.
    Field field = socket.getClass().getDeclaredField("mAniState");
    field.setAccessible(true);
    field.set(socket, state);
  }

  private void assertColour(int expected, BotFace face, float delta) {
    face.update(delta);
    face.draw(new Canvas(screen));
    int drawn = screen.getPixel(20, 20);
    String message = Integer.toHexString(expected) + " != " + Integer.toHexString(drawn);
    // Each colour channel must lie within 7 of the expected value.
    assertTrue(message, Math.abs(Color.red(expected) - Color.red(drawn)) < 8
        && Math.abs(Color.green(expected) - Color.green(drawn)) < 8
        && Math.abs(Color.blue(expected) - Color.blue(drawn)) < 8);
  }

  @Test
  public void botFaceFollowsTheState() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    BotManager.ManagerSockets.AnimationSocket socket = socket();
    BotFace face = new BotFace(context, socket);
    face.setSize(40, 40);
    assertColour(BLINK, face, 0f);
    // The deltas add up while the state stays IDLE: blinking at 5.1 and 10.2 seconds, falling
    // asleep at 15.3 and 16.4, and asleep from 16.5.
    assertColour(BLINK, face, 5.1f);
    assertColour(BLINK, face, 5.1f);
    assertColour(FALL_ASLEEP, face, 5.1f);
    assertColour(FALL_ASLEEP, face, 1.1f);
    assertColour(SLEEP, face, 0.1f);

    // From here each state change must switch the animation within a single 0.1 s update.
    setState(socket, BotManager.AnimationState.SPEAK);
    assertColour(TALKING, face, 0.1f);
    setState(socket, BotManager.AnimationState.DETECT);
    assertColour(DETECTING, face, 0.1f);
    setState(socket, BotManager.AnimationState.NOT_UNDERSTAND);
    assertColour(QUESTION, face, 0.1f);
    setState(socket, BotManager.AnimationState.JOKE);
    assertColour(SMILE, face, 0.1f);
    setState(socket, BotManager.AnimationState.LISTEN);
    assertColour(BLINK, face, 0.1f);
    setState(socket, BotManager.AnimationState.ASK);
    assertColour(TALKING, face, 0.1f);
    // Back in IDLE the face blinks again rather than returning to sleep.
    setState(socket, BotManager.AnimationState.IDLE);
    assertColour(BLINK, face, 0.1f);
    setState(socket, BotManager.AnimationState.DETECT);
    assertColour(DETECTING, face, 0.1f);
  }
}
