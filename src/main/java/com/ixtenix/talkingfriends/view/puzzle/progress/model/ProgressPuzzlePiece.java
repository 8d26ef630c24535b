/*
 * Holds one puzzle piece's mask image resource and its pixel size on this screen, plus four
 * fractional insets that trim the mask. The constructor measures the image once. The getters turn
 * the insets into pixel offsets and a cropped size, so until the inset setters run they return the
 * full mask size and zero offsets.
 */
package com.ixtenix.talkingfriends.view.puzzle.progress.model;

import android.content.res.Resources;
import android.graphics.BitmapFactory;

public class ProgressPuzzlePiece {

    private int pieceMaskRID;
    private double maskWidth;
    private double maskHeight;

    /**
     * These are fractions of the mask's own width or height, not pixels, and all four stay 0 until
     * set.
     */
    private double maskOffsetRatioTop;
    private double maskOffsetRatioBottom;
    private double maskOffsetRatioLeft;
    private double maskOffsetRatioRight;

    public ProgressPuzzlePiece(int pieceMaskRID, Resources resources) {
        this.pieceMaskRID = pieceMaskRID;

        // Decoding only the bounds fills in the image size and the densities without allocating
        // pixels.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(resources, pieceMaskRID, options);

        // Scales the stored size from the resource density to the target density; for example, 100
        // px at density 160 shown at 320 gives 200.0.
        maskWidth = ((double)options.outWidth * (double)options.inTargetDensity) / (double)options.inDensity;
        maskHeight = ((double)options.outHeight * (double)options.inTargetDensity) / (double)options.inDensity;
    }

    /**
     * Removes the left and right fractions of the full width, then truncates; a width of 200 with
     * 0.1 left and 0.15 right gives 200 - 0.25 * 200 = 150.
     */
    public int getCroppedMaskWidth() {
        return (int)(maskWidth - (maskOffsetRatioLeft + maskOffsetRatioRight) * maskWidth);
    }

    public int getCroppedMaskHeight() {
        return (int)(maskHeight - (maskOffsetRatioTop + maskOffsetRatioBottom) * maskHeight);
    }

    /**
     * Gives the top inset in pixels, where the cropped area starts; 0.1 of a mask 200 high gives
     * 20.0.
     */
    public float getMaskOffsetTop() {
        return (float)(maskOffsetRatioTop * maskHeight);
    }

    public float getMaskOffsetLeft() {
        return (float)(maskOffsetRatioLeft * maskWidth);
    }

    public double getMaskOffsetRatioTop() {
        return maskOffsetRatioTop;
    }

    public void setMaskOffsetRatioTop(double maskOffsetRatioTop) {
        this.maskOffsetRatioTop = maskOffsetRatioTop;
    }

    public double getMaskOffsetRatioBottom() {
        return maskOffsetRatioBottom;
    }

    public void setMaskOffsetRatioBottom(double maskOffsetRatioBottom) {
        this.maskOffsetRatioBottom = maskOffsetRatioBottom;
    }

    public double getMaskOffsetRatioLeft() {
        return maskOffsetRatioLeft;
    }

    public void setMaskOffsetRatioLeft(double maskOffsetRatioLeft) {
        this.maskOffsetRatioLeft = maskOffsetRatioLeft;
    }

    public double getMaskOffsetRatioRight() {
        return maskOffsetRatioRight;
    }

    public void setMaskOffsetRatioRight(double maskOffsetRatioRight) {
        this.maskOffsetRatioRight = maskOffsetRatioRight;
    }

    public int getPieceMaskRID() {
        return pieceMaskRID;
    }

    public double getMaskWidth() {
        return maskWidth;
    }

    public double getMaskHeight() {
        return maskHeight;
    }
}
