package com.jalvelio.layout;

/**
 * The binary form of a layout, shared by {@link LayoutWriter} and {@link LayoutReader}:
 * <pre>
 * int64 MAGIC
 * int32 layout version
 * uuid  account id
 * int64 backup date in seconds
 * uuid  backup set id
 * int8  case sensitive (0 or 1)
 * int32 length, then UTF-8 JSON of the LayoutDetail
 * int32 length, then the key table
 * int32 length, then the encrypted mount table
 * </pre>
 */
final class LayoutFormat {

    /**
     * Marks a layout stream; changing it makes stored layouts unrecognised.
     */
    static final long MAGIC = 4698746762377697539L;

    /**
     * The newest layout version a mount table can be read for (malware entries).
     */
    static final int MAX_VERSION = 12;

    /**
     * Bytes taken by everything but the three variable-length blocks.
     */
    static final int FIXED_SIZE = 8 + 4 + 16 + 8 + 16 + 1 + 3 * 4;

    /**
     * Holds constants only and is never instantiated.
     */
    private LayoutFormat() {
    }
}
