package com.jalvelio.layout;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalvelio.common.databind.ObjectMapperFactory;

/**
 * A backup's layout is written at the end of a backup and read back by the backups list and every
 * restore: what the writer stores must read back unchanged, and bytes that are not a layout must be
 * refused.
 */
class LayoutFormatTest {

    private final ObjectMapper objectMapper = new ObjectMapperFactory().createMapper();

    /**
     * A fixed Os keeps the written detail independent of the host that runs the test.
     */
    private final Os os = new Os("linux", "Debian GNU/Linux 12", "debian", "12", "", "x64");

    @Test
    void writtenLayoutReadsBack() throws Exception {
        // The maps and byte arrays are non-empty, so a field the writer or reader drops makes the
        // equality check fail.
        Layout layout = new Layout(UUID.randomUUID(), 1_765_000_000L, UUID.randomUUID(), true,
                new LayoutDetail(Map.of(1, "files"), Map.of("type", "full"), os),
                new byte[] {1, 2, 3}, new byte[] {4, 5, 6, 7});

        byte[] bytes = LayoutWriter.toByteArray(objectMapper, layout);
        Layout read = new LayoutReader(OsDetailSupplier.empty(), objectMapper, bytes).read();

        assertEquals(layout, read);
    }

    @Test
    void bytesThatAreNotALayoutAreRefused() throws Exception {
        byte[] bytes = LayoutWriter.toByteArray(objectMapper, new Layout(UUID.randomUUID(), 0L, UUID.randomUUID(),
                false, new LayoutDetail(Map.of(), Map.of(), os), new byte[0], new byte[0]));
        // XOR with 0x55 flips four bits of the first byte only. Even that small change must be
        // refused.
        bytes[0] ^= 0x55;

        assertThrows(LayoutReader.InvalidLayoutException.class,
                () -> new LayoutReader(OsDetailSupplier.empty(), objectMapper, bytes).read());
    }
}
