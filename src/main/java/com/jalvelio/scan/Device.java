/*
 * Declares a device that can report a human-readable name.
 */
package com.jalvelio.scan;

public interface Device {
	String getName();
}
