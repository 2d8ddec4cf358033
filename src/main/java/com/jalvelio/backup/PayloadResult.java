/*
 * Immutable outcomes of sending one file's content, or its metadata, to the backup mount point.
 * The static factories pick the concrete class from the PatchMode for content results, or build a
 * metadata result directly, and the content factories always start with a metadata error count of
 * zero. metaErrorCount(int) then returns a copy carrying the new count instead of changing the
 * instance. Consumers learn the concrete kind only through accept, which calls back the Visitor
 * overload for that class. Content errors share the abstract Error base, while metadata errors
 * stand apart without a size.
 */
package com.jalvelio.backup;

import com.jalvelio.backup.patching.PatchMode;
import com.jalvelio.common.Thumbprint;
import com.jalvelio.common.treepath.TreePath;

/**
 * The result of the process by which file content is transmitted 
 * to the backup mount point that we are using.
 * 
 * This is a result of processing the candidate file and the index entry,
 * not the offsite status of the content.
 */
public interface PayloadResult {
	/**
	 * Visitor design pattern.
	 * Use accept(Visitor) to determine what type this result is.
	 */
	public interface Visitor {
		/**
		 * One overload per concrete class. Adding a result type means adding an overload here and
		 * an accept override in the new class, since visit(this) binds to an overload by the
		 * static type at compile time.
		 */
		void visit(Added added);
		void visit(ReAdded readded);
		void visit(Patched patched);
		void visit(MetadataPatched metadataPatched);
		void visit(AddedError error);
		void visit(ReAddedError error);
		void visit(PatchedError error);
		void visit(MetadataPatchedError error);
	}


	/**
	 * ADDED_NEW and RE_ADDED keep the thumbprint and ignore previousTotalSize, while PATCH keeps
	 * previousTotalSize and drops the thumbprint. Any other PatchMode constant throws
	 * IllegalStateException, and a null mode throws NullPointerException from the switch. For
	 * example, success(p, PATCH, 10, 12, 3, t) gives a Patched with previous size 10, total 12,
	 * patch size 3 and error count 0.
	 */
	public static PayloadResult success(
		final TreePath path,
		final PatchMode mode,
		final long previousTotalSize,
		final long totalSize,
		final long patchSize,
		final Thumbprint thumbprint) {
		switch (mode) {
		case ADDED_NEW : return new Added(path, totalSize, patchSize,0, thumbprint);
		case RE_ADDED : return new ReAdded(path, totalSize, patchSize, 0, thumbprint);
		case PATCH : return new Patched(path, previousTotalSize, totalSize, patchSize,0);
		default : throw new IllegalStateException("unknown patch mode: " + mode);
		}
	}

	/**
	 * Same mode mapping as success, but only the path, total size and exception are kept. Any
	 * other mode throws IllegalStateException.
	 */
	public static PayloadResult error(
		final TreePath path,
		final PatchMode mode,
		final long totalSize,
		final Exception exception) {
		switch (mode) {
		case ADDED_NEW : return new AddedError(path, totalSize, 0, exception);
		case RE_ADDED : return new ReAddedError(path, totalSize, 0, exception);
		case PATCH : return new PatchedError(path, totalSize, 0, exception);
		default : throw new IllegalStateException("unknown patch mode: " + mode);
		}
	}

	/**
	 * Not routed by PatchMode; the caller supplies the starting metadata error count itself.
	 */
	public static PayloadResult metadataPatched(
		final TreePath path,
		final int metaErrorCount,
		final long totalSize,
		final long processedSize) {
		return new MetadataPatched(path, metaErrorCount, totalSize, processedSize);
	}

	public static PayloadResult metadataError(
		final TreePath path,
		final int metaErrorCount,
		final Exception exception) {
		return new MetadataPatchedError(path, metaErrorCount, exception);
	}


	/**
	 * Returns a new result of the same concrete class with every other field carried over, leaving
	 * the receiver unchanged.
	 */
	PayloadResult metaErrorCount(int metaErrorCount);

	
	TreePath getPath();
	
	int getMetaErrorCount();
	
	/**
	 * Dispatches to the Visitor overload for the runtime class, so each concrete class overrides
	 * this for visit(this) to bind to its own overload.
	 */
	void accept(Visitor visitor);


	/**
	 *  File content was newly added.
	 */
	static class Added implements PayloadResult {
		private final TreePath path;
		private final long totalSize;
		private final long patchSize;
		private final int metaErrorCount;
		private final Thumbprint thumbprint;

