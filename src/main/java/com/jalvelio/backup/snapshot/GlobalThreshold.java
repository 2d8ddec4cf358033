/*
 * A size cutoff in bytes that decides which content qualifies for a global container: test passes
 * for sizes at or above it.
 */
package com.jalvelio.backup.snapshot;

import com.jalvelio.common.Thumbprint;

public class GlobalThreshold {
	/**
	 * With Long.MAX_VALUE, only a size of exactly Long.MAX_VALUE would pass test.
	 */
	public static final GlobalThreshold DISABLED = new GlobalThreshold(Long.MAX_VALUE);
	private final long threshold;

	private GlobalThreshold(long threshold) {
		this.threshold = threshold;
	}

	public static GlobalThreshold fromBytes(long threshold) {
		if (threshold == Long.MAX_VALUE) {
			return DISABLED;
		}
		return new GlobalThreshold(threshold);
	}

	public long toBytes() {
		return threshold;
	}

	public boolean test(Thumbprint thumbprint) {
		return test(thumbprint.getSize());
	}

	/**
	 * The bound is inclusive: with a threshold of 1048576, a 1048576-byte size passes and 1048575
	 * does not.
	 */
	public boolean test(long sizeInBytes) {
		return sizeInBytes >= threshold;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		GlobalThreshold that = (GlobalThreshold) o;

		return threshold == that.threshold;

	}

	@Override
	public int hashCode() {
		return (int) (threshold ^ (threshold >>> 32));
	}
}
