package com.jalvelio.cloud.backuppayload.oio.httpclient;

import java.util.HashMap;
import java.util.Map;

/**
 * An enumeration of headers defined in the RFCs.
 *
 * <p>Note that some of these headers are not useful when used in a request, for instance, the Server header is only
 * valid in a response, but it is sent here too as it is valid in the RFC specifications.</p>
 */
public enum HttpHeader
{
	/**
	 * Used to set cookies in a response to a client.
	 *
	 * <p>Response only.</p>
	 */
	SET_COOKIE("Set-Cookie"),

	/**
	 * Used to send multiple cookies back to a server.
	 *
	 * <p>Request only.</p>
	 */
	COOKIE("Cookie"),

	/**
	 * Describes the state of a connection.
	 *
	 * <p>Request and response in HTTP/1.1</p>
	 */
	CONNECTION("Connection"),

	/**
	 * Used to change the current protocol to an alternative.
	 *
	 * <p>Request and response.</p>
	 */
	UPGRADE("Upgrade"),

	/**
	 * The content type of the payload.
	 *
	 * <p>Request and response in HTTP/1.1</p>
	 */
	CONTENT_TYPE("Content-Type"),

	/**
	 * The encoding of the payload, such as compression.
	 *
	 * <p>Request and response in HTTP/1.1</p>
	 */
	CONTENT_ENCODING("Content-Encoding"),

	/**
	 * The language used in the payload.
	 *
	 * <p>Request and response in HTTP/1.1</p>
	 */
	CONTENT_LANGUAGE("Content-Language"),

	/**
	 * An alternative URL for the resource being accessed.
	 *
	 * <p>Request and response in HTTP/1.1</p>
	 */
	CONTENT_LOCATION("Content-Location"),

	/**
	 * The length of the body payload.
	 *
	 * <p>Request and response in HTTP/1.1</p>
	 */
	CONTENT_LENGTH("Content-Length"),

	/**
	 * The range.
	 *
	 * <p>Response in HTTP/1.1</p>
	 */
	CONTENT_RANGE("Content-Range"),

	/**
	 * The trailing chunk headers.
	 *
	 * <p>Request and response in HTTP/1.1</p>
	 */
	TRAILER("Trailer"),

	/**
	 * The transfer encoding.
	 *
	 * <p>Request and response in HTTP/1.1</p>
	 */
	TRANSFER_ENCODING("Transfer-Encoding"),

	/**
	 * Cache control parameters.
	 *
	 * <p>Request and response.</p>
	 */
	CACHE_CONTROL("Cache-Control"),

	/**
	 * Expectations.
	 *
	 * <p>Currently only {@code 100-continue} is valid.</p>
	 *
	 * <p>Request only.</p>
	 */
	EXPECT("Expect"),

	/**
	 * The host name to send.
	 *
	 * <p>Request only.</p>
	 */
	HOST("Host"),

	/**
	 * A maximum number of proxies or gateways that can forward this message to another server.
	 *
	 * <p>HTTP/1.1 only.</p>
	 */
	MAX_FORWARDS("Max-Forwards"),

	/**
	 * Directives that apply to any receiver without skipping anything along the way.
	 *
	 * <p>In HTTP/1.1, this is used to imitate {@link #CACHE_CONTROL} to be compatible with HTTP/1.0</p>
	 */
	PRAGMA("Pragma"),

	/**
	 * A range.
	 *
	 * <p>Request only in HTTP/1.1 (if requesting a partial resource).</p>
	 */
	RANGE("Range"),

	/**
	 * A list of transfer codings.
	 *
	 * <p>Request only.</p>
	 */
	TE("TE"),

	/**
	 * A conditional directive, used only if the resource matches one of the given entity tags.
	 *
	 * <p>In HTTP/1.1, this should be an ETag, and here it would be an ETag field value.</p>
	 */
	IF_MATCH("If-Match"),

	/**
	 * A conditional directive, used only if the resource matches none of the given entity tags.
	 *
	 * <p>In HTTP/1.1, this should be an ETag, and here it would be an ETag field value.</p>
	 */
	IF_NONE_MATCH("If-None-Match"),

	/**
	 * A conditional directive, used if the resource has changed since the given date.
	 */
	IF_MODIFIED_SINCE("If-Modified-Since"),

	/**
	 * A conditional directive, used if the resource has not changed since the given date.
	 */
	IF_UNMODIFIED_SINCE("If-Unmodified-Since"),

	/**
	 * An If-Match or If-Unmodified-Since condition that supports a previous range request checkpoint.
	 *
	 * <p>In HTTP/1.1, this must be an ETag</p>
	 *
	 * <p>Request only.</p>
	 */
	IF_RANGE("If-Range"),

	/**
	 * The media types that are preferred in the response.
	 *
	 * <p>Request only.</p>
	 */
	ACCEPT("Accept"),

