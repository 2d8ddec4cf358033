/*
 * Decodes a little-endian 40-byte record. Four 8-byte Windows file times sit at offsets 0, 8, 16
 * and 24 and are turned into Java time by Win32TimeUtils, followed by a 4-byte attribute mask at
 * offset 32.
 */
package com.jalvelio.disk.win32;

import com.jalvelio.common.extra.ExtraData;
import com.talrotro.common.win32.Win32TimeUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Wrapper around a FILE_BASIC_INFORMATION structure.
 */
class FileBasicInformation {

	static final int SIZE_IN_BYTES = 40;

	private final ByteBuffer data;

	FileBasicInformation(byte[] data) {
		this.data = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
	}

	long getCreationTime() {
		data.position(0);
		return Win32TimeUtils.windowsFileTimeToJavaTime(data.getLong());
	}

	long getLastAccessTime() {
		data.position(8);
		return Win32TimeUtils.windowsFileTimeToJavaTime(data.getLong());
	}

	long getLastWriteTime() {
		data.position(16);
		return Win32TimeUtils.windowsFileTimeToJavaTime(data.getLong());
	}

	long getChangeTime() {
		data.position(24);
		return Win32TimeUtils.windowsFileTimeToJavaTime(data.getLong());
	}

	int getFileAttributes() {
		data.position(32);
		return data.getInt();
	}

	/**
	 * @return the basic info data as ExtraData.
	 */
	ExtraData toExtraData() {
		// Passes the whole wrapped array itself, including any bytes after the attributes, not
		// only the fields read above.
		return ExtraData.of(data.array());
	}
}
