package com.jalvelio.disk.win32;

import com.talrotro.common.win32.Win32TimeUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

class FileFsVolumeInformation {

	public static final int SIZE_IN_BYTES = 56; // 17 chars padded to 8-byte boundary

	private final ByteBuffer buffer;

	FileFsVolumeInformation(byte[] data) {
		buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
	}

	long getVolumeCreationTime() {
		buffer.position(0);
		return Win32TimeUtils.windowsFileTimeToJavaTime(buffer.getLong());
	}
	
	int getVolumeSerialNumber() {
		buffer.position(8);
		return buffer.getInt();
	}
	
	private int getVolumeLabelLength() {
		buffer.position(12);
		return buffer.getInt();
	}
	
	boolean getSupportsObjects() {
		buffer.position(16);
		return buffer.get() != 0;
	}
	
	
	String getVolumeLabel() {
		int labelLength = getVolumeLabelLength() / 2;
		char[] chars = new char[labelLength];
		this.buffer.position(18);
		int length;
		for (length = 0; length < labelLength; length++) {
			final char c = this.buffer.getChar();
			if (c == '\u0000') {
				break;
			}
			chars[length] = c;
		}
		return new String(chars, 0, length);
	}
}
