/*
 * Lists snapshot attribute flags, each a distinct single bit, so codes can be ORed into one mask
 * and tested one at a time with a bitwise AND.
 */
package com.jalvelio.vss.win32;

enum VssVolumeSnapshotAttributes
{
   PERSISTENT(1),
   
   NO_AUTORECOVERY(2),
   
   CLIENT_ACCESSIBLE(4),
   
   NO_AUTO_RELEASE(8),
   
   NO_WRITERS(16),

   TRANSPORTABLE(32),

   NOT_SURFACED(64),

   NOT_TRANSACTED(128),

   HARDWARE_ASSISTED(65536),

   DIFFERENTIAL(131072),

   PLEX(262144),

   IMPORTED(524288),

   EXPOSED_LOCALLY(1048576),

   EXPOSED_REMOTELY(2097152),

   AUTORECOVER(4194304),

   ROLLBACK_RECOVERY(8388608),

   DELAYED_POSTSNAPSHOT(16777216),

   TXF_RECOVERY(33554432),
   
   FILE_SHARE(67108864);
   
   private final int code;

   private VssVolumeSnapshotAttributes(int code) {
      this.code = code;
   }
   
   public int getCode()
   {
      return this.code;
   }

   /**
    * ORs the codes together: no arguments give 0, a repeated flag changes nothing, and PERSISTENT
    * with NO_AUTO_RELEASE gives 1 | 8 = 9.
    */
   public static int combine(VssVolumeSnapshotAttributes... values)
   {
      int result = 0;
      for (VssVolumeSnapshotAttributes v : values)
      {
         result |= v.code;
      }
      return result;
   }
}