		public Added(
			TreePath path,
			long totalSize,
			long patchSize,
			final int metaErrorCount,
			Thumbprint thumbprint) {
			this.path = path;
			this.totalSize = totalSize;
			this.patchSize = patchSize;
			this.metaErrorCount = metaErrorCount;
			this.thumbprint = thumbprint;
		}

		/*
		 * (non-Javadoc)
		 * @see com.jalvelio.backup.PayloadResult#getPath()
		 */
		@Override
		public TreePath getPath() {
			return path;
		}

		/**
		 * @return the totalSize
		 */
		public long getTotalSize() {
			return totalSize;
		}

		/**
		 * @return the patchSize
		 */
		public long getPatchSize() {
			return patchSize;
		}

		@Override
		public int getMetaErrorCount() {
			return metaErrorCount;
		}
		
		/**
		 * @return the thumbprint
		 */
		public Thumbprint getThumbprint() {
			return thumbprint;
		}

		@Override
		public void accept(Visitor visitor) {
			visitor.visit(this);
		}
		
		@Override
		public PayloadResult metaErrorCount(final int metaErrorCount) {
			// Copies every field except the count, so the thumbprint survives the update.
			return new Added(path, totalSize, patchSize, metaErrorCount, thumbprint);
		}
	}
	
	/**
	 *  File content was added again.
	 */
	static class ReAdded implements PayloadResult {
		private final TreePath path;
		private final long totalSize;
		private final long patchSize;
		private final int metaErrorCount;
		private final Thumbprint thumbprint;

		public ReAdded(TreePath path, long totalSize, long patchSize, final int metaErrorCount, Thumbprint thumbprint) {
			this.path = path;
			this.totalSize = totalSize;
			this.patchSize = patchSize;
			this.metaErrorCount = metaErrorCount;
			this.thumbprint = thumbprint;
		}

		/*
		 * (non-Javadoc)
		 * @see com.jalvelio.backup.PayloadResult#getPath()
		 */
		@Override
		public TreePath getPath() {
			return path;
		}

		/**
		 * @return the totalSize
		 */
		public long getTotalSize() {
			return totalSize;
		}

		/**
		 * @return the patchSize
		 */
		public long getPatchSize() {
			return patchSize;
		}

		@Override
		public int getMetaErrorCount() {
			return metaErrorCount;
		}

		/**
		 * @return the thumbprint
		 */
		public Thumbprint getThumbprint() {
			return thumbprint;
		}

		@Override
		public void accept(Visitor visitor) {
			visitor.visit(this);
		}
		
		@Override
		public PayloadResult metaErrorCount(final int metaErrorCount) {
			return new ReAdded(path, totalSize, patchSize, metaErrorCount, thumbprint);
		}
	}	


	/**
	 *  We patched an existing item.
	 */
	static class Patched implements PayloadResult {
		private final TreePath path;
		private final long previousTotalSize;
		private final long totalSize;
		private final long patchSize;
		private final int metaErrorCount;

		public Patched(TreePath path, long previousTotalSize, long totalSize, long patchSize, int metaErrorCount) {
			this.path = path;
			this.previousTotalSize = previousTotalSize;
			this.totalSize = totalSize;
			this.patchSize = patchSize;
			this.metaErrorCount = metaErrorCount;
		}

		/*
		 * (non-Javadoc)
		 * @see com.jalvelio.backup.PayloadResult#getPath()
		 */
		@Override
		public TreePath getPath() {
			return path;
		}

		/**
		 * @return the previousTotalSize
		 */
		public long getPreviousTotalSize() {
			return previousTotalSize;
		}

		/**
		 * @return the totalSize
		 */
		public long getTotalSize() {
			return totalSize;
		}
		
		/**
		 * @return the patchSize
		 */
		public long getPatchSize() {
			return patchSize;
		}

		@Override
		public int getMetaErrorCount() {
			return metaErrorCount;
		}
		
		@Override
		public PayloadResult metaErrorCount(final int metaErrorCount) {
			// previousTotalSize is carried over too, keeping the before and after sizes paired.
			return new Patched(path, previousTotalSize, totalSize, patchSize, metaErrorCount);
		}
		
		@Override
		public void accept(Visitor visitor) {
			visitor.visit(this);
		}
	}

	
	/**
	 * Result for a metadata-only update. Unlike the content results, it records processedSize
	 * alongside totalSize.
	 */
	static class MetadataPatched implements PayloadResult {
		private final TreePath path;
		private final int metaErrorCount;
		private final long totalSize;
		private final long processedSize;

