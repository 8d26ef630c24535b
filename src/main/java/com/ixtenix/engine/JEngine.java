/*
 * Exposes native decoder calls as static methods. Each one forwards its arguments unchanged to the
 * matching JEngineJNI native method and returns that method's result, so callers never reference
 * the native class directly.
 */
package com.ixtenix.engine;

public class JEngine {
    public static int initDecoder() {
        return JEngineJNI.initDecoder();
    }

    public static int decodeFrame(String jstr0, int jint0) {
        return JEngineJNI.decodeFrame(jstr0, jint0);
    }

    /**
     * The ByteBuffer goes to native code as is. Its size is passed separately through
     * setPixelBufferSize.
     */
    public static void setPixelBuffer(java.nio.ByteBuffer jobj0) {
        JEngineJNI.setPixelBuffer(jobj0);
    }

    public static void setPixelBufferSize(int jint0) {
        JEngineJNI.setPixelBufferSize(jint0);
    }

    public static int getImageWidth() {
        return JEngineJNI.getImageWidth();
    }

    public static int getImageHeight() {
        return JEngineJNI.getImageHeight();
    }

    public static void updateIndex(String jstr0, int jint0) {
        JEngineJNI.updateIndex(jstr0, jint0);
    }

    public static int getNumFrames(String jstr0) {
        return JEngineJNI.getNumFrames(jstr0);
    }

    public static void setVP8Data(byte[] jarray0) {
        JEngineJNI.setVP8Data(jarray0);
    }
}
