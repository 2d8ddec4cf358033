package com.jalvelio.common.extra;

import com.google.common.base.Preconditions;
import com.google.common.io.BaseEncoding;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * The value of one entry of an {@link ExtraMap}: raw bytes, or text stored as UTF-8. Immutable: the
 * bytes are copied when the value is made, and {@link #getData()} hands out that copy, which callers
 * must only read.
 */
public final class ExtraData {

    private final byte[] data;

    private ExtraData(final byte[] data) {
        // Stores the array as given. Both factories pass in an array that no caller holds.
        this.data = data;
    }

    public static ExtraData of(final byte[] data) {
        Preconditions.checkNotNull(data, "data");
        // The copy keeps later changes to the caller's array from altering this value or its hash.
        return new ExtraData(data.clone());
    }

    /**
     * @param text Stored as its UTF-8 bytes.
     */
    public static ExtraData of(final String text) {
        Preconditions.checkNotNull(text, "text");
        // getBytes returns a new array, so no copy is needed.
        return new ExtraData(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * @return The bytes; not a copy, so they must not be changed.
     */
    public byte[] getData() {
        return data;
    }

    /**
     * @return The bytes read as UTF-8 text.
     */
    public String getText() {
        // Bytes that are not valid UTF-8 decode to replacement characters and do not throw.
        return new String(data, StandardCharsets.UTF_8);
    }

    public int size() {
        return data.length;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        // Compares content, so values made from equal bytes are equal.
        return Arrays.equals(data, ((ExtraData) o).data);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(data);
    }

    @Override
    public String toString() {
        // Hex keeps binary data printable. For example, the text "A" prints as ExtraData{41}.
        return "ExtraData{" + BaseEncoding.base16().encode(data) + '}';
    }

}
