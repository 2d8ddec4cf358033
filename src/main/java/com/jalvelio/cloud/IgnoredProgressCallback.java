package com.jalvelio.cloud;

/**
 * A {@link ProgressCallback} that does nothing.
 *
 */
class IgnoredProgressCallback implements ProgressCallback {
	
	/**
	 * Ignores all progress reports; use it when no progress is needed.
	 */
	@Override
	public void total(long total) {
	}
	@Override
	public void progress(long progress) {
	}
}
