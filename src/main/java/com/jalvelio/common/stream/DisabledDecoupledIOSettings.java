/*
 * Settings singleton that keeps decoupled I/O off and unbuffered, with an unreachable size
 * threshold.
 */
package com.jalvelio.common.stream;

public enum DisabledDecoupledIOSettings implements DecoupledIOSettings{
	INSTANCE;
	
	public boolean useBuffer() {
		return false;
	}
	
	public boolean isEnabled() {
		return false;
	}
	
	public long getSizeThreshold() {
		return Long.MAX_VALUE;
	}
}
