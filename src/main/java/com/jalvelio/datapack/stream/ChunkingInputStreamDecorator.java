/*
 * Decorator for the chunked format: it rejects a null stream, logs at debug level, and wraps the
 * stream in a ChunkingInputStream using the default transform provider.
 */
package com.jalvelio.datapack.stream;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ChunkingInputStreamDecorator implements DataInputStreamDecorator {
	private static final Logger LOGGER = LoggerFactory.getLogger(ChunkingInputStreamDecorator.class);


	ChunkingInputStreamDecorator() {

	}

	@Override
	public InputStream decorate(final InputStream inputStream) throws IOException {
		Preconditions.checkNotNull(inputStream, "inputStream may not be null");
		LOGGER.debug("new Chunking Format");
		return new ChunkingInputStream(inputStream);
	}

}
