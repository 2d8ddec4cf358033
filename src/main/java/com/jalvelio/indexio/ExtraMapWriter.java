/*
 * Encodes an extra map in two passes over its entries: the first adds up the encoded size without
 * writing, and the second writes that size, the entry count and each entry. Each entry is a 16-bit
 * key index followed by either the full bytes or, for a deduplicated key whose value is already
 * cached, a 32-bit reference into that key's cache.
 */
package com.jalvelio.indexio;

import com.jalvelio.common.channel.DataOutput;
import com.jalvelio.common.extra.ExtraData;
import com.jalvelio.common.extra.ExtraMap;

import java.io.IOException;
import java.util.Map;

class ExtraMapWriter {
    void writeExtraMap(DataOutput output, ExtraMap map,
            ExtraMapCache extraMapCache) throws IOException {
        short count = 0;
        // Starts at 2 for the 16-bit count; the 32-bit size field itself is not included. One
        // non-deduplicated entry with 10 bytes adds 3 + 2 + 10, giving 17.
        int savedMapSize = 2; // element count
        for (Map.Entry<String, ExtraData> entry: map.entries()) {
            final ExtraData extraData = entry.getValue();
            final short keyIndex = extraMapCache.indexOf(entry.getKey());
            // A key missing from the cache fails here, in the sizing pass, before any byte is
            // written.
            if(keyIndex == -1) throw new IllegalStateException("key (" + entry.getKey() + ") not found in extra map cache");
            final ExtraMapCache.KeyCache keyCache = extraMapCache.get(keyIndex);
            ++count;
            savedMapSize += 3; // key index + value type
            final byte[]data = extraData.getData();
            if(keyCache.isDeduplicated()) {
                final int ref = keyCache.indexOf(data);
                if(ref == -1) {
                    savedMapSize += data.length <= Short.MAX_VALUE ? 2 : 4;
                    savedMapSize += data.length;
                } else {
                    // reference to an already cached value
                    savedMapSize += 4;
                }
            } else {
                savedMapSize += data.length <= Short.MAX_VALUE ? 2 : 4;
                savedMapSize += data.length;
            }
        }
        output.writeInt32(savedMapSize);
        output.writeInt16(count);
        for (Map.Entry<String, ExtraData> entry: map.entries()) {
            final ExtraData extraData = entry.getValue();
            final short keyIndex = extraMapCache.indexOf(entry.getKey());
            if(keyIndex == -1) throw new IllegalStateException("key not found in extra map cache");
            final ExtraMapCache.KeyCache keyCache = extraMapCache.get(keyIndex);
            output.writeInt16(keyIndex);
            final byte[] data = extraData.getData();
            if(keyCache.isDeduplicated()) {
                final int ref = keyCache.indexOf(data);
                if (ref == -1) {
                    // Adding the value now lets later maps written against the same cache refer to
                    // it by index.
                    keyCache.add(data, false);
                    writeFullData(output, data);
                } else {
                    output.writeInt8((byte)0x02);
                    output.writeInt32(ref);
                }
            } else {
                writeFullData(output, data);
            }
        }
    }

    static void writeFullData(DataOutput output, byte[] data) throws IOException {
        // Up to 32767 bytes use tag 0x00 and the plain array form; 32768 or more use tag 0x03 and
        // the large form.
        if(data.length <= Short.MAX_VALUE) {
            output.writeInt8((byte)0x00);
            output.writeByteArray(data);
        } else {
            output.writeInt8((byte)0x03);
            output.writeLargeByteArray(data);
        }
    }
}
