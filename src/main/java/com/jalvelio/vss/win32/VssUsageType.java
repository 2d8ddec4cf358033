/*
 * Maps native usage type codes to constants; fromCode never throws, because any code outside 0 to
 * 3 falls to the default, so both 4 and 42 give VSS_UT_OTHER.
 */
package com.jalvelio.vss.win32;

enum VssUsageType 
{
   VSS_UT_UNDEFINED(0),
   
   VSS_UT_BOOTABLESYSTEMSTATE(1),
   
   VSS_UT_SYSTEMSERVICE(2),
   
   VSS_UT_USERDATA(3),
   
   VSS_UT_OTHER(4);

   private final int code;

   VssUsageType(int code) {
      this.code = code;
   }

   public int getCode() {
      return code;
   }
   
   public static VssUsageType fromCode(int code) {
      switch (code) {
         case 0:
            return VSS_UT_UNDEFINED;
         case 1:
            return VSS_UT_BOOTABLESYSTEMSTATE;
         case 2:
            return VSS_UT_SYSTEMSERVICE;
         case 3:
            return VSS_UT_USERDATA;
         default:
            return VSS_UT_OTHER;
      }
   }
}
