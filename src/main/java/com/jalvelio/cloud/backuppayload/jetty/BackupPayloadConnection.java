/*
 * Streams one backup payload to the storage platform as the body of a PATCH request whose content
 * is fed asynchronously, and reconnects when the transfer drops. ensureOpen starts the first
 * request, or after a drop spends a retry, waits, asks the session where the server got to,
 * releases the shared view up to that point and resends the rest into fresh content. write appends
 * buffers to the current content and advances the byte position, and abort cancels the request in
 * flight. close ends the content and polls the response listener until success, cancellation or
 * idle timeout, reopening if the connection drops meanwhile. The open flag is shared with each
 * response listener, and ensureOpen must run before write because the content is null until then.
 */
package com.jalvelio.cloud.backuppayload.jetty;

import com.jalvelio.cloud.BackupPayloadCancelledException;
import com.jalvelio.cloud.BackupPayloadDescriptor;
import com.jalvelio.cloud.BackupPayloadRetriesExceededException;
import com.jalvelio.cloud.BackupPayloadStatus;
import com.jalvelio.cloud.BackupPayloadTimeoutException;
import com.jalvelio.cloud.BackupProgressCallback;
import com.jalvelio.cloud.BackupSession;
import com.jalvelio.cloud.ErrorManager;
import com.jalvelio.cloud.RetryManager;
import com.jalvelio.cloud.RetryTracker;
import com.jalvelio.cloud.StopItemCallback;
import com.jalvelio.cloud.StoragePlatformClient;
import com.jalvelio.cloud.StoragePlatformException;
import com.jalvelio.common.CancellationSource;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.TimeoutTimer;
import com.google.common.base.Preconditions;
import com.talrotro.telemetry.TelemetrySession;

