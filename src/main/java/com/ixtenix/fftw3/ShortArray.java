/*
 * Wraps a native short array held by a raw pointer and reached through JFFTWJNI, reading and
 * writing one item at a time by index. Arrays built with a size own their memory and free it once;
 * those from frompointer only borrow it.
 */
package com.ixtenix.fftw3;

public
class ShortArray {
  private long swigCPtr;
  protected boolean swigCMemOwn;
  
  protected ShortArray(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }
  
  protected static long getCPtr(ShortArray obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
  
  protected void finalize() {
    delete();
  }
  
  /**
   * Zeroing the pointer makes repeat calls no-ops, and a borrowed pointer is dropped without a
   * native free.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        JFFTWJNI.delete_ShortArray(swigCPtr);
      }
      
      swigCPtr = 0;
    }
  }
  
  public
  ShortArray(int nelements) {
    this(JFFTWJNI.new_ShortArray(nelements), true);
  }
  
  public
  short getitem(int index) {
    return JFFTWJNI.ShortArray_getitem(swigCPtr, this, index);
  }
  
  public
  void setitem(int index, short value) {
    JFFTWJNI.ShortArray_setitem(swigCPtr, this, index, value);
  }
  
  public
  SWIGTYPE_p_short cast() {
    long cPtr = JFFTWJNI.ShortArray_cast(swigCPtr, this);
    return (cPtr == 0) ? null : new SWIGTYPE_p_short(cPtr, false);
  }
  
  public static
  ShortArray frompointer(SWIGTYPE_p_short t) {
    long cPtr = JFFTWJNI.ShortArray_frompointer(SWIGTYPE_p_short.getCPtr(t));
    // Pointer zero yields null rather than an empty wrapper.
    return (cPtr == 0) ? null : new ShortArray(cPtr, false);
  }
  
}
