package com.jalvelio.host.linux;

import com.jalvelio.common.NativeUtils;
import com.google.common.base.Preconditions;

/**
 * Native library is loaded once when the class initialises; if loading fails, this class cannot be
 * used.
 */
public class LinuxSysInfo {

    /**
     * Static buffer shared by all instances, so every getter reports the most recent get() call,
     * not the instance's own.
     */
    private static long[] systemInfoOut;

    static {
        NativeUtils.loadLinuxLibrary("a5native");
    }

    private LinuxSysInfo() {
        // Access info values via getters
    }

    public static LinuxSysInfo get() {
        //Create a new instance of SysInfo
        LinuxSysInfo linuxSysInfo = new LinuxSysInfo();

        //Prepare the out-parameter used by native code
        systemInfoOut = new long[1];

        //Now call native code, this fills systemInfoOut
        int error = sysinfo(systemInfoOut);

        // The native call reports success as 0; any other code fails with IllegalStateException.
        Preconditions.checkState(error == 0, "get system info returned an error (%s)", error);

        //Return the filled up struct
        return linuxSysInfo;
    }

    public Long getTotalMemory() {
        // Value from slot 0 as filled by the native sysinfo call.
        return systemInfoOut[0];
    }

    private static native int sysinfo(long[] systemInfoOut);
}
