/*
 * Reads a disk responsiveness timeout from a settings store; DISABLED ignores the store and
 * returns Long.MAX_VALUE milliseconds.
 */
package com.jalvelio.disk;

import com.jalvelio.settings.SettingStore;

import java.time.Duration;

public interface DiskResponsivenessTimeoutSetting {

	public static final DiskResponsivenessTimeoutSetting DISABLED = store -> Duration.ofMillis(Long.MAX_VALUE);

	public Duration getValue(SettingStore store);
}
