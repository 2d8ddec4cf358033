package com.jalvelio.cloud.backuppayload.oio.httpclient;

import java.io.IOException;

/**
 * A builder for an HTTP request.
 *
 * <p>The request should be configured with the {@code set*} and {@code add*} methods, and sent by calling
 * {@link #submit()}. The submit call will generate the request and then retrieve a response from the configured
 * host.</p>
 *
 * <p>Internals of this interface should specify whether connect or connection timeouts will invalidate the call or not.
 * If they invalidate the call, this should return {@code null} to indicate a failure - otherwise an exception should
 * be thrown.</p>
 */
public interface HttpRequest
{
	/**
	 * Set the credentials to send with this request.
	 *
	 * @param credentials the credentials to send. If {@code null}, then no credentials are sent.
	 *
	 * @return self for chaining.
	 */
	HttpRequest setCredentials(Credentials credentials);

	/**
	 * Add the given headers.
	 *
	 * @param header the header to add.
	 * @param values the header values.
	 *
	 * @return self for chaining.
	 */
	HttpRequest addHeader(HttpHeader header, String... values);

	/**
	 * Add the given headers.
	 *
	 * @param name   the header to add.
	 * @param values the header values.
	 *
	 * @return self for chaining.
	 */
	HttpRequest addHeader(String name, String... values);

	/**
	 * Set the body to send to the server.
	 *
	 * @param body the body to send.
	 *
	 * @return self for chaining
	 */
	HttpRequest setBody(byte[] body);

	/**
	 * Send the request to the remote host.
	 *
	 * <p>
	 * This should not return the request body, but should parse the headers to check if the body should be automatically
	 * extracted. This should read any {@code Content-Disposition} header - if the value is {@code attachment}, then
	 * the response body should be left untouched, and if it is {@code inline}, then this will automatically parse the
	 * body in memory.
     * </p>
	 * <p>If the body is not parsed in memory, then clients have to decide how to use the response body themselves.
     * </p>
	 * <p>Note that this must include any headers required to support cookies automatically (e.g. if a server sends
     * Set-Cookie headers, then when the client sends the next request, it must send {@code Cookie} headers). The client
     * should automatically manage this.
     * </p>
	 *
	 * @return the response.
	 *
	 * @throws IOException if something goes wrong - an exception subclass may indicate a connect time-out.
	 */
	HttpResponse submit() throws IOException;

	/**
	 * Send the request to the remote host, requesting a protocol upgrade.
	 *
	 * <p>This will add the {@link HttpHeader#CONNECTION} and {@link HttpHeader#UPGRADE} headers, and will iterate the
	 * given list of possible upgrades to send to the remote host. If the Upgrade succeeds, a 101 response should be
	 * received from the host, and it is then the caller's responsibility to check what the response is, and to handle
	 * it accordingly.</p>
	 *
	 * <p>The given array of protocols is in order of preference to use. If this is left empty,
     * it is not a problem.</p>
	 *
	 * <p>This should not return the request body, but should parse the headers to check if the body should be automatically
	 * extracted. This should read any {@code Content-Disposition} header - if the value is {@code attachment}, then
	 * the response body should be left untouched, and if it is {@code inline}, then this will automatically parse the
	 * body in memory.</p>
	 *
	 * <p>Note that this must include any headers required to support cookies automatically (e.g. if a server sends
	 * any Set-Cookie headers, then when the client sends the next request, it must send {@code Cookie} headers). The
	 * client should automatically manage this.</p>
	 *
	 * @param upgradeProtocols the protocols to attempt to request.
	 *
	 * @return the upgrade response.
	 *
	 * @throws IOException if something goes wrong - an exception subclass may indicate a connect time-out.
	 */
	UpgradeResponse submitUpgrade(String... upgradeProtocols) throws IOException;
}
