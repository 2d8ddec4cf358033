/*
 * Contract for copying one stream into another with byte progress reporting, returning the number
 * of bytes copied.
 */
package com.jalvelio.common.stream;

import com.jalvelio.common.progress.ByteProgressCallback;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface StreamCopier {
	long copyStream(InputStream inStream, OutputStream outStream, ByteProgressCallback progress) throws IOException, InterruptedException;
}
