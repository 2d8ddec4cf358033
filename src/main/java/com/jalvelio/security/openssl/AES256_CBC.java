/*
 * Wraps a native AES-256-CBC cipher context held as a long handle, with every native call going
 * through EVP. The caller runs init, then any number of update calls and one doFinal, and finally
 * close. Until init has run, or after close, update and doFinal throw IllegalStateException.
 */
package com.jalvelio.security.openssl;

public class AES256_CBC implements AutoCloseable {
	private long _ctx = 0;

	static {
		Native.libraryRequired();
	}

	public void init(boolean encrypt, boolean padding, byte[] key, byte[] iv) {
		// The current handle is passed in, and the returned one replaces it.
		_ctx = EVP._init(_ctx, encrypt ? 1 : 0, EVP._aes_256_cbc(), key, iv);

		EVP._set_padding(_ctx, padding ? 1 : 0);
	}

	public int getOutputSize(int inputLen) {
		final int BLOCK_SIZE = 16;

		int remainder = inputLen % BLOCK_SIZE;

		// An exact multiple of the block size gets a whole extra block: 32 gives 48, while 20
		// gives 20 + 12 = 32.
		if (remainder == 0)
			return inputLen + BLOCK_SIZE;

		return inputLen + (BLOCK_SIZE - remainder);
	}

	public int update(byte[] input, int inputOffset, int inputLength, byte[] output, int outputOffset) throws CipherIntegrityException {
		if (_ctx == 0)
			throw new IllegalStateException("cipher not yet initialized");

		int result = EVP._update(_ctx, input, inputOffset, inputLength, output, outputOffset);

		if (result == -1)
			throw new CipherIntegrityException();

		return result;
	}

	public int doFinal(byte[] output, int outputOffset) throws CipherIntegrityException {
		if (_ctx == 0)
			throw new IllegalStateException("cipher not yet initialized");

		int result = EVP._final(_ctx, output, outputOffset);

		if (result == -1)
			throw new CipherIntegrityException();

		return result;
	}

	@Override
	public void close() {
		if (_ctx == 0)
			return;

		long ctx = _ctx;
		// Zeroing the field before freeing makes a second close return early, and later update or
		// doFinal calls throw.
		_ctx = 0;

		EVP._free(ctx);
	}
}
