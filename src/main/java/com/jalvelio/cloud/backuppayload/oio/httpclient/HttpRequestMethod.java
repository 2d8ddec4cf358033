package com.jalvelio.cloud.backuppayload.oio.httpclient;

/**
 * The request methods of RFC 7231 and RFC 5789, as written on the request line.
 */
public enum HttpRequestMethod
{
	GET("GET"),
	HEAD("HEAD"),
	POST("POST"),
	PUT("PUT"),
	DELETE("DELETE"),
	CONNECT("CONNECT"),
	OPTIONS("OPTIONS"),
	TRACE("TRACE"),
	PATCH("PATCH");

	private final String method;

	HttpRequestMethod(String method)
	{
		this.method = method;
	}

	/**
	 * @return the method token, e.g. "GET".
	 */
	public String getMethod()
	{
		return method;
	}
}
