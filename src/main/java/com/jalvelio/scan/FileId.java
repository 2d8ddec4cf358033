package com.jalvelio.scan;

/**
 * File ID on a file system.
 * This may correspond to the inode or MFT record of the file.
 */
public interface FileId {
	/**
	 * Placeholder for an unknown file ID, whose getId returns 0.
	 */
	FileId UNKNOWN = new FileId() {
		/** {@inheritDoc} */
		@Override
		public long getId() {
			return 0;
		}

		/** {@inheritDoc} */
		@Override
		public String toString() {
			return "UNKNOWN";
		}
	};

	long getId();
}
