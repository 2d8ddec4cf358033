/*
 * Buffers bytes from a socket stream so HTTP response heads can be read line by line and bodies
 * handed off without losing bytes already buffered. readLine ends a line at CR, LF or CRLF,
 * remembering a trailing CR in consumeLF so an LF arriving in the next fill is skipped. Body
 * streams read any buffered bytes first through the inner BufInputStream, which advances the same
 * pos, then continue from the underlying stream. After an undefined-length body no more lines can
 * be read, and the upgrade handover turns a pending LF into one dropped on the next read.
 */
package com.jalvelio.cloud.backuppayload.oio.httpclient.impl;

import com.google.common.base.Preconditions;

import jakarta.annotation.Nonnull;

import java.io.IOException;
import java.io.InputStream;

class DefaultHttpInputStream extends InputStream implements HttpInputStream
{
	private static final int DEFAULT_BUFFER_SIZE = 8192;

	private final InputStream in;
	/**
	 * Null after close; reads through getBuffer then fail with IOException.
	 */
	private byte[] buffer;
	/**
	 * Valid bytes are buffer[pos..limit); BufInputStream readers advance pos too.
	 */
	private int limit;
	private int pos;
	/**
	 * True after a line ended at CR: the next byte, if LF, is skipped by readLine or the body
	 * getters.
	 */
	private boolean consumeLF;
	/**
	 * Cleared once an undefined-length body is handed out, since that body runs to end of stream;
	 * readLine then throws.
	 */
	private boolean reusable = true;
	private boolean clearFirstLF;
	private boolean upgradeHandoverDone;

	DefaultHttpInputStream(final InputStream in, final int bufferSize)
	{
		this.in = Preconditions.checkNotNull(in);
		Preconditions.checkArgument(bufferSize >= 1, "bufferSize must be > 0");
		this.buffer = new byte[bufferSize];
	}

	DefaultHttpInputStream(final InputStream in)
	{
		this(in, DEFAULT_BUFFER_SIZE);
	}

	@Override
	public int read() throws IOException
	{
		// After the upgrade handover, drops one LF if it is the first byte read.
		if (clearFirstLF)
		{
			clearFirstLF = false;
			int i = readNext();
			if (i == '\n')
				i = readNext();
			return i;
		}
		return readNext();
	}

	private int readNext() throws IOException
	{
		if (bufferEmpty())
		{
			fillBuffer();
			if (bufferEmpty())
				return -1;
		}
		return getBuffer()[pos++] & 0xff;
	}

	@Override
	public int read(@Nonnull final byte[] b, final int off, final int len) throws IOException
	{
		int remaining = len;
		int targetOffset = off;
		while (remaining > 0)
		{
			if (bufferEmpty())
			{
				fillBuffer();
				if (bufferEmpty())
				{
					if (remaining == len)
						return -1; // No data read this time, and no data read later
					break;
				}
			}
			final int n = Math.min(limit - pos, remaining);
			System.arraycopy(getBuffer(), pos, b, targetOffset, n);
			targetOffset += n;
			pos += n;
			remaining -= n;
		}
		int read = len - remaining;
		// Drops a leading LF by shifting the rest left one place; for example LF A B read as 3
		// bytes becomes A B with a count of 2.
		if (clearFirstLF && read > 0)
		{
			clearFirstLF = false;
			if (b[off] == '\n')
			{
				System.arraycopy(b, off + 1, b, off, read - 1);
				read--;
			}
		}
		return read;
	}

	@Override
	public int read(@Nonnull final byte[] b) throws IOException
	{
		return read(b, 0, b.length);
	}

	@Override
	public void close() throws IOException
	{
		buffer = null;
		super.close();
	}

