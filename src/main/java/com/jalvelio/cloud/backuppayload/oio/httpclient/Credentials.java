package com.jalvelio.cloud.backuppayload.oio.httpclient;

/**
 * Credentials to authenticate to a host.
 */
public interface Credentials
{
	/**
	 * Get the username.
	 * 
	 * @return the username to send.
	 */
	String username();

	/**
	 * Get the password.
	 *
	 * @return the password to send.
	 */
	char[] password();
}
