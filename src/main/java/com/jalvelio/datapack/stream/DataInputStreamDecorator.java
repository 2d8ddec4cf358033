/*
 * Wraps a raw input stream in a stream that decodes its format.
 */
package com.jalvelio.datapack.stream;

import java.io.IOException;
import java.io.InputStream;

public interface DataInputStreamDecorator {

	public InputStream decorate(final InputStream inputStream) throws IOException;

}
