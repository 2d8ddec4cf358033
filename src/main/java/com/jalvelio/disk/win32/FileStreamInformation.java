package com.jalvelio.disk.win32;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Wrapper around the FILE_STREAM_INFORMATION structure. 
 */
class FileStreamInformation {
	static final int SIZE_IN_BYTES = FileStreamInformation.sizeInBytes(520);

	private final int offset;
	private final char[] chars = new char[520];
	private final ByteBuffer data;

	FileStreamInformation(int offset, ByteBuffer data) {
		this.offset = offset;
		this.data = data;
	}

	/**
	 * @return Offset in number of bytes of the next entry. If 0, then this is last entry.
	 */
	int getNextEntryOffset() {
		data.position(offset + 0);
		return data.getInt();
	}

	/**
	 * @return Length in bytes of the stream name.
	 */
	int getNameLength() {
		data.position(offset + 4);
		return data.getInt();
	}

	/**
	 * @return Length in bytes the stream.
	 */
	long getSize() {
		data.position(offset + 8);
		return data.getLong();
	}

	long getAllocationSize() {
		data.position(offset + 16);
		return data.getLong();
	}

	/**
	 * @return String of the stream name.
	 */
	public String getName() {
		final int nameLength = getNameLength() / 2;
		data.position(offset + 24);
		int length;
		for (length = 0; length < nameLength; length++) {
			final char c = data.getChar();
			if ( c == '\u0000') {
				break;
			}
			chars[length] = c;
		}
		return new String(chars, 0, length);
	}

	/**
	 * @return Returns {@code null} if there are no more streams to iterate, otherwise the
	 *         next {@link FileStreamInformation} entry.
	 */
	public FileStreamInformation getNext() {
		final int nextEntryOffset = getNextEntryOffset();
		if (nextEntryOffset == 0) {
			return null;
		}
		return new FileStreamInformation(offset + nextEntryOffset, data);
	}

	static int sizeInBytes(int nameLength) {
		return 24 + pad8(nameLength);
	}

	static int pad8(int length) {
		final int padded = ((length / 8) * 8);
		if (length == padded) {
			return padded;
		}
		return padded + 8;
	}

	static FileStreamInformation create(int nextEntryOffset,
	        long size, long allocationSize,
	        String name) {
		byte[] nameBytes = name.getBytes(StandardCharsets.UTF_16BE);
		ByteBuffer buffer = ByteBuffer.allocate(24 + nameBytes.length);
		buffer.putInt(nextEntryOffset);
		buffer.putInt(nameBytes.length);
		buffer.putLong(size);
		buffer.putLong(allocationSize);
		buffer.put(nameBytes);
		buffer.limit(buffer.position());
		buffer.position(0);
		return new FileStreamInformation(0, buffer);
	}
}
