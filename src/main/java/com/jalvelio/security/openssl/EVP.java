/*
 * Declares the static native entry points behind the cipher wrappers, with contexts and cipher
 * types passed as long handles. Callers pass the EVP_CTRL_GCM constants as the type argument to
 * _ctrl.
 */
package com.jalvelio.security.openssl;

class EVP {
	static public final int EVP_CTRL_GCM_SET_IVLEN = 0x9;
	static public final int EVP_CTRL_GCM_GET_TAG = 0x10;
	static public final int EVP_CTRL_GCM_SET_TAG = 0x11;

	/*
	 * AES-256-CBC cipher
	 */

	static public native long _aes_256_cbc();
	/**
	 * Takes the existing context handle plus a cipher handle, and returns the handle to use from
	 * then on.
	 */
	static public native long _init(long ctx, int encrypt, long cipher, byte[] key, byte[] iv);
	static public native void _set_padding(long ctx, int padding);
	static public native int _update(long ctx, byte[] input, int inputOffset, int inputLength, byte[] output, int outputOffset);
	static public native int _final(long ctx, byte[] output, int outputOffset);
	static public native void _free(long ctx);

	/*
	 * AES-256-GCM cipher
	 */
	static public native long _aes_256_gcm();
	static public native int _ctrl(long ctx, int type, int length, byte[] tag);
	static public native int _update_pinned(long ctx, byte[] input, int inputOffset, int inputLength, byte[] output, int outputOffset);
	static public native int _final_pinned(long ctx, byte[] output, int outputOffset);
}
