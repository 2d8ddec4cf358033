/*
 * Handles data stored without compression: decorate rejects a null stream, logs at debug level and
 * returns that same stream unwrapped.
 */
package com.jalvelio.datapack.stream;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A stream that decorates a compressed stream with... er... nothing.
 */
class UncompressedDataInputStreamDecorator implements DataInputStreamDecorator {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(UncompressedDataInputStreamDecorator.class);
	
	@Override
	public InputStream decorate(InputStream inputStream) throws IOException {
		// A null stream fails here with a NullPointerException instead of failing later on the
		// first read.
		Preconditions.checkNotNull(inputStream, "inputStream may not be null");
		
		LOGGER.debug("no compression format");
			
		return inputStream;
	}

}