import java.io.Closeable;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.ByteBuffer;
import java.text.MessageFormat;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import org.eclipse.jetty.client.AsyncRequestContent;
import org.eclipse.jetty.client.Request;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpHeaderValue;
import org.eclipse.jetty.util.Callback;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class BackupPayloadConnection implements Closeable {
	private static final Logger LOGGER = LoggerFactory.getLogger(BackupPayloadConnection.class); 
	
	/**
	 * Used both as the request body's content type and as the Accept header.
	 */
	private static final String APPLICATION_OCTET_STREAM = "application/octet-stream";
	
	private final BackupSession session;
	private final BackupPayloadDescriptor payloadDescriptor;
	private final StringResource strRes;
	private final BackupVirtualPayloadStreamView view;
	private final StoragePlatformClient client;
	/**
	 * Sent to the server in the PoolSize header.
	 */
	private final long connectionPoolSize;
	/**
	 * Sent to the server as the smallFileThreshold query parameter.
	 */
	private final long smallFileThreshold;
	private final TimeoutTimer idleTimer;
	private final Runnable activityNotification;
	private final StopItemCallback stopItemCallback;
	private final RetryManager retryManager;
	/**
	 * True while a request is in flight; it is passed to every response listener and cleared by
	 * abort, which makes the next ensureOpen reconnect.
	 */
	private final AtomicBoolean open = new AtomicBoolean();
	/**
	 * Set by close, by an exhausted retry budget and by interruption during recovery; once set,
	 * close only logs and returns.
	 */
	private final AtomicBoolean closed = new AtomicBoolean();
	private final CancellationToken cancellationToken;
	private final BackupProgressCallback progress;
	/**
	 * Each connection attempt gets a fresh content object from this supplier.
	 */
	private final Supplier<AsyncRequestContent> deferredContentProviderSupplier;
	private final ErrorManager errorManager;
	/**
	 * Both failure callbacks are built once and shared by all writes of this connection.
	 */
	private final Callback logWriteFailureCallback;
	private final Callback logResumeFailureCallback;
	
	private final TelemetrySession telemetrySession;
	
	/**
	 * Body of the current request; null until the first ensureOpen.
	 */
	private AsyncRequestContent deferredOutput;
	private BackupPayloadResponseListener responseListener;
	private Request request;
	/**
	 * Total bytes passed to write over the whole transfer; it is not reset when the connection is
	 * reopened.
	 */
	private long position;
	/**
	 * Number of requests sent; zero means the payload was never opened and selects the initial,
	 * non-resume request.
	 */
	private int connectionCount;	
	
	BackupPayloadConnection(
		StoragePlatformClient client,
		BackupSession session,
		BackupPayloadDescriptor payloadDescriptor,
		StringResource strRes,
		long connectionPoolSize,
		long smallFileThreshold, 
		TimeoutTimer idleTimer, 
		Runnable activityNotification,
		RetryManager retryManager,
		CancellationToken cancellationToken,
		BackupVirtualPayloadStreamView view,
		StopItemCallback stopItemCallback,
		BackupProgressCallback progress,
		ErrorManager errorManager,
		final TelemetrySession telemetrySession
	) {		
		// Delegates with a supplier that creates octet-stream content for each attempt.
		this(
			client, session, payloadDescriptor, strRes, connectionPoolSize, smallFileThreshold, idleTimer, activityNotification,
			retryManager, cancellationToken, view, stopItemCallback, progress,
			() -> new AsyncRequestContent(APPLICATION_OCTET_STREAM),
			errorManager,
			telemetrySession
		);
	}
	
	BackupPayloadConnection(
		StoragePlatformClient client,
		BackupSession session,
		BackupPayloadDescriptor payloadDescriptor,
		StringResource strRes,
		long connectionPoolSize,
		long smallFileThreshold, 
		TimeoutTimer idleTimer, 
		Runnable activityNotification,
		RetryManager retryManager,
		CancellationToken cancellationToken,
		BackupVirtualPayloadStreamView view,
		StopItemCallback stopItemCallback,
		BackupProgressCallback progress,
		Supplier<AsyncRequestContent> deferredContentProviderSupplier,
		ErrorManager errorManager,
		final TelemetrySession telemetrySession
	) {
		// Only strRes is null-checked here; the other arguments are stored as given.
		Preconditions.checkNotNull(strRes, "strRes");
		
		this.telemetrySession = telemetrySession;
		
		this.client = client;
		this.strRes = strRes;
		this.payloadDescriptor = payloadDescriptor;
		this.connectionPoolSize = connectionPoolSize;
		this.smallFileThreshold = smallFileThreshold;
		this.idleTimer = idleTimer;
		this.activityNotification = activityNotification;
		this.stopItemCallback = stopItemCallback;
		this.retryManager = retryManager;
		this.cancellationToken = cancellationToken;
		this.session = session;
		this.view = view;
		this.progress = progress;
		this.position = 0;
		this.connectionCount = 0;
		this.deferredContentProviderSupplier = deferredContentProviderSupplier;
		this.errorManager = errorManager;
		this.logWriteFailureCallback = createLogFailureCallback("failure.sending.backup.payload.for.index.0");
		this.logResumeFailureCallback = createLogFailureCallback("failure.resuming.backup.payload.for.index.0");

		this.request = null;
		this.deferredOutput = null;
		this.responseListener = null;
	}
	
	/**
	 * A failure that is the same throwable as the last one reported is skipped, so one error seen
	 * by many queued writes is logged once. Timeouts and user cancellations are never logged, and
	 * success is not acted on.
	 */
	private Callback createLogFailureCallback(final String failureKey) {
		return new org.eclipse.jetty.util.Callback() {
			private final AtomicReference<Throwable> reference = new AtomicReference<>();
			
			@Override
			public void failed(Throwable x) {
				Throwable previous = this.reference.getAndSet(x);
				
				if ( previous != x ) {
				
					boolean timedOut = x instanceof BackupPayloadTimeoutException;
					boolean userCancelled = x instanceof BackupPayloadCancelledException;
					
					if ( !userCancelled && !timedOut ) {
						// log unexpected
						LOGGER.error(MessageFormat.format(strRes.getString(failureKey), payloadDescriptor.getName()), x);
					}
				}
			}
		};
	}
	
	/**
	 * With entity location "e", session "s", threshold 1024, index 0 and count 3 the path is
	 * "e/<mountId>/files?session=s&smallFileThreshold=1024&payloadIndex=1&payloadCount=3"; the
	 * index is sent one-based, and a non-null status adds the item and payload resume positions.
	 */
	private Request createPayloadOutputRequest(
			final BackupPayloadStatus status 
	) {
		StringBuilder path = new StringBuilder();
		
		path.append(session.getEntityLocation()).append('/');
		path.append(payloadDescriptor.getMountId().toString()).append("/files");
		path.append("?session=").append(session.getSessionId());
		path.append("&smallFileThreshold=").append(smallFileThreshold);
		path.append("&payloadIndex=").append(payloadDescriptor.getIndex() + 1);
		path.append("&payloadCount=").append(payloadDescriptor.getCount());
		
		if ( null != status ) {
			path.append("&itemId=").append(status.getItemId());
			path.append("&itemPosition=").append(status.getItemPosition());
			path.append("&payloadPosition=").append(status.getPayloadPosition());
		}
	
		// The Expect: 100-continue header has the server accept the headers before body bytes are
		// sent.
		return 
			client.bareRequest("PATCH",  path.toString())
				.headers(h -> h
					.put(HttpHeader.ACCEPT, APPLICATION_OCTET_STREAM)
					.put(HttpHeader.EXPECT, HttpHeaderValue.CONTINUE.asString())
					.put("PoolSize", Long.toString(this.connectionPoolSize)
				)
			);
	}
	
	/**
	 * Returns at once while open; otherwise loops until a request is sent, leaving only by success
	 * or by an exception from the retry check, delay or status call.
	 */
	void ensureOpen() throws BackupPayloadRetriesExceededException, InterruptedIOException {
		if ( this.open.get() ) {
			return;
		}			
		
		// close open request
		if ( null != this.deferredOutput ) {
			// The old body is closed and dropped before a replacement is built.
			this.deferredOutput.close();
			this.deferredOutput = null;
			this.responseListener = null;
			this.request = null;
		}
		
		// this will run until we return the open state to caller, or disconnect, or shutdown
		while ( !this.open.get() ) {
			Request newRequest;
			
			AsyncRequestContent deferred = this.deferredContentProviderSupplier.get();
			
			// The first attempt spends no retry and starts at payload position zero.
			if ( this.connectionCount == 0 ) {
				// initial request
				LOGGER.info(this.strRes.format("sending.backup.payload.for.index", this.payloadDescriptor.getName()));
					
				// initial request has no range or re-try headers					
				newRequest = createPayloadOutputRequest(null);
			}
			else {
				// error recovery request
				checkRetryCount();
				// Runs after the retry budget check, so every recovery pass, including one whose
				// status call fails, uses up one retry.
				delayForConnectionRetry();
					
				BackupPayloadStatus status = getBackupPayloadStatus();
					
				// if status is null the request failed and we go back for another retry
				if ( null == status ) {
					// A failed status call loops back to another retry check and delay rather than
					// sending blind.
					continue;
				}
				else {					
					LOGGER.info(this.strRes.format("resume.sending.backup.payload.for.index", this.payloadDescriptor.getName()));
					newRequest = createPayloadOutputRequest(status);
						
					long resumePosition = status.getPayloadPosition();

					LOGGER.debug("Resuming backup payload for index {} with id {}, resuming at {}, current position at {}", 
							this.payloadDescriptor.getName(), this.payloadDescriptor.getMountId(), resumePosition, this.position
					);
					
					// advance the view past what was successfully delivered 					
					releaseViewToPosition(resumePosition);
					
					// loop over remaining data and re-deliver
					resendViewFromPosition(deferred, resumePosition);
				}
			}
		
			// The body must be attached before send so the resent bytes and later writes go into
			// this request.
			newRequest.body(deferred);	
			this.responseListener =	new BackupPayloadResponseListener(
				this.client,
				this.payloadDescriptor.getName(), 
				this.idleTimer, 
				this.open,
				this.view,
				this.retryManager.getTracker(),
				this.stopItemCallback,
				this.cancellationToken,
				this.strRes,
				this.progress,
				this.errorManager			
			);
			
			// Content, request, counter and flag are updated before send, so the loop ends after
			// this pass and later write calls reach the new content.
			this.deferredOutput = deferred;
			this.request = newRequest;			
			this.connectionCount += 1;
			this.open.set(true);	
			
			// push header to server
			this.request.send(this.responseListener);
			// Each new request restarts the idle timeout and reports activity.
			this.idleTimer.reset();
			this.activityNotification.run();	
		}
	}
	
	/**
	 * Marks the connection closed before throwing, so a later close does not try to finish the
	 * failed transfer.
	 */
	private void checkRetryCount() throws BackupPayloadRetriesExceededException {					
		// attempt to retry the connection.. if already exceeded limit boom
		if ( !this.retryManager.getTracker().acquire() ) {
			this.closed.set(true);
			throw new BackupPayloadRetriesExceededException(this.payloadDescriptor.getName(), this.strRes);
		}				
	}
	
	/**
	 * Waits the delay chosen by the retry manager, logging whether the server asked for it;
	 * interruption marks the connection closed and is rethrown.
	 */
	private void delayForConnectionRetry() throws InterruptedIOException {													
		try {
			RetryTracker tracker = this.retryManager.getTracker();				
			RetryManager.RetryDelay retryDelay = this.retryManager.getDelay();				
	
			LOGGER.info(this.strRes.format(
				retryDelay.isServerRequestedDelay() 
					? "resume.sending.payload.for.index.in.seconds.as.requested.by.server"
					: "resume.sending.payload.for.index.in.seconds"				
				,
				this.payloadDescriptor.getName(), 
				retryDelay.getDelay(TimeUnit.SECONDS), 
				tracker.getRetryCount(), 
				tracker.getRetryTotal())
			);
				
			retryDelay.delay();
		}
		catch ( InterruptedIOException e ) {
			this.closed.set(true);		
			throw e;
		}
	}
	
	/**
	 * Returns null on ordinary I/O or platform errors so ensureOpen tries again; interruption
	 * instead closes and propagates.
	 */
	private BackupPayloadStatus getBackupPayloadStatus()  throws InterruptedIOException {
		try {
			LOGGER.info(this.strRes.format("requesting.backup.payload.resume.position.for.index", this.payloadDescriptor.getName()));
				 			
			return session.getStatus(this.payloadDescriptor.getMountId(), this.telemetrySession);
		}
		catch ( InterruptedIOException e ) { 
			this.closed.set(true);	
			throw e;
		}
		catch ( IOException | StoragePlatformException ex ) {
			LOGGER.warn(this.strRes.format("failed.to.get.backup.payload.resume.position.for.index", this.payloadDescriptor.getName()), ex);
			return null;
		}
	}
	
	/**
	 * Every buffer the view lists from resumePosition is written, in order, into the new content
	 * with the resume failure callback.
	 */
	private void resendViewFromPosition(AsyncRequestContent deferred, long resumePosition) {
		// loop over remaining data and re-deliver
		for ( ByteBuffer buffer : this.view.list(resumePosition) ) {							
			deferred.write(buffer, this.logResumeFailureCallback);
		}
	}
	
	private void releaseViewToPosition(long resumePosition) {
		// A resume position of zero means nothing was delivered, so nothing is released.
		if ( resumePosition > 0 ) {
			int buffersReleased = this.view.release(resumePosition);	
			if ( buffersReleased > 0 ) {
				LOGGER.debug("View released {} buffers after reconnect", buffersReleased);
			}
		}
	}
	
	public long position() {
		return this.position;
	}
	
	/**
	 * Must follow ensureOpen, which sets deferredOutput; empty buffers are rejected, and position
	 * grows by the buffer's remaining bytes before it is queued.
	 */
	public void write(ByteBuffer buffer) {
		Preconditions.checkArgument(buffer.remaining() > 0, "buffer must not be empty");
		
		if ( LOGGER.isTraceEnabled() ) {
			LOGGER.trace("Writing {} bytes to payload connection at position {} for index {}", buffer.remaining(), this.position, this.payloadDescriptor.getName());
		}
		
		this.position += buffer.remaining();
		this.deferredOutput.write(buffer, this.logWriteFailureCallback);
		this.idleTimer.reset();
	}
	
	public void abort(Throwable cause) {
		// Only the first abort while open takes effect; calls while closed or already aborted
		// return silently.
		if (!this.open.compareAndSet(true, false)) {
			return;
		}
		
		boolean timedOut = cause instanceof BackupPayloadTimeoutException;
		
		if ( timedOut ) {
			LOGGER.warn(this.strRes.format("aborting.backup.payload.transfer.for.index.due.to.timeout", this.payloadDescriptor.getName()));
		}
		else {
			LOGGER.warn(this.strRes.format("aborting.backup.payload.transfer.for.index", this.payloadDescriptor.getName()));
		}
		
		this.request.abort(cause);
	}
	
	/**
	 * Runs once; a connection that never sent a request returns without contacting the server.
	 */
	@Override
	public void close() throws IOException {
		if ( this.closed.getAndSet(true) ) {
			LOGGER.debug(strRes.format("backup.payload.connection.already.closed.for.index", this.payloadDescriptor.getName()));
			return;
		}
		
		if ( this.connectionCount == 0 ) {
			LOGGER.debug(strRes.format("backup.payload.connection.never.opened.for.index", this.payloadDescriptor.getName()));	
			return;
		}
		
		LOGGER.debug("Closing backup payload connection for index {}", this.payloadDescriptor.getName());
		Preconditions.checkNotNull(this.deferredOutput, "deferredOutput may not be null");
		
		// finish sending data..
		this.deferredOutput.close();
		
		// wait for confirmation that all the data was imported
		try {
			// The reset gives the server a full idle period to confirm the import.
			this.idleTimer.reset();
			LOGGER.debug(strRes.format("confirm.export.of.backup.payload.for.index", this.payloadDescriptor.getName()));
			
			// Each pass waits up to 100 ms on the listener; a user cancellation aborts and throws,
			// while a system cancellation keeps waiting for the server's answer.
			while ( !this.idleTimer.expired() ) {
				// wait for complete or a chance to check for cancellation
	
				if ( this.cancellationToken.isCancelled() ) {
					if ( !CancellationSource.SYSTEM.equals(this.cancellationToken.getSource()) ) {
						InterruptedIOException cause = new BackupPayloadCancelledException(this.cancellationToken, this.strRes);
						LOGGER.debug("Aborting backup payload connection for index {}", this.payloadDescriptor.getName());
						this.request.abort(cause);
						throw cause;
					}
					// wait for servers response to system cancellation
				}

				// if the connection drops, start a new request pass to determine the state of play
				if ( !this.open.get() ) {
					LOGGER.debug("Reopen backup payload connection for index {}", this.payloadDescriptor.getName());
					// A reopen resends data from the server's resume position, and the new content
					// is closed at once because no more writes will follow.
					ensureOpen();
					this.deferredOutput.close();
				}
				
				if ( this.responseListener.awaitSuccess(100, TimeUnit.MILLISECONDS) ) {
					LOGGER.debug(strRes.format("export.confirmed.for.backup.payload.for.index", this.payloadDescriptor.getName()));
					return;
				}
			}
			
			// Reached only when the idle timer expires without confirmation.
			InterruptedIOException cause = new InterruptedIOException("Backup payload imported timed out for index " + this.payloadDescriptor.getName());
			LOGGER.debug("Aborting backup payload connection for index {}", this.payloadDescriptor.getName());
			this.request.abort(cause);
			throw cause;
		} 
		catch (InterruptedException ex ) {
			// log error debug
			LOGGER.debug("Interrupted backup payload connection for index {}", this.payloadDescriptor.getName());			
			this.request.abort(ex);
			// interrupted exception
			InterruptedIOException exception = new InterruptedIOException(
				this.strRes.format("backup.payload.import.interrupted.for.index.0", this.payloadDescriptor.getName())
			);
			exception.initCause(ex);
			throw exception;
		}
	}
}
