/*
 * Holds one socket connection to an HTTP server and hands out request objects that write to it and
 * read responses back. Requests get their writer and reader from the client's current streams, so
 * once negotiateTls swaps the socket and streams for a TLS layer, every later request goes over
 * TLS. connect sends a CONNECT through a proxy and then records the target host and port, and
 * negotiateTls must follow it for a secure tunnel. After setUpgraded, request creation fails, and
 * the raw streams from getUpgradeInputStream and getUpgradeOutputStream carry the connection.
 */
package com.jalvelio.cloud.backuppayload.oio.httpclient.impl;

import com.jalvelio.cloud.backuppayload.oio.httpclient.Credentials;
import com.jalvelio.cloud.backuppayload.oio.httpclient.HttpClient;
import com.jalvelio.cloud.backuppayload.oio.httpclient.HttpHeader;
import com.jalvelio.cloud.backuppayload.oio.httpclient.HttpRequest;
import com.jalvelio.cloud.backuppayload.oio.httpclient.HttpRequestMethod;
import com.jalvelio.cloud.backuppayload.oio.httpclient.HttpResponse;
import com.jalvelio.cloud.backuppayload.oio.httpclient.HttpStatus;
import com.jalvelio.cloud.backuppayload.oio.httpclient.ProxyFailedException;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class DefaultHttpClient implements HttpClient
{
	/**
	 * Replaced by the TLS socket in negotiateTls; close and isConnected act on whichever socket is
	 * current.
	 */
	private Socket socket;
	/**
	 * Starts as the host passed in and becomes the CONNECT target after a proxy tunnel; request
	 * writers get it, and TLS uses it as the peer name.
	 */
	private String host;
	private int port;
	private DefaultHttpInputStream in;
	private DefaultHttpOutputStream out;
	private boolean upgraded;
	private boolean secured;
	private boolean proxied;

	public DefaultHttpClient(final Socket socket,
							 final String host,
							 final int port)
		  throws IOException
	{
		this.socket = socket;
		this.host = host;
		this.port = port;
		this.in = new DefaultHttpInputStream(socket.getInputStream());
		this.out = new DefaultHttpOutputStream(socket.getOutputStream());
	}

	@Override
	public void setReadTimeout(final long timeout, final TimeUnit units)
		  throws IOException
	{
		final long t = units.toMillis(timeout);
		// Rejects negative and out-of-int millisecond values before the narrowing cast; zero is
		// passed on to the socket unchanged.
		Preconditions.checkArgument(t < Integer.MAX_VALUE && t >= 0);
		socket.setSoTimeout((int) t);
	}

	@Override
	public String getRemoteHost()
	{
		return host;
	}

	@Override
	public int getRemotePort()
	{
		return port;
	}

	@Override
	public boolean isSecure()
	{
		return secured;
	}

	@Override
	public boolean isProxied()
	{
		return proxied;
	}

	@Override
	public HttpRequest request(final HttpRequestMethod method, final String uriFormat, final Object... uriArgs)
	{
		failIfUpgraded();
		// Arguments are substituted with String.format, so a literal percent sign in the URI must
		// be written as %%.
		final String uri = String.format(uriFormat, uriArgs);
		return new DefaultHttpRequest(this, method, uri);
	}

	@Override
	public HttpRequest get(final String uriFormat, final Object... uriArgs)
	{
		return request(HttpRequestMethod.GET, uriFormat, uriArgs);
	}

	@Override
	public HttpRequest head(final String uriFormat, final Object... uriArgs)
	{
		return request(HttpRequestMethod.HEAD, uriFormat, uriArgs);
	}

	@Override
	public HttpRequest post(final String uriFormat, final Object... uriArgs)
	{
		return request(HttpRequestMethod.POST, uriFormat, uriArgs);
	}

	@Override
	public HttpRequest put(final String uriFormat, final Object... uriArgs)
	{
		return request(HttpRequestMethod.PUT, uriFormat, uriArgs);
	}

	@Override
	public HttpRequest delete(final String uriFormat, final Object... uriArgs)
	{
		return request(HttpRequestMethod.DELETE, uriFormat, uriArgs);
	}

	@Override
	public HttpRequest options(final String uriFormat, final Object... uriArgs)
	{
		return request(HttpRequestMethod.OPTIONS, uriFormat, uriArgs);
	}

	@Override
	public HttpRequest trace(final String uriFormat, final Object... uriArgs)
	{
		return request(HttpRequestMethod.TRACE, uriFormat, uriArgs);
	}

	@Override
	public HttpRequest patch(final String uriFormat, final Object... uriArgs)
	{
		return request(HttpRequestMethod.PATCH, uriFormat, uriArgs);
	}

	private void failIfUpgraded()
	{
		if (upgraded)
			throw new IllegalStateException("Connection upgraded");
	}

	HttpRequestWriter createWriter()
	{
		return new HttpRequestWriter(out, host);
	}

	HttpResponseReader createReader(final HttpRequestMethod method)
	{
		return new HttpResponseReader(in, method);
	}

	InputStream getUpgradeInputStream()
	{
		// Lets the stream drop a pending LF left from the last CRLF before the caller reads raw
		// upgraded bytes.
		in.prepareForUpgradeHandover();
		return in;
	}

	OutputStream getUpgradeOutputStream()
	{
		return out;
	}

	void setUpgraded()
	{
		upgraded = true;
	}

	@Override
	public void close() throws IOException
	{
		socket.close();
	}

	@Override
	public boolean isConnected()
	{
		return socket.isConnected();
	}

	public void connect(final String host, final int port, final Credentials proxyCredentials)
		  throws IOException
	{
		final HttpRequest request = request(HttpRequestMethod.CONNECT, "%s:%d", host, port)
			  .addHeader(HttpHeader.HOST, host + ":" + port);
		if (null != proxyCredentials)
		{
			// Basic credentials join user and password with a colon, so a colon in the username
			// would make the pair ambiguous.
			if (-1 != proxyCredentials.username().indexOf(':'))
				throw new IllegalArgumentException("username may not contain :");
			String auth = proxyCredentials.username() + ":" + new String(proxyCredentials.password());
			// For example user a with password b becomes a:b, and its ISO-8859-1 bytes encode to
			// YTpi.
			auth = Base64.getEncoder().encodeToString(auth.getBytes(StandardCharsets.ISO_8859_1));
			request.addHeader(HttpHeader.PROXY_AUTHORIZATION, "basic " + auth);
		}
		final HttpResponse response = request.submit();
		if (!HttpStatus.isSuccess(response.getStatus().getStatusCode()))
			throw new ProxyFailedException(response.getStatus(), response.getBodyString(65536));
		// Drains the CONNECT response body so the next bytes on the stream belong to the tunnel.
		response.skipBody();
		this.proxied = true;
		this.host = host;
		this.port = port;
	}

	void negotiateTls(final SSLContext context, final SSLParameters parameters)
		  throws IOException
	{
		// Flushes buffered output first so no plaintext is left queued behind the handshake.
		out.flush();
		final SSLSocketFactory factory = context.getSocketFactory();
		// Layers TLS over the existing connection, tunnel included; autoClose true means closing
		// the TLS socket also closes the one beneath it.
		final SSLSocket sock = (SSLSocket) factory.createSocket(socket, host, port, true);
		sock.setSSLParameters(parameters);
		sock.startHandshake();
		// New stream wrappers replace the old ones so later writers and readers work on decrypted
		// data.
		this.in = new DefaultHttpInputStream(sock.getInputStream());
		this.out = new DefaultHttpOutputStream(sock.getOutputStream());
		this.socket = sock;
		this.secured = true;
	}
}
