package com.jalvelio.datapack.stream;

import com.jalvelio.common.BigEndian;
import com.jalvelio.datapack.DataPackFormatType;
import com.jalvelio.datapack.block.ArrayBackedDataBlock;
import com.jalvelio.datapack.block.DataBlock;
import com.jalvelio.datapack.transform.ChunkTransform;
import com.google.common.collect.Lists;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A single-threaded chunking output stream.
 * 
 */
public class SingleThreadedChunkingOutputStream extends ChunkingOutputStream {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(SingleThreadedChunkingOutputStream.class);
	
	// --------------------- Magic Stream Packing Stuff --------------------------------
	private final boolean writeMagicNumber;
	/**
	 * Header bytes, block preambles, chunk payloads and the closing block are all written straight
	 * to this stream, in that order.
	 */
	private final OutputStream delegateOutputStream;
	private final boolean allowUseUntransformed;
	private final ChunkTransform transform;
	private final boolean parentStreamRequired;
	private final BufferedOutputStream bufferedOutputStream;
	
	// ------------------------ Some state -------------------------------------------
	private boolean headerWritten = false;
	/**
	 * Uncompressed offset of the next chunk; it advances by each chunk's length and is reset by
	 * writeParentDataChunk.
	 */
	private long offset = 0;
	/**
	 * Reused for every preamble field, so preambles must be written one at a time.
	 */
	private byte[] wordBuf = new byte[8]; // scratch
	
	/**
	 * A single-threaded chunking output stream.
	 * 
	 * The output stream will write data into little chunks which are sequentially compressed, resulting in a
	 * heap-friendly compressed file. See {@link ChunkingOutputStream} for format. 
	 * 
	 * The stream allows the use of untransformed data and does not write the magic number at the
	 * beginning of the stream. The chunk compressor will use a chunk of 64KB in size.
	 * 
	 * @param delegate  Delegate output stream for output.
	 */
	public SingleThreadedChunkingOutputStream(
							OutputStream delegate, 
							ChunkTransform transform,
							boolean parentStreamRequired) {
		// Defaults: 64 * 1024 = 65536-byte chunks, untransformed fallback on, no magic number.
		this(delegate, transform, DEFAULT_CHUNK_SIZE, true, parentStreamRequired, false);
	}
	
