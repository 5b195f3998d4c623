/*
 * Chooses and advances the robot's sprite animation from the AnimationState read through the
 * manager socket on every update. The blink, talking and look-left sheets stay loaded for the
 * object's whole life, while an idle group and an active group are loaded and recycled as the
 * state changes. In IDLE the face blinks, then falls asleep, then loops a sleep animation. In
 * LISTEN it blinks and sometimes looks left. update must run before draw each frame, and dispose
 * recycles every bitmap still held.
 */
package com.prilenex.robotic.bellinofree.animation;

import static com.prilenex.robotic.bellinofree.MainActivity.TAG;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.Log;

import com.prilenex.robotic.bellinofree.manager.BotManager;

import java.io.InputStream;
import java.util.Random;

public class BotFace {

  private static final String ANIMATION_PATH = "img/animation/";

  private static final String BLINK = ANIMATION_PATH + "blink.png";

  private static final String LOOK_LEFT = ANIMATION_PATH + "lookleft.png";

  private static final String SMILE = ANIMATION_PATH + "smile.png";

  private static final String TALKING = ANIMATION_PATH + "talking.png";

  private static final String FALL_ASLEEP = ANIMATION_PATH + "fallasleep.png";

  private static final String SLEEP = ANIMATION_PATH + "sleep.png";

  private static final String DETECTING = ANIMATION_PATH + "detecting.png";

  private static final String QUESTION = ANIMATION_PATH + "question.png";

  /**
   * Seconds of elapsed animation time after which a blink is replayed in IDLE or LISTEN.
   */
  private static final float BLINK_INTERVAL = 5.0f;

  /**
   * Number of blink intervals in IDLE before the face switches to falling asleep.
   */
  private static final int IDLE_BLINK_MAX = 3;

  /**
   * A percent threshold: a value from 0 to 99 below 30 means a 30% chance of looking left at each
   * LISTEN check.
   */
  private static int PROBABILITY_LOOK_LEFT = 30;

  private Context mContext;

  private SpriteAnimation currentAnimation;

  private Bitmap bmpSmile;

  private Bitmap bmpBlink;

  private Bitmap bmpTalking;

  private Bitmap bmpLookLeft;

  private Bitmap bmpFallAsleep;

  private Bitmap bmpSleep;

  private Bitmap bmpDetect;

  private Bitmap bmpQuestion;

  /**
   * These flags make loading and recycling each group idempotent, so repeated state changes do not
   * reload or double-recycle a bitmap.
   */
  private Boolean areActiveImagesLoaded = false;
  private Boolean areIdleImagesLoaded = false;


  private BotManager.AnimationState currentAniState;

  private float elapsedAnimationTime;

  private int blinkcounter = 0;

  private int width;

  private int height;

  private BotManager.ManagerSockets.AnimationSocket mManagerSocket;

  public BotFace(Context context, BotManager.ManagerSockets.AnimationSocket socket) {
    mContext = context;
    mManagerSocket = socket;
    // The starting state decides which image group loads first. Because the state is recorded
    // here, update only calls selectStartAnimationByState once the state changes later.
    currentAniState = mManagerSocket.getState();

    bmpBlink = loadBitmapFromAssets(BLINK);
    bmpTalking = loadBitmapFromAssets(TALKING);
    bmpLookLeft = loadBitmapFromAssets(LOOK_LEFT);
    if (currentAniState == BotManager.AnimationState.IDLE) {
      loadIdleImages();
    } else {
      loadActiveImages();
    }

    setAnimation(BLINK);
  }

  /**
   * The size is stored so that animations created later by setAnimation get it too. Until this
   * first call, width and height are 0.
   */
  public void setSize(int width, int height) {
    this.width = width;
    this.height = height;
    currentAnimation.setSize(width, height);
  }

