/*
 * Presents the payload as an OutputStream that fills buffers lent by a shared view and hands each
 * full buffer to the connection. A zero-capacity sentinel marks that no buffer is held, so the
 * first write triggers flush, which acquires a buffer at the connection's current position. flush
 * flips the filled buffer, makes sure the connection is open, commits the buffer to the view,
 * sends it, and then waits for the next buffer. While waiting it checks cancellation, reconnects a
 * dropped connection and aborts a transfer idle too long. close flushes and then closes the
 * connection even if the flush fails.
 */
package com.jalvelio.cloud.backuppayload.jetty;

import com.jalvelio.cloud.BackupPayloadCancelledException;
import com.jalvelio.cloud.BackupPayloadTimeoutException;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.TimeoutTimer;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class BackupPayloadDialog extends OutputStream {
	private static final Logger LOGGER = LoggerFactory.getLogger(BackupPayloadDialog.class); 
	/**
	 * Has no room and position zero; flush tells it apart from a real empty buffer by identity.
	 */
	private static final ByteBuffer BUFFER_NEEDED = ByteBuffer.allocate(0);
	
	private final UUID mountId;
	private final TimeoutTimer idleTimer;
	private final Supplier<Boolean> forceFlush;
	private final Runnable activityNotification;
	private final BackupVirtualPayloadStreamView view;
	private final BackupPayloadConnection connection;
	private final CancellationToken cancellationToken;
	
	private final StringResource strRes;
	private ByteBuffer buffer;
	
	BackupPayloadDialog(
		UUID mountId, 
		TimeoutTimer idleTimer, 
		Supplier<Boolean> forceFlush, 
		Runnable activityNotification, 
		CancellationToken cancellationToken,
		BackupVirtualPayloadStreamView view,
		BackupPayloadConnection connection,
		StringResource strRes
	) { 
		this.buffer = BUFFER_NEEDED;
		this.mountId = Preconditions.checkNotNull(mountId, "mountId");
		this.idleTimer = Preconditions.checkNotNull(idleTimer, "idleTimer");
		this.forceFlush = Preconditions.checkNotNull(forceFlush, "forceFlush");
		this.activityNotification = Preconditions.checkNotNull(activityNotification, "activityNotification");
		this.cancellationToken = Preconditions.checkNotNull(cancellationToken, "cancellationToken");
		this.view = Preconditions.checkNotNull(view, "view");
		this.connection = Preconditions.checkNotNull(connection, "connection");
		this.strRes = Preconditions.checkNotNull(strRes, "strRes"); 
	}
	
	@Override
	public void write(int b) throws IOException {
		if ( LOGGER.isTraceEnabled() ) {
			LOGGER.trace("Writing 1 byte to backup payload output");
		}
		
		// With the sentinel held this flush acquires the first real buffer before the byte is
		// stored.
		if ( !this.buffer.hasRemaining() ) {
			flush();
		}

		this.buffer.put((byte) b);

		// A true forceFlush sends the data after every write call instead of waiting for a full
		// buffer.
		if ( this.forceFlush.get() ) {
			flush();
		}
		
		LOGGER.trace("Wrote 1 byte to the backup payload output");
	}
	
	@Override
	public void write(byte[] b, int off, final int len) throws IOException {
		if ( LOGGER.isTraceEnabled() ) {
			LOGGER.trace("Writing from {} offset {} bytes to backup payload output", off, len);
		}

		// Example: with the sentinel held and len 10, the first copy is 0 bytes and triggers
		// flush; with an 8-byte buffer next, 8 bytes are copied and flushed, then 2 go into the
		// following buffer. A len of 0 copies nothing.
		int rem = len;
		while ( rem > 0 ) {
			int copy = Math.min(this.buffer.remaining(), rem); 
			this.buffer.put(b, off, copy);
			off += copy;
			rem -= copy;
			if ( !this.buffer.hasRemaining() ) {
				flush();
			}
		}
		if ( this.forceFlush.get() ) {
			flush();
		}
		
		if ( LOGGER.isTraceEnabled() ) {
			LOGGER.trace("Wrote {} bytes to the backup payload output", len);
		}
	}

	private void advanceBuffer(long position) throws IOException {
		if ( LOGGER.isTraceEnabled() ) {
			LOGGER.trace("Advancing backup payload output buffer to position {}", position);
		}
		
		try {
			Timer timer = new Timer();
			while (true) {
				if (this.cancellationToken.isCancelled()) {
					throw new BackupPayloadCancelledException(cancellationToken, strRes);
				}
				// Waits up to 100 ms per try for the buffer starting at position.
				ByteBuffer next = this.view.acquire(position, TimeUnit.MILLISECONDS.toMillis(100));
				if (next != null) {
					long elapsedMs = timer.elapsed(TimeUnit.MILLISECONDS);
					LOGGER.trace("Backup payload output buffer acquired in {}ms", elapsedMs);
					if (elapsedMs > TimeUnit.SECONDS.toMillis(1)) {
						LOGGER.debug("Took {}ms to acquire buffer", elapsedMs);
					}
					
					// buffer must be clean and hold at least 1 byte
					Preconditions.checkState(next.position() == 0 && next.limit() > 0, "invalid buffer");
					this.buffer = next;
					return;
				}
				
				// lastNotifiedSecond starts at 0, so the first dump comes at 10 s, then once for
				// each later multiple of 10 that a poll lands on.
				timer.runEveryElapsedSeconds(10, (elapsedMs) -> {
					LOGGER.debug("No buffer acquired after {}ms, position={}", elapsedMs, position);
					this.view.logDump();
				});

				// reconnect if the connection dropped
				this.connection.ensureOpen();
				// abort a stalled transfer
				if ( this.idleTimer.expired() ) {
					// Abort clears the open flag, so the next pass's ensureOpen starts a recovery
					// request.
					this.connection.abort(new BackupPayloadTimeoutException(this.mountId, this.strRes));
				}
			}

		} catch (InterruptedException ex) {
			// interruption is not expected
			InterruptedIOException interruptedIOException = new InterruptedIOException();
			interruptedIOException.initCause(ex);
			throw interruptedIOException;
		}
	}
	
	private static class Timer {
		private final long startMs;
		private Timer() {
			this.startMs = System.currentTimeMillis();
		}
		
		/**
		 * Second at which the last action ran, so it runs at most once per matching second.
		 */
		long lastNotifiedSecond;
		
		long elapsed(TimeUnit unit) {
			return unit.convert(System.currentTimeMillis() - this.startMs, TimeUnit.MILLISECONDS);
		}
		
		void runEveryElapsedSeconds(int intervalSeconds, Consumer<Long> action) {
			long elapsedSeconds = elapsed(TimeUnit.SECONDS);
			if ( elapsedSeconds % intervalSeconds == 0 && this.lastNotifiedSecond != elapsedSeconds ) {
				this.lastNotifiedSecond = elapsedSeconds;
				action.accept(elapsed(TimeUnit.MILLISECONDS));
			}
		}
	}
	
	@Override
	public void flush() throws IOException {
		LOGGER.trace("Backup payload output flush started");
		
		// A local copy is kept because the field is swapped for the sentinel before sending.
		ByteBuffer buffer = this.buffer;
	
		// buffer is empty
		if ( buffer.position() == 0 ) {
			if ( buffer == BUFFER_NEEDED ) { 
				LOGGER.trace("Backup payload output flush aborted; buffer needed");
				advanceBuffer(this.connection.position());
			}
			else {
				LOGGER.trace("Backup payload output flush aborted; empty buffer");
			}
			return;
		}
		
		LOGGER.trace("Backup payload output flush proceeding");

		// advance buffer so the next write will require advance
		this.buffer = BUFFER_NEEDED;
		
		// prepare buffer to send
		buffer.flip();		
		
		this.connection.ensureOpen();
		
		// commit the buffer to the view
		this.view.commit(buffer);
		
		// send the buffer
		this.connection.write(buffer);
		// notify activity
		this.activityNotification.run();
		
		// advance buffer
		advanceBuffer(this.connection.position());
		
		LOGGER.trace("Backup payload output flushed");
	}
	
	@Override
	public void close() throws IOException {
		LOGGER.trace("Closing backup payload dialog");
		
		try {
			flush();
		}
		finally {
			// The connection is closed even when the final flush throws.
			this.connection.close();
		}
		
		LOGGER.trace("Closed backup payload dialog");
	}
}