	/**
	 * The charsets that are preferred in the response text.
	 *
	 * <p>Request only.</p>
	 */
	ACCEPT_CHARSET("Accept-Charset"),

	/**
	 * The content encodings that are preferred in the response.
	 *
	 * <p>Request only.</p>
	 */
	ACCEPT_ENCODING("Accept-Encoding"),

	/**
	 * The languages that are preferred in the response.
	 *
	 * <p>Request only.</p>
	 */
	ACCEPT_LANGUAGE("Accept-Language"),

	/**
	 * The authorization criteria for the client to authorize itself with the server.
	 *
	 * <p>This is sent in the {@link #WWW_AUTHENTICATE} field values.</p>
	 *
	 * <p>Request only.</p>
	 */
	AUTHORIZATION("Authorization"),

	/**
	 * Authorization for a proxy.
	 *
	 * <p>Request only.</p>
	 */
	PROXY_AUTHORIZATION("Proxy-Authorization"),

	/**
	 * An email address for an actual human-based user making the request.
	 *
	 * <p>This is really only used by automated robots that crawl the web for indexes and the like.</p>
	 *
	 * <p>Request only.</p>
	 */
	FROM("From"),

	/**
	 * The URL of the page that a link to the requested resource was obtained from.
	 *
	 * <p>Request only.</p>
	 */
	REFERER("Referer"),

	/**
	 * Information about the client agent.
	 *
	 * <p>Request only.</p>
	 */
	USER_AGENT("User-Agent"),

	/**
	 * The time since the response was generated by an origin server.
	 *
	 * <p>Response only.</p>
	 */
	AGE("Age"),

	/**
	 * The date and time after which the response is considered stale.
	 *
	 * <p>Response only.</p>
	 */
	EXPIRES("Expires"),

	/**
	 * The current date and time.
	 *
	 * <p>Request and response.</p>
	 */
	DATE("Date"),

	/**
	 * The location to redirect to, or of a newly created resource.
	 *
	 * <p>Response only.</p>
	 */
	LOCATION("Location"),

	/**
	 * How long to wait before making a follow-up request.
	 *
	 * <p>Response only.</p>
	 */
	RETRY_AFTER("Retry-After"),

	/**
	 * The request headers that influenced the selected response.
	 *
	 * <p>Response only.</p>
	 */
	VARY("Vary"),

	/**
	 * Additional information about the status of the message.
	 *
	 * <p>Request and response.</p>
	 */
	WARNING("Warning"),

	/**
	 * The entity tag of the selected representation.
	 *
	 * <p>Response only.</p>
	 */
	ETAG("ETag"),

	/**
	 * The date and time the resource was last modified.
	 *
	 * <p>Response only.</p>
	 */
	LAST_MODIFIED("Last-Modified"),

	/**
	 * The authentication challenges for the client to answer with {@link #AUTHORIZATION}.
	 *
	 * <p>Response only.</p>
	 */
	WWW_AUTHENTICATE("WWW-Authenticate"),

	/**
	 * The authentication challenges of a proxy.
	 *
	 * <p>Response only.</p>
	 */
	PROXY_AUTHENTICATE("Proxy-Authenticate"),

	/**
	 * Whether range requests are supported.
	 *
	 * <p>Response only.</p>
	 */
	ACCEPT_RANGES("Accept-Ranges"),

	/**
	 * The methods supported by the resource.
	 *
	 * <p>Response only.</p>
	 */
	ALLOW("Allow"),

	/**
	 * Information about the origin server software.
	 *
	 * <p>Response only.</p>
	 */
	SERVER("Server");

	/**
	 * Keys are the lower-cased header names, so fromName can match a name regardless of its case.
	 */
	private static Map<String, HttpHeader> lookup = new HashMap<>();

	/**
	 * The map is filled once, when the class is initialised; every constant's constructor has
	 * already run by then, so getName is set.
	 */
	static
	{
		for (var h : HttpHeader.values())
		{
			// If two constants had names that differ only in case, the later one would silently
			// replace the earlier one in this map.
			lookup.put(h.getName().toLowerCase(), h);
		}
	}

	private final String name;

	HttpHeader(String name)
	{
		this.name = name;
	}

	/**
	 * Get the header name
	 *
	 * @return the name.
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * Get the header instance associated with the given name.
	 *
	 * @param name the name (case-insensitive).
	 *
	 * @return the header instance.
	 */
	public static HttpHeader fromName(String name)
	{
		// A null name throws NullPointerException here instead of returning null. toLowerCase uses
		// the default locale, so in some locales letters such as "I" may not lower-case to the
		// ASCII key and the lookup can miss.
		var h = lookup.get(name.toLowerCase());

		if (null != h)
		{
			return h;
		}

		// Headers that are not in this enumeration are rejected; callers with custom header names
		// must use the String overloads instead.
		throw new IllegalArgumentException("Unknown header '" + name + "'");
	}
}
