package com.jalvelio.disk.win32;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Optional;

import org.junit.jupiter.api.Test;

class ReparseInfoTest {

    @Test
    void onlyLinkTagsReadASubstituteName() {
        // Substitute offset 0, length 8 bytes, print name after it, no flags, then "C:\a".
        ByteBuffer link = ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN);
        link.putShort((short) 0).putShort((short) 8).putShort((short) 8).putShort((short) 0).putInt(0);
        link.put("C:\\a".getBytes(java.nio.charset.StandardCharsets.UTF_16LE));
        assertEquals(Optional.of("C:\\a"), new ReparseInfo(new ReparseTag(0xA000000C), link.array()).getSubstituteName());

        // A deduplicated file's payload: a version and a size, not name offsets.
        byte[] dedup = {1, 0, 16, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        ReparseInfo info = new ReparseInfo(new ReparseTag(0x80000013), dedup);
        assertEquals(Optional.empty(), info.getSubstituteName());
        assertTrue(info.toString().contains("80000013"));
    }
}
