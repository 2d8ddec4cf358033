/*
 * Sends an input stream as Jetty request content in 4096-byte chunks, reporting a length the
 * caller supplies.
 */
package com.jalvelio.cloud;

import java.io.InputStream;

import org.eclipse.jetty.client.InputStreamRequestContent;

class StreamContentProvider extends InputStreamRequestContent {
	private final long streamLength;

	public StreamContentProvider(InputStream stream, long streamLength) {
		super(stream, 4096);
		
		this.streamLength = streamLength;
	}
	
	@Override
	public long getLength() {
		// Returned as given, without checking it against the bytes the stream yields.
		return streamLength;
	}
}
