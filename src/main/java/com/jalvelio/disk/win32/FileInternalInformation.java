/*
 * Reads a record whose only field is an 8-byte little-endian file id at offset 0, returned raw
 * with no conversion.
 */
package com.jalvelio.disk.win32;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

class FileInternalInformation {
	public static final int SIZE_IN_BYTES = 8; // sizeof LARGE_INTEGER

	private final ByteBuffer buffer;

	FileInternalInformation(byte[] data) {
		buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
	}

	long getFileId() {
		buffer.position(0);
		return buffer.getLong();
	}
}
