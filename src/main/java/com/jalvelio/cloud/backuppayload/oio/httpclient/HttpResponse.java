package com.jalvelio.cloud.backuppayload.oio.httpclient;

import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;

/**
 * A response from the server.
 */
public interface HttpResponse
{
	/**
	 * Get the status of the response.
	 *
	 * @return the status information.
	 *
	 * @throws IOException if we fail to read the information.
	 */
	HttpResponseStatus getStatus() throws IOException;

	/**
	 * Get the value of a given header.
	 *
	 * @param header the header to retrieve.
	 *
	 * @return the option of the header value. If the header is multi-value, then all of them except the first are
	 * ignored.
	 *
	 * @throws IOException if we fail to read the information.
	 */
	Optional<String> getHeader(HttpHeader header) throws IOException;

	/**
	 * Get the value of a given header.
	 *
	 * @param name the header to retrieve.
	 *
	 * @return the option of the header value. If the header is multi-value, then all of them except the first are
	 * ignored.
	 *
	 * @throws IOException if we fail to read the information.
	 */
	Optional<String> getHeader(String name) throws IOException;

	/**
	 * Get the headers.
	 *
	 * @return the headers that were present.
	 *
	 * @throws IOException if we fail to read the information.
	 */
	Headers getHeaders() throws IOException;

	/**
	 * Get the body of the response.
	 *
	 * <p>This must be excluded if calling {@link #getBodyString(int)}, as they should be mutually exclusive.</p>
	 *
	 * <p>If the body is consumed if this method is called, then this must return {@code null}.</p>
	 *
	 * @return the body or {@code null} if not present, if already consumed, if dealt with by subclass or whatever. This
     * is mutated as a stream so only returns once else it always returns the same contents.
	 *
	 * @throws IOException if we fail to read the information.
	 */
	InputStream getBody() throws IOException;

	/**
	 * Get a string representing the body of a response.
	 *
	 * <p>This must be excluded if calling {@link #getBody()}, as they should be mutually exclusive.</p>
	 *
	 * <p>If the body is consumed if this method is called, then this must return {@code null}.</p>
	 *
	 * <p>This will read and then cache the request body, and ignore the given length after the second call. As such,
	 * this must honour the given maxBodyLength on the first invocation to avoid running out of memory</p>
	 *
	 * @param maxBodyLength the maximum length that the string can be. This is only useful if the server does not send
	 *                      any encoding header - in this case, there will be no Content-Length header
	 *                      either without the clients timing out, so this must provide a safe fail-safe
	 *                      to avoid requests being too costly.
	 *
	 * @return the body of the response. This will return an empty string if no body was present.
	 *
	 * @throws IOException if we fail to read the information.
	 */
	String getBodyString(int maxBodyLength) throws IOException;

	/**
	 * Skip the body of the response.
	 *
	 * <p>If the body is consumed if this method is called, then this must return {@code 0}.</p>
	 *
	 * @return the number of bytes skipped.
	 *
	 * @throws IOException if we fail to read the information.
	 */
	long skipBody() throws IOException;
}
