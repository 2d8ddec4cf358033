/*
 * Reports expiry once strictly more than the interval has passed since the last reset; the clock
 * starts at construction.
 */
package com.jalvelio.cloud.backuppayload.oio;

import static java.lang.System.currentTimeMillis;

import java.util.concurrent.TimeUnit;

class Watchdog
{
	private final long intervalMs;
	private long lastResetMs;
	
	Watchdog(long interval, TimeUnit unit)
	{
		intervalMs = unit.toMillis(interval);
		lastResetMs = currentTimeMillis();
	}
	
	boolean expired()
	{
		return currentTimeMillis() - lastResetMs > intervalMs;
	}
	
	void reset()
	{
		lastResetMs = currentTimeMillis();
	}
		
}
