/*
 * Holds binary byte multiples and static converters between bytes and KB, MB and GB.
 */
package com.jalvelio.common.format;

public class ByteUnitSize {
    public static final long GIGA = (1024 * 1024 * 1024);
    public static final long MEGA = (1024 * 1024);
    public static final long KILO = 1024;

    public static int kilobytes(int valueInKilobytes) {
        // The multiplication is done in int, so inputs above 2,097,151 overflow silently.
        return valueInKilobytes * 1024;
    }

    public static long kilobytes(long valueInKilobytes) {
        return valueInKilobytes * KILO;
    }

    public static int bytesToMegabytes(long valueInBytes) {
        // Division truncates toward zero, so 1,572,864 bytes gives 1.
        return (int) (valueInBytes / MEGA);
    }

    public static long megabytes(long valueInMegabytes) {
        return valueInMegabytes * MEGA;
    }

    public static long gigabytes(long valueInGigabytes) {
        return valueInGigabytes * GIGA;
    }
}
