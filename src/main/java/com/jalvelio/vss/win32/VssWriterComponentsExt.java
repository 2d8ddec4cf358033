/*
 * Wraps a native writer-components handle. It reports the component count, fetches the component
 * at an index as a raw long handle, reads two 16-byte identifiers as instance and writer UUIDs,
 * and releases the native object. Each method moves its output through one-element arrays into
 * Atomic holders and returns the native HRESULT.
 */
package com.jalvelio.vss.win32;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

class VssWriterComponentsExt
{
   private final long handle;

   public VssWriterComponentsExt(final long handle)
   {
      this.handle = handle;
   }
   long getHandle()
   {
      return this.handle;
   }
   public int getComponent(final int iComponent, final AtomicLong componentOut)
   {
      final long[] component = new long[1];
      // The index is passed through without checks, and the holder gets the handle value even when
      // hr reports failure.
      final int hr = GetComponent(this.handle, iComponent, component);
      componentOut.set(component[0]);
      return hr;
   }
   
   public int getComponentCount(final AtomicInteger countOut)
   {
      final int[] count = new int[1];
      final int hr = GetComponentCount(this.handle, count);
      countOut.set(count[0]);
      return hr;
   }
   
   public int getWriterInfo(final AtomicReference<UUID> instanceIdOut, final AtomicReference<UUID> writerIdOut)
   {
      final byte[] instanceId = new byte[16];
      final byte[] classId = new byte[16];
      final int hr = GetWriterInfo(this.handle, instanceId, classId);
      // Both identifiers are converted and stored whatever hr reports.
      instanceIdOut.set(Win32VssUtils.toUUID(instanceId));
      writerIdOut.set(Win32VssUtils.toUUID(classId));
      return hr;
   }
   
   public int release()
   {
      // The handle field is final and keeps its value after release.
      return Release(this.handle);
   }
   
    private static native int GetComponent(long handle, int iComponent, long[] component);
    private static native int GetComponentCount(long handle, int[] c);
    private static native int GetWriterInfo(long handle, byte[] instanceId, byte[] writerId);
    private static native int Release(long handle);
}
