/*
 * Decodes images with density scaling off by default (getStandardOptions sets inScaled false and
 * ARGB_8888), optionally subsampled toward a wanted size. A sized decode makes two passes over the
 * same data. A bounds-only pass reads the pixel size, sampleSize picks a power of two, and a
 * second pass decodes with that value. Because a stream can only be read once, the sized stream
 * variant first reads the whole stream into memory and then takes the byte-array path.
 */
package com.ixtenix.funnetworks.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes images at their own pixel size (no density scaling); with a wanted width and height the image
 * is subsampled by the largest power of two that keeps it at least that big.
 */
public class UnscaledBitmapLoader {

    /** Screen densities an image can be declared to be made for. */
    public enum ScreenDPI {
        DENSITY_XHDPI(320);

        private final int density;

        ScreenDPI(int density) {
            this.density = density;
        }

        public int getDensity() {
            return density;
        }
    }

    public static BitmapFactory.Options getStandardOptions() {
        // A new options object on every call, so a caller may change it without affecting anyone
        // else.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        return options;
    }

    /** @return options that scale an image made for the given density to the screen's density */
    public static BitmapFactory.Options getStandardOptionsScaledForDPI(ScreenDPI dpi, Resources resources) {
        BitmapFactory.Options options = getStandardOptions();
        // The decoder scales by inTargetDensity / inDensity. An image declared for 320 dpi on a
        // 480 dpi screen comes out 1.5 times larger, so 100 px wide becomes 150 px.
        options.inScaled = true;
        options.inDensity = dpi.getDensity();
        options.inTargetDensity = resources.getDisplayMetrics().densityDpi;
        return options;
    }

    private static BitmapFactory.Options optionsFor(BitmapFactory.Options options) {
        return options != null ? options : getStandardOptions();
    }

    private static int sampleSize(int width, int height, int wantedWidth, int wantedHeight) {
        int sample = 1;
        // A wanted size of zero or less means no subsampling.
        if (wantedWidth <= 0 || wantedHeight <= 0) {
            return sample;
        }
        // Doubles while both halved sides still reach the wanted size. For 1000x800 wanted as
        // 200x150, sample 2 (500x400) and sample 4 (250x200) pass, but 8 stops (125 < 200), so the
        // result is 4.
        while (width / (sample * 2) >= wantedWidth && height / (sample * 2) >= wantedHeight) {
            sample *= 2;
        }
        return sample;
    }

    public static Bitmap decodeByteArray(byte[] data) {
        return BitmapFactory.decodeByteArray(data, 0, data.length, getStandardOptions());
    }

    private static Bitmap decodeByteArray(byte[] data, BitmapFactory.Options options, int width, int height) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // Bounds-only pass: fills outWidth and outHeight without allocating pixels. For data that
        // cannot be decoded they stay -1, and sampleSize then returns 1.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
        // When the caller passes an options object, its inSampleSize is overwritten.
        BitmapFactory.Options opts = optionsFor(options);
        opts.inSampleSize = sampleSize(bounds.outWidth, bounds.outHeight, width, height);
        return BitmapFactory.decodeByteArray(data, 0, data.length, opts);
    }

    public static Bitmap decodeFile(String path, int width, int height) {
        return decodeFile(path, null, width, height);
    }

    public static Bitmap decodeFile(String path, BitmapFactory.Options options, int width, int height) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        BitmapFactory.Options opts = optionsFor(options);
        opts.inSampleSize = sampleSize(bounds.outWidth, bounds.outHeight, width, height);
        return BitmapFactory.decodeFile(path, opts);
    }

    public static Bitmap decodeStream(InputStream in, BitmapFactory.Options options) {
        return BitmapFactory.decodeStream(in, null, optionsFor(options));
    }

    public static Bitmap decodeStream(InputStream in, BitmapFactory.Options options, int width, int height) {
        try {
            // A read failure is logged with its stack trace, because the exception is the last
            // argument, and gives null. The stream is not closed here.
            return decodeByteArray(ByteStreams.toByteArray(in), options, width, height);
        } catch (IOException e) {
            Logger.warning(UnscaledBitmapLoader.class.getName(), "Cannot read image", e);
            return null;
        }
    }
}