	/**
	 * A single-threaded chunking output stream.
	 * 
	 * The output stream will write data into little chunks which are sequentially compressed, resulting in a
	 * heap-friendly compressed file. See {@link ChunkingOutputStream} for format.
	 * @param delegate The delegate stream to be used by the chunking output stream.
	 * @param chunkSize The size in bytes of each chunk.
	 * @param allowUseUntransformed If this is <code>true</code>, a chunk whose transformed size exceeds its
	 *                              original size is written untransformed.
	 * @param writeMagicNumber If this is <code>true</code>, then the output stream's data will be prefixed by a magic number, 
	 *                          identifying the file format.
	 * @param parentStreamRequired If this is <code>true</code>, the parent stream is required to work. Otherwise, the parent
	 *                             is only required for parent-relative offsets. The parent stream is typically another chunked
	 *                             stream.
	 */
	public SingleThreadedChunkingOutputStream(
							final OutputStream delegate, 
							final ChunkTransform transform, 
							int chunkSize,
							boolean allowUseUntransformed,
							final boolean parentStreamRequired,
							boolean writeMagicNumber) {
		this.delegateOutputStream = delegate;
		this.allowUseUntransformed = allowUseUntransformed;
		this.transform = transform;
		this.parentStreamRequired = parentStreamRequired;
		this.writeMagicNumber = writeMagicNumber;
		
		// This is the chunker stream. It buffers the input into chunks of up to chunkSize bytes of data.
		this.bufferedOutputStream = new BufferedOutputStream(new OutputStream() {
			
			// Single-byte and whole-array writes throw; the chunker is expected to hand over data
			// only through write(byte[], int, int).
			public void write(int b) throws IOException {
				throw new IllegalStateException("Not implemented");
			}
			
			public void write(byte[] b) throws IOException {
				throw new IllegalStateException("Not implemented");
			}
			
			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				// Each buffer drain becomes exactly one chunk, so a chunk is at most chunkSize
				// bytes, except that a single large write may pass through as one bigger chunk.
				writeDataBlock(b, off, len);
			}
		}, chunkSize);
	}
	
	/**
	 * Written lazily once, before the first preamble, so the header always comes first even when
	 * no data is written.
	 */
	private void writeHeader() throws IOException {
		
		if (writeMagicNumber)
			this.delegateOutputStream.write(DataPackFormatType.CHUNKED.getMagicBytes());
		
		// Four header bytes follow the optional magic: version, byte order, parent flag, spare
		// flag byte.
		this.delegateOutputStream.write(2); // Version #2 of the Chunk format.
		this.delegateOutputStream.write(1); // 1 == Big-Endian
		this.delegateOutputStream.write(parentStreamRequired ? 1 : 0); // parent stream required
		this.delegateOutputStream.write(0); // flags word #2 (unused)
	
		headerWritten = true;
	}
		
	/**
	 * Each preamble is 16 bytes: an 8-byte offset, a 4-byte uncompressed size and a 4-byte
	 * transformed size, all big-endian. The transformed size counts the payload bytes that follow.
	 */
	private void writeBlockPreamble(long untransformedOffset, int untransformedSize, int transformedSize) throws IOException {
		LOGGER.debug("           chunk offset: " + untransformedOffset);
		LOGGER.debug("chunk uncompressed size: " + untransformedSize);
		LOGGER.debug("  chunk compressed size: " + transformedSize);
		
		
		// Uncompressed offset
		BigEndian.putLong(wordBuf, 0, untransformedOffset);
		this.delegateOutputStream.write(wordBuf, 0, 8);
		
		// Uncompressed size
		BigEndian.putInt(wordBuf, 0, untransformedSize);
		this.delegateOutputStream.write(wordBuf, 0, 4);

		// Transformed size
		BigEndian.putInt(wordBuf, 0, transformedSize);
		this.delegateOutputStream.write(wordBuf, 0, 4);
		
	}
	
	/**
	 * Terminating block: a preamble with both sizes zero, carrying the total uncompressed offset
	 * and no payload.
	 */
	private void writeLastBlock() throws IOException {
		// Uncompressed offset is the absolute offset
		BigEndian.putLong(wordBuf, 0, this.offset);
		this.delegateOutputStream.write(wordBuf, 0, 8);
		
		// Uncompressed size needs to be 0 
		BigEndian.putInt(wordBuf, 0, 0);
		this.delegateOutputStream.write(wordBuf, 0, 4);
		
		// Transformed size is also 0
		this.delegateOutputStream.write(wordBuf, 0, 4);
	}
	
	// ------------------------------------------ Output Stream Methods --------------------------------------------
	
	@Override
	public void write(byte[] buf) throws IOException {
		this.bufferedOutputStream.write(buf);
	}
	
	@Override
	public void write(int b) throws IOException {
		this.bufferedOutputStream.write(b);
	}
	
	@Override
	public void write(final byte[] b, final int off, final int len) throws IOException {
		this.bufferedOutputStream.write(b, off, len);
	}
	
	private void writeDataBlock(final byte[] b, final int off, final int len) throws IOException {
		
		if (!headerWritten)
			this.writeHeader();
			
		try {
			final ArrayBackedDataBlock dataBlock = ArrayBackedDataBlock.wrap(b, off, len);
			final int untransformedSize = dataBlock.getDataSizeBytes();
			// Copied into a list because the blocks are walked twice, once to sum sizes and once
			// to write them.
			final List<DataBlock> blocks = Lists.newArrayList(transform.transform(dataBlock, 0));
			
			int transformedSize = 0;
			for (DataBlock block: blocks) {
				transformedSize += block.getDataSizeBytes();
			}
			
			// Fallback chunk: the payload is the NOT_COMPRESSED magic followed by the raw bytes,
			// so its transformed size is untransformedSize + magic length.
			if (allowUseUntransformed && (transformedSize > untransformedSize)) {
				// The transformed size wound up larger than the original size. If we are allowing use of untransformed data, then we can determine
				// that the ideal format of the data bock is untransformed data.
				final byte[] magicBytes = DataPackFormatType.NOT_COMPRESSED.getMagicBytes();
				writeBlockPreamble(this.offset, untransformedSize, untransformedSize + magicBytes.length);
				delegateOutputStream.write(magicBytes);
				
				// Reads from the wrapped caller buffer at its own offset, not from index 0.
				delegateOutputStream.write(dataBlock.getDataBuffer().array(), dataBlock.getDataOffset(), untransformedSize);
				
			} else {

				writeBlockPreamble(this.offset, untransformedSize, transformedSize);
				for (DataBlock blk: blocks) {
					int size = blk.getDataSizeBytes();
					delegateOutputStream.write(blk.getDataBuffer().array(), blk.getDataOffset(), size);
				}
			}
			
			// Advanced only after the chunk is fully written, so a failed write leaves the offset
			// unchanged.
			this.offset += len;
			
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			IOException exception = new IOException("Chunking exception.");
			exception.initCause(e);
			throw exception;
		}
	}
	

	@Override
	public void writeParentDataChunk(long parentOffset, int blockSize) throws IOException {
		if (!headerWritten)
			this.writeHeader();
		
		// Make sure that there's not something else pending.
		this.bufferedOutputStream.flush();
		
		// A parent chunk carries only the PARENT_DATA magic as payload, referring to blockSize
		// bytes at parentOffset in the parent stream.
		writeBlockPreamble(parentOffset, blockSize, DataPackFormatType.PARENT_DATA.getMagicBytes().length);
		this.delegateOutputStream.write(DataPackFormatType.PARENT_DATA.getMagicBytes());
		
		// Later chunks continue from the end of the referenced parent range.
		this.offset = parentOffset + blockSize;
	}

	
	@Override
	public void flush() throws IOException {
		this.bufferedOutputStream.flush();
		this.delegateOutputStream.flush();
	}
	
	@Override
	public void close() throws IOException {
		
		try {
			
			if (!headerWritten)
				this.writeHeader();
			
			// The buffer is drained before the terminating block so the last partial chunk
			// precedes it.
			this.bufferedOutputStream.flush();
			writeLastBlock();
			
		} finally {
			
			// The delegate is closed even if writing the final block fails.
			this.delegateOutputStream.close();
		}
	}
}
