/*
 * Hosts the robot face on a SurfaceView whose holder callbacks control the drawing lifecycle.
 * surfaceCreated builds a BotFace from the socket given to start and launches an AnimationThread.
 * surfaceChanged passes the surface size on, and surfaceDestroyed stops and joins the thread
 * before freeing the bitmaps. Each onDraw converts the time since the last frame into seconds and
 * uses it to update and then draw the face.
 */
package com.prilenex.robotic.bellinofree.animation;

import static com.prilenex.robotic.bellinofree.MainActivity.TAG;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.prilenex.robotic.bellinofree.manager.BotManager;

public class AnimationView extends SurfaceView implements SurfaceHolder.Callback {

  /**
   * Counts frames within the current one-second window and is reset to 0 once more than
   * 1,000,000,000 ns have passed since mStartTime.
   */
  private float mFrames;

  private float mStartTime;

  private float mDeltaTime;

  private long mLastFrameStart;

  private Context mContext;

  private AnimationThread mAnimationThread;

  private SurfaceHolder mSurfaceHolder;

  private BotFace mBotFace;

  private BotManager.ManagerSockets.AnimationSocket mManagerSocket;

  public AnimationView(Context context) {
    super(context);
    initialize(context);
  }

  public AnimationView(Context context, AttributeSet attribute) {
    super(context, attribute);
    initialize(context);
  }

  private void initialize(Context context) {
    mContext = context;
    mSurfaceHolder = getHolder();
    mSurfaceHolder.addCallback(this);
  }

  /**
   * The socket is stored before the view becomes visible, so it is already set when the surface is
   * created and BotFace's constructor reads its state.
   */
  public void start(BotManager.ManagerSockets.AnimationSocket socket) {
    mManagerSocket = socket;
    setVisibility(View.VISIBLE);
  }

  public void stop() {
    setVisibility(View.INVISIBLE);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    final long currentFrameStart = System.nanoTime();

    mFrames++;
    if (System.nanoTime() - mStartTime > 1000000000) {
      mFrames = 0;
      mStartTime = System.nanoTime();
    }

    // Nanoseconds are converted to seconds; for example, a gap of 16,666,667 ns gives a delta of
    // about 0.0167 s.
    mDeltaTime = (currentFrameStart - mLastFrameStart) / 1000000000.0f;
    mLastFrameStart = currentFrameStart;

    mBotFace.update(mDeltaTime);
    mBotFace.draw(canvas);
  }

  @Override
  public void surfaceCreated(SurfaceHolder holder) {
    Log.d(TAG, "surfaceCreated in " + Thread.currentThread().getName());

    mBotFace = new BotFace(mContext, mManagerSocket);

    mAnimationThread = new AnimationThread(this);
    // Setting the previous frame start here makes the first delta measure from surface creation
    // instead of from zero.
    mLastFrameStart = System.nanoTime();
    mStartTime = System.nanoTime();
    mAnimationThread.start();
  }

  @Override
  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    mBotFace.setSize(width, height);
    Log.d(TAG, "Animation size: " + width + " x " + height + " Format: " + format);
  }

  @Override
  public void surfaceDestroyed(SurfaceHolder holder) {
    Log.d(TAG, "surfaceDestroyed");
    boolean retry = true;

    mAnimationThread.stopThread();
    // The join is retried until it finishes without interruption. dispose runs only after the
    // thread has ended, so no frame can draw from bitmaps that have been recycled.
    while (retry) {
      try {
        mAnimationThread.join();
        mBotFace.dispose();
        retry = false;
      } catch (InterruptedException e) {
        Log.e(TAG, "InterruptedException");
      }
    }
  }
}
