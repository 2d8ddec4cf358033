/*
 * Reads the 4-byte little-endian extended-attribute size stored at offset 0 of the record.
 */
package com.jalvelio.disk.win32;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

class FileEaInformation {
	public static final int SIZE_IN_BYTES = 4;

	private final ByteBuffer buffer;

	FileEaInformation(byte[] data) {
		buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
	}

	int getEaSize() {
		buffer.position(0);
		return buffer.getInt();
	}

}
