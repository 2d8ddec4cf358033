/*
 * Reads the properties of one snapshot object from a VssObjectPropertiesHolder through static
 * native calls keyed by the holder's object handle. A string property takes a length call, then a
 * fill call into a buffer of exactly that length. An identifier is 16 bytes converted with
 * Win32VssUtils.toUUID, and the status code maps onto VssSnapshotState. close frees the native
 * properties and then closes the holder. toString reads every property into a multi-line dump.
 */
package com.jalvelio.vss.win32;

import com.google.common.base.Preconditions;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.UUID;

class VssSnapshotProperties implements VssObjectProperties 
{
   private final VssObjectPropertiesHolder container;
   private long handle;
   
   VssSnapshotProperties(final VssObjectPropertiesHolder container) {
      // Throws NullPointerException for a null container and IllegalArgumentException for any
      // holder that does not wrap a snapshot object.
      Preconditions.checkArgument(Preconditions.checkNotNull(container, "container").getObjectType() == VssObjectType.VSS_OBJECT_SNAPSHOT);
      this.container = container;
      this.handle = container.getObjectHandle();
   }
   
   private static native void GetSnapshotId(long handle, byte[] buffer);
   private static native void GetSnapshotSetId(long handle, byte[] buffer);
   private static native int GetSnapshotsCount(long handle);
   private static native int GetSnapshotDeviceObjectLength(long handle);
   private static native void GetSnapshotDeviceObject(long handle, char[] buffer);
   private static native int GetOriginalVolumeNameLength(long handle);
   private static native void GetOriginalVolumeName(long handle, char[] buffer);
   private static native int GetOriginatingMachineLength(long handle);
   private static native void GetOriginatingMachine(long handle, char[] buffer);
   private static native int GetServiceMachineLength(long handle);
   private static native void GetServiceMachine(long handle, char[] buffer);
   private static native int GetExposedNameLength(long handle);
   private static native void GetExposedName(long handle, char[] buffer);
   private static native int GetExposedPathLength(long handle);
   private static native void GetExposedPath(long handle, char[] buffer);
   private static native void GetProviderId(long handle, byte[] buffer);
   private static native int GetSnapshotAttributes(long handle);
   private static native long GetCreationTimestamp(long handle);
   private static native int GetStatus(long handle);
   
   private static native void VssFreeSnapshotProperties(long handle);

   UUID getSnapshotId()
   {
      final byte[] buffer = new byte[16];
      GetSnapshotId(handle, buffer);
      // Snapshot, snapshot-set and provider identifiers here all use toUUID, while the provider
      // properties class uses separate VSS-id and class-id converters.
      return Win32VssUtils.toUUID(buffer);
   }
   UUID getSnapshotSetId()
   {
      final byte[] buffer = new byte[16];
      GetSnapshotSetId(handle, buffer);
      return Win32VssUtils.toUUID(buffer);
   }
   int getSnapshotsCount()
   {
      // Returned as the native side reports it, with no range check.
      return GetSnapshotsCount(handle);
   }
   String getSnapshotDeviceObject()
   {
      // A zero length gives the empty string and skips the fill call; each string getter below
      // repeats these two steps.
      final int len = GetSnapshotDeviceObjectLength(handle);
      if (len == 0)
         return "";
      final char[] buffer = new char[len];
      GetSnapshotDeviceObject(handle, buffer);
      return new String(buffer);
   }
   String getOriginalVolumeName()
   {
      final int len = GetOriginalVolumeNameLength(handle);
      if (len == 0)
         return "";
      final char[] buffer = new char[len];
      GetOriginalVolumeName(handle, buffer);
      return new String(buffer);
   }
   
   String getOriginatingMachine()
   {
      final int len = GetOriginatingMachineLength(handle);
      if (len == 0)
         return "";
      final char[] buffer = new char[len];
      GetOriginatingMachine(handle, buffer);
      return new String(buffer);
   }
   String getServiceMachine()
   {
      final int len = GetServiceMachineLength(handle);
      if (len == 0)
         return "";
      final char[] buffer = new char[len];
      GetServiceMachine(handle, buffer);
      return new String(buffer);
   }
   String getExposedName()
   {
      final int len = GetExposedNameLength(handle);
      if (len == 0)
         return "";
      final char[] buffer = new char[len];
      GetExposedName(handle, buffer);
      return new String(buffer);
   }
   String getExposedPath()
   {
      final int len = GetExposedPathLength(handle);
      if (len == 0)
         return "";
      final char[] buffer = new char[len];
      GetExposedPath(handle, buffer);
      return new String(buffer);
   }
   UUID getProviderId()
   {
      final byte[] buffer = new byte[16];
      GetProviderId(handle, buffer);
      return Win32VssUtils.toUUID(buffer);
   }
   
   /**
    * Raw bit mask, to be tested against VssVolumeSnapshotAttributes codes as toString does.
    */
   int getSnapshotAttributes()
   {
      return GetSnapshotAttributes(handle);
   }
   long getCreationTimestamp()
   {
      // Raw native value, returned without conversion.
      return GetCreationTimestamp(handle);
   }
   public VssSnapshotState getStatus()
   {
      // Unlike VssSnapshotState.fromCode, an unmatched code does not throw: 7 yields COMMITTED,
      // while 99 matches no constant and yields UNKNOWN, the same result as code 0.
      final int code = GetStatus(handle);
      for (VssSnapshotState st : VssSnapshotState.values())
      {
         if (code == st.getCode())
            return st;
      }
      return VssSnapshotState.UNKNOWN;
   }

   @Override
   public void close()
   {
      // The handle is zeroed even if the free call throws, so a repeated close skips the free; the
      // container is closed on every call whatever happens inside.
      try
      {
         if (handle != 0)
         {
            try
            {
               VssFreeSnapshotProperties(handle);
            }
            finally
            {
               handle = 0L;
            }
         }
      }
      finally
      {
         container.close();
      }
   }

   @Override
   public String toString()
   {
      StringWriter res = new StringWriter();
      PrintWriter pw = new PrintWriter(res);
      pw.println("SnapshotID: " + this.getSnapshotId());
      pw.println("SnapshotSetId: " + this.getSnapshotSetId());
      pw.println("SnapshotsCount: " + this.getSnapshotsCount());
      pw.println("SnapshotDeviceObject: " + this.getSnapshotDeviceObject());
      pw.println("OriginalVolumeName: " + this.getOriginalVolumeName());
      pw.println("OriginatingMachine: " + this.getOriginatingMachine());
      pw.println("ServiceMachine: " + this.getServiceMachine());
      pw.println("ExposedName: " + this.getExposedName());
      pw.println("ExposedPath: " + this.getExposedPath());
      pw.println("ProviderID: " + this.getProviderId());
      // Read once and reused for both the hex line and the per-flag lines below.
      int attribs = this.getSnapshotAttributes();
      pw.println("CreationTimestamp: " + this.getCreationTimestamp());
      pw.println("Status: " + this.getStatus());
      pw.println("SnapshotAttributes: " + Integer.toHexString(attribs));
      for (VssVolumeSnapshotAttributes attr : VssVolumeSnapshotAttributes.values())
      {
         // The same full-mask test as VssSnapshotContext.isSet: with attribs 0x19 (25),
         // PERSISTENT, NO_AUTO_RELEASE and NO_WRITERS print true and the rest print false.
         boolean isTrue = (attribs & attr.getCode()) == attr.getCode();
         pw.println(attr + ": " + isTrue);
      }
      return res.toString();
   }
}
