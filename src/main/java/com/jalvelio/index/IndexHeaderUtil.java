/*
 * Reads the last-modified resolution stored in the extra data of an index header. It falls back to
 * 1000 whenever the reader, header, extra map or value is missing, the value has the wrong size,
 * or reading the header fails.
 */
package com.jalvelio.index;

import com.jalvelio.common.extra.ExtraData;
import com.jalvelio.common.extra.ExtraMap;
import com.jalvelio.indexio.IndexHeader;
import com.jalvelio.indexio.IndexSequentialReader;

import java.io.IOException;
import java.math.BigInteger;

public class IndexHeaderUtil {
    private static final String LAST_MODIFIED_RESOLUTION_KEY = "LASTMODIFIED_RESOLUTION";

    /**
     * Package-visible so that IndexEntryIterator.EMPTY reports the same fallback.
     */
    static final int DEFAULT_LAST_MODIFIED_RESOLUTION = 1000;//1 seconds

    private IndexHeaderUtil() {
    }


    public static int getIndexLastModifiedResolution(IndexSequentialReader reader) {
        if (reader == null) {
            return DEFAULT_LAST_MODIFIED_RESOLUTION;
        }
        try {
            IndexHeader header = reader.header();
            if (header == null)
                return DEFAULT_LAST_MODIFIED_RESOLUTION;

            ExtraMap extra = header.getExtra();
            if (extra == null)
                return DEFAULT_LAST_MODIFIED_RESOLUTION;

            ExtraData resDat = extra.get(LAST_MODIFIED_RESOLUTION_KEY);
            if (resDat == null)
                return DEFAULT_LAST_MODIFIED_RESOLUTION;


            byte[] data = resDat.getData();
            // Only 1 to 4 bytes fit in an int; an empty or longer value gets the default.
            if (data == null || data.length < 1 || data.length > 4)
                return DEFAULT_LAST_MODIFIED_RESOLUTION;

            // The bytes are read as a big-endian two's-complement number, so {0x03, 0xE8} gives
            // 1000, and a first byte of 0x80 or above gives a negative result.
            BigInteger bigInt = new BigInteger(data);

            return bigInt.intValue();
        } catch (IOException ignore) {
            return DEFAULT_LAST_MODIFIED_RESOLUTION;
        }
    }
}
