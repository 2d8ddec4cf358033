/*
 * Computes CRC-32 as a JCA MessageDigest. The running value lives in a Java int, which each native
 * update call takes and returns, and reset sets it back to zero.
 */
package com.jalvelio.security.openssl;

import java.security.MessageDigest;

public final class CRC32 extends MessageDigest {
	private int crc;

	static {
		Native.libraryRequired();
	}
	
	/**
	 * Create CRC-32 hash provider
	 */
	public CRC32() {
		super("CRC32");

		crc = 0;
	}

	@Override
	protected int engineGetDigestLength() {
		return 32 / 8;
	}

	@Override
	protected void engineUpdate(byte input) {
		crc = _update(crc, input);
	}

	@Override
	protected void engineUpdate(byte[] input, int offset, int len) {
		crc = _update(crc, input, offset, len);
	}

	@Override
	protected byte[] engineDigest() {
		byte[] output = new byte[32 / 8];

		// Writes the value big-endian: 0x01020304 becomes the bytes 01, 02, 03, 04.
		output[0] = (byte)((crc >>> 24) & 0xFF);
		output[1] = (byte)((crc >>> 16) & 0xFF);
		output[2] = (byte)((crc >>> 8) & 0xFF);
		output[3] = (byte)((crc >>> 0) & 0xFF);
		// Clearing here readies the digest for the next message.
		engineReset();

		return output;
	}

	@Override
	protected void engineReset() {
		crc = 0;
	}

	private native int _update(int crc, byte input);

	private native int _update(int crc, byte[] input, int offset, int len);
}
