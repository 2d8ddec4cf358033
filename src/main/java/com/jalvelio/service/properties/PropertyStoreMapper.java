/*
 * Parses properties-file bytes as UTF-8 into a Properties object. A leading UTF-8 byte order mark
 * is removed first. After loading, keys that are empty or contain a NUL character are dropped with
 * a warning.
 */
package com.jalvelio.service.properties;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class PropertyStoreMapper {
    private static final Logger LOGGER = LoggerFactory.getLogger(PropertyStoreMapper.class);
    private static final byte[] BOM_MAGIC = "\uFEFF".getBytes(StandardCharsets.UTF_8);

    public Properties loadFromBytes(byte[] bytes) throws IOException {
        Properties properties = new Properties();

        // Reading through a UTF-8 reader, not the raw stream, keeps non-Latin-1 characters intact,
        // because Properties.load on an InputStream decodes ISO-8859-1.
        try(ByteArrayInputStream bais = new ByteArrayInputStream(stripByteOrderMarker(bytes));
                InputStreamReader reader = new InputStreamReader(bais, StandardCharsets.UTF_8)) {
            properties.load(reader);

            removePropertyNamesContainingNul(properties);
        }

        return properties;
    }

    /**
     * Arrays.copyOf pads short input with zero bytes, so inputs shorter than three bytes, an empty
     * array included, never match the mark and are returned unchanged.
     */
    private byte[] stripByteOrderMarker(byte[] bytes) throws IOException {
        // Java Properties reader will choke on reading a file that prefixes the contents with EF BB BF (BOM)
        // So strip the bytes from the input if need be.
        if (Arrays.equals(Arrays.copyOf(bytes, 3), BOM_MAGIC)) {
            LOGGER.debug("Removing BOM encoding from properties file");
            return Arrays.copyOfRange(bytes, 3, bytes.length);
        }

        return bytes;
    }

    private void removePropertyNamesContainingNul(Properties properties) {
        // stringPropertyNames returns a separate set, so removing keys inside the loop does not
        // disturb the iteration; only entries whose key and value are both Strings are visited.
        for (String key : properties.stringPropertyNames()) {
            if (key.isEmpty() || containsNul(key.getBytes(StandardCharsets.UTF_8))) {
                properties.remove(key);
                LOGGER.warn("[" + key + "]", new IllegalStateException("Property was removed, name contained NUL character"));
            }
        }
    }

    private boolean containsNul(byte[] bytes) {
        for (byte b: bytes) {
            if (b == (byte) 0) {
                return true;
            }
        }

        return false;
    }
}
