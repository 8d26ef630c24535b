/*
 * Plays a flip-like transition in an ImageView by squeezing the old bitmap horizontally to
 * nothing, then widening the new one back, posting each frame to the view. animate blocks its
 * caller with sleeps and then waits for the UI thread to show next, so calling it on the UI thread
 * would deadlock.
 */
package com.ixtenix.talkingfriends.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.widget.ImageView;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ImageViewAnimator {

    private ImageView imageView;
    private List<Bitmap> bmpList;
    private Bitmap prev;
    private Bitmap next;
    private int steps;
    private int sleepMillis;

    public ImageViewAnimator(ImageView imageView, Bitmap prev, Bitmap next, int steps, int sleepMillis) {

        this.imageView = imageView;
        this.prev = prev;
        this.next = next;
        this.steps = steps;
        this.sleepMillis = sleepMillis;
        this.bmpList = new LinkedList<Bitmap>();

    }

    private void draw(int step, final Bitmap bitmap) {

        Matrix matrix = new Matrix();
        final Bitmap bmp = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas tempCanvas = new Canvas(bmp);

        // Scales x by step/steps around the horizontal centre at full height; e.g. with steps 4,
        // step 1 gives a quarter-width frame.
        matrix.setScale((float) step / (float) steps, 1, (float) bitmap.getWidth() / 2, 0);
        tempCanvas.drawBitmap(bitmap, matrix, null);

        bmpList.add(bmp);

        imageView.post(new Runnable() {
            public void run() {
                imageView.setImageBitmap(bmp);
            }

        });

    }

    public void animate() {

        // Counts down to step 0, a zero-width frame, and the second loop grows next back to full
        // width at step == steps.
        for (int i = steps - 1; i >= 0; i--) {
            draw(i, prev);
            try {
                Thread.sleep(sleepMillis);
            } catch (InterruptedException e) {
            }
        }

        for (int i = 1; i <= steps; i++) {
            draw(i, next);
            try {
                Thread.sleep(sleepMillis);
            } catch (InterruptedException e) {
            }
        }

        final Lock lock = new ReentrantLock();
        final Condition cond = lock.newCondition();
        // Locking before posting keeps the UI runnable from signalling before await waits; await
        // releases the lock so the runnable can take it and signal.
        lock.lock();

        try {

            imageView.post(new Runnable() {
                public void run() {
                    imageView.setImageBitmap(next);
                    lock.lock();
                    try {
                        cond.signal();
                    } finally {
                        lock.unlock();
                    }
                }
            });

            cond.await();

            // Frames are recycled only once next is shown, so none is still displayed.
            for (Bitmap bmp : bmpList) {
                bmp.recycle();
            }

        } catch (InterruptedException e) {

        } finally {
            lock.unlock();
        }

    }

}
