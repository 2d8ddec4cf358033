/*
 * Polled callback that tells stream code whether its work should stop.
 */
package com.jalvelio.common.stream;

public interface InterruptCheck {
	boolean isInterrupted();
}
