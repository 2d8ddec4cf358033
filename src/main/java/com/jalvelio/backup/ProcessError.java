/*
 * Records a processing failure for a tree path with its total size and an optional exception. It
 * is built either from a payload result error, copying all three values, or from rest-state
 * processing with size zero and no exception. A null exception is exposed as an empty Optional.
 */
package com.jalvelio.backup;

import com.jalvelio.common.treepath.TreePath;

import java.util.Optional;

public class ProcessError {

	TreePath path;
	long totalSize;
	Exception exception;

	private ProcessError(TreePath path, long totalSize, Exception e) {
		this.path = path;
		this.totalSize = totalSize;
		this.exception = e;
	}

	public static ProcessError fromPayloadResultError(PayloadResult.Error error) {
		return new ProcessError(error.getPath(), error.getTotalSize(),
				error.getException());
	}

	public static ProcessError fromRestStateProcessing(TreePath path) {
		return new ProcessError(path, 0, null);
	}

	public TreePath getPath() {
		return path;
	}

	public long getTotalSize() {
		return totalSize;
	}

	public Optional<Exception> getException() {
		return Optional.ofNullable(exception);
	}
}
