package com.jalvelio.shared.file;

import com.google.common.collect.Lists;

import java.util.List;

public class FileExclusion {

	/**
	 * Patterns that would match every file, so they are not allowed as exclusions.
	 */
	private final static List<String> invalidFileExclusions = Lists.newArrayList("*", "*.*");

	/**
	 * @return Returns a copy of all invalid file exclusions.
	 */
	public static List<String> getInvalidFileExclusions() {
		// Each call returns a new list, so callers cannot change the shared one.
		return Lists.newArrayList(invalidFileExclusions);
	}

}
