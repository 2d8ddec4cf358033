package com.jalvelio.datapack.stream;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Decorates a stream written in the old ZFile format, where everything was dumped out with ZLIB. This
 * inhibits things like memory-mapping the package because the entire file from 0 to the end of the
 * specified file must be decompressed.
 * 
 */
class ZFileDataInputStreamDecorator implements DataInputStreamDecorator {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(ZFileDataInputStreamDecorator.class);
	
	@Override
	public InputStream decorate(InputStream inputStream) throws IOException {
		Preconditions.checkNotNull(inputStream, "inputStream may not be null");
		
		LOGGER.debug("Old ZFile Format");
			
		// The whole stream is one zlib stream, so reading any position means inflating everything
		// before it; 4096 is the inflater's input buffer size.
		return new InflaterInputStream(inputStream, new Inflater(), 4096);
	}
}
