package com.talrotro.common.win32;

/**
 * Win32 time utils.
 */
public class Win32TimeUtils {
    /**
     * The converted Java time equivalent to the Win32 "zero" time (Jan 1st 1601).
     * <p>This time is internally represented as {@code -11644473600000} !!
     */
    public static final long TIME_ZERO = windowsFileTimeToJavaTime(0L);

    /**
     * Long.MIN_VALUE stands for the Win32 time of -1 and is turned back into -1 by the
     * Java-to-Windows conversion.
     */
    public static final long TIME_MINUS_ONE = Long.MIN_VALUE;  // Win32's -1

    /**
     * Converts a Windows timestamp to a Java timestamp.
     * @param filetime the Windows timestamp (100ns since 16010101)
     * @return the Java timestamp (ms since 19700101)
     */
    public static long windowsFileTimeToJavaTime(long filetime) {
        // Integer division drops the sub-millisecond part; for example 15,000 ticks become 1 ms.
        long ms_since_16010101 = filetime / 10000;
        // 11644473600000 is the number of milliseconds between the two epochs, so a filetime of 0
        // gives -11644473600000.
        long ms_since_19700101 = ms_since_16010101 - 11644473600000L;
        return ms_since_19700101;
    }

    /**
     * Converts a Java timestamp to a Windows timestamp.
     * @param javatime the Java timestamp (ms since 19700101)
     * @return the Windows timestamp (100ns since 16010101)
     */
    public static long javaTimeToWindowsFileTime(long javatime) {
        // Only the -1 marker is special-cased; other values are converted arithmetically and may
        // overflow for extreme inputs.
        if (javatime == TIME_MINUS_ONE) {
            return -1;
        }
        long ms_since_16010101 = javatime + 11644473600000L;
        // Going back multiplies by 10000, so the precision lost in the other direction is not
        // recovered; for example 1 ms becomes 10000 ticks.
        long filetime = ms_since_16010101 * 10000;
        return filetime;
    }
}
