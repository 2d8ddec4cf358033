/*
 * Wraps a backup read context and hides the streams the selector marks as stub streams, skipping
 * each one so callers see only the remaining streams.
 */
package com.jalvelio.disk.win32;

import java.io.IOException;

class InstantDataStubBackupReadContext implements BackupReadContext {

	private final BackupReadContext context;
	private final Win32ItemStubInput.StreamSelector selector;
	
	InstantDataStubBackupReadContext(BackupReadContext context, Win32ItemStubInput.StreamSelector selector) {
		this.context = context;
		this.selector = selector;
	}

	@Override
	public BackupOperatorStream nextStream() throws IOException {
		BackupOperatorStream nextStream;
		// Loops until a non-stub stream or the end (null) is reached.
		do {
			nextStream = context.nextStream();
			if (nextStream == null || !selector.isStubStream(nextStream)) {
				return nextStream;
			}
			nextStream.skip();
		} while (true);
	}

	@Override
	public void close() throws IOException {
		context.close();
	}

}
