package com.jalvelio.disk.win32;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Represents something that looks like a struct but all we really do is keep a reference to the byte array.
 */
class FileLinksInformation implements Iterable<FileLinksInformation.Entry> {

	public static final int SIZE_IN_BYTES = 32; // sizeof(FILE_LINKS_INFORMATION) -- padded

	private final ByteBuffer buffer;

	FileLinksInformation(byte[] data) {
		buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
	}


	int getBytesNeeded() {
		buffer.position(0);
		return buffer.getInt();
	}


	int getEntriesReturned() {
		buffer.position(4);
		return buffer.getInt();
	}

	@Override
	public Iterator<Entry> iterator() {
		return new EntryIterator(this.buffer);
	}

	/**
	 * FILE_LINK_ENTRY_INFORMATION
	 *
	 */
	static class Entry {
		public static final int SIZE_IN_BYTES = 24; // structure is padded
		private final char[] chars = new char[260];
		private final ByteBuffer data;

		Entry(ByteBuffer data) {
			this.data = data;
		}

		public int getNextEntryOffset() {
			data.position(0);
			return data.getInt();
		}

		public long getParentFileId() {
			data.position(8);
			return data.getLong();
		}

		public String getFileName() {
			data.position(16);
			final int fileNameLength = data.getInt();
			data.position(20);
			int length;
			for (length = 0; length < fileNameLength; length++) {
				final char c = data.getChar();
				if (c == '\u0000') {
					break;
				}
				chars[length] = c;
			}
			return new String(chars, 0, length);
		}
	}

	private static class EntryIterator implements Iterator<Entry> {

		private final ByteBuffer data;

		private int nextOffset;

		EntryIterator(ByteBuffer data) {
			this.data = data;
			this.nextOffset = 8;
		}

		@Override
		public boolean hasNext() {
			return nextOffset != 0;
		}

		@Override
		public Entry next() {
			if (!hasNext()) {
				throw new NoSuchElementException();
			}
			data.position(nextOffset);
			Entry current = new Entry(data.slice().order(ByteOrder.LITTLE_ENDIAN));
			if (current.getNextEntryOffset() == 0) {
				nextOffset = 0; // Avoids scanning past the FILE_LINK_INFORMATION
			} else {
				nextOffset += current.getNextEntryOffset();
			}
			return current;
		}

	}

}
