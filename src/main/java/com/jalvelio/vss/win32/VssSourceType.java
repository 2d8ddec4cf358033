/*
 * Maps native source type codes to constants; fromCode never throws, since every code other than
 * 0, 1 or 2, including 3, -1 or 99, falls through to VSS_ST_OTHER.
 */
package com.jalvelio.vss.win32;

enum VssSourceType
{
   VSS_ST_UNDEFINED(0),
   
   VSS_ST_TRANSACTEDDB(1),
   
   VSS_ST_NONTRANSACTEDDB(2),
   
   VSS_ST_OTHER(3);

   private final int code;

   VssSourceType(int code) {
      this.code = code;
   }

   public int getCode() {
      return code;
   }
   
   public static VssSourceType fromCode(int code) {
      switch (code) {
         case 0:
            return VSS_ST_UNDEFINED;
         case 1:
            return VSS_ST_TRANSACTEDDB;
         case 2:
            return VSS_ST_NONTRANSACTEDDB;
         default:
            return VSS_ST_OTHER;
      }
   }
}
