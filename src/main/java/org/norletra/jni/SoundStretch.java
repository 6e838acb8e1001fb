/*
 * Holds a handle to a native stretcher object. The public constructor creates and owns it, and
 * process passes the handle with two file names and tempo, pitch and rate factors. Delete frees
 * it.
 */
package org.norletra.jni;

public class SoundStretch {
  private long nativePtr;
  protected boolean owned;

  protected SoundStretch(long cPtr, boolean cMemoryOwn) {
    owned = cMemoryOwn;
    nativePtr = cPtr;
  }

  public SoundStretch() {
    this(wrapperJNI.new_SoundStretch(), true);
  }

  /**
   * The handle is zeroed even when not owned, so repeated calls, including the one from finalize,
   * free the native object at most once.
   */
  public synchronized void delete() {
    if (nativePtr != 0) {
      if (owned) {
        owned = false;
        wrapperJNI.delete_SoundStretch(nativePtr);
      }
      nativePtr = 0;
    }
  }

  public void process(String wavFileName, String processedFileName, float tempo, float pitch, float rate) {
    wrapperJNI.SoundStretch_process(nativePtr, this, wavFileName, processedFileName, tempo, pitch, rate);
  }

  @Override
  protected void finalize() {
    delete();
  }
}
