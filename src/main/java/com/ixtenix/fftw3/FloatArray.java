/*
 * Wraps a native float array held by a raw pointer and reached through JFFTWJNI, reading and
 * writing one item at a time by index. An instance either owns the native memory, freed once by
 * delete or finalization, or only borrows a pointer taken by frompointer.
 */
package com.ixtenix.fftw3;

public
class FloatArray {
  private long swigCPtr;
  protected boolean swigCMemOwn;
  
  protected FloatArray(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }
  
  /**
   * A null wrapper maps to pointer zero.
   */
  protected static long getCPtr(FloatArray obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
  
  protected void finalize() {
    delete();
  }
  
  /**
   * The owner flag is cleared before the native free, so a later delete or finalize frees nothing
   * twice.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        JFFTWJNI.delete_FloatArray(swigCPtr);
      }
      
      swigCPtr = 0;
    }
  }
  
  public
  FloatArray(int nelements) {
    this(JFFTWJNI.new_FloatArray(nelements), true);
  }
  
  public
  float getitem(int index) {
    return JFFTWJNI.FloatArray_getitem(swigCPtr, this, index);
  }
  
  public
  void setitem(int index, float value) {
    JFFTWJNI.FloatArray_setitem(swigCPtr, this, index, value);
  }
  
  public
  SWIGTYPE_p_float cast() {
    long cPtr = JFFTWJNI.FloatArray_cast(swigCPtr, this);
    return (cPtr == 0) ? null : new SWIGTYPE_p_float(cPtr, false);
  }
  
  public static
  FloatArray frompointer(SWIGTYPE_p_float t) {
    long cPtr = JFFTWJNI.FloatArray_frompointer(SWIGTYPE_p_float.getCPtr(t));
    return (cPtr == 0) ? null : new FloatArray(cPtr, false);
  }
  
}
