/*
 * Reads a little-endian 24-byte record: the allocation size at offset 0, end-of-file at 8 and a
 * 4-byte link count at 16. Bytes after offset 19 are not read.
 */
package com.jalvelio.disk.win32;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

class FileStandardInformation {
	public static final int SIZE_IN_BYTES = 24; // sizeof(FILE_STANDARD_INFORMATION)

	private final ByteBuffer data;


	FileStandardInformation(byte[] data) {
		this.data = ByteBuffer.wrap(data);
		this.data.order(ByteOrder.LITTLE_ENDIAN);
	}

	long getAllocationSize() {
		this.data.position(0);
		return this.data.getLong();
	}

	long getEndOfFile() {
		this.data.position(8);
		return this.data.getLong();
	}

	int getNumberOfLinks() {
		this.data.position(16);
		return this.data.getInt();
	}
}
