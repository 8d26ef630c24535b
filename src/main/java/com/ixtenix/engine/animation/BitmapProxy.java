package com.ixtenix.engine.animation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.ixtenix.engine.Engine;
import com.ixtenix.engine.JEngine;
import com.ixtenix.funnetworks.repackaged.com.google.common.base.Preconditions;
import com.ixtenix.funnetworks.util.UnscaledBitmapLoader;
import com.ixtenix.talkingfriends.TalkingFriendsApplication;
import com.ixtenix.util.Util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;

import org.springframework.util.StringUtils;

/**
 * Wraps one drawable frame that comes either from a pre-built char animation (directory plus
 * index, decoded natively) or from an image file; which one is chosen by index being non-negative.
 */
public class BitmapProxy {

    /**
     * Index of pre-built char animation
     *
     */
    private int index = -1;

    /**
     * Names of image directories for pre-built char animations
     */
    private String imageDir;

    /**
     * Filename of first bitmap frame
     */
    private String filename;

    /**
     * Bitmap handle
     */
    public Bitmap bm;

    /**
     * X position for drawing the bitmap
     */
    public int x;

    /**
     * Y position for drawing the bitmap
     */
    public int y;

    /**
     * Z coordinate for drawing the bitmap
     * (determines which bitmaps are in front of others in collision checking)
     */
    public int z;

    /**
     * Width for drawing the bitmap
     */
    public int w;

    /**
     * Height for drawing the bitmap
     */
    public int h;

    public int actualHeight;

    public int xPre;
    public int yPre;

    public float rPre = 1;
    public float rPost = 1;

    /**
     * AnimatingThread proxy this proxy belongs to
     */
    public AnimatingThread animation;

    /**
     * Flag to indicate if this BitmapProxies' bitmap
     * can be recycled even if this proxy doesn't belong
     * to anything (effects...)
     */
    public boolean canRecycle = true;

    public boolean isRecordable = true;

    public Matrix customMatrix;

    public long timestamp;

    /**
     * Whether to sync with main AnimatingThreads have finished rendering before
     * reading the proxy bitmap (for shapes)
     */
    public boolean shouldSyncWithMain;

    /**
     * False if aux anims cannot be displayed on top of this bitmap.
     */
    public boolean canDisplayAuxAnims = true;

    /**
     * True, if bitmap can be read/buffered in advance.
     * False, if it's dynamically changing.
     */
    public boolean canCache;

    /**
     * BitmapProxy constructor.
     * @param iDir image directory name
     * @param i Index of first image.
     */
    public BitmapProxy(String iDir, int i) {
        imageDir = iDir;
        index = i;
    }

    /**
     * Only caches the handle; loadBitmap returns it as long as it is non-null and not recycled.
     */
    public void setBitmap(Bitmap bm) {
        this.bm = bm;
    }

    /**
     * Swallows IOException and returns null, so callers must handle a missing bitmap.
     */
    public Bitmap getBitmap() {
        try {
            return loadBitmap(TalkingFriendsApplication.getMainActivity());
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Decodes frame index of imageDir into the caller's bitmap b, which must match
     * Engine.imageWidth x Engine.imageHeight; returns null if the native decoder reports a
     * non-zero code.
     */
    public Bitmap loadBitmap(Context context, Bitmap b) throws IOException {
        if (bm == null || bm.isRecycled()) {
            if (index >= 0) {
                TalkingFriendsApplication.getMainActivity();

                // The native decoder writes into the shared Engine.pixelBuffer, so decoding and
                // copying are serialized across all proxies.
                synchronized (BitmapProxy.class) {
                    int ret = JEngine.decodeFrame(imageDir, index);
                    if (ret != 0) {
                        return null;
                    }

                    ((Buffer) Engine.pixelBuffer).rewind();

                    // The buffer is rewound first so the copy starts at offset zero instead of
                    // wherever the previous copy stopped.
                    b.copyPixelsFromBuffer(Engine.pixelBuffer);
                    return b;
                }
            }

            // With no frame index this falls back to the file-based path.
            return loadBitmap(context);
        } else {
            return bm;
        }

    }

    public Bitmap loadBitmap(Context context) throws IOException {
        return loadBitmap(context, false);
    }

    /**
     * With useCache true and canCache false a fresh bitmap is built every call, even when bm is
     * already set.
     */
    public Bitmap loadBitmap(Context context, boolean useCache) throws IOException {
        if (bm == null || bm.isRecycled() || (useCache && !canCache)) {
            if (index >= 0 && Engine.pixelBuffer != null) {

                TalkingFriendsApplication.getMainActivity();

                // A new RGB_565 bitmap is allocated per call and is never stored in bm, so the
                // caller owns it.
                Bitmap b = Bitmap.createBitmap(Engine.imageWidth, Engine.imageHeight, Bitmap.Config.RGB_565);
                synchronized (BitmapProxy.class) {
                    if (JEngine.decodeFrame(imageDir, index) != 0) {
                        return null;
                    }
                    ((Buffer) Engine.pixelBuffer).rewind();
                    b.copyPixelsFromBuffer(Engine.pixelBuffer);
                }

                return b;
            } else {
                Bitmap bitmap = UnscaledBitmapLoader.decodeByteArray(readBitmap(context));

                // Only the plain, non-cache path stores the decoded bitmap, and only when the
                // content is static.
                if (canCache && !useCache) {
                    bm = bitmap;
                }

                return bitmap;
            }
        } else {
            return bm;
        }

    }

    /**
     * Loads the bitmap into byte[].
     *
     * @param context
     */
    public byte[] readBitmap(Context context) throws IOException {
        File scd = TalkingFriendsApplication.getSdCardAssetsDir(context);
        byte[] data;
        InputStream is = null;

        try {
            is = Util.getAssetInputStream(scd, context.getAssets(), filename);
            int size = is.available();

            // Relies on available() reporting the whole asset size; a single read fills the array
            // from that size.
            data = new byte[size];
            is.read(data);
        } finally {
            if (is != null) {
                is.close();
            }
        }

        return data;
    }

    public String getFilename() {
        return filename;
    }

    /**
     * BitmapProxy constructor.
     * @param fn Filename
     */
    public BitmapProxy(String fn) {
        // File-based proxies need a non-blank name, since readBitmap opens it by name.
        Preconditions.checkArgument(StringUtils.hasText(fn), "filename must not be empty");
        filename = fn;
    }
}
