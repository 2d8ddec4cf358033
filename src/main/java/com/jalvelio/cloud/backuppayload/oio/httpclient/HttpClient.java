package com.jalvelio.cloud.backuppayload.oio.httpclient;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * Base HTTP client.
 *
 * <p>This allows sending requests to a given host.
 */
public interface HttpClient extends AutoCloseable
{
	/**
	 * Set the read timeout.
	 *
	 * @param value the value
	 * @param unit  the unit to set in
	 *
	 * @throws IOException if we fail to set the timeout for some reason.
	 */
	void setReadTimeout(long value, TimeUnit unit) throws IOException;

	/**
	 * Get the remote host name.
	 *
	 * @return the remote host name we are connecting to.
	 */
	String getRemoteHost();

	/**
	 * Get the remote port number.
	 *
	 * @return the remote port number we are using.
	 */
	int getRemotePort();

	/**
	 * Get if we are sending over a secure connection.
	 *
	 * @return true if we are using TLS or not.
	 */
	boolean isSecure();

	/**
	 * Get if we are sending via a proxy.
	 *
	 * @return true if via a proxy, or false if directly connected to the remote host.
	 */
	boolean isProxied();

	/**
	 * Get if we are still connected or not.
	 *
	 * @return {@code true} if we are still connected, {@code false} otherwise.
	 */
	boolean isConnected();

	/**
	 * Submit a request.
	 *
	 * @param method       the HTTP method to use.
	 * @param resourcePath the path to the resource to request, which may be a formatting string.
	 * @param args         the arguments to format the path.
	 *
	 * @return a request to complete.
	 */
	HttpRequest request(HttpRequestMethod method, String resourcePath, Object... args);

	/**
	 * Submit a request.
	 *
	 * <p>Same as calling {@link #request(HttpRequestMethod, String, Object...)} with the {@link HttpRequestMethod#GET}
	 * method.</p>
	 *
	 * @param resourcePath the path to the resource to request, which may be a formatting string.
	 * @param args         the arguments to format the path.
	 *
	 * @return a request to complete.
	 */
	HttpRequest get(String resourcePath, Object... args);

	/**
	 * Submit a request.
	 *
	 * <p>Same as calling {@link #request(HttpRequestMethod, String, Object...)} with the {@link HttpRequestMethod#HEAD}
	 * method.</p>
	 *
	 * @param resourcePath the path to the resource to request, which may be a formatting string.
	 * @param args         the arguments to format the path.
	 *
	 * @return a request to complete.
	 */
	HttpRequest head(String resourcePath, Object... args);

	/**
	 * Submit a request.
	 *
	 * <p>Same as calling {@link #request(HttpRequestMethod, String, Object...)} with the {@link HttpRequestMethod#POST}
	 * method.</p>
	 *
	 * @param resourcePath the path to the resource to request, which may be a formatting string.
	 * @param args         the arguments to format the path.
	 *
	 * @return a request to complete.
	 */
	HttpRequest post(String resourcePath, Object... args);

	/**
	 * Submit a request.
	 *
	 * <p>Same as calling {@link #request(HttpRequestMethod, String, Object...)} with the {@link HttpRequestMethod#PUT}
	 * method.</p>
	 *
	 * @param resourcePath the path to the resource to request, which may be a formatting string.
	 * @param args         the arguments to format the path.
	 *
	 * @return a request to complete.
	 */
	HttpRequest put(String resourcePath, Object... args);

	/**
	 * Submit a request.
	 *
	 * <p>Same as calling {@link #request(HttpRequestMethod, String, Object...)} with the {@link
	 * HttpRequestMethod#DELETE} method.</p>
	 *
	 * @param resourcePath the path to the resource to request, which may be a formatting string.
	 * @param args         the arguments to format the path.
	 *
	 * @return a request to complete.
	 */
	HttpRequest delete(String resourcePath, Object... args);

	/**
	 * Submit a request.
	 *
	 * <p>Same as calling {@link #request(HttpRequestMethod, String, Object...)} with the {@link
	 * HttpRequestMethod#OPTIONS} method.</p>
	 *
	 * @param resourcePath the path to the resource to request, which may be a formatting string.
	 * @param args         the arguments to format the path.
	 *
	 * @return a request to complete.
	 */
	HttpRequest options(String resourcePath, Object... args);

	/**
	 * Submit a request.
	 *
	 * <p>Same as calling {@link #request(HttpRequestMethod, String, Object...)} with the {@link HttpRequestMethod#TRACE}
	 * method.</p>
	 *
	 * @param resourcePath the path to the resource to request, which may be a formatting string.
	 * @param args         the arguments to format the path.
	 *
	 * @return a request to complete.
	 */
	HttpRequest trace(String resourcePath, Object... args);

	/**
	 * Submit a request.
	 *
	 * <p>Same as calling {@link #request(HttpRequestMethod, String, Object...)} with the {@link HttpRequestMethod#PATCH}
	 * method.</p>
	 *
	 * @param resourcePath the path to the resource to request, which may be a formatting string.
	 * @param args         the arguments to format the path.
	 *
	 * @return a request to complete.
	 */
	HttpRequest patch(String resourcePath, Object... args);
}