	@Override
	public int available() throws IOException
	{
		return super.available() + (limit - pos);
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

	@Override
	public int skipUntilEOL() throws IOException
	{
		final byte[] buf = new byte[2048];
		int n = 0;
		LineResult r;
		do
		{
			r = readLine(buf);
			// Sizes are summed only when positive, so the -1 returned at end of stream is not
			// counted.
			if (r.getSize() > 0)
			{
				n += r.getSize();
			}
		}
		while (r.incomplete());
		return n;
	}

	@Override
	public LineResult readLine(final byte[] b, final int off, final int len) throws IOException
	{
		if (!reusable)
			throw new IllegalStateException("Cannot reuse stream after undefined length body");
		int remaining = len;
		int targetOffset = off;
		boolean foundEOL = false;
		while (remaining > 0 && !foundEOL)
		{
			if (bufferEmpty())
			{
				fillBuffer();
				if (bufferEmpty())
				{
					if (remaining == len)
						return new LineResult(-1, false); // No data read this time, and no data read later
					break;
				}
			}
			final byte[] buf = getBuffer();
			if (consumeLF && buf[pos] == '\n')
			{
				// Previous line ended with CR and this data starts with "\n", consume this byte
				++pos;
				consumeLF = false;
			}
			// Scans only bytes that fit the caller's space; with 2 bytes of room and buffered AB
			// followed by CR, this call returns AB without an end of line, and the next call finds
			// the CR and returns size 0.
			int n = Math.min(limit - pos, remaining);
			for (int i = pos; i < pos + n; ++i)
			{
				if (buf[i] == '\r' || buf[i] == '\n')
				{
					consumeLF = buf[i] == '\r'; // CR -> a following LF belongs to the same line end
					foundEOL = true;
					n = i - pos; // Copy up to but not including the EOL
					break;
				}
			}
			System.arraycopy(buf, pos, b, targetOffset, n);
			targetOffset += n;
			pos += n;
			remaining -= n;
		}
		if (foundEOL)
			++pos; // Skip the CR or LF character
		return new LineResult(len - remaining, foundEOL);
	}

	@Override
	public LineResult readLine(final byte[] b) throws IOException
	{
		return readLine(b, 0, b.length);
	}

	@Override
	public InputStream getFixLengthBodyInputStream(final long length) throws IOException
	{
		consumeTrailingLF();
		if (null == buffer || pos >= limit)
		{
			// Nothing buffered, read directly from the underlying stream
			return new FixedLengthInputStream(in, length);
		}
		// With 100 bytes buffered, a 50-byte body is served from the buffer and leaves the other
		// 50 for the next response, while a 300-byte body reads 100 from the buffer and then 200
		// from the socket stream.
		final int bufferSize = limit - pos;
		if (length <= bufferSize)
		{
			// Everything in the buffer
			return new BufInputStream((int) length);
		}
		return new ConcatenatedInputStream(new BufInputStream(bufferSize),
										   new FixedLengthInputStream(in, length - bufferSize));
	}

	@Override
	public InputStream getUndefinedLengthBodyInputStream() throws IOException
	{
		consumeTrailingLF();
		reusable = false;
		if (null == buffer || pos >= limit)
			return in;
		return new ConcatenatedInputStream(new BufInputStream(limit - pos), in);
	}

	private void consumeTrailingLF() throws IOException
	{
		if (consumeLF)
		{
			/* Ended in "\r". Consume "\n". */
			if (bufferEmpty())
			{
				fillBuffer();
				if (bufferEmpty())
					return; // EOF
			}
			if (buffer[pos] == '\n')
				++pos;
		}
	}

	private boolean bufferEmpty()
	{
		return pos >= limit;
	}

	private void fillBuffer() throws IOException
	{
		// Refilling restarts at index 0, so every caller first checks that all buffered bytes are
		// consumed.
		pos = limit = 0;
		final int n = in.read(buffer, limit, buffer.length - limit);
		if (n >= 0)
			limit += n;
	}

	private byte[] getBuffer() throws IOException
	{
		final byte[] b = buffer;
		if (null == b)
			throw new IOException("closed");
		return b;
	}

	void prepareForUpgradeHandover()
	{
		if (!upgradeHandoverDone)
		{
			// Runs only once; a CR just before the handover means the first raw byte may be its
			// LF.
			clearFirstLF = consumeLF;
			upgradeHandoverDone = true;
		}
	}

	private class BufInputStream extends InputStream
	{
		private final int streamLimit;

		BufInputStream(final int maxLen)
		{
			// The body may not claim more than is buffered, since this stream reads the outer
			// buffer in place.
			Preconditions.checkArgument(maxLen <= limit - pos);
			// Absolute end index in the shared buffer; reading moves the outer pos, so bytes after
			// streamLimit stay for the outer stream.
			this.streamLimit = pos + maxLen;
		}

		@Override
		public int read()
		{
			if (pos < streamLimit && buffer != null)
				return buffer[pos++] & 0xff;
			return -1;
		}

		@Override
		public int read(@Nonnull final byte[] b)
		{
			return read(b, 0, b.length);
		}

		@Override
		public int read(@Nonnull final byte[] b, final int off, final int len)
		{
			if (buffer != null && pos < streamLimit)
			{
				final int read = Math.min(streamLimit - pos, len);
				System.arraycopy(buffer, pos, b, off, read);
				pos += read;
				return read;
			}
			return -1;
		}

		@Override
		public long skip(final long n)
		{
			if (buffer == null)
				return 0;
			final int skipped = (int) Math.min((long) streamLimit - pos, n);
			pos += skipped;
			return skipped;
		}

		@Override
		public int available() {
			return buffer == null ? 0 : (streamLimit - pos);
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
		public boolean markSupported() { return false; }
	}
}
