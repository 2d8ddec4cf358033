package com.jalvelio.shared.backup;

/**
 * Modes for archiving files that are open while the archive runs; DEFAULT is valid only on Linux.
 */
public enum ArchivingOpenFilesMode {
	/**
	 * Inherit the open files mode from the (Linux) Archive service. Note that this setting is invalid for other operating systems.
	 */
	DEFAULT,

	/**
	 * Do not archive open files.
	 */
	DISABLED,

	/**
	 * Archive open files only if they were opened using Write access.
	 */
	WRITE_ACCESS,

	/**
	 * Always archive open files, regardless of what kind of access they are opened with.
	 */
	ANY_ACCESS,
	;
}
