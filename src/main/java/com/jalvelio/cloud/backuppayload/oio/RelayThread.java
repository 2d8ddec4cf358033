/*
 * Drives the sending side of a backup payload upload on its own thread: it opens a connection,
 * streams blocks from a PayloadBuffer as framed output and starts a ReaderThread whose Listener
 * callbacks feed back through volatile flags, latches and an atomic reference. Each connection
 * lasts until the relay is told to stop, the reader requests a reconnect through failAndRetry, or
 * the reader thread ends. The outer loop in run reconnects while relayThreadRunning stays true.
 * Success needs both the buffer's end of stream and the imported confirmation.
 * completionNotification fires once the outer loop ends.
 */
package com.jalvelio.cloud.backuppayload.oio;

import static com.google.common.base.Preconditions.checkNotNull;

import com.jalvelio.cloud.BackupPayloadAbortedException;
import com.jalvelio.cloud.BackupPayloadCancelledException;
import com.jalvelio.cloud.BackupPayloadDescriptor;
import com.jalvelio.cloud.BackupPayloadRetriesExceededException;
import com.jalvelio.cloud.BackupProgressCallback;
import com.jalvelio.cloud.StopItemCallback;
import com.jalvelio.cloud.backuppayload.oio.frame.CloseReason;
import com.jalvelio.cloud.backuppayload.oio.frame.FramedOutputStream;
import com.jalvelio.cloud.backuppayload.oio.httpclient.Connection;
import com.jalvelio.common.CancellationSource;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class RelayThread
{
	private static final Logger log = LoggerFactory.getLogger(RelayThread.class);

	/**
	 * Each relay step reads at most 64 KiB from the buffer.
	 */
	private static final int RELAY_BLOCK_SIZE = 64 * 1024;		// 64K
	/**
	 * This is the bound on the buffer read wait, the imported-latch wait and each close-frame
	 * wait, so the loop keeps returning to check its flags.
	 */
	private static final int RELAY_POLL_INTERVAL_MS = 100;
	/**
	 * A ping is written once no output has been flushed for more than 10 s.
	 */
	private static final int MAX_SILENCE_INTERVAL_MS = 10000;
	/**
	 * After sending its own close frame, the relay waits at most 10 s for the peer's close frame.
	 */
	private static final int CLOSE_FRAME_TIMEOUT_MS = 10000;

	private static NumberedThreadFactory threadFactory = new NumberedThreadFactory("BackupPayloadRelay"); //$NON-NLS-1$

	private final StringResource strRes;
	private final ConnectionManager connectionManager;
	private final TerminationChecker terminationChecker;
	private final CancellationToken cancellationToken;
	private final BackupPayloadDescriptor payloadDescriptor;
	private final StopItemCallback stopItemCallback;
	private final BackupProgressCallback progressCallback;
	private final PayloadBuffer buffer;
	private final Runnable completionNotification;
	private final LimitExceededNotification limitExceededNotification;
	/**
	 * Created once and never reset, so an import confirmation still counts after a reconnect.
	 */
	private final CountDownLatch importedLatch = new CountDownLatch(1);
	private final Watchdog pingWatchdog = new Watchdog(MAX_SILENCE_INTERVAL_MS, TimeUnit.MILLISECONDS);
	private final Thread thread;
	private FramedOutputStream out;
	private ReaderThread readerThread;
	/**
	 * Cleared on success, on a limit overrun, on terminal exceptions and on interruption, and once
	 * clear the relay stops reconnecting.
	 */
	private volatile boolean relayThreadRunning = true;
	/**
	 * This is a per-connection request from failAndRetry that ends the current connection only,
	 * and it is reset at the start of each connection.
	 */
	private volatile boolean terminateConnection;
	/**
	 * Replaced for each connection and counted down when the peer's close frame arrives.
	 */
	private CountDownLatch incomingFramingClosedLatch;
	private volatile boolean readerThreadTerminated;
	/**
	 * Holds the latest ping payload; getAndSet hands it to the relay thread once, and a newer ping
	 * overwrites one not yet answered.
	 */
	private AtomicReference<byte[]> pongPayload = new AtomicReference<>();

	RelayThread(StringResource strRes, ConnectionManager connectionManager, TerminationChecker terminationChecker, CancellationToken cancellationToken, BackupPayloadDescriptor payloadDescriptor, StopItemCallback stopItemCallback, BackupProgressCallback progressCallback, PayloadBuffer buffer, Runnable completionNotification, LimitExceededNotification limitExceededNotification)
	{
		this.strRes = checkNotNull(strRes);
		this.connectionManager = checkNotNull(connectionManager);
		this.terminationChecker = checkNotNull(terminationChecker);
		this.cancellationToken = checkNotNull(cancellationToken);
		this.payloadDescriptor = checkNotNull(payloadDescriptor);
		this.stopItemCallback = checkNotNull(stopItemCallback);
		this.progressCallback = checkNotNull(progressCallback);
		this.buffer = checkNotNull(buffer);
		this.completionNotification = checkNotNull(completionNotification);
		this.limitExceededNotification = checkNotNull(limitExceededNotification);
		thread = threadFactory.newThread(this::run);
	}

	void start()
	{
		thread.start();
	}

	private void run()
	{
		try
		{
			while(relayThreadRunning)
			{
				try
				{
					connectAndSendPayload();
				}
				catch(IOException ex)
				{
					// An IOException leaves relayThreadRunning set, so the outer loop connects
					// again.
					log.debug("Error closing payload socket", ex); //$NON-NLS-1$
				}
				catch(Throwable t)
				{
					// Any other failure stops the relay instead of reconnecting.
					log.debug("Unexpected exception in relay thread", t);
					relayThreadRunning = false;
				}
			}
		}
		finally
		{
			// Runs on every exit, including unexpected failures.
			completionNotification.run();
			log.trace("Terminating"); //$NON-NLS-1$
		}
	}

	private void connectAndSendPayload() throws IOException
	{
		// The connection is closed only after the close handshake and the reader join below.
		try(Connection conn = connectionManager.connect())
		{
			try
			{
				try
				{
					// Per-connection state is reset before the reader starts, so signals left over
					// from a previous connection cannot end this one.
					terminateConnection = false;
					incomingFramingClosedLatch = new CountDownLatch(1);
					readerThreadTerminated = false;
					out = new FramedOutputStream(conn.getOutputStream(), connectionManager.getConnectionParameters().getPreferredFrameSize(), connectionManager.getConnectionParameters().getMaxFrameSize(), this::outputFlushed);
					readerThread = new ReaderThread(strRes, payloadDescriptor, conn.getInputStream(), new ReaderListener());
					readerThread.start();
	
					// Each pass checks for cancel or abort, which surface as exceptions, then
					// relays one block and sends any pending pong.
					while(relayThreadRunning && !terminateConnection && !readerThreadTerminated)
					{
						terminationChecker.checkTermination();
						relayData();
						servicePong();
					}
				}
				finally
				{
					// The close frame is sent only while the connection is still up.
					if(conn.isConnected())
					{
						out.writeClose(CloseReason.END_OF_STREAM);
						awaitIncomingCloseFrame(conn);
					}
				}
			}
			finally
			{
				// The reader is stopped after the close handshake, so during
				// awaitIncomingCloseFrame it can still deliver the peer's close frame.
				if(readerThread != null)
				{
					log.trace("Terminating reader thread"); //$NON-NLS-1$
					readerThread.terminateAndJoin();
					readerThread = null;
				}
			}
		}
		catch(BackupPayloadRetriesExceededException | PayloadFailedException | BackupPayloadCancelledException | BackupPayloadAbortedException ex)
		{
			// These failures are final, so the relay stops instead of retrying.
			relayThreadRunning = false;
			log.error(ex.getMessage(), ex.getCause());
		}
		catch(InterruptedIOException | InterruptedException ex) 
		{
			// Interruption also ends the relay for good.
			relayThreadRunning = false;
			log.error(strRes.getString("backup.interrupted"), ex); //$NON-NLS-1$
		}
	}
	
	// Waits until the peer answers with its own close frame, the connection drops or the timeout passes
	private void awaitIncomingCloseFrame(Connection conn) throws InterruptedException
	{
		long startMs = System.currentTimeMillis();
		while(System.currentTimeMillis() - startMs < CLOSE_FRAME_TIMEOUT_MS)
		{
			if(!conn.isConnected())
			{
				log.debug("Connection closed without receiving close frame");
				return;
			}
			if(incomingFramingClosedLatch.await(RELAY_POLL_INTERVAL_MS, TimeUnit.MILLISECONDS))
				return;
		}
		if(System.currentTimeMillis() - startMs >= CLOSE_FRAME_TIMEOUT_MS)
			log.debug("Timeout waiting for close frame from SS");
	}
	
	private void relayData() throws InterruptedException, IOException
	{
		// The read waits up to 100 ms for data, and the result is closed when the step ends.
		try(PayloadBuffer.ReadResult read = buffer.read(RELAY_BLOCK_SIZE, RELAY_POLL_INTERVAL_MS))
		{
			if(read.eos())
			{
				// At end of stream, success is declared only once the import is confirmed;
				// otherwise the next pass polls again after another 100 ms wait.
				if(importedLatch.await(RELAY_POLL_INTERVAL_MS, TimeUnit.MILLISECONDS))
					completeSuccessfulBackup();
			}
			else
			{
				if(!read.empty()) 
					out.write(read.buffer(), read.offset(), read.length());
				servicePing();
			}
			// The FramedOutputStream was given outputFlushed as its flush callback, which resets
			// the ping watchdog.
			if(read.flush()) out.flush();
		}
	}
	
	private void outputFlushed()
	{
		pingWatchdog.reset();
	}

	private void completeSuccessfulBackup()
	{
		// The final progress report uses the buffer's current position.
		progressCallback.progress(buffer.tell());
		log.debug(strRes.format("export.confirmed.for.backup.payload.for.index", payloadDescriptor.getName())); //$NON-NLS-1$
		relayThreadRunning = false;
	}
	
	private void servicePing() throws IOException
	{
		if(pingWatchdog.expired())
		{
			// An empty ping keeps the connection alive after 10 s with no flushed output.
			out.writePing(new byte[0]);
			pingWatchdog.reset();
		}
	}

	private void servicePong() throws IOException
	{
		byte[] data = pongPayload.getAndSet(null);
		if(data != null)
		{
			out.writePong(data);
			// A pong counts as traffic, so it also delays the next ping.
			pingWatchdog.reset();
		}
	}
	
	/**
	 * Runs on the reader thread and affects the relay only through volatile flags, latches, the
	 * atomic pong slot and the callbacks it forwards to.
	 */
	private class ReaderListener implements ReaderThread.Listener
	{
		@Override
		public void cancel()
		{
			// The relay notices the cancellation at its next checkTermination call.
			cancellationToken.cancel(CancellationSource.STORAGE_PLATFORM);
		}
	
		@Override
		public void limitExceeded(long size, long limit) 
		{
			try
			{
				limitExceededNotification.limitExceeded(size, limit);
			}
			finally
			{
				// The relay stops even if the notification throws.
				relayThreadRunning = false;
			}
		}

		@Override
		public void failAndRetry()
		{
			// Only the current connection ends, and the outer loop then reconnects.
			terminateConnection = true;
		}

		@Override
		public void imported()
		{
			importedLatch.countDown();
		}

		@Override
		public long release(long position)
		{
			// Frees buffer space up to the acknowledged position and reports that position as
			// progress.
			long previousPosition = buffer.release(position);
			progressCallback.progress(position);
			return previousPosition;
		}

		@Override
		public void progress(long position, int processedFileCount) 
		{
			progressCallback.currentProcessedProgress(position, processedFileCount);
		}
		
		@Override
		public void stopItem(int itemId)
		{
			stopItemCallback.stopItem(itemId);
		}
		
		@Override
		public void sendPong(byte[] data)
		{
			pongPayload.set(data);
		}

		@Override
		public void framingClosed()
		{
			incomingFramingClosedLatch.countDown();
		}

		@Override
		public void connectionClosed()
		{
			readerThreadTerminated = true;
		}
		
	}
	
}
