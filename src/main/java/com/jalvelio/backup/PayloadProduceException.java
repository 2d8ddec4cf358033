/*
 * Runtime wrapper for payload production failures. Each constructor rejects an
 * InterruptedIOException cause by throwing IllegalStateException after the superclass call.
 */
package com.jalvelio.backup;

import com.google.common.base.Preconditions;

import java.io.InterruptedIOException;

@SuppressWarnings("serial")
public class PayloadProduceException extends RuntimeException {
	public PayloadProduceException(final String msg, final Throwable cause) {
		super(msg, cause);
		Preconditions.checkState(
			!(cause instanceof InterruptedIOException),
			"interrupted io exception not allowed");
	}
	
	public PayloadProduceException(Throwable cause) {
		super(cause);
		Preconditions.checkState(
			!(cause instanceof InterruptedIOException),
			"interrupted io exception not allowed");
	}
}
