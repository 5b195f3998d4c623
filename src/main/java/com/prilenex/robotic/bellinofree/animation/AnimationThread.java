package com.prilenex.robotic.bellinofree.animation;

import android.graphics.Canvas;
import android.view.SurfaceHolder;

/**
 * Draws the face on the view's surface, frame after frame, until stopThread is called.
 */
public class AnimationThread extends Thread {

  private static final long FRAME_MILLIS = 16;

  private final AnimationView mView;

  private volatile boolean mRunning = true;

  public AnimationThread(AnimationView view) {
    super("animation");
    mView = view;
  }

  public void stopThread() {
    mRunning = false;
  }

  @Override
  public void run() {
    SurfaceHolder holder = mView.getHolder();
    while (mRunning) {
      // lockCanvas gives null while the surface cannot be drawn on.
      Canvas canvas = holder.lockCanvas();
      if (canvas != null) {
        try {
          mView.onDraw(canvas);
        } finally {
          // In finally, so that an exception thrown by onDraw still posts and releases the canvas
          // that lockCanvas locked.
          holder.unlockCanvasAndPost(canvas);
        }
      }
      try {
        // A 16 ms pause gives about 60 frames a second at most; drawing time comes on top.
        Thread.sleep(FRAME_MILLIS);
      } catch (InterruptedException e) {
        // An interrupt ends the thread, just as stopThread does.
        return;
      }
    }
  }
}
