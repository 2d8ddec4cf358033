package com.jalvelio.disk.win32;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

class FileNameInformation {
	public static final int SIZE_IN_BYTES = 8; // Padded to 8-byte boundary

	private final ByteBuffer data;


	FileNameInformation(byte[] data) {
		this.data = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
	}

	int getFileNameLength() {
		this.data.position(0);
		return this.data.getInt();
	}

	public String getFilePath() {
		final int nameLength = getFileNameLength() / 2;
		char[] chars = new char[nameLength];
		this.data.position(4);
		int length;
		for (length = 0; length < nameLength; length++) {
			final char c = this.data.getChar();
			if (c == '\u0000') {
				break;
			}
			chars[length] = c;
		}
		return new String(chars, 0, length);
	}

	public String getFileName() {
		final int nameLength = getFileNameLength() / 2;
		char[] chars = new char[nameLength];
		this.data.position(4);
		int length = 0;
		for (int i = 0; i < nameLength; i++) {
			final char c = this.data.getChar();
			if (c == '\u0000') {
				break;
			}

			if (c == '\\') {
				length = 0;
			} else {
				chars[length] = c;
				length++;
			}
		}
		return new String(chars, 0, length);
	}

}
