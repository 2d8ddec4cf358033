package com.jalvelio.cloud.backuppayload.oio.httpclient.impl;

import com.google.common.base.Preconditions;

import jakarta.annotation.Nonnull;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * A body of known length read straight from the connection. It ends after exactly that many
 * bytes, fails with {@link EOFException} if the connection ends first, and never closes the
 * connection, which stays usable for the next response.
 */
class FixedLengthInputStream extends InputStream
{
	private final InputStream in;
	private long remaining;

	FixedLengthInputStream(final InputStream in, final long length)
	{
		this.in = Preconditions.checkNotNull(in);
		Preconditions.checkArgument(length >= 0, "negative length");
		this.remaining = length;
	}

	@Override
	public int read() throws IOException
	{
		if (remaining <= 0)
			return -1;
		final int b = in.read();
		if (b == -1)
			throw new EOFException(remaining + " bytes of body missing");
		--remaining;
		return b;
	}

	@Override
	public int read(@Nonnull final byte[] b, final int off, final int len) throws IOException
	{
		if (remaining <= 0)
			return -1;
		if (len == 0)
			return 0;
		final int n = in.read(b, off, (int) Math.min(len, remaining));
		if (n == -1)
			throw new EOFException(remaining + " bytes of body missing");
		remaining -= n;
		return n;
	}

	@Override
	public long skip(final long n) throws IOException
	{
		if (n <= 0 || remaining <= 0)
			return 0;
		final long skipped = in.skip(Math.min(n, remaining));
		remaining -= skipped;
		return skipped;
	}

	@Override
	public int available() throws IOException
	{
		return (int) Math.min(in.available(), remaining);
	}

	/**
	 * Leaves the connection open but drains the rest of the body, so the next response starts at
	 * its first byte.
	 */
	@Override
	public void close() throws IOException
	{
		final byte[] buffer = new byte[2048];
		while (read(buffer, 0, buffer.length) != -1)
		{
			// discard
		}
	}
}
