/*
 * Wraps a native AES-256-GCM cipher context held as a long handle, using EVP's init and free with
 * its pinned update and final variants. After init the caller feeds associated data through
 * updateAAD and payload through update, then calls doFinal. getTag and setTag pass the tag through
 * EVP's control call, and close frees the handle once.
 */
package com.jalvelio.security.openssl;

public class AES256_GCM implements AutoCloseable {  // NOSONAR
	private long _ctx = 0;

	static {
		Native.libraryRequired();
	}

	public void init(boolean encrypt, byte[] key, byte[] iv) {
		_ctx = EVP._init(_ctx, encrypt ? 1 : 0, EVP._aes_256_gcm(), key, iv);
	}

	public void getTag(byte[] tag) {
		// The tag array's length is passed as the tag size to the control call.
		EVP._ctrl(_ctx, EVP.EVP_CTRL_GCM_GET_TAG, tag.length, tag);
	}

	public void setTag(byte[] tag) {
		EVP._ctrl(_ctx, EVP.EVP_CTRL_GCM_SET_TAG, tag.length, tag);
	}

	public int updateAAD(byte[] input, int inputOffset, int inputLength) throws CipherIntegrityException {
		if (_ctx == 0)
			throw new IllegalStateException("cipher not yet initialized");

		// Passing a null output array and offset zero is the only difference from the update call
		// below.
		int result = EVP._update_pinned(_ctx, input, inputOffset, inputLength, null, 0);

		if (result == -1)
			throw new CipherIntegrityException();

		return result;
	}
	
	public int update(byte[] input, int inputOffset, int inputLength, byte[] output, int outputOffset) throws CipherIntegrityException {
		if (_ctx == 0)
			throw new IllegalStateException("cipher not yet initialized");

		int result = EVP._update_pinned(_ctx, input, inputOffset, inputLength, output, outputOffset);

		if (result == -1)
			throw new CipherIntegrityException();

		return result;
	}

	public int doFinal(byte[] output, int outputOffset) throws CipherIntegrityException {
		if (_ctx == 0)
			throw new IllegalStateException("cipher not yet initialized");

		int result = EVP._final_pinned(_ctx, output, outputOffset);

		if (result == -1)
			throw new CipherIntegrityException();

		return result;
	}

	@Override
	public void close() {
		if (_ctx == 0)
			return;

		long ctx = _ctx;
		// Zeroing the field first makes a repeat close return early.
		_ctx = 0;

		EVP._free(ctx);
	}	
}
