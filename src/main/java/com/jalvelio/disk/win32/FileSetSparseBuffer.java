package com.jalvelio.disk.win32;

import com.jalvelio.common.extra.ExtraData;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Wrapper around a FILE_SET_SPARSE_BUFFER structure. 
 */
class FileSetSparseBuffer {
	/**
	 * One little-endian 4-byte flag in which any nonzero value means sparse.
	 */
	static final int SIZE_IN_BYTES = Integer.BYTES;

	protected final ByteBuffer data;

	FileSetSparseBuffer(byte[] data) {
		this.data = ByteBuffer.wrap(data);
		this.data.order(ByteOrder.LITTLE_ENDIAN);
	}

	public static Builder builder() {
		return new Builder();
	}

	/**
	 * FileSetSparseBuffer.Builder
	 */
	public static class Builder {
		private boolean sparse;

		private Builder() {

		}

		public Builder setSparse(final boolean sparse) {
			this.sparse = sparse;
			return this;
		}

		/**
		 * @return the sparse buffer data as a byte[].
		 */
		byte[] toBytes() {
			// Writes 1 for sparse and 0 otherwise.
			byte[] bytes = new byte[Integer.BYTES];
			ByteBuffer data = ByteBuffer.wrap(bytes);
			data.order(ByteOrder.LITTLE_ENDIAN);
			data.putInt(sparse ? 1 : 0);
			return bytes;
		}

		/**
		 * @return the sparse buffer data as ExtraData.
		 */
		ExtraData toExtraData() {
			return ExtraData.of(toBytes());
		}

		/**
		 * @return build a new FileSetSparseBuffer instance from the builder data.
		 */
		public FileSetSparseBuffer build() {
			// Returns a FileSetSparseBuffer over the 4 sparse bytes.
			return new FileSetSparseBuffer(toBytes());
		}
	}

	/**
	 * @return {@code true} if the file is sparse.
	 */
	public boolean isSparse() {
		this.data.position(0);
		// Any nonzero value counts as true, not only 1.
		return this.data.getInt() != 0;
	}
}
