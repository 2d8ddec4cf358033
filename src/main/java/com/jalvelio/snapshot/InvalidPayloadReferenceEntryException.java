/*
 * Reports a corrupt reference entry, listing its position, container id, offset and chunk stream
 * length, plus the stored checksum against the actual one, each as unsigned hex from 0 to ff.
 */
package com.jalvelio.snapshot;

public class InvalidPayloadReferenceEntryException extends GeneralPayloadFormatException {
    public InvalidPayloadReferenceEntryException(long position, short containerId, long offset, long chunkStreamLength, byte checksum, byte actual) {
        super("corrupt reference entry (position=" + position +
                ", containerId=" + containerId +
                ", offset=" + offset +
                ", chunkStreamLength=" + chunkStreamLength +
                ", checksum=" + Integer.toHexString(checksum & 0xFF) + "!=" + Integer.toHexString(actual & 0xFF) + ")");
    }
}
