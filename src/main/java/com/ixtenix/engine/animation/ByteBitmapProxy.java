/*
 * Serves a bitmap from a byte array held in memory instead of an asset file, so the inherited
 * decode path in BitmapProxy uses these bytes as they are.
 */
package com.ixtenix.engine.animation;

import android.content.Context;

import com.ixtenix.funnetworks.repackaged.com.google.common.base.Preconditions;

public class ByteBitmapProxy extends BitmapProxy {

    private final byte[] bytes;

    public ByteBitmapProxy(String fn, byte[] bytes) {
        super(fn);
        Preconditions.checkNotNull(bytes, "bytes must not be null");
        this.bytes = bytes;
    }

    @Override
    public byte[] readBitmap(Context context) {
        return bytes;
    }
}