  /**
   * RGB_565 uses two bytes per pixel and has no alpha channel. Any failure to open or read an
   * asset ends the process with status -1.
   */
  private Bitmap loadBitmapFromAssets(String name) {
    Bitmap bmp = null;
    try {
      BitmapFactory.Options options = new BitmapFactory.Options();
      options.inPreferredConfig = Bitmap.Config.RGB_565;
      InputStream input = mContext.getResources().getAssets().open(name);
      bmp = BitmapFactory.decodeStream(input, null, options);
      input.close();
    } catch (Exception e) {
      Log.e(TAG, "Error failed to open the assets. Message:" + e.getMessage() + " " + e.toString());
      System.exit(-1);
    }
    return bmp;
  }

  /**
   * Entering IDLE loads the idle group before the active group is recycled. SPEAK and ASK do the
   * reverse. NOT_UNDERSTAND, DETECT and JOKE load the active group, which IDLE may have recycled.
   */
  private void selectStartAnimationByState(BotManager.AnimationState state) {
    switch (state) {
      case IDLE: {
        loadIdleImages();
        recycleActiveImages();
        setAnimation(BLINK);
        break;
      }
      case SPEAK:
      case ASK: {
        loadActiveImages();
        recycleIdleImages();
        setAnimation(TALKING);
        break;
      }
      case NOT_UNDERSTAND: {
        loadActiveImages();
        setAnimation(QUESTION);
        break;
      }
      // LISTEN loads neither group, because its blink and look-left sheets are always loaded.
      case LISTEN: {
        setAnimation(BLINK);
        break;
      }
      case DETECT: {
        loadActiveImages();
        setAnimation(DETECTING);
        break;
      }
      case JOKE: {
        loadActiveImages();
        setAnimation(SMILE);
        break;
      }
      default:
        break;
    }
  }

  /**
   * The frame duration sets the speed: 1 / 18 s is 18 fps, so 10 frames take about 0.56 s, and
   * 1 / 7 s is 7 fps. An unknown filename leaves the current animation unchanged.
   */
  private void setAnimation(String filename) {
    SpriteAnimation animation;
    switch (filename) {
      case BLINK: {
        animation = new SpriteAnimation(bmpBlink, 1 / 18f, 10, 1, 10, SpriteAnimation.PlayMode.NO_LOOP);
        break;
      }
      case TALKING: {
        animation = new SpriteAnimation(bmpTalking, 0.05f, 10, 1, 10, SpriteAnimation.PlayMode.LOOP);
        break;
      }
      case DETECTING: {
        animation = new SpriteAnimation(bmpDetect, 1 / 18f, 10, 1, 10, SpriteAnimation.PlayMode.NO_LOOP);
        break;
      }
      case FALL_ASLEEP: {
        animation = new SpriteAnimation(bmpFallAsleep, 0.1f, 10, 1, 10, SpriteAnimation.PlayMode.NO_LOOP);
        break;
      }
      case SLEEP: {
        animation = new SpriteAnimation(bmpSleep, 1 / 7f, 10, 1, 10, SpriteAnimation.PlayMode.LOOP);
        break;
      }
      case QUESTION: {
        animation = new SpriteAnimation(bmpQuestion, 1 / 18f, 10, 1, 10, SpriteAnimation.PlayMode.LOOP);
        break;
      }
      case LOOK_LEFT: {
        animation = new SpriteAnimation(bmpLookLeft, 1 / 13f, 10, 1, 10, SpriteAnimation.PlayMode.NO_LOOP);
        break;
      }
      case SMILE:{
        animation = new SpriteAnimation(bmpSmile, 1 / 18f, 10, 1, 10, SpriteAnimation.PlayMode.NO_LOOP);
        break;
      }
      default:
        return;
    }
    // Before the first setSize, the new animation keeps its native frame size taken from the
    // sheet.
    if (width > 0 && height > 0) {
      animation.setSize(width, height);
    }
    currentAnimation = animation;
    // Zeroing the elapsed time restarts the new animation at frame 0, and clearing the blink
    // counter restarts the idle countdown.
    reset();
  }

  private void reset() {
    elapsedAnimationTime = 0;
    blinkcounter = 0;
  }

