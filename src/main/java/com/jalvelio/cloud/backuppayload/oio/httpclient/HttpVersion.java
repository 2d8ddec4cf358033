package com.jalvelio.cloud.backuppayload.oio.httpclient;

/**
 * The HTTP versions this client speaks, as written on the request and status lines.
 */
public enum HttpVersion
{
	HTTP_1_0("HTTP/1.0"),
	HTTP_1_1("HTTP/1.1");

	private final String value;

	HttpVersion(String value)
	{
		this.value = value;
	}

	/**
	 * @return the protocol version text, e.g. "HTTP/1.1".
	 */
	public String getValue()
	{
		return value;
	}

	/**
	 * Looks up a version by its text, ignoring case.
	 *
	 * @param value the text from a status line, e.g. "HTTP/1.1".
	 * @return the version.
	 * @throws HttpException if the version is not one of these.
	 */
	public static HttpVersion fromValue(String value)
	{
		for (HttpVersion v : values())
		{
			if (v.value.equalsIgnoreCase(value))
			{
				return v;
			}
		}
		throw new HttpException("Unsupported HTTP version '" + value + "'");
	}
}
