/*
 * Reads a little-endian 8-byte record: a 4-byte attribute mask at offset 0 and a 4-byte reparse
 * tag at offset 4.
 */
package com.jalvelio.disk.win32;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

class FileAttributeTagInformation {

	static final int SIZE_IN_BYTES = 8;

	private final ByteBuffer data;

	FileAttributeTagInformation(byte[] data) {
		this.data = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
	}

	int getFileAttributes() {
		data.position(0);
		return data.getInt();
	}
	
	int getReparseTag() {
		data.position(4);
		return data.getInt();
	}

}
