/*
 * Immutable pair of an extra map and the number of failures recorded while gathering it.
 */
package com.jalvelio.scan;

import com.jalvelio.common.extra.ExtraMap;

public class MetaResult {
	/**
	 * Shared result with an empty map and zero failures.
	 */
	public static final MetaResult EMPTY = new MetaResult(ExtraMap.empty(), 0);

	private final ExtraMap extraMap;
	private final int failureCount;

	public MetaResult(ExtraMap extraMap, int failureCount) {
		this.extraMap = extraMap;
		this.failureCount = failureCount;
	}

	public ExtraMap getExtraMap() {
		return extraMap;
	}

	public int getFailureCount() {
		return failureCount;
	}

	/**
	 * Only a positive count signals a failure; zero or a negative count do not.
	 */
	public boolean isFailureDetected() {
		return failureCount > 0;
	}
}