		MetadataPatched(TreePath path, int metaErrorCount, long totalSize, long processedSize) {
			this.path = path;
			this.metaErrorCount = metaErrorCount;
			this.totalSize = totalSize;
			this.processedSize = processedSize;
		}

		/*
		 * (non-Javadoc)
		 * @see com.jalvelio.backup.PayloadResult#getPath()
		 */
		@Override
		public TreePath getPath() {
			return path;
		}

		@Override
		public int getMetaErrorCount() {
			return metaErrorCount;
		}

		public long getTotalSize() {
			return totalSize;
		}

		public long getProcessedSize() {
			return processedSize;
		}
		
		@Override
		public PayloadResult metaErrorCount(final int metaErrorCount) {
			return new MetadataPatched(path, metaErrorCount, totalSize, processedSize);
		}

		@Override
		public void accept(Visitor visitor) {
			visitor.visit(this);
		}
	}

	
	/**
	 * Holds the fields shared by the three content error kinds but leaves accept and
	 * metaErrorCount abstract, because an accept here would find no Visitor overload taking Error.
	 */
	static abstract class Error implements PayloadResult {
		private final TreePath path;
		private final long totalSize;
		private final int metaErrorCount;
		private final Exception exception;
		
		public Error(TreePath path, long totalSize, int metaErrorCount, Exception exception) {
			this.path = path;
			this.totalSize = totalSize;
			this.metaErrorCount = metaErrorCount;
			this.exception = exception;
		}

		/*
		 * (non-Javadoc)
		 * @see com.jalvelio.backup.PayloadResult#getPath()
		 */
		@Override
		public TreePath getPath() {
			return path;
		}

		public long getTotalSize() {
			return totalSize;
		}

		@Override
		public int getMetaErrorCount() {
			return metaErrorCount;
		}
		public Exception getException() {
			return exception;
		}		
	}
	

	static class AddedError extends Error {
		AddedError(TreePath path, long totalSize, int metaErrorCount, Exception exception) {
			super(path, totalSize, metaErrorCount, exception);
		}

		@Override
		public PayloadResult metaErrorCount(final int metaErrorCount) {
			// Rebuilt through the getters because the base class fields are private.
			return new AddedError(getPath(), getTotalSize(), metaErrorCount, getException());
		}

		@Override
		public void accept(Visitor visitor) {
			visitor.visit(this);
		}
	}

	
	static class ReAddedError extends Error {
		ReAddedError(TreePath path, long totalSize, int metaErrorCount, Exception exception) {
			super(path, totalSize, metaErrorCount, exception);
		}
		
		@Override
		public PayloadResult metaErrorCount(final int metaErrorCount) {
			return new ReAddedError(getPath(), getTotalSize(), metaErrorCount, getException());
		}

		@Override
		public void accept(Visitor visitor) {
			visitor.visit(this);
		}
	}

	
	static class PatchedError extends Error {
		PatchedError(TreePath path, long totalSize, int metaErrorCount, Exception exception) {
			super(path, totalSize, metaErrorCount, exception);
		}

		@Override
		public PayloadResult metaErrorCount(final int metaErrorCount) {
			return new PatchedError(getPath(), getTotalSize(), metaErrorCount, getException());
		}

		@Override
		public void accept(Visitor visitor) {
			visitor.visit(this);
		}
	}


	/**
	 * Metadata failure result. It has no total size, so it does not extend Error and keeps its own
	 * exception field.
	 */
	static class MetadataPatchedError implements PayloadResult {
		private final TreePath path;
		private final int metaErrorCount;
		private final Exception exception;

		MetadataPatchedError(TreePath path, int metaErrorCount, Exception exception) {
			this.path = path;
			this.metaErrorCount = metaErrorCount;
			this.exception = exception;
		}

		/*
		 * (non-Javadoc)
		 * @see com.jalvelio.backup.PayloadResult#getPath()
		 */
		@Override
		public TreePath getPath() {
			return path;
		}

		@Override
		public int getMetaErrorCount() {
			return metaErrorCount;
		}
		
		@Override
		public PayloadResult metaErrorCount(final int metaErrorCount) {
			// Copies the path and exception through its own getters, as the Error subclasses do,
			// and sets only the new count.
			return new MetadataPatchedError(getPath(), metaErrorCount, getException());
		}
		
		public Exception getException() {
			return exception;
		}	

		@Override
		public void accept(Visitor visitor) {
			visitor.visit(this);
		}
	}
}
