package com.jalvelio.shared.backup;

/**
 * Open files modes for patching; DEFAULT defers to the Archive service.
 */
public enum PatchOpenFilesMode {
	/**
	 * Inherit the open files mode from the Archive service.
	 */
	DEFAULT,

	/**
	 * Do not archive open files.
	 */
	NEVER,

	/**
	 * Archive open files only if they were not opened using Write access.
	 */
	WRITE_ACCESS,

	/**
	 * Always archive open files.
	 */
	ALWAYS,
	;
}
