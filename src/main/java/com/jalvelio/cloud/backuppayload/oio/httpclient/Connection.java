package com.jalvelio.cloud.backuppayload.oio.httpclient;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A connection to and from a remote host.
 */
public interface Connection extends AutoCloseable
{
	/**
	 * Get the input stream.
	 *
	 * <p>This may return {@code null} if client code attempts to request before a connection has been established.</p>
	 *
	 * <p>Closing this will close the connection too</p>
	 *
	 * @return this connection's input stream.
	 */
	InputStream getInputStream();

	/**
	 * Get the output stream.
	 *
	 * <p>This may return {@code null} if client code attempts to request before a connection has been established.</p>
	 *
	 * <p>Closing this will close the connection too</p>
	 *
	 * @return this connection's output stream.
	 */
	OutputStream getOutputStream();

	/**
	 * Attempts to close this connection.
	 *
	 * <p>Once this is called, then the output and input streams may also be closed, or may throw an exception on read
	 * or write calls. Thus, should be invoked after calling both input and output streams.</p>
	 */
	@Override
	void close() throws IOException;

	/**
	 * Check if this resource is still connected.
	 *
	 * @return {@code true} if still connected and the streams can each be read or written to, or {@code false} if the
	 * streams are disconnected and no more data will be received or sent.
	 */
	boolean isConnected();
}
