/*
 * Computes SHA-256 as a JCA MessageDigest over a per-instance native context. A class-wide handle
 * for the digest type is fetched once and passed to init, reset and digest. The context is
 * allocated in the constructor and released in finalize.
 */
package com.jalvelio.security.openssl;

import java.security.MessageDigest;

public final class SHA256 extends MessageDigest {
	static private final long _md;
	private final long _ctx;

	static {
		Native.libraryRequired();
		
		// This must follow library loading, since it is itself a native call.
		_md = _EVP_sha256();
	}
	
	/**
	 * Create SHA-256 hash provider
	 */
	public SHA256() {
		super("SHA-256");

		_ctx = _init(_md);
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();

		_release(_ctx);
	}

	@Override
	protected int engineGetDigestLength() {
		return 256 / 8;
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
		byte[] output = new byte[256 / 8];

		_digest(_ctx, _md, output);

		return output;
	}

	@Override
	protected void engineReset() {
		_reset(_ctx, _md);
	}

	private static native long _EVP_sha256();
	private native long _init(long md);
	private native void _release(long ctx);
	private native void _reset(long ctx, long md);
	private native void _digest(long ctx, long md, byte[] output);
	private native void _update(long ctx, byte input);
	private native void _update(long ctx, byte[] input, int offset, int len);
}
