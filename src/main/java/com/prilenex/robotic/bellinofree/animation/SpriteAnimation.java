/*
 * Cuts a sprite sheet into a grid of equal cells and maps elapsed time to a frame index, either
 * wrapping around or stopping on the last frame. drawFrame copies that cell, scaled, into a
 * rectangle starting at the stored position. The rectangle starts at the frame's own size and is
 * replaced by setSize.
 */
package com.prilenex.robotic.bellinofree.animation;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

public class SpriteAnimation {

  public enum PlayMode {
    NO_LOOP,
    LOOP
  }

  private final Bitmap mSheet;

  private final int mBmpRows;

  private final int mBmpColumns;

  private final int mSpriteSize;

  private final float mFrameDuration;

  private final int mFrameWidth;

  private final int mFrameHeight;

  private int mFrameIndex;

  private int mAnimationWidth;

  private int mAnimationHeight;

  private float mX;

  private float mY;

  private PlayMode mMode;

  private boolean mFinished;

  public SpriteAnimation(Bitmap sheet, float frameDuration, int columns, int rows, int spriteSize, PlayMode mode) {
    mBmpColumns = columns;
    mBmpRows = rows;
    mSpriteSize = spriteSize;
    mSheet = sheet;
    mMode = mode;

    mFrameDuration = frameDuration;
    // Integer division sets the cell size; for example, a 1000 px wide sheet with 10 columns gives
    // 100 px frames.
    mFrameWidth = mSheet.getWidth() / mBmpColumns;
    mFrameHeight = mSheet.getHeight() / mBmpRows;
    mAnimationWidth = mFrameWidth;
    mAnimationHeight = mFrameHeight;
    mFinished = false;
  }

  public Bitmap getSheet() {
    return mSheet;
  }

  public void setPosition(float x, float y) {
    mX = x;
    mY = y;
  }

  public void setSize(int width, int height) {
    mAnimationWidth = width;
    mAnimationHeight = height;
  }

  public boolean isFinished() {
    return mFinished;
  }

  /**
   * stateTime is the total time since the animation started, not a per-frame delta. In LOOP, 0.6 s
   * at 0.05 s per frame gives 12 % 10 = frame 2. In NO_LOOP, index 10 or more is clamped to 9 and
   * marks the animation finished. The flag is recomputed on each call, so a smaller time clears
   * it.
   */
  public void update(float stateTime) {
    boolean finished = false;
    if (mMode == PlayMode.LOOP) {
      mFrameIndex = (int) (stateTime / mFrameDuration) % mSpriteSize;
    } else if (mMode == PlayMode.NO_LOOP){
      mFrameIndex = (int) (stateTime / mFrameDuration);
      if (mFrameIndex >= mSpriteSize) {
        mFrameIndex = mSpriteSize - 1;
        finished = true;
      }
    }
    mFinished = finished;
  }

  public void drawFrame(Canvas canvas) {
    // The frame index is split into a column and a row; for example, index 13 with 10 columns
    // selects column 3, row 1.
    final int srcX = mFrameIndex % mBmpColumns * mFrameWidth;
    final int srcY = mFrameIndex / mBmpColumns * mFrameHeight;
    Rect src = new Rect(srcX, srcY, srcX + mFrameWidth, srcY + mFrameHeight);
    Rect dst = new Rect((int) mX, (int) mY, (int) mX + mAnimationWidth, (int) mY + mAnimationHeight);
    canvas.drawBitmap(mSheet, src, dst, null);
  }
}
