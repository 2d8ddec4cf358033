/*
 * Computes MD5 as a JCA MessageDigest backed by one native context per instance. The constructor
 * allocates it, the update and digest calls run against it, and finalize releases it, so the
 * handle lives as long as the object.
 */
package com.jalvelio.security.openssl;

import java.security.MessageDigest;

public final class MD5 extends MessageDigest {
	private final long _ctx;

	static {
		Native.libraryRequired();
	}
	
	/**
	 * Create MD5 hash provider
	 */
	public MD5() {
		super("MD5");

		_ctx = _init();
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();

		_release(_ctx);
	}

	@Override
	protected int engineGetDigestLength() {
		return 128 / 8;
	}

	@Override
	protected void engineUpdate(byte input) {
		_update(_ctx, input);
	}

	@Override
	protected void engineUpdate(byte[] input, int offset, int len) {
		_update(_ctx, input, offset, len);
	}

	@Override
	protected byte[] engineDigest() {
		byte[] output = new byte[128 / 8];

		// Native code fills the 16-byte array, and the Java side does no reset afterward.
		_digest(_ctx, output);

		return output;
	}

	@Override
	protected void engineReset() {
		_reset(_ctx);
	}

	private native long _init();
	private native void _release(long ctx);
	private native void _reset(long ctx);
	private native void _digest(long ctx, byte[] output);
	private native void _update(long ctx, byte input);
	private native void _update(long ctx, byte[] input, int offset, int len);
}
