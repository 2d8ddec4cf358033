package com.jalvelio.disk.win32;

import com.jalvelio.common.extra.ExtraData;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/*
 * A sparse file range, specified with starting offset, followed by ending offset.
 */
class FileZeroDataInformation {

	/**
	 * Two little-endian longs: the start offset, then the offset just past the last zero byte.
	 */
	static final int SIZE_IN_BYTES = 16;
	
	protected final ByteBuffer data;
	
    /**
     * Returns a new ZeroDataInformation builder
     *
     * @return a new ZeroDataInformation builder
     */
	public static Builder builder() {
        return new Builder();
    }

    FileZeroDataInformation(byte[] data) {
    	this.data = ByteBuffer.wrap(data);
	    this.data.order(ByteOrder.LITTLE_ENDIAN);
	}
	
    /**
     * @return the starting offset for the sparse file range
     */
	public long getFileOffset() {
		// Every getter sets the position absolutely because the getters share one buffer; they are
		// not safe to call from several threads at once.
		data.position(0);
		return data.getLong();
	}
	
    /**
     * @return the ending offset for the sparse file range
     */
	public long getBeyondFinalZero() {
		// The ending offset is exclusive, so the range 4096 to 8192 covers 4096 bytes.
		data.position(8);
		return data.getLong();
	}

	public static class Builder {
		private long fileOffset;
		private long beyondFinalZero;

		private Builder() {
			// use the builder
		}

        /**
         * @param fileOffset the starting offset for the sparse file range
         * @return this builder
         */
		Builder fileOffset(final long fileOffset) {
			this.fileOffset = fileOffset;
			return this;
		}

        /**
         * @param beyondFinalZero the ending offset for the sparse file range
         * @return this builder
         */
		Builder beyondFinalZero(final long beyondFinalZero) {
			this.beyondFinalZero = beyondFinalZero;
			return this;
		}

		/**
		 * Fields left unset are written as zero; the byte order must match the order used by the
		 * reading constructor.
		 */
		byte[] toBytes() {
			byte[] bytes = new byte[SIZE_IN_BYTES];
			ByteBuffer data = ByteBuffer.wrap(bytes);
			data.order(ByteOrder.LITTLE_ENDIAN);
			data.putLong(fileOffset);
			data.putLong(beyondFinalZero);
			return bytes;
		}

		ExtraData toExtraData() {
			return ExtraData.of(toBytes());
		}

		/**
		 * Builds a ZeroDataInformation with the provided attributes
		 * @return a ZeroDataInformation with the provided attributes
		 */
		public FileZeroDataInformation build() {
			return new FileZeroDataInformation(toBytes());
		}
	}
}
