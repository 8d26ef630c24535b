/*
 * Declares the native entry points behind JEngine. Every method is static and final and has no
 * Java body, so calling one before its native library is loaded throws UnsatisfiedLinkError.
 */
package com.ixtenix.engine;

public class JEngineJNI {
    public final static native int initDecoder();

    public final static native int decodeFrame(String jstr0, int jint0);

    public final static native void setPixelBuffer(java.nio.ByteBuffer jobj0);

    public final static native void setPixelBufferSize(int jint0);

    public final static native int getImageWidth();

    public final static native int getImageHeight();

    public final static native void updateIndex(String jstr0, int jint0);

    public final static native int getNumFrames(String jstr0);

    public final static native void setVP8Data(byte[] jarray0);
}
