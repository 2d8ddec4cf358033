/*
 * Exposes the properties of one provider object from a VssObjectPropertiesHolder, read through
 * static native calls keyed by the holder's object handle. A string property takes two native
 * calls: one for its length, one to fill a buffer of exactly that size. An identifier comes back
 * as 16 bytes converted into a UUID. close frees the native handle and then closes the holder.
 */
package com.jalvelio.vss.win32;

import com.jalvelio.vsstypes.VssProviderType;
import com.google.common.base.Preconditions;

import java.util.UUID;

class VssProviderProperties implements VssObjectProperties
{
   private final VssObjectPropertiesHolder container;
   private long handle;
   
   VssProviderProperties(final VssObjectPropertiesHolder container) {
      // Throws NullPointerException for a null container and IllegalArgumentException unless the
      // holder wraps a provider object.
      Preconditions.checkArgument(Preconditions.checkNotNull(container, "container").getObjectType() == VssObjectType.VSS_OBJECT_PROVIDER);
      this.container = container;
      this.handle = container.getObjectHandle();
   }

   private static native void GetProviderId(long handle, byte[] buffer);
   private static native int GetProviderNameLength(long handle);
   private static native void GetProviderName(long handle, char[] buffer);
   private static native int GetProviderType(long handle);
   private static native int GetProviderVersionLength(long handle);
   private static native void GetProviderVersion(long handle, char[] buffer);
   private static native void GetProviderVersionId(long handle, byte[] buffer);
   private static native void GetClassId(long handle, byte[] buffer);
   
   private static native void Release(long handle);
   
   UUID getProviderId()
   {
      final byte[] buffer = new byte[16];
      GetProviderId(handle, buffer);
      return Win32VssUtils.toVssIdToJavaUUID(buffer);
   }
   String getProviderName()
   {
      // A zero length returns the empty string and skips the fill call; otherwise the buffer holds
      // exactly len chars, and the same steps serve getProviderVersion.
      final int len = GetProviderNameLength(handle);
      if (len == 0)
         return "";
      final char[] buffer = new char[len];
      GetProviderName(handle, buffer);
      return new String(buffer);
   }
   VssProviderType getProviderType()
   {
      return VssProviderType.fromCode(GetProviderType(handle));
   }
   String getProviderVersion()
   {
      final int len = GetProviderVersionLength(handle);
      if (len == 0)
         return "";
      final char[] buffer = new char[len];
      GetProviderVersion(handle, buffer);
      return new String(buffer);
   }
   
   UUID getProviderVersionId()
   {
      final byte[] buffer = new byte[16];
      GetProviderVersionId(handle, buffer);
      return Win32VssUtils.toVssIdToJavaUUID(buffer);
   }
   
   UUID getClassId()
   {
      final byte[] buffer = new byte[16];
      GetClassId(handle, buffer);
      // Converted with the class-id routine, not the one used for the provider and version
      // identifiers.
      return Win32VssUtils.toClsIdToJavaUUID(buffer);
   }
   
    @Override
    public void close()
    {
      // Zeroing the handle in the inner finally stops a second close from releasing it again, even
      // if Release throws; the outer finally closes the container on every call.
      try {
        if (handle != 0) {
          try {
            Release(handle);
          }
          finally {
            handle = 0L;
          }
        }
      }
      finally {
        container.close();
      }
    }
}
