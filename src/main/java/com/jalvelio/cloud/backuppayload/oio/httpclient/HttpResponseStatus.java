package com.jalvelio.cloud.backuppayload.oio.httpclient;

import java.util.Objects;

/**
 * Details about the status of an HTTP response.
 */
public class HttpResponseStatus
{

	/**
	 * The HTTP version being used in the response.
	 */
	private final HttpVersion version;

	/**
	 * The HTTP status information.
	 */
	private final HttpStatus status;

	/**
	 * The status code as an integer.
	 */
	private final int statusCode;

	/**
	 * The HTTP reason given.
	 */
	private final String reason;

	/**
	 * Initialize.
	 *
	 * @param version    the HTTP version.
	 * @param status     the HTTP status code and message.
	 * @param statusCode the status code.
	 * @param reason     the reason given.
	 */
	public HttpResponseStatus(HttpVersion version, HttpStatus status, int statusCode, String reason)
	{
		// The fields are stored unchecked, so status can be null or disagree with statusCode;
		// statusCode keeps the raw code even when it maps to no HttpStatus.
		this.version = version;
		this.status = status;
		this.statusCode = statusCode;
		this.reason = reason;
	}

	/**
	 * Get the version.
	 *
	 * @return the HTTP version.
	 */
	public HttpVersion getVersion()
	{
		return version;
	}

	/**
	 * Get the status.
	 *
	 * @return the status being used.
	 */
	public HttpStatus getStatus()
	{
		return status;
	}

	/**
	 * Get the status code.
	 *
	 * @return the status code.
	 */
	public int getStatusCode()
	{
		return statusCode;
	}

	/**
	 * Get the reason.
	 *
	 * @return the reason, if specified.
	 */
	public String getReason()
	{
		return reason;
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		var that = (HttpResponseStatus) o;
		// version and status are compared with ==, which is only correct while they are enum-like
		// values with a single instance each.
		return statusCode == that.statusCode && version == that.version && status == that.status && Objects.equals(reason,
				that.reason);
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(version, status, statusCode, reason);
	}

	@Override
	public String toString()
	{
		return "HttpResponseStatus{" + "version=" + version + ", status=" + status + ", statusCode=" + statusCode
				+ ", reason='" + reason + '\'' + '}';
	}
}
