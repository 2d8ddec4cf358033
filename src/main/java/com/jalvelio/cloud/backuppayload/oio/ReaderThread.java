/*
 * Runs a background thread that reads framed response messages from the storage connection and
 * turns each one into a call on a Listener. Control frames (ping, pong, close) reach the
 * PayloadFramingListener attached to the FramedInputStream, while decoded messages are dispatched
 * through MessageVisitor. The volatile running flag is shared: start sets it before launching the
 * thread, and both terminateAndJoin and an incoming close frame clear it to end the read loop.
 * However the loop ends, the listener's connectionClosed is called last.
 */
package com.jalvelio.cloud.backuppayload.oio;

import static com.jalvelio.common.HexUtil.hexdump;
import static com.google.common.base.Preconditions.checkNotNull;

import com.jalvelio.cloud.BackupPayloadDescriptor;
import com.jalvelio.cloud.StoragePlatformException;
import com.jalvelio.cloud.UnknownStoragePlatformException;
import com.jalvelio.cloud.backuppayload.oio.frame.AbstractFramingListener;
import com.jalvelio.cloud.backuppayload.oio.frame.CloseReason;
import com.jalvelio.cloud.backuppayload.oio.frame.FramedInputStream;
import com.jalvelio.cloud.backuppayload.oio.response.CancelMessage;
import com.jalvelio.cloud.backuppayload.oio.response.ErrorMessage;
import com.jalvelio.cloud.backuppayload.oio.response.ImportedMessage;
import com.jalvelio.cloud.backuppayload.oio.response.LimitExceededMessage;
import com.jalvelio.cloud.backuppayload.oio.response.PayloadResponseMessage;
import com.jalvelio.cloud.backuppayload.oio.response.PayloadResponseMessageReader;
import com.jalvelio.cloud.backuppayload.oio.response.PayloadResponseMessageVisitor;
import com.jalvelio.cloud.backuppayload.oio.response.PositionMessage;
import com.jalvelio.cloud.backuppayload.oio.response.ProgressMessage;
import com.jalvelio.cloud.backuppayload.oio.response.StopMessage;
import com.jalvelio.common.StringResource;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ReaderThread
{
	private static final Logger log = LoggerFactory.getLogger(ReaderThread.class);
	
	/**
	 * terminateAndJoin waits at most 30 s and then returns even if the thread is still alive.
	 */
	private static final int JOIN_WAIT_TIMEOUT_MS = 30000;

	/**
	 * One static factory serves every instance.
	 */
	private static NumberedThreadFactory threadFactory = new NumberedThreadFactory("BackupPayloadReader"); //$NON-NLS-1$

	private final StringResource strRes;
	private final BackupPayloadDescriptor payloadDescriptor;
	private final FramedInputStream in;
	private final Listener listener;
	private final Thread thread;
	/**
	 * Volatile because other threads clear it while run polls it.
	 */
	private volatile boolean running;
	
	ReaderThread(StringResource strRes, BackupPayloadDescriptor payloadDescriptor, InputStream in, Listener listener)
	{
		this.strRes = checkNotNull(strRes);
		this.payloadDescriptor = checkNotNull(payloadDescriptor);
		this.in = new FramedInputStream(checkNotNull(in));
		// The framing listener is attached before the thread exists, so no frame can be read
		// without it.
		this.in.addFramingListener(new PayloadFramingListener());
		this.listener = checkNotNull(listener);
		// The thread is only created here, and nothing is read until start is called.
		thread = threadFactory.newThread(this::run);
	}
	
	void start()
	{
		// Set before the thread starts so that the loop's first check sees true rather than
		// exiting at once.
		running = true;
		thread.start();
	}
	
	void terminateAndJoin()
	{
		// A thread that was never started or has already finished is left alone.
		if(thread.isAlive())
		{
			running = false;
			// Clearing the flag first means that a read woken by the interrupt does not lead into
			// another iteration.
			thread.interrupt();
			try
			{
				thread.join(JOIN_WAIT_TIMEOUT_MS);
			}
			catch(InterruptedException ex)
			{
				// The wait is abandoned and the method returns without retrying the join.
				log.debug("Interrupted waiting for reader thread to terminate");
			}
		}
	}
	
	private void run()
	{
		PayloadResponseMessageReader reader = new PayloadResponseMessageReader(in);
		PayloadResponseMessageVisitor visitor = new MessageVisitor();
		try
		{
			while(running)
			{
				try
				{
					// A null result is skipped and the loop simply reads again.
					PayloadResponseMessage msg = reader.read();
					if(msg != null)
						msg.accept(visitor);
				}
				catch(SocketTimeoutException ex)
				{
					// A read timeout does not end the loop, so reading resumes while running is
					// still true.
					log.debug("Retrying after socket read timeout");
				}
			}
		}
		catch(Throwable t)
		{
			// Any other failure is outside the while loop, so it ends reading for good.
			log.debug("Unexpected exception in reader thread", t); //$NON-NLS-1$
		} 
		finally
		{
			// Runs on every exit path; RelayThread's listener uses it to stop its send loop for
			// this connection.
			listener.connectionClosed();
			log.trace("Terminating"); //$NON-NLS-1$
		}
	}
	
	private class MessageVisitor implements PayloadResponseMessageVisitor
	{
		@Override
		public void visit(CancelMessage msg)
		{
			log.info(strRes.format("backup.cancelled.remotely.for.index", payloadDescriptor.getName())); //$NON-NLS-1$
			listener.cancel();
		}
		
		@Override
		public void visit(LimitExceededMessage msg) 
		{
			listener.limitExceeded(msg.getSize(), msg.getLimit());
		}

		@Override
		public void visit(ErrorMessage msg)
		{
			switch(msg.getErrorCode())
			{
				// The switch has only a default branch, so every error code is treated alike: the
				// message is wrapped with status 500 for the log, then the relay is asked to drop
				// the connection and retry.
				default:
					StoragePlatformException ex = new UnknownStoragePlatformException(HttpURLConnection.HTTP_INTERNAL_ERROR, null, msg.getMessage());
					log.warn(strRes.format("failed.to.send.backup.payload.for.index.due.to.an.error.on.the.storage.platform", payloadDescriptor.getName()), ex);
					listener.failAndRetry();
					return;
			}
		}

		@Override
		public void visit(ImportedMessage msg)
		{
			log.debug(strRes.format("backup.payload.upload.request.succeeded.for.index", payloadDescriptor.getName())); //$NON-NLS-1$
			listener.imported();
		}

		@Override
		public void visit(PositionMessage msg)
		{
			// release returns the previous tail, so the logged count is the difference; for
			// example, position 1000 after a tail of 600 logs 400 bytes released.
			long prevTail = listener.release(msg.getPosition());
			log.debug("Releasing {} bytes up to position {} for index {}", msg.getPosition() - prevTail, msg.getPosition(), payloadDescriptor.getName());
		}
		
		@Override
		public void visit(ProgressMessage msg) 
		{
			log.debug("Current processed position on SP {}, current processed file count {} for index {}", msg.getPosition(), msg.getProcessedFileCount(), payloadDescriptor.getName());
			listener.progress(msg.getPosition(), msg.getProcessedFileCount());
		}
		
		@Override
		public void visit(StopMessage msg)
		{
			log.debug("Platform stopped item {} for index {}", msg.getItemId(), payloadDescriptor.getName());
			listener.stopItem(msg.getItemId());
		}
	}
	
	private class PayloadFramingListener extends AbstractFramingListener
	{
		@Override
		public void ping(byte[] data)
		{
			if(log.isTraceEnabled())
				log.trace("Received ping frame: " + hexdump(data)); //$NON-NLS-1$
			// The ping data is handed back unchanged for the relay thread to send as the pong
			// payload.
			listener.sendPong(data);
		}
		
		@Override
		public void pong(byte[] data)
		{
			if(log.isTraceEnabled())
				log.trace("Received pong frame: " + hexdump(data)); //$NON-NLS-1$
		}
		
		@Override
		public void close(CloseReason reason, String message)
		{
			log.debug("Framing closed"); //$NON-NLS-1$
			// The listener is told before the flag is cleared, and the loop stops once the current
			// read returns.
			listener.framingClosed();
			running = false;
		}
		
	}
	
	/**
	 * Every callback is invoked on the reader thread, so implementations must pass state to other
	 * threads safely.
	 */
	interface Listener
	{
		void cancel();
		void limitExceeded(long size, long limit);
		void failAndRetry();
		void imported();
		long release(long position);
		void progress(long position, int processedFileCount);
		void stopItem(int itemId);
		void sendPong(byte[] data);
		void framingClosed();
		void connectionClosed();
	}
	
}
