/*
 * Writes the format's magic bytes to the delegate just before the first write, flush or close,
 * then passes everything through unchanged. The magic field doubles as the written flag, so the
 * prefix goes out once.
 */
package com.jalvelio.datapack.stream;

import com.jalvelio.datapack.DataPackFormatType;

import java.io.IOException;
import java.io.OutputStream;

public class DataPackMagicPrefixingOutputStream extends OutputStream {
	private final DataPackFormatType format;
	private OutputStream delegate;
	private byte[] magic;

	public DataPackMagicPrefixingOutputStream(final OutputStream outputStream, final DataPackFormatType format) {
		this.format = format;
		this.delegate = outputStream;
	}

	private void writeMagic() throws IOException {
		magic = format.getMagicBytes();
		delegate.write(magic);
	}

	@Override
	public void write(final int b) throws IOException {
		if (magic == null)
			writeMagic();
		delegate.write(b);
	}

	@Override
	public void write(final byte[] b) throws IOException {
		if (magic == null)
			writeMagic();
		delegate.write(b);
	}

	@Override
	public void write(final byte[] b, final int off, final int len) throws IOException {
		if (magic == null)
			writeMagic();
		delegate.write(b, off, len);
	}

	@Override
	public void flush() throws IOException {
		if (magic == null)
			writeMagic();
		delegate.flush();
	}


	@Override
	public void close() throws IOException {
		// Close still writes the magic when nothing was written, so even empty output carries the
		// prefix; the finally closes the delegate even if that write fails.
		try {
			if (magic == null)
				writeMagic();
		} finally {
			delegate.close();
		}
	}

}
