package com.jalvelio.cloud.backuppayload.oio.httpclient.impl;

import com.google.common.base.Preconditions;

import jakarta.annotation.Nonnull;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Buffers writes to the connection. Strings of the HTTP head are written as ISO-8859-1 and lines
 * end in CRLF. After an upgrade the same stream carries the new protocol's bytes.
 */
class DefaultHttpOutputStream extends OutputStream implements HttpOutputStream
{
	private static final int DEFAULT_BUFFER_SIZE = 8192;
	private static final byte[] CRLF = {HttpParseUtil.CR, HttpParseUtil.LF};

	private final OutputStream out;

	DefaultHttpOutputStream(final OutputStream out, final int bufferSize)
	{
		Preconditions.checkArgument(bufferSize >= 1, "bufferSize must be > 0");
		this.out = new BufferedOutputStream(Preconditions.checkNotNull(out), bufferSize);
	}

	DefaultHttpOutputStream(final OutputStream out)
	{
		this(out, DEFAULT_BUFFER_SIZE);
	}

	@Override
	public void write(final int b) throws IOException
	{
		out.write(b);
	}

	@Override
	public void write(@Nonnull final byte[] b) throws IOException
	{
		out.write(b, 0, b.length);
	}

	@Override
	public void write(@Nonnull final byte[] b, final int off, final int len) throws IOException
	{
		out.write(b, off, len);
	}

	@Override
	public void flush() throws IOException
	{
		out.flush();
	}

	@Override
	public void close() throws IOException
	{
		out.close();
	}

	@Override
	public void write(final String s) throws IOException
	{
		write(s.getBytes(StandardCharsets.ISO_8859_1));
	}

	@Override
	public void writeln(final String s) throws IOException
	{
		write(s);
		writeln();
	}

	@Override
	public void writeln() throws IOException
	{
		write(CRLF);
	}
}
