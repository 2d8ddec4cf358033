package com.jalvelio.cloud.backuppayload.oio.httpclient;

import com.jalvelio.cloud.backuppayload.oio.httpclient.impl.DefaultHttpClientFactory;

import java.io.IOException;
import java.net.InetAddress;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;

/**
 * Generates HTTP clients on demand.
 */
public interface HttpClientFactory
{
	/**
	 * Set the read timeout.
	 *
	 * @param value the value.
	 * @param unit  the unit of the value.
	 *
	 * @return self for chaining.
	 */
	HttpClientFactory setReadTimeout(long value, TimeUnit unit);

	/**
	 * Get the read timeout.
	 *
	 * @param unit the unit to return.
	 *
	 * @return the timeout.
	 */
	long getReadTimeout(TimeUnit unit);

	/**
	 * Set the connect timeout.
	 *
	 * @param value the value.
	 * @param unit  the unit of the value.
	 *
	 * @return self for chaining.
	 */
	HttpClientFactory setConnectTimeout(long value, TimeUnit unit);

	/**
	 * Get the connect timeout.
	 *
	 * @param unit the unit to return.
	 *
	 * @return the timeout.
	 */
	long getConnectTimeout(TimeUnit unit);

	/**
	 * Create a client for an HTTP connection.
	 *
	 * @param host the host to connect to.
	 * @param port the port to connect on.
	 *
	 * @return the client.
	 *
	 * @throws IOException if an error occurs.
	 */
	HttpClient create(String host, int port) throws IOException;

	/**
	 * Unlike the other overloads, this one takes the proxy host and port first and the target host
	 * and port last.
	 */
	HttpClient create(String proxyHost, int proxyPort, Credentials credentials, String host, int port) throws IOException;

    /**
	 * Create a client for an HTTP connection.
	 *
	 * @param address the address to connect to.
	 * @param port    the port to connect on.
	 * @param proxyHost the proxy host name to connect through
	 * @param proxyPort the port of the proxy server
	 * @param credentials the credentials to use to authenticate with.
	 * @return the client.
	 *
	 * @throws IOException if an error occurs.
	 */
	HttpClient create(InetAddress address, int port, Credentials credentials, String proxyHost, int proxyPort) throws IOException;

	/**
	 * Create a client for an HTTP connection.
	 *
	 * @param addresses the list of addresses to connect to. The first one to supply a working connection will be
	 *                  selected. The local machine will always try and use IPv6 if it can to connect if any addresses
	 *                  can.
	 * @param port      the port to connect on.
	 * @param proxyHost the proxy host name to connect through
	 * @param proxyPort the port of the proxy server
	 * @param credentials the credentials to use to authenticate with.
	 *
	 * @return the client.
	 *
	 * @throws IOException if an error occurs.
	 */
	HttpClient create(InetAddress[] addresses, int port, Credentials credentials, String proxyHost, int proxyPort) throws IOException;

	/**
	 * Generate a simple default instance of this factory.
	 *
	 * @return a simple implementation that can be used if custom behaviour is not necessary.
	 */
	static HttpClientFactory createDefault()
	{
		// Each call returns a new factory, so timeouts set on one instance do not affect any
		// other.
		return new DefaultHttpClientFactory();
	}

	/**
	 * Generate a simple default instance of this factory.
	 *
	 * @param sslContext    the context for SSL support.
	 * @param sslParameters the parameters to use for SSL support.
	 *
	 * @return a simple implementation that can be used if custom behaviour is not necessary.
	 */
	static HttpClientFactory createDefault(SSLContext sslContext, SSLParameters sslParameters)
	{
		return new DefaultHttpClientFactory(sslContext, sslParameters);
	}
}
