/*
 * Supplies the current wall-clock time in milliseconds since the epoch.
 */
package com.jalvelio.common.time;

public class TimeService {

	public long getCurrentTimeInMillis() {
		return System.currentTimeMillis();
	}
}
