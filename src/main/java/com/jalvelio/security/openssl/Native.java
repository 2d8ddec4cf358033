/*
 * Loads the native library; each wrapper's static initializer calls this first.
 */
package com.jalvelio.security.openssl;

import com.jalvelio.common.NativeUtils;

final class Native {
	static void libraryRequired() {
	    NativeUtils.loadCrossPlatformLibrary("openssl");
	}
}
