/*
 * Names snapshot contexts as bit masks built from VssVolumeSnapshotAttributes; isSet is true only
 * when every bit of the attribute's code is present in the context's code.
 */
package com.jalvelio.vss.win32;

enum VssSnapshotContext
{
   BACKUP(0),
   
   FILE_SHARE_BACKUP(VssVolumeSnapshotAttributes.NO_WRITERS.getCode()),
   
   /**
    * PERSISTENT 1, NO_AUTO_RELEASE 8 and NO_WRITERS 16 combine to 25, so isSet(PERSISTENT) is true
    * while isSet(CLIENT_ACCESSIBLE) is false, since 25 & 4 = 0.
    */
   NAS_ROLLBACK(VssVolumeSnapshotAttributes.combine(VssVolumeSnapshotAttributes.PERSISTENT,
         VssVolumeSnapshotAttributes.NO_AUTO_RELEASE, VssVolumeSnapshotAttributes.NO_WRITERS)),
   
   APP_ROLLBACK(VssVolumeSnapshotAttributes.combine(VssVolumeSnapshotAttributes.PERSISTENT,
         VssVolumeSnapshotAttributes.NO_AUTO_RELEASE)),
   
   CLIENT_ACCESSIBLE(VssVolumeSnapshotAttributes.combine(VssVolumeSnapshotAttributes.PERSISTENT,
         VssVolumeSnapshotAttributes.CLIENT_ACCESSIBLE, VssVolumeSnapshotAttributes.NO_AUTO_RELEASE,
         VssVolumeSnapshotAttributes.NO_WRITERS)),
   
   CLIENT_ACCESSIBLE_WRITERS(VssVolumeSnapshotAttributes.combine(VssVolumeSnapshotAttributes.PERSISTENT,
         VssVolumeSnapshotAttributes.CLIENT_ACCESSIBLE, VssVolumeSnapshotAttributes.NO_AUTO_RELEASE)),
   
   /**
    * With all bits set, isSet is true for every attribute, whereas BACKUP, code 0, is false for
    * every one.
    */
   ALL(-1);
   
   
   private final int code;
   
   private VssSnapshotContext(int code)
   {
      this.code = code;
   }
   
   public int getCode()
   {
      return this.code;
   }
   
   public boolean isSet(VssVolumeSnapshotAttributes attrib)
   {
      return (this.code & attrib.getCode()) == attrib.getCode();
   }
}
