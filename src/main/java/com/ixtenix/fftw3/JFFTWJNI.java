package com.ixtenix.fftw3;

import java.util.HashMap;
import java.util.Map;

/**
 * The array calls FloatArray and ShortArray make, done in Java: each array lives in a table under a
 * handle (never 0), and the handle stands where the native glue had the array's address. A cast or
 * a pointer taken from an array is the same handle.
 */
public class JFFTWJNI {

  /**
   * Maps each handle to a float[] or a short[]. Every access goes through the synchronized methods
   * below, so the class lock guards it.
   */
  private static final Map<Long, Object> arrays = new HashMap<Long, Object>();
  /**
   * Starts at 1, so the 0 that getCPtr gives for null never names an array.
   */
  private static long nextHandle = 1;

  private static synchronized long put(Object array) {
    // Handles only count up, and a deleted handle is never given out again.
    long handle = nextHandle++;
    arrays.put(handle, array);
    return handle;
  }

  static synchronized float[] floats(long handle) {
    // Passing the handle of a short array here throws ClassCastException.
    return (float[]) arrays.get(handle);
  }

  static synchronized short[] shorts(long handle) {
    return (short[]) arrays.get(handle);
  }

  private static synchronized void remove(long handle) {
    // This only drops the table entry; an array already fetched stays usable by whoever holds it.
    arrays.remove(handle);
  }

  public static long new_FloatArray(int nelements) {
    return put(new float[nelements]);
  }

  public static void delete_FloatArray(long cPtr) {
    remove(cPtr);
  }

  public static float FloatArray_getitem(long cPtr, FloatArray self, int index) {
    return floats(cPtr)[index];
  }

  public static void FloatArray_setitem(long cPtr, FloatArray self, int index, float value) {
    floats(cPtr)[index] = value;
  }

  public static long FloatArray_cast(long cPtr, FloatArray self) {
    // Cast and frompointer keep the handle, so every view shares the one array.
    return cPtr;
  }

  public static long FloatArray_frompointer(long cPtr) {
    return cPtr;
  }

  public static long new_ShortArray(int nelements) {
    return put(new short[nelements]);
  }

  public static void delete_ShortArray(long cPtr) {
    remove(cPtr);
  }

  public static short ShortArray_getitem(long cPtr, ShortArray self, int index) {
    return shorts(cPtr)[index];
  }

  public static void ShortArray_setitem(long cPtr, ShortArray self, int index, short value) {
    shorts(cPtr)[index] = value;
  }

  public static long ShortArray_cast(long cPtr, ShortArray self) {
    return cPtr;
  }

  public static long ShortArray_frompointer(long cPtr) {
    return cPtr;
  }
}
