/*
 * Maps native restore target codes 0 to 4 to constants; fromCode throws IllegalStateException for
 * any other code, such as 5 or -1.
 */
package com.jalvelio.vss.win32;

enum VssRestoreTarget  
{
   VSS_RT_UNDEFINED(0),

   VSS_RT_ORIGINAL(1),

   VSS_RT_ALTERNATE(2),
   
   VSS_RT_DIRECTED(3),

   VSS_RT_ORIGINAL_LOCATION(4);
   
   

   private final int code;

   private VssRestoreTarget(int code) {
      this.code = code;
   }

   int getCode() {
      return code;
   }
   
   public static VssRestoreTarget fromCode(int code) {
      for (VssRestoreTarget s : VssRestoreTarget.values()) {
        if (s.code == code)
          return s;
      }
      throw new IllegalStateException("unknown vss restore target: " + code);
    }
}
