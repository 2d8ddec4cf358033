/*
 * Builds connected DefaultHttpClient instances, either directly to a host or through an HTTP proxy
 * tunnel, applying TCP options, timeouts and optional TLS. A direct create opens a socket to the
 * target. The proxy variants try each proxy address in order, send CONNECT for the target, and
 * only then negotiate TLS, so the TLS session runs with the target through the tunnel. TLS is on
 * exactly when an SSLContext was given to the constructor, and the timeout setters affect only
 * clients created afterwards.
 */
package com.jalvelio.cloud.backuppayload.oio.httpclient.impl;

import com.jalvelio.cloud.backuppayload.oio.httpclient.Credentials;
import com.jalvelio.cloud.backuppayload.oio.httpclient.HttpClient;
import com.jalvelio.cloud.backuppayload.oio.httpclient.HttpClientFactory;
import com.jalvelio.common.ExceptionAccumulator;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultHttpClientFactory implements HttpClientFactory
{
	private static final Logger log = LoggerFactory.getLogger(DefaultHttpClientFactory.class);

	/**
	 * Negative means no read timeout is set on new sockets; the setter cannot restore it because
	 * it rejects negative values.
	 */
	private static final int DEFAULT_READ_TIMEOUT_MS = -1;
	/**
	 * Thirty seconds to establish each TCP connection.
	 */
	private static final int DEFAULT_CONNECT_TIMEOUT_MS = 30000;

	private final SSLContext sslContext;
	private final SSLParameters sslParameters;
	private int readTimeoutMs = DEFAULT_READ_TIMEOUT_MS;
	private int connectTimeoutMs = DEFAULT_CONNECT_TIMEOUT_MS;

	public DefaultHttpClientFactory()
	{
		this(null, null);
	}

	public DefaultHttpClientFactory(final SSLContext context,
									final SSLParameters parameters)
	{
		// Context and parameters must be given together or both left null, since negotiateTls uses
		// both.
		Preconditions.checkArgument(null == context && null == parameters ||
									null != context && null != parameters);
		this.sslContext = context;
		this.sslParameters = parameters;
	}

	@Override
	public HttpClientFactory setReadTimeout(final long timeout, TimeUnit units)
	{
		final long t = units.toMillis(timeout);
		Preconditions.checkArgument(t < Integer.MAX_VALUE && t >= 0);
		this.readTimeoutMs = (int) t;
		return this;
	}

	@Override
	public long getReadTimeout(final TimeUnit units)
	{
		// The unset default of -1 comes back as -1 only in milliseconds; coarser units truncate it
		// to 0.
		return units.convert(readTimeoutMs, TimeUnit.MILLISECONDS);
	}

	@Override
	public HttpClientFactory setConnectTimeout(final long timeout, final TimeUnit units)
	{
		final long t = units.toMillis(timeout);
		Preconditions.checkArgument(t < Integer.MAX_VALUE && t >= 0);
		this.connectTimeoutMs = (int) t;
		return this;
	}

	@Override
	public long getConnectTimeout(final TimeUnit units)
	{
		return units.convert(connectTimeoutMs, TimeUnit.MILLISECONDS);
	}

	@Override
	public HttpClient create(final String host, final int port)
		  throws IOException
	{
		Preconditions.checkNotNull(host);
		Preconditions.checkArgument(!host.isEmpty());
		Preconditions.checkArgument(port >= 0 && port < 65536);
		final Socket socket = new Socket();
		socket.setKeepAlive(true);
		// A zero timeout is applied as given, which the socket treats as no timeout.
		if (readTimeoutMs >= 0)
			socket.setSoTimeout(readTimeoutMs);
		// Disables Nagle's algorithm so small request writes go out without delay.
		socket.setTcpNoDelay(true);
		socket.connect(new InetSocketAddress(host, port), connectTimeoutMs);
		final DefaultHttpClient client = new DefaultHttpClient(socket, host, port);
		applyTlsIfEnabled(client);
		return client;
	}

	@Override
	public HttpClient create(final String proxyHost,
							 final int proxyPort,
							 final Credentials proxyCredentials,
							 final String host,
							 final int port)
		  throws IOException
	{
		Preconditions.checkNotNull(proxyHost);
		Preconditions.checkArgument(!proxyHost.isEmpty());
		// Resolves the name to all of its addresses so each can be tried in turn.
		return create(InetAddress.getAllByName(proxyHost), proxyPort, proxyCredentials, host, port);
	}

	@Override
	public HttpClient create(final InetAddress proxyHost,
							 final int proxyPort,
							 final Credentials proxyCredentials,
							 final String host,
							 final int port)
		  throws IOException
	{
		return create(new InetAddress[]{proxyHost}, proxyPort, proxyCredentials, host, port);
	}

	@Override
	public HttpClient create(final InetAddress[] proxyHost,
							 final int proxyPort,
							 final Credentials proxyCredentials,
							 final String host,
							 final int port) throws IOException
	{
		Preconditions.checkNotNull(proxyHost);
		Preconditions.checkArgument(proxyHost.length > 0);
		Preconditions.checkArgument(proxyPort >= 0 && proxyPort < 65536);
		Preconditions.checkNotNull(host);
		Preconditions.checkArgument(!host.isEmpty());
		Preconditions.checkArgument(port >= 0 && port < 65536);
		final Socket socket = connectProxySocket(proxyHost, proxyPort);
		// The client is built with the target host and port, which the CONNECT request and TLS
		// then use.
		final DefaultHttpClient client = new DefaultHttpClient(socket, host, port);
		client.connect(host, port, proxyCredentials);
		applyTlsIfEnabled(client);
		return client;
	}

	private void applyTlsIfEnabled(final DefaultHttpClient client) throws IOException
	{
		if (tlsEnabled())
		{
			log.debug("Negotiating TLS connection");
			client.negotiateTls(sslContext, sslParameters);
			log.debug("TLS connection negotiated");
		}
	}

	private boolean tlsEnabled()
	{
		return null != sslContext;
	}

	private Socket connectProxySocket(final InetAddress[] proxyHosts, final int proxyPort)
		  throws IOException
	{
		try (final ExceptionAccumulator<IOException> failure = new ExceptionAccumulator<>())
		{
			// Returns on the first address that connects; with addresses A and B, a refused A is
			// logged and recorded, and B is tried.
			for (final InetAddress proxyHost : proxyHosts)
			{
				try
				{
					return connectProxySocket(proxyHost, proxyPort);
				}
				catch (final IOException ex)
				{
					log.debug("Failed to connect to proxy server at {}:{}",
							 proxyHost.getHostAddress(),
							 proxyPort);
					failure.accumulate(ex);
				}
			}
		}
		throw new IllegalStateException(); // Never reached
	}

	private Socket connectProxySocket(final InetAddress proxyHost, final int proxyPort)
		  throws IOException
	{
		Preconditions.checkNotNull(proxyHost);
		final Socket socket = new Socket();
		socket.setKeepAlive(true);
		if (readTimeoutMs >= 0)
			socket.setSoTimeout(readTimeoutMs);
		socket.setTcpNoDelay(true);
		socket.connect(new InetSocketAddress(proxyHost, proxyPort), connectTimeoutMs);
		return socket; // The connection is connected, but not upgraded into an HTTP connection
	}
}
