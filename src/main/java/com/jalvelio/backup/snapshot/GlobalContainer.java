/*
 * Hands out mount-point entry writers that may route content into a shared global container and
 * must be closed when the payload is done. DISABLED skips global containers entirely and keeps
 * nothing open.
 */
package com.jalvelio.backup.snapshot;

import com.jalvelio.backup.payload.MissingEntryTracker;
import com.jalvelio.backup.payload.MountPointPayloadEntryWriter;
import com.jalvelio.common.FailureToken;

import java.io.Closeable;
import java.io.IOException;

interface GlobalContainer extends Closeable {
	MountPointPayloadEntryWriter createMountPointEntryWriter(MissingEntryTracker missingEntryTracker,
															 FailureToken failureToken,
															 PayloadWriterFactory payloadWriterFactory);

	/**
	 * Builds the ordinary entry writer for the payload; DISABLED returns its result unchanged.
	 */
	interface PayloadWriterFactory {
		MountPointPayloadEntryWriter create();
	}

	/**
	 * Holds no buffers, keys or files, so its close has nothing to release.
	 */
	GlobalContainer DISABLED = new GlobalContainer() {

		@Override
		public MountPointPayloadEntryWriter createMountPointEntryWriter(MissingEntryTracker missingEntryTracker,
																		FailureToken failureToken,
																		PayloadWriterFactory payloadWriterFactory) {
			return payloadWriterFactory.create();
		}

		@Override
		public void close() throws IOException {
		}
	};
}
