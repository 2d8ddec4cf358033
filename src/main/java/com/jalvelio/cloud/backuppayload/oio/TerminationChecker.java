/*
 * Converts cancellation and abortion signals into exceptions for the relay loop, which polls
 * checkTermination on each pass. As the LimitExceededNotification, it turns a reported account
 * limit overrun into an abort carrying a formatted message, and a later checkTermination call then
 * raises that abort. Only the first call that sees termination throws, guarded by the logged flag
 * under a lock, and later calls return normally.
 */
package com.jalvelio.cloud.backuppayload.oio;

import static com.google.common.base.Preconditions.checkNotNull;

import com.jalvelio.cloud.BackupPayloadAbortedException;
import com.jalvelio.cloud.BackupPayloadCancelledException;
import com.jalvelio.cloud.BackupPayloadDescriptor;
import com.jalvelio.common.AbortionToken;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.format.ByteSizeFormatter;
import com.jalvelio.common.issue.Issue;
import com.google.common.math.IntMath;

import java.math.RoundingMode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class TerminationChecker implements LimitExceededNotification
{
	private static final Logger log = LoggerFactory.getLogger(TerminationChecker.class);

	private final StringResource strRes;
	private final BackupPayloadDescriptor payloadDescriptor;
	private final CancellationToken cancellationToken;
	private final AbortionToken abortionToken;
	private final Object lock = new Object();
	private boolean logged;
	
	TerminationChecker(StringResource strRes, BackupPayloadDescriptor payloadDescriptor, CancellationToken cancellationToken, AbortionToken abortionToken)
	{
		this.strRes  = checkNotNull(strRes);
		this.payloadDescriptor = checkNotNull(payloadDescriptor);
		this.cancellationToken = checkNotNull(cancellationToken);
		this.abortionToken = checkNotNull(abortionToken);
	}
	
	void checkTermination() throws BackupPayloadCancelledException, BackupPayloadAbortedException
	{
		// This check runs without the lock, so the common case of no termination never
		// synchronizes.
		boolean terminated = cancellationToken.isCancelled() || abortionToken.isAborted();
		if(terminated)
			synchronized(lock)
			{
				// After the first throw, every later call returns quietly even though the tokens
				// remain set.
				if(!logged)
				{
					logged = true;
					// Abortion is checked first, so it wins when both tokens are set.
					if(abortionToken.isAborted())
					{
						log.debug("Aborting backup payload connection for index {}", payloadDescriptor.getName());
						throw new BackupPayloadAbortedException(strRes, abortionToken.getReason());
					}
					if(cancellationToken.isCancelled())
					{
						log.debug("Aborting backup payload connection for index {}", payloadDescriptor.getName());
						throw new BackupPayloadCancelledException(cancellationToken, strRes);
					}
				}
			}
	}
	
	@Override
	public void limitExceeded(long size, long limit) 
	{
		// Values are formatted in gigabytes with two decimal places.
		ByteSizeFormatter byteSizeFormatter = new ByteSizeFormatter(true, 2);
		String limitStr = byteSizeFormatter.format(limit, ByteSizeFormatter.ByteSizeFormat.GIGA);
		String exceededStr = byteSizeFormatter.format(size - limit, ByteSizeFormatter.ByteSizeFormat.GIGA);
		// The threshold is 1073741824 / 100 rounded up, which is 10737419 bytes, so an overshoot
		// of 5 MiB (5242880 bytes) produces the message that names only the limit.
		Issue issue;
		// Overshoots below 0.01 GB would format as zero, so the amount is left out
		if(size - limit < IntMath.divide(1024*1024*1024, 100, RoundingMode.CEILING))
			issue = Issue.fatal("backup.limit.exceeded.0", new String[] {limitStr});
		else
			issue = Issue.fatal("backup.limit.exceeded.0.by.1", new String[] {limitStr, exceededStr});
		// The abort reaches the relay through the next checkTermination call.
		abortionToken.abort(new AccountLimitExceededException(issue.format(strRes)));
	}

	/**
	 * This exception only carries the formatted message into the abortion token.
	 */
	private static class AccountLimitExceededException extends Exception
	{
		AccountLimitExceededException(String message)
		{
			super(message);
		}
	}

	
}
