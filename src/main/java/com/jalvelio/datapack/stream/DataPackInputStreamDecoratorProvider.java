/*
 * Picks the input decorator for a container's leading magic value. The magic is matched by
 * scanning the format enum; an unknown magic, or a format other than uncompressed, zfile or
 * chunked, yields null rather than an exception.
 */
package com.jalvelio.datapack.stream;

import com.jalvelio.datapack.DataPackFormatType;

public class DataPackInputStreamDecoratorProvider {

	private DataPackFormatType fromMagic(final int magic) {
		for (final DataPackFormatType dataPackFormatType : DataPackFormatType.values()) {
			if (dataPackFormatType.getMagic() == magic) {
				return dataPackFormatType;
			}
		}
		return null;
	}

	public DataInputStreamDecorator getInputStreamDecorator(final int magic) {
		final DataPackFormatType formatType = fromMagic(magic);
		if (formatType == null) {
			return null;
		}
		switch(formatType) {
		case NOT_COMPRESSED:
			return new UncompressedDataInputStreamDecorator();
		case ZFILE:
			return new ZFileDataInputStreamDecorator();
		case CHUNKED:
			return new ChunkingInputStreamDecorator();
		default:
			return null;
		}
	}

}
