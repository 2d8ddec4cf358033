/*
 * Splits written bytes into chunks, transforms each chunk on an executor, and writes the chunked
 * format in input order. Bytes collect in a BufferedOutputStream sized to the chunk size, and each
 * time it empties, writeDataBlock copies them and submits a ChunkTransformTask. Pending tasks and
 * parent references queue in chunks, and commit writes them once eight are queued, on flush and on
 * close, each as a preamble followed by its payload.
 */
package com.jalvelio.datapack.stream;

import com.jalvelio.common.BigEndian;
import com.jalvelio.common.Memory;
import com.jalvelio.datapack.DataPackFormatType;
import com.jalvelio.datapack.block.ArrayBackedDataBlock;
import com.jalvelio.datapack.block.DataBlock;
import com.jalvelio.datapack.transform.ChunkTransform;
import com.google.common.collect.Lists;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ParallelChunkingOutputStream extends ChunkingOutputStream{
	private static final Logger LOGGER = LoggerFactory.getLogger(ParallelChunkingOutputStream.class);

	public static final int DEFAULT_CHUNK_SIZE = 64 * 1024;
	/**
	 * Number of queued chunks that triggers a commit; it also bounds how many transform tasks can
	 * run ahead of the writer.
	 */
	private static int BATCH_SIZE = 8;

	private final OutputStream delegateOutputStream;
	private final boolean allowUseUntransformed;
	private final ChunkTransform transform;
	private final boolean parentStreamRequired;
	private final BufferedOutputStream bufferedOutputStream;
	private final ExecutorService executor;
	/**
	 * Holds, in write order, Futures of ChunkTransformTask and CopyBlock entries.
	 */
	private final List<Object> chunks = new ArrayList<>(BATCH_SIZE);
	private boolean headerWritten = false;
	/**
	 * Uncompressed offset of the next chunk; each preamble records the offset where its chunk
	 * starts.
	 */
	private long offset = 0L;
	private byte[] wordBuf = new byte[8];

	/**
	 * A chunk written as a reference to blocksize bytes at offset in the parent stream.
	 */
	private static class CopyBlock {
		final long offset;
		final int blocksize;

		private CopyBlock(final long offset, final int blocksize) {
			this.offset = offset;
			this.blocksize = blocksize;
		}
	}

	public ParallelChunkingOutputStream(final OutputStream delegate, final ExecutorService executor,
			final ChunkTransform transform, final boolean parentStreamRequired) {
		this(delegate, executor, transform, DEFAULT_CHUNK_SIZE, true, parentStreamRequired);
	}

	public ParallelChunkingOutputStream(final OutputStream delegate, final ExecutorService executor,
			final ChunkTransform transform, final int chunkSize,
			final boolean allowUseUntransformed, final boolean parentStreamRequired) {
		this.delegateOutputStream = delegate;
		this.executor = executor;
		this.transform = transform;
		this.allowUseUntransformed = allowUseUntransformed;
		this.parentStreamRequired = parentStreamRequired;
		// BufferedOutputStream hands full or flushed buffers to its target through the
		// three-argument write, which routes them to writeDataBlock; writes larger than the buffer
		// pass straight through, so a chunk can exceed chunkSize.
		this.bufferedOutputStream = new BufferedOutputStream(new OutputStream() {

			@Override
			public void write(final int b) throws IOException {
				throw new IllegalStateException("Not implemented");		}

			@Override
			public void write(final byte[] b) throws IOException {
				throw new IllegalStateException("Not implemented");
			}

			@Override
			public void write(final byte[] b, final int off, final int len) throws IOException {
				ParallelChunkingOutputStream.this.writeDataBlock(b, off, len);
			}
		}, chunkSize);
	}

	private void writeHeader() throws IOException {
		// Four header bytes: version 2, a constant 1, the parent flag and a reserved zero;
		// ChunkingInputStream reads four bytes for version 2.
		delegateOutputStream.write(2); // version
		delegateOutputStream.write(1);
		delegateOutputStream.write(parentStreamRequired ? 1 : 0); // parent stream required
		delegateOutputStream.write(0); // reserved
	}

	/**
	 * Writes a 16-byte record head: an 8-byte offset, a 4-byte untransformed size and a 4-byte
	 * transformed size, all big-endian.
	 */
	private void writeBlockPreamble(final long untransformedOffset, final int untransformedSize, final int transformedSize)
			throws IOException {
		LOGGER.debug("           chunk offset: " + untransformedOffset);
		LOGGER.debug("chunk uncompressed size: " + untransformedSize);
		LOGGER.debug("  chunk compressed size: " + transformedSize);
		BigEndian.putLong(wordBuf, 0, untransformedOffset);
		delegateOutputStream.write(wordBuf, 0, 8);
		BigEndian.putInt(wordBuf, 0, untransformedSize);
		delegateOutputStream.write(wordBuf, 0, 4);
		BigEndian.putInt(wordBuf, 0, transformedSize);
		delegateOutputStream.write(wordBuf, 0, 4);
	}

	/**
	 * End record: the current offset with both sizes zero, which the reader requires in order to
	 * stop.
	 */
	private void writeLastBlock() throws IOException {
		BigEndian.putLong(wordBuf, 0, offset);
		delegateOutputStream.write(wordBuf, 0, 8);
		BigEndian.putInt(wordBuf, 0, 0); // uncompressed size
		delegateOutputStream.write(wordBuf, 0, 4);
		delegateOutputStream.write(wordBuf, 0, 4); // compressed size
	}

	@Override
	public void write(final byte[] buf) throws IOException {
		bufferedOutputStream.write(buf);
	}

	@Override
	public void write(final int b) throws IOException {
		bufferedOutputStream.write(b);
	}

	@Override
	public void write(final byte[] b, final int off, final int len) throws IOException
	{
		bufferedOutputStream.write(b, off, len);
	}

	private void writeDataBlock(final byte[] b, final int off, final int len) throws IOException {
		if (!headerWritten) {
			writeHeader();
			headerWritten = true;
		}
		// The copy is needed because the incoming array is the buffer BufferedOutputStream reuses
		// while the task may still be running.
		byte[] b2 = Memory.newByteArray(len);
		System.arraycopy(b, off, b2, 0, len);
		ArrayBackedDataBlock block = ArrayBackedDataBlock.wrap(b2, 0, b2.length);
		chunks.add(executor.submit(new ChunkTransformTask(block, transform, offset)));
		if (chunks.size() >= BATCH_SIZE) {
			commit();
		}
		offset += b2.length;
	}

	@Override
	public void writeParentDataChunk(final long parentOffset, final int blockSize) throws IOException {
		// Flushing first turns buffered bytes into a chunk ahead of this reference, keeping the
		// output in write order.
		bufferedOutputStream.flush();
		if (!headerWritten) {
			writeHeader();
			headerWritten = true;
		}
		chunks.add(new CopyBlock(parentOffset, blockSize));
		offset = parentOffset + blockSize;
		if (chunks.size() >= BATCH_SIZE) {
			commit();
		}
	}

	private Future<ChunkTransformTask> getFutureChunk(final Future<?> futureChunk) {
		return (Future<ChunkTransformTask>) futureChunk;
	}

	private void commit() throws IOException {
		// Entries are handled in queue order and each get blocks, so chunks come out in write
		// order even when transforms finish out of order.
		for (Object chunk : chunks) {
			if (chunk instanceof Future<?>) {
				final Future<ChunkTransformTask> future = getFutureChunk((Future<?>) chunk);
				try {
					ChunkTransformTask task = future.get();
					DataBlock dataBlock = task.getInput();
					int untransformedSize = dataBlock.getDataSizeBytes();
					List<DataBlock> blocks = Lists.newArrayList(task.getOutput());
					int transformedSize = 0;
					for (DataBlock b : blocks) {
						transformedSize += b.getDataSizeBytes();
					}

					// When the transform grows the chunk, the raw bytes go out behind the
					// uncompressed magic instead; e.g. 65536 bytes transformed to 65600 are
					// written as the magic plus the original 65536, and the size field counts
					// both.
					if (allowUseUntransformed && transformedSize > untransformedSize) {
						final byte[] magicBytes = DataPackFormatType.NOT_COMPRESSED.getMagicBytes();
						writeBlockPreamble(task.getBytesRead(), untransformedSize, untransformedSize + magicBytes.length);
						delegateOutputStream.write(magicBytes);
						delegateOutputStream.write(dataBlock.getDataBuffer().array(), dataBlock.getDataOffset(), untransformedSize);
					} else {
						writeBlockPreamble(task.getBytesRead(), untransformedSize, transformedSize);
						for (DataBlock block : blocks) {
							int size = block.getDataSizeBytes();
							delegateOutputStream.write(block.getDataBuffer().array(), block.getDataOffset(), size);
						}
					}

				} catch (InterruptedException e) {
					final InterruptedIOException ex = new InterruptedIOException("Parallel chunking interrupted.");
					ex.initCause(e);
					throw ex;
				} catch (ExecutionException e) {
					// An interruption inside the task is reported like one here; an IOException
					// from the task is rethrown as is, and any other cause is wrapped.
					if (e.getCause() instanceof InterruptedException) {
						final InterruptedIOException ex = new InterruptedIOException("Parallel chunking interrupted.");
						ex.initCause(e);
						throw ex;
					}
					if (e.getCause() instanceof IOException)
						throw (IOException) e.getCause();
					final IOException exception = new IOException("Error during parallel chunking.");
					exception.initCause(e);
					throw exception;
				}
			} else if (chunk instanceof CopyBlock) {
				CopyBlock copyBlock = (CopyBlock) chunk;
				// A parent reference has no payload besides the parent-data magic, so its
				// transformed size is just the magic length.
				writeBlockPreamble(copyBlock.offset, copyBlock.blocksize, DataPackFormatType.PARENT_DATA.getMagicBytes().length);
				delegateOutputStream.write(DataPackFormatType.PARENT_DATA.getMagicBytes());
			} else {
				throw new IllegalStateException("Unknown chunk data");
			}
		}
		chunks.clear();
	}

	@Override
	public void flush() throws IOException {
		// Order matters: buffered bytes become a task, commit waits for and writes every queued
		// chunk, then the delegate is flushed.
		bufferedOutputStream.flush();
		commit();
		delegateOutputStream.flush();
	}

	@Override
	public void close() throws IOException {
		try {
			// The header is written even when no data came, so empty output is a header plus the
			// end record; the delegate is closed even if committing fails.
			if (!headerWritten) {
				writeHeader();
				headerWritten = true;
			}
			bufferedOutputStream.flush();
			commit();
			writeLastBlock();
		} finally {
			delegateOutputStream.close();
		}
	}
}
