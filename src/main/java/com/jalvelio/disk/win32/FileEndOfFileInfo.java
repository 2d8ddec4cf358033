package com.jalvelio.disk.win32;

import com.jalvelio.common.extra.ExtraData;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Wrapper around a FILE_END_OF_FILE_INFORMATION structure.
 */
class FileEndOfFileInfo {
	
	static final int SIZE_IN_BYTES = 8;

	protected final ByteBuffer data;

	FileEndOfFileInfo(byte[] data) {
		this.data = ByteBuffer.wrap(data);
		this.data.order(ByteOrder.LITTLE_ENDIAN);
	}

	public static Builder builder() {
		return new Builder();
	}

	/**
	 * FileEndOfFileInfo.Builder
	 */
	public static class Builder {
		/**
		 * Defaults to 0 when endOfFile is never called.
		 */
		private long endOfFile;

		private Builder() {

		}

		Builder endOfFile(final long endOfFile) {
			this.endOfFile = endOfFile;
			return this;
		}

		/**
		 * @return the end-of-file info data as a byte[].
		 */
		byte[] toBytes() {
			// Always 8 bytes: the end-of-file value as one little-endian long.
			byte[] bytes = new byte[FileEndOfFileInfo.SIZE_IN_BYTES];
			ByteBuffer data = ByteBuffer.wrap(bytes);
			data.order(ByteOrder.LITTLE_ENDIAN);
			data.putLong(endOfFile);
			return bytes;
		}

		/**
		 * @return the end-of-file info data as ExtraData.
		 */
		ExtraData toExtraData() {
			return ExtraData.of(toBytes());
		}

		/**
		 * @return build a new FileEndOfFileInfo instance from the builder data.
		 */
		public FileEndOfFileInfo build() {
			// Every build serializes afresh, so the builder can be reused after further changes.
			return new FileEndOfFileInfo(toBytes());
		}
	}

	public long getEndOfFile() {
		this.data.position(0);
		return this.data.getLong();
	}

}
