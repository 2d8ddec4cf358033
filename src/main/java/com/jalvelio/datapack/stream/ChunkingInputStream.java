/*
 * Decodes the chunked stream format back into plain bytes. The first read of any kind parses a
 * short header. After that, bytes come from the current decoded block, and when it runs out the
 * next chunk record is read: an offset, an uncompressed size, a compressed size and a signature
 * that picks the transform for the payload. A record with zero uncompressed size marks the end.
 */
package com.jalvelio.datapack.stream;

import com.jalvelio.common.Memory;
import com.jalvelio.datapack.block.DataBlock;
import com.jalvelio.datapack.transform.ChunkTransform;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChunkingInputStream extends InputStream {
	private static final Logger LOGGER = LoggerFactory.getLogger(ChunkingInputStream.class);

	private DataInputStream din;
	private int chunkCount;
	private byte[] chunkIndex;
	private int blockUncompressedSize;
	private int blockCompressedSize;
	/**
	 * Yields the decoded blocks of the current chunk; null before the first chunk and after the
	 * end record.
	 */
	Iterator<DataBlock> dataBlockIterator;
	/**
	 * Read position and exclusive end index into currentBuf; the block is used up once currentOfs
	 * reaches currentEndOfs.
	 */
	private int currentOfs;
	private int currentEndOfs;
	private byte[] currentBuf = null;
	private boolean headerParsed = false;
	private boolean endOfStream = false;
	private ChunkingInputStreamTransformProvider transformProvider;

	public ChunkingInputStream(final InputStream in) {
		this.din = new DataInputStream(in);
		this.transformProvider = new ChunkingInputStreamTransformProvider();
	}

	public ChunkingInputStream(final InputStream in, final ChunkingInputStreamTransformProvider transformProvider) {
		this.din = new DataInputStream(in);
		this.transformProvider = transformProvider;
	}

	@Override
	public String toString() {
		return "ChunkingInputStream reading from " + din;
	}

	private void parseHeader() throws IOException {
		// Header: a version byte, one ignored byte, a version-specific byte and a reserved byte;
		// only version 1 can announce a chunk index.
		final int version = din.readByte();
		din.readByte(); // skipped
		boolean indexAtHeader = false;
		if (version == 1) {
			indexAtHeader = din.readByte() == 1;
		} else if (version == 2) {
			din.readByte(); // skipped
		} else {
			throw new IllegalStateException("Unsupported version");
		}
		din.readByte(); // reserved
		if (indexAtHeader) {
			chunkCount = din.readInt();
			// Each index entry is 16 bytes, so this upper bound keeps chunkCount * 16 from
			// overflowing an int.
			if (chunkCount < 0 || chunkCount > Integer.MAX_VALUE / 16) {
				throw new IOException("Invalid format - chunk count was not valid: " + chunkCount);
			}
			chunkIndex = readBytes(chunkCount * 16, "Invalid format - chunk index was not read");
		}
		headerParsed = true;
	}

	private byte[] readBytes(final int length, final String truncatedMessage) throws IOException {
		// Starts at no more than 64 KiB and doubles only as bytes arrive, so a corrupt huge length
		// fails at end of input before it is all allocated; e.g. a length of 200000 grows 65536,
		// 131072, 200000.
		byte[] buf = Memory.newByteArray(Math.min(length, ChunkingOutputStream.DEFAULT_CHUNK_SIZE));
		int offset = 0;
		while (offset < length) {
			if (offset == buf.length) {
				final byte[] grown = Memory.newByteArray((int) Math.min((long) length, (long) buf.length * 2));
				System.arraycopy(buf, 0, grown, 0, offset);
				buf = grown;
			}
			final int read = din.read(buf, offset, buf.length - offset);
			if (read == -1) {
				throw new IOException(truncatedMessage);
			}
			offset += read;
		}
		return buf;
	}

	private Iterator<DataBlock> getNextIterator() throws IOException{
		din.readLong(); // block offset, not used
		blockUncompressedSize = din.readInt();
		Iterator<DataBlock> dataBlockIterator = null;

		if (blockUncompressedSize != 0) {
			blockCompressedSize = din.readInt();
			// The stored size includes the 4-byte signature read next, leaving only the payload to
			// read.
			blockCompressedSize -= 4;
			if (blockCompressedSize < 0) {
				throw new IOException("Invalid format - compressed size was not valid: " + blockCompressedSize);
			}

			int signature = din.readInt();
			ChunkTransform transform= transformProvider.getTransform(signature);

			final byte[] buf = readBytes(blockCompressedSize, "Invalid format - compressed size was not read");

			dataBlockIterator = transform.transform(new DataBlock() {

				@Override
				public ByteBuffer getDataBuffer() {
					return ByteBuffer.wrap(buf);
				}

				@Override
				public int getDataSizeBytes() {
					return buf.length;
				}

				@Override
				public int getDataOffset() {
					return 0;
				}
			}, blockUncompressedSize);
		} else {
			blockCompressedSize = din.readInt();
			// A zero uncompressed size is the end record; it must carry a zero compressed size,
			// and the method then returns null.
			endOfStream = blockCompressedSize == 0;
			if (!endOfStream) {
				throw new IOException("Invalid format - trailing compressed size was not zero");
			}
		}
		return dataBlockIterator;
	}

	private void getNextBlock() throws IOException {
		// Fetches a new chunk only when the current one has no blocks left; the null iterator from
		// the end record leaves currentBuf null, which getData treats as end of stream.
		if (dataBlockIterator == null || !dataBlockIterator.hasNext()) {
			dataBlockIterator = getNextIterator();
		}
		if (dataBlockIterator != null && dataBlockIterator.hasNext()) {
			final DataBlock block = dataBlockIterator.next();
			this.currentBuf = block.getDataBuffer().array();
			currentEndOfs = block.getDataSizeBytes();
			currentOfs = block.getDataOffset();
		} else
			currentBuf = null;
	}

	private int getData(final byte[] buf, final int off, final int len) throws IOException {
		if (endOfStream) {
			return -1;
		}
		if (currentBuf == null || currentOfs >= currentEndOfs) {
			getNextBlock();
			if (currentBuf == null) {
				endOfStream = true;
				return -1;
			}
		}
		// Copies no more than the block holds, so a 100000-byte read against a fresh 65536-byte
		// block returns 65536 and the next call moves on.
		int numBytesToCopy = Math.min(currentEndOfs - currentOfs, len);
		System.arraycopy(currentBuf, currentOfs, buf, off, numBytesToCopy);
		currentOfs += numBytesToCopy;
		return numBytesToCopy;
	}

	@Override
	public int read() throws IOException {
		if (!headerParsed) {
			parseHeader();
		}
		byte[] b = new byte[1];
		// Masking keeps byte 0xFF as 255 so it is not confused with -1.
		return getData(b, 0, 1) != -1 ? b[0] & 0xFF : -1;
	}

	@Override
	public int read(final byte[] b) throws IOException {
		if (!headerParsed) {
			parseHeader();
		}
		return getData(b, 0, b.length);
	}

	@Override
	public int read(final byte[] b, final int off, final int len) throws IOException {
		if (!headerParsed) {
			parseHeader();
		}
		return getData(b, off, len);
	}

	@Override
	public void close() throws IOException {
		din.close();
	}

	@Override
	public int available() throws IOException {
		if (endOfStream) {
			return 0;
		}
		return 1;
	}

}
