package com.jalvelio.backup;

import java.io.IOException;

/**
 * Transaction capture abstraction.
 */
public interface Capturer {

	/**
	 * @return check if the capture has been started
	 */
	boolean isCapturing();

	/**
	 * Enable capture. All transactions are captured and are 1) recoverable, or 2) are followed by a persistent artifact.
	 * When {@link #disableCapture()} is called, all these transactions are discarded,
	 * or the persistent artifact from the transactions discarded.
	 */
	void enableCapture();

	/**
	 * Disables the transactions capture, all transactions are run with no cache,
	 * they are immediately recoverable or they mark persistent artifacts.
	 */
	void disableCapture();

	/**
	 * Mark the current state of captured transactions, so that those changes can be discarded.
	 */
	void mark();

	/**
	 * Resets the capturer, so that all transactions following the reset are discarded.
	 */
	void reset();

	/**
	 * Releases the cache that is confirmed and does not need discarding.
	 */
	void release() throws IOException;

	/**
	 * Commits all recoverable transactions to the underlying storage.
	 * Transactions with persistent artifacts are completed and discarded.
	 */
	void commit();
}
