package com.ixtenix.fftw3;

/**
 * Opaque pointer to a float array held by JFFTWJNI; the pointer is the array's handle.
 */
public class SWIGTYPE_p_float {
  private long swigCPtr;

  protected SWIGTYPE_p_float(long cPtr, boolean futureUse) {
    swigCPtr = cPtr;
  }

  protected static long getCPtr(SWIGTYPE_p_float obj) {
    // A null pointer gives 0, which no array is stored under.
    return (obj == null) ? 0 : obj.swigCPtr;
  }
}
