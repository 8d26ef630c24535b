package com.ixtenix.fftw3;

/**
 * Opaque pointer to a short array held by JFFTWJNI; the pointer is the array's handle.
 */
public class SWIGTYPE_p_short {
  private long swigCPtr;

  protected SWIGTYPE_p_short(long cPtr, boolean futureUse) {
    swigCPtr = cPtr;
  }

  protected static long getCPtr(SWIGTYPE_p_short obj) {
    // A null pointer gives 0, which no array is stored under.
    return (obj == null) ? 0 : obj.swigCPtr;
  }
}
