/*
 * A singleton Capturer that does nothing: every method returns at once and isCapturing always
 * reports false, so it can be passed where no capture is wanted.
 */
package com.jalvelio.backup.snapshot;

import com.jalvelio.backup.Capturer;

import java.io.IOException;

public enum DummyCapture implements Capturer {
	INSTANCE;

	@Override
	public void enableCapture() {
	}

	@Override
	public void disableCapture() {
	}

	@Override
	public void mark() {
	}

	@Override
	public boolean isCapturing() {
		return false;
	}

	@Override
	public void reset() {
	}

	@Override
	public void release() throws IOException {
	}

	@Override
	public void commit() {
	}
}
