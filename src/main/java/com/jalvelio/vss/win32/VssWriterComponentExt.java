/*
 * Wraps one writer component, identified by a native handle, and reads its properties through
 * static native calls that return an HRESULT and write their value into a one-element array. Each
 * public getter copies that value into the caller's Atomic holder and returns the HRESULT
 * unchanged, so checking for success is left to the caller. String values arrive as BSTR pointers,
 * which are converted through Win32Services only on success and then released. Enum values are
 * likewise converted only on success.
 */
package com.jalvelio.vss.win32;

import com.jalvelio.vsstypes.VssComponentType;
import com.jalvelio.vsstypes.VssFileRestoreStatus;
import com.sun.jna.platform.win32.W32Errors;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

class VssWriterComponentExt
{
   private final Win32Services win32;
   /**
    * No method here releases this handle; it is passed unchanged to every native call.
    */
   private final long handle;
   
   /**
    * Both arguments are stored without checks, so a null win32 fails only later, when a string
    * getter converts or releases a BSTR.
    */
   public VssWriterComponentExt(final Win32Services win32, final long handle)
   {
      this.win32 = win32;
      this.handle = handle;
   }
   
   public long getHandle()
   {
      return this.handle;
   }
   public int getAdditionalRestores(final AtomicBoolean additionalRestoresOut)
   {
      // The boolean, int and count getters copy the array into the holder whatever the HRESULT, so
      // on failure the holder gets whatever the native call left there: false or 0 if it wrote
      // nothing.
      final boolean[] value = new boolean[1];
      final int hr = GetAdditionalRestores(this.handle, value);
      additionalRestoresOut.set(value[0]);
      return hr;
   }
   public int getAlternateLocationMappingCount(final AtomicInteger alternateLocationMappingCountOut)
   {
      final int[] value = new int[1];
      final int hr = GetAlternateLocationMappingCount(this.handle, value);
      alternateLocationMappingCountOut.set(value[0]);
      return hr;
   }
   public int getBackupOptions(final AtomicReference<String> backupOptionsOut)
   {
      // The long carries the native BSTR pointer; it starts at 0, so the release below still gets
      // a defined value when the call fails before writing it.
      final long[] value = new long[1];
      final int hr = GetBackupOptions(this.handle, value);
      // SUCCEEDED accepts any non-negative hr, so S_OK 0 and S_FALSE 1 both convert, while any
      // negative code skips conversion and leaves the holder unchanged.
      if (W32Errors.SUCCEEDED(hr))
         backupOptionsOut.set(this.win32.bstrToString(value[0]));
      // Released on both paths and after conversion, so the Java string is built before the native
      // memory is freed; every other string getter keeps this order.
      this.win32.releaseBstr(value[0]);
      return hr;
   }
   public int getBackupStamp(final AtomicReference<String> backupStampOut)
   {
      final long[] value = new long[1];
      final int hr = GetBackupStamp(this.handle, value);
      if (W32Errors.SUCCEEDED(hr))
         backupStampOut.set(this.win32.bstrToString(value[0]));
      this.win32.releaseBstr(value[0]);
      return hr;
   }
   public int getBackupSucceeded(final AtomicBoolean backupSucceededOut)
   {
      final boolean[] value = new boolean[1];
      final int hr = GetBackupSucceeded(this.handle, value);
      backupSucceededOut.set(value[0]);
      return hr;
   }
   public int getComponentName(final AtomicReference<String> componentNameOut)
   {
      final long[] value = new long[1];
      final int hr = GetComponentName(this.handle, value);
      if (W32Errors.SUCCEEDED(hr))
         componentNameOut.set(this.win32.bstrToString(value[0]));
      this.win32.releaseBstr(value[0]);
      return hr;
   }
   public int getComponentType(final AtomicReference<VssComponentType> componentTypeOut)
   {
      final int[] value = new int[1];
      final int hr = GetComponentType(this.handle, value);
      // The enum getters set the holder only on success, so a failed call leaves its previous
      // value.
      if (W32Errors.SUCCEEDED(hr))
         componentTypeOut.set(VssComponentType.fromCode(value[0]));
      return hr;
   }
   public int getDifferencedFilesCount(final AtomicInteger differencedFilesCountOut)
   {
      final int[] value = new int[1];
      final int hr = GetDifferencedFilesCount(this.handle, value);
      differencedFilesCountOut.set(value[0]);
      return hr;
   }
   public int getDirectedTargetCount(final AtomicInteger directedTargetCountOut)
   {
      final int[] value = new int[1];
      final int hr = GetDirectedTargetCount(this.handle, value);
      directedTargetCountOut.set(value[0]);
      return hr;
   }
   public int getFileRestoreStatus(final AtomicReference<VssFileRestoreStatus> fileRestoreStatusOut)
   {
      final int[] value = new int[1];
      // Converted by VssFileRestoreStatus.fromCode, only after a successful call.
      final int hr = GetFileRestoreStatus(this.handle, value);
      if (W32Errors.SUCCEEDED(hr))
         fileRestoreStatusOut.set(VssFileRestoreStatus.fromCode(value[0]));
      return hr;
   }
   public int getLogicalPath(final AtomicReference<String> logicalPathOut)
   {
      final long[] value = new long[1];
      final int hr = GetLogicalPath(this.handle, value);
      if (W32Errors.SUCCEEDED(hr))
         logicalPathOut.set(this.win32.bstrToString(value[0]));
      this.win32.releaseBstr(value[0]);
      return hr;
   }
   public int getNewTargetCount(final AtomicInteger newTargetCountOut)
   {
      final int[] value = new int[1];
      final int hr = GetNewTargetCount(this.handle, value);
      newTargetCountOut.set(value[0]);
      return hr;
   }
   public int getPartialFileCount(final AtomicInteger partialFileCountOut)
   {
      final int[] value = new int[1];
      final int hr = GetPartialFileCount(this.handle, value);
      partialFileCountOut.set(value[0]);
      return hr;
   }
   public int getPostRestoreFailureMsg(final AtomicReference<String> postRestoreFailureMsgOut)
   {
      final long[] value = new long[1];
      final int hr = GetPostRestoreFailureMsg(this.handle, value);
      if (W32Errors.SUCCEEDED(hr))
         postRestoreFailureMsgOut.set(this.win32.bstrToString(value[0]));
      this.win32.releaseBstr(value[0]);
      return hr;
   }
   public int getPreRestoreFailureMsg(final AtomicReference<String> preRestoreFailureMsgOut)
   {
      final long[] value = new long[1];
      final int hr = GetPreRestoreFailureMsg(this.handle, value);
      if (W32Errors.SUCCEEDED(hr))
         preRestoreFailureMsgOut.set(this.win32.bstrToString(value[0]));
      this.win32.releaseBstr(value[0]);
      return hr;
   }
   public int getPreviousBackupStamp(final AtomicReference<String> previousBackupStampOut)
   {
      final long[] value = new long[1];
      final int hr = GetPreviousBackupStamp(this.handle, value);
      if (W32Errors.SUCCEEDED(hr))
         previousBackupStampOut.set(this.win32.bstrToString(value[0]));
      this.win32.releaseBstr(value[0]);
      return hr;
   }
   public int getRestoreOptions(final AtomicReference<String> restoreOptionsOut)
   {
      final long[] value = new long[1];
      final int hr = GetRestoreOptions(this.handle, value);
      if (W32Errors.SUCCEEDED(hr))
         restoreOptionsOut.set(this.win32.bstrToString(value[0]));
      this.win32.releaseBstr(value[0]);
      return hr;
   }
   public int getRestoreSubcomponentCount(final AtomicInteger restoreSubcomponentCountOut)
   {
      final int[] value = new int[1];
      final int hr = GetRestoreSubcomponentCount(this.handle, value);
      restoreSubcomponentCountOut.set(value[0]);
      return hr;
   }
   public int getRestoreTarget(final AtomicReference<VssRestoreTarget> restoreTargetOut)
   {
      final int[] value = new int[1];
      final int hr = GetRestoreTarget(this.handle, value);
      if (W32Errors.SUCCEEDED(hr))
         restoreTargetOut.set(VssRestoreTarget.fromCode(value[0]));
      return hr;
   }
   public int isSelectedForRestore(final AtomicBoolean selectedForRestoreOut)
   {
      final boolean[] value = new boolean[1];
      final int hr = IsSelectedForRestore(this.handle, value);
      selectedForRestoreOut.set(value[0]);
      return hr;
   }
   
   
   /**
    * Each native method takes the component handle and a one-element output array and returns an
    * HRESULT; a long array receives a BSTR pointer.
    */
   private static native int GetAdditionalRestores(long handle, boolean[] value);
   private static native int GetAlternateLocationMappingCount(long handle, int[] value);
   private static native int GetBackupOptions(long handle, long[] value);
   private static native int GetBackupStamp(long handle, long[] value);
   private static native int GetBackupSucceeded(long handle, boolean[] value);
   private static native int GetComponentName(long handle, long[] value);
   private static native int GetComponentType(long handle, int[] value);
   private static native int GetDifferencedFilesCount(long handle, int[] value);
   private static native int GetDirectedTargetCount(long handle, int[] value);
   private static native int GetFileRestoreStatus(long handle, int[] value);
   private static native int GetLogicalPath(long handle, long[] value);
   private static native int GetNewTargetCount(long handle, int[] value);
   private static native int GetPartialFileCount(long handle, int[] value);
   private static native int GetPostRestoreFailureMsg(long handle, long[] value);
   private static native int GetPreRestoreFailureMsg(long handle, long[] value);
   private static native int GetPreviousBackupStamp(long handle, long[] value);
   private static native int GetRestoreOptions(long handle, long[] value);
   private static native int GetRestoreSubcomponentCount(long handle, int[] value);
   private static native int GetRestoreTarget(long handle, int[] value);
   private static native int IsSelectedForRestore(long handle, boolean[] value);
   
}
