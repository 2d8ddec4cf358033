/*
 * Wraps a single-element tree path whose name is two characters ending in a colon, and builds
 * lists or streams of such wrappers from tree paths.
 */
package com.jalvelio.scan;

import com.jalvelio.common.treepath.TreePath;
import com.google.common.base.Preconditions;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Drive letter on a Windows file system.
 */
public class DriveLetter {
	final TreePath path;

	public DriveLetter(TreePath path) {
		// Other paths are rejected with an IllegalArgumentException, so listFrom fails on the
		// first invalid element and a stream from streamFrom fails when that element is reached.
		Preconditions.checkArgument(pathRepresentsDriveLetter(path), "Path %s expected to be a drive letter", path);
		this.path = path;
	}

	public static boolean pathRepresentsDriveLetter(TreePath path) {
		if (path.getElementCount() != 1) {
			return false;
		}
		return pathRepresentsDriveLetter(path.getName());
	}

	public static boolean pathRepresentsDriveLetter(String path) {
		// Example: "C:" passes, while "C:\" and "CD" fail; the first character itself is not
		// checked.
		return path.length() == 2 && path.endsWith(":");
	}

	public TreePath asTreePath() {
		return path;
	}

	@Override
	public String toString() {
		return path.getName();
	}

	public static Stream<DriveLetter> streamFrom(List<TreePath> paths) {
		return paths.stream().map(DriveLetter::new);
	}

	public static List<DriveLetter> listFrom(List<TreePath> paths) {
		return streamFrom(paths).collect(Collectors.toList());
	}
}
