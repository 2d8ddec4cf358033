/*
 * Copies an input stream to an output stream using two threads. A daemon reader thread fills
 * pooled 64 KiB buffers and hands them through a bounded queue to the calling thread, which writes
 * each one and returns it to the pool. The queue, pool, error field and byte counter are instance
 * state that is reset at the start of each copy, so calls on one instance must not overlap. The
 * reader finishes by queueing an end marker, and the caller rethrows any failure the reader
 * recorded once its write loop stops.
 */
package com.jalvelio.common.stream;

import com.jalvelio.common.progress.ByteProgressCallback;
import com.jalvelio.common.thread.ThreadControl;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DecoupledStreamCopier implements StreamCopier {
	/**
	 * One filled chunk: the pooled buffer and the number of its leading bytes that are valid.
	 */
	private static class QueueElement {
		public final byte[] buf;
		public final int bytesInBuf;
		
		public QueueElement(final byte[] buf, final int bytesInBuf) {
			this.buf = buf;
			this.bytesInBuf = bytesInBuf;
		}
	}
	
	private static final Logger LOGGER = LoggerFactory.getLogger(DecoupledStreamCopier.class);
	private static final int ELEMENT_COUNT = 16;
	private static final int ELEMENT_BUF_SIZE = 65536;
	/**
	 * End marker, matched by identity, so its null buffer is never written.
	 */
	private static final QueueElement END_OF_QUEUE = new QueueElement(null, 0);
	
	// Set maximum capacity of the queue to limit memory usage.
	private final BlockingQueue<QueueElement> dataQueue = new LinkedBlockingQueue<QueueElement>(ELEMENT_COUNT);
	/**
	 * Sixteen buffers of 65536 bytes cap the copy at about 1 MiB of buffer memory. The reader
	 * blocks on take until the writer returns a buffer.
	 */
	private final BlockingQueue<byte[]> bufferPool = new LinkedBlockingQueue<byte[]>(ELEMENT_COUNT);
	private final ThreadControl threadControl;
	
	/**
	 * Volatile because the reader thread sets it while the writer loop reads it.
	 */
	private volatile IOException err = null;
	private long bytesWritten = 0;
	
	public DecoupledStreamCopier() {
		this(ThreadControl.INSTANCE);
	}
	
	DecoupledStreamCopier(final ThreadControl threadControl) {
		Preconditions.checkState(fillBufferPool(), "failed to fill buffer pool");
		this.threadControl = threadControl;
	}
	
	private boolean fillBufferPool() {
		for (int i = 0; i < ELEMENT_COUNT; i++) {
			if (!bufferPool.offer(new byte[ELEMENT_BUF_SIZE])) {
				return false;
			}
		}
		return true;
	}
	
	public long copyStream(final InputStream in, final OutputStream out, final ByteProgressCallback progress)
	throws IOException, InterruptedException {
		Preconditions.checkNotNull(in, "in");
		Preconditions.checkNotNull(out, "out");
		
		bytesWritten = 0;
		err = null;
		// Clearing and then refilling puts back exactly sixteen fresh buffers, whatever a previous
		// copy left in the pool.
		bufferPool.clear();
		fillBufferPool();
		
		final Runnable reader = new Runnable() {
			public void run() {
				try {
					byte[] buf = bufferPool.take();
					
					int bytesRead;
					// A return of -1 means end of stream and ends the loop. After a 0-byte read
					// the same buffer is reused, since nothing was queued.
					while ((bytesRead = in.read(buf, 0, buf.length)) > -1) {
						if (threadControl.interrupted()) {
							throw new InterruptedException("Read thread interrupted.");
						}
						// Ignore 0-length read, let the stream have another read.
						if (bytesRead == 0) {
							continue;
						}
						
						dataQueue.put(new QueueElement(buf, bytesRead));
						
						buf = bufferPool.take();
					}
				} catch (final InterruptedException e) {
					LOGGER.debug("Reader thread interrupted.", e);
					dataQueue.clear();
					err = new InterruptedIOException("Reader thread interrupted.");
					err.initCause(e);
				} catch (final InterruptedIOException e) {
					LOGGER.debug("Reader thread interrupted.", e);
					dataQueue.clear();
					err = e;
				} catch (final Exception e) {
					LOGGER.error("Error in reader thread.", e);
					dataQueue.clear();
					final IOException exception = new IOException("Error while reading.");
					exception.initCause(e);
					err = exception;
				} finally {
					// Tell the writer that no more data will follow.
					try {
						// This runs after both end of stream and failure, so a writer blocked on
						// take is woken in either case.
						dataQueue.put(END_OF_QUEUE);
					} catch (final InterruptedException e) {
						LOGGER.debug("Reader thread interrupted while waiting to put end-of-queue element");
						err = new InterruptedIOException("Reader thread interrupted.");
						err.initCause(e);
					}
				}
				LOGGER.debug("Reader thread ends");
			}
		};
		
		final Thread readerThread = threadControl.newDaemonThread(reader, "DecoupledStreamCopier");
		readerThread.setPriority(Thread.MAX_PRIORITY);
		readerThread.start();
		
		// This is the writer thread
		try {
			// Stops early once the reader has recorded an error; otherwise the loop ends at the
			// end marker.
			while (err == null) {
				if (threadControl.interrupted()) {
					throw new InterruptedException("Copy interrupted.");
				}
				
				final QueueElement e = dataQueue.take();
				
				if (e == END_OF_QUEUE) {
					break;
				}
				
				out.write(e.buf, 0, e.bytesInBuf);
				
				if (!bufferPool.offer(e.buf)) {
					LOGGER.debug("failed to release buffer to pool");
				}
				
				// The total is cumulative, so progress receives 65536 and then 131072 after two
				// full chunks. Callback errors are logged and swallowed.
				bytesWritten += e.bytesInBuf;
				if (progress != null) {
					try {
						progress.progressByBytes(bytesWritten);
					} catch (final Exception ex) {
						LOGGER.error("Error in progress update.", ex);
					}
				}
			}
		} catch (final InterruptedException e) {
			LOGGER.debug("Stream copier interrupted.", e);
			throw e;
		} catch (final InterruptedIOException e) {
			LOGGER.debug("Stream copier interrupted.", e);
			throw e;
		} catch (final Exception e) {
			LOGGER.debug("Exception in StreamCopier writer thread.", e);
			final IOException exception = new IOException("Error while copying.");
			exception.initCause(e);
			throw exception;
		} finally {
			// In case the thread is waiting on the queue.
			readerThread.interrupt();
			dataQueue.clear();
		}
		
		if (err != null) {
			throw err;
		}
		LOGGER.debug("Writer thread ends");
		
		return bytesWritten;
	}
}
