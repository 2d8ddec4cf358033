/*
 * Maps native snapshot state codes 0 to 16 to constants in order; fromCode throws
 * IllegalStateException for any other code, while VssSnapshotProperties.getStatus falls back to
 * UNKNOWN instead.
 */
package com.jalvelio.vss.win32;

enum VssSnapshotState
{
   UNKNOWN(0),
   PREPARING(1),
   PROCESSING_PREPARE(2),
   PREPARED(3),
   PROCESSING_PRECOMMIT(4),
   PRECOMMITTED(5),
   PROCESSING_COMMIT(6),
   COMMITTED(7),
   PROCESSING_POSTCOMMIT(8),
   PROCESSING_PREFINALCOMMIT(9),
   PREFINALCOMMITTED(10),
   PROCESSING_POSTFINALCOMMIT(11),
   CREATED(12),
   ABORTED(13),
   DELETED(14),
   POSTCOMMITTED(15),
   /**
    * COUNT is a constant like the others, so fromCode(16) returns it rather than throwing.
    */
   COUNT(16);

   private final int code;

   private VssSnapshotState(int code) {
      this.code = code;
   }

   public int getCode() {
      return code;
   }

   public static VssSnapshotState fromCode(int code) {
      for (VssSnapshotState s : VssSnapshotState.values()) {
        if (s.code == code)
          return s;
      }
      throw new IllegalStateException("unknown snapshot state: " + code);
    }


}
