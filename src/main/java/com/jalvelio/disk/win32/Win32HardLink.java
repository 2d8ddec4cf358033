/*
 * Hard-link identity kept as a file id inside an ExtraMap under "WIN32_HARD_LINK_ID": applyTo
 * writes it as 8 big-endian bytes and from reads it back. Two links are equal exactly when their
 * ids match.
 */
package com.jalvelio.disk.win32;

import com.jalvelio.common.extra.ExtraData;
import com.jalvelio.common.extra.ExtraMap;
import com.jalvelio.scan.HardLink;
import com.google.common.primitives.Longs;

import java.util.Optional;

public class Win32HardLink implements HardLink {

    private final long fileId;

    Win32HardLink(long fileId) {

        this.fileId = fileId;
    }

    private long getFileId() {
        return fileId;
    }

    public static Optional<HardLink> from(ExtraMap extraMap) {

        final Optional<ExtraData> extraData = Optional.ofNullable(extraMap.get("WIN32_HARD_LINK_ID"));

        if (extraData.isPresent()) {

            // Longs.fromByteArray reads the first 8 bytes as big-endian, matching applyTo, and
            // throws IllegalArgumentException when there are fewer.
            final long fileId = Longs.fromByteArray(extraData.get().getData());

            return Optional.of(new Win32HardLink(fileId));
        }

        return Optional.empty();
    }

    public ExtraMap applyTo(ExtraMap extraMap) {

        final byte[] bytes = Longs.toByteArray(getFileId());

        return extraMap.put("WIN32_HARD_LINK_ID", ExtraData.of(bytes));
    }

    @Override
    public boolean equals(Object o) {

        if (this == o) return true;

        if (o == null || getClass() != o.getClass()) return false;

        final Win32HardLink that = (Win32HardLink) o;

        return fileId == that.fileId;
    }

    @Override
    public int hashCode() {

        // Gives the same value as Long.hashCode(fileId).
        return (int) (fileId ^ (fileId >>> 32));
    }
}
