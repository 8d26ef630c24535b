package com.ixtenix.engine.animation;

/**
 * Paces frames on a fixed 100 ms grid measured from the creation time, for example frame 3 is due
 * at mark + 300.
 */
public class FrameMarker {
  private long mark = System.currentTimeMillis();
  private int seqNum;

  /**
   * Checks if the thread should drop a frame.
   * @return true if it should, false otherwise.
   */
  public boolean skip() {
    // Counts the frame before checking, so the first call tests against mark + 100.
    seqNum++;
    long now = System.currentTimeMillis();
    // A frame is dropped once its slot has already passed, such as when now is 350 and frame 3 was
    // due at 300.
    if (mark + seqNum*100 <= now) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Sleeps a correct amount of time to finish the frame (if needed).
   */
  public void sleep() {
    long now = System.currentTimeMillis();
    // Start of the current frame slot; with seqNum 3 this is mark + 200, and the thread sleeps the
    // rest of that 100 ms.
    long curpos = mark + (seqNum-1)*100;
    if (now - curpos < 100) {
      try {
        Thread.sleep(100 - (now - curpos));
      } catch (Exception ex) {
      }
    }
  }

  /**
   * Sleeps a correct amount of time to finish the frame (if needed).
   */
  public void sleepEndFrame() {
    long now = System.currentTimeMillis();
    long curpos = mark;
    // Only measured from mark, so this waits until at most 100 ms after creation.
    if (now - curpos < 100) {
      try {
        Thread.sleep(100 - (now - curpos));
      } catch (Exception ex) {
      }
    }
  }

  /**
   * Gets the mark time.
   * @return the mark.
   */
  public long getMark() {
    return mark;
  }

  /**
   * Gets the current animation position in milliseconds.
   * @return the cuurent position.
   */
  public long getCurrPos() {
    return mark + seqNum*100;
  }
}
