package com.jalvelio.shared.backup;

/**
 * Backup on start-up modes; only ONCE changes by itself after a backup completes.
 */
public enum BackupOnStartupMode {
	/**
	 * Inherit the existing backup on start-up mode from jalvelio cloud.
	 */
	DEFAULT,

	/**
	 * Backup on start-up is never done.
	 */
	NEVER,

	/**
	 * Backup on start-up is done once and then it reverts to {@link #NEVER}.
	 * The state {@link #ONCE} does not represent a permanent state.
	 * Completing a backup with a task configured with state {@link #ONCE} will return the backup on start-up mode to {@link #NEVER}.
	 * States other than {@link #ONCE} represent permanent states.
	 * These modes will be kept as they are after a backup completes.
	 */
	ONCE,
	;
}
