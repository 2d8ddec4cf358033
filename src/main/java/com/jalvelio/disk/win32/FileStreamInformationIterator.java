/*
 * Iterates over stream information records in a byte array read as little-endian, starting with
 * the record at offset 0 and moving to each record's successor through getNext. A first record
 * whose name length is zero gives an empty iteration.
 */
package com.jalvelio.disk.win32;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Iterator;
import java.util.NoSuchElementException;

class FileStreamInformationIterator implements Iterator<FileStreamInformation> {
	private FileStreamInformation next;
	
	FileStreamInformationIterator(byte[] data) {
		ByteBuffer buffer = ByteBuffer.wrap(data);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		FileStreamInformation info = new FileStreamInformation(0, buffer);
		next = info.getNameLength() > 0 ? info : null;
	}

	@Override
	public boolean hasNext() {
		return next != null;
	}

	@Override
	public FileStreamInformation next() {
        if (next == null) {
            throw new NoSuchElementException();
        }
        FileStreamInformation current = next;
		next = current.getNext();
        return current;
	}

}
