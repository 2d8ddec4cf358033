/*
 * Reads several input streams one after another as a single stream, moving to the next substream
 * only when the current one reports end of stream. One index records the current substream, and
 * every read method, skip and available act through it on that substream alone. Closing closes
 * every substream, including ones already exhausted or never reached.
 */
package com.jalvelio.cloud.backuppayload.oio.httpclient.impl;

import com.jalvelio.common.ExceptionAccumulator;
import com.google.common.base.Preconditions;

import jakarta.annotation.Nonnull;

import java.io.IOException;
import java.io.InputStream;

/**
 * An InputStream that concatentates multiple substreams (similar to
 * java.io.SequenceInputStream with arbitrary numbers of substreams.
 */
class ConcatenatedInputStream extends InputStream
{
	/**
	 * Substreams in read order; the constructor rejects a null or empty array and any null
	 * element.
	 */
	private final InputStream[] in;
	/**
	 * Index of the current substream; once it equals in.length every read returns -1.
	 */
	private int pos;

	ConcatenatedInputStream(final InputStream... in)
	{
		this.in = Preconditions.checkNotNull(in);
		Preconditions.checkArgument(in.length > 0);
		for (final InputStream i : in)
			Preconditions.checkNotNull(i);
	}

	@Override
	public int read() throws IOException
	{
		while (pos < in.length)
		{
			final int i = in[pos].read();
			if (i >= 0)
				return i;
			pos++;
		}
		return -1;
	}

	@Override
	public int read(@Nonnull final byte[] b) throws IOException
	{
		return read(b, 0, b.length);
	}

	@Override
	public int read(@Nonnull final byte[] b, final int off, final int len) throws IOException
	{
		int read = 0;
		int offset = off;
		// Keeps reading across substream boundaries until len bytes arrive or all substreams end,
		// so with substreams of 3 and 5 bytes a request for 8 returns 8 in one call.
		while (pos < in.length && read < len)
		{
			final int thisRead = in[pos].read(b, offset, len - read);
			if (thisRead >= 0)
			{
				offset += thisRead;
				read += thisRead;
			}
			else
				pos++;
		}
		if (pos >= in.length && read == 0)
			return -1; // Everything was at EOF
		return read;
	}

	@Override
	public long skip(final long n) throws IOException
	{
		if (pos < in.length)
			return in[pos].skip(n);
		return 0;
	}

	@Override
	public int available() throws IOException
	{
		if (pos < in.length)
			return in[pos].available();
		return 0;
	}

	@Override
	public void close() throws IOException
	{
		try (ExceptionAccumulator<IOException> failure = new ExceptionAccumulator<>())
		{
			try
			{
				super.close();
			}
			catch (final IOException ex)
			{
				failure.accumulate(ex);
			}
			// Each close failure is caught and accumulated so the remaining substreams are still
			// closed.
			for (final InputStream i : in)
			{
				try
				{
					i.close();
				}
				catch (final IOException ex)
				{
					failure.accumulate(ex);
				}
			}
		}
	}

	@Override
	public synchronized void mark(final int readlimit)
	{
	}

	@Override
	public synchronized void reset() throws IOException
	{
		throw new IOException("mark/reset not supported");
	}

	@Override
	public boolean markSupported()
	{
		return false;
	}
}