  /**
   * The delta is added to the elapsed time first. A state change then picks a new animation, which
   * resets the elapsed time. The state rules run next, and finally the frame index is computed
   * from whatever elapsed time is left.
   */
  public void update(float delta) {
    elapsedAnimationTime += delta;
    if (currentAniState != mManagerSocket.getState()) {
      currentAniState = mManagerSocket.getState();
      selectStartAnimationByState(currentAniState);
    }
    updateInternalAnimation();
    currentAnimation.update(elapsedAnimationTime);
  }

  private void updateInternalAnimation() {
    switch (currentAniState) {
      case IDLE: {
        // Each time 5 s pass on the blink sheet, the elapsed time resets, so the NO_LOOP blink
        // replays from frame 0, and the counter goes up. Traced through: 5 s gives 1, 10 s gives
        // 2, and 15 s gives 3, which switches to falling asleep.
        if (elapsedAnimationTime > BLINK_INTERVAL && bmpBlink == currentAnimation.getSheet()) {
          elapsedAnimationTime = 0;
          ++blinkcounter;
        }
        if (blinkcounter >= IDLE_BLINK_MAX && bmpBlink == currentAnimation.getSheet()) {
          blinkcounter = 0;
          setAnimation(FALL_ASLEEP);
        }
        // isFinished reflects the previous update call, because currentAnimation.update runs after
        // these rules. Falling asleep lasts 10 frames at 0.1 s, about 1 s, before SLEEP loops.
        if (currentAnimation.getSheet() == bmpFallAsleep && currentAnimation.isFinished()) {
          setAnimation(SLEEP);
        }
        break;
      }
      case LISTEN: {
        // After 5 s on the blink sheet there is a 30% chance of switching to look-left, which
        // resets the elapsed time. Otherwise only the time resets and the blink replays. Look-left
        // runs 10 frames at 1/13 s, about 0.77 s, and then returns to blink.
        if (elapsedAnimationTime > BLINK_INTERVAL && bmpBlink == currentAnimation.getSheet()) {
          Random random = new Random();
          int percent = random.nextInt(100);
          if (percent < PROBABILITY_LOOK_LEFT) {
            setAnimation(LOOK_LEFT);
          } else {
            elapsedAnimationTime = 0;
          }
        }
        if (bmpLookLeft == currentAnimation.getSheet() && currentAnimation.isFinished() ) {
          setAnimation(BLINK);
        }
        break;
      }
      default:
        break;
    }
  }

  public void draw(Canvas canvas) {
    // The whole canvas is cleared to black before the frame is drawn scaled into its destination
    // rectangle.
    canvas.drawColor(Color.BLACK);
    currentAnimation.drawFrame(canvas);
  }

  private void loadIdleImages() {
    if (!areIdleImagesLoaded) {
      bmpFallAsleep = loadBitmapFromAssets(FALL_ASLEEP);
      bmpSleep = loadBitmapFromAssets(SLEEP);
      areIdleImagesLoaded = true;
    }
  }

  private void recycleIdleImages() {
    if (areIdleImagesLoaded) {
      bmpFallAsleep.recycle();
      bmpSleep.recycle();
      areIdleImagesLoaded = false;
    }
  }

  private void loadActiveImages() {
    if (!areActiveImagesLoaded) {
      bmpSmile = loadBitmapFromAssets(SMILE);
      bmpDetect = loadBitmapFromAssets(DETECTING);
      bmpQuestion = loadBitmapFromAssets(QUESTION);
      areActiveImagesLoaded = true;
    }
  }

  private void recycleActiveImages() {
    if (areActiveImagesLoaded) {
      bmpSmile.recycle();
      bmpDetect.recycle();
      bmpQuestion.recycle();
      areActiveImagesLoaded = false;
    }
  }

  /**
   * The two group recycles check their flags, so a group that is not currently loaded is skipped.
   */
  public void dispose() {
    bmpBlink.recycle();
    bmpTalking.recycle();
    bmpLookLeft.recycle();

    recycleIdleImages();
    recycleActiveImages();
  }
}
