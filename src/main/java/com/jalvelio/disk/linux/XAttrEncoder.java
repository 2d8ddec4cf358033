/*
 * Serializes a list of extended attributes into one little-endian byte array and reads it back.
 * The array holds a 4-byte count, then, for each attribute, a 4-byte key length, the key bytes, a
 * 4-byte value length and the value bytes.
 */
package com.jalvelio.disk.linux;

import com.talrotro.linux.system.XAttr;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class XAttrEncoder {

    private XAttrEncoder() {}

    static List<XAttr> decode(byte[] data) {
        List<XAttr> attrs = new ArrayList<>();

        ByteBuffer bb = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        // Truncated data makes the ByteBuffer reads throw BufferUnderflowException. A count of
        // zero yields an empty list.
        int n = bb.getInt();
        for (int i = 0; i < n; i++) {
            int keyLen = bb.getInt();
            byte[] key = new byte[keyLen];
            bb.get(key);

            int valueLen = bb.getInt();
            byte[] value = new byte[valueLen];
            bb.get(value);

            attrs.add(new XAttr(key, value));
        }
        return attrs;
    }

    static byte[] encode(List<XAttr> attributes) {
        ByteBuffer bb = ByteBuffer.allocate(65536).order(ByteOrder.LITTLE_ENDIAN);

        bb.putInt(attributes.size());
        for (XAttr xa : attributes) {
            // Each record takes 8 bytes for its two lengths plus its data. For example, a 5-byte
            // key with a 3-byte value needs 16 bytes.
            int len = xa.getKey().length + xa.getValue().length + 8;
            ByteBuffer ab = ByteBuffer.wrap(new byte[len]).order(ByteOrder.LITTLE_ENDIAN);
            ab.putInt(xa.getKey().length);
            ab.put(xa.getKey());
            ab.putInt(xa.getValue().length);
            ab.put(xa.getValue());

            // Grows by flipping the buffer and copying the bytes written so far into a new buffer
            // of twice the capacity.
            if (bb.remaining() < len) {
                bb.flip();
                bb = ByteBuffer.allocate(bb.capacity() * 2).order(ByteOrder.LITTLE_ENDIAN).put(bb);
            }

            ab.flip();
            bb.put(ab);
        }
        // Returns a copy of only the bytes written so far, not the whole backing array.
        return Arrays.copyOfRange(bb.array(), bb.arrayOffset(), bb.arrayOffset() + bb.position());
    }
}
