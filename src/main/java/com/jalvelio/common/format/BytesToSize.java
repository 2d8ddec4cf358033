package com.jalvelio.common.format;

/**
 * A simple formatter of bytes to an amount of the bytes/kilobytes/megabytes/gigabytes that fits the size of the byte count.
 */
public class BytesToSize {
    private static final ByteSizeFormatter DEFAULT_FORMAT = new ByteSizeFormatter(false, 2);

    public static String format(long size) {
        return DEFAULT_FORMAT.format(size);
    }
}
