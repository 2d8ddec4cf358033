/*
 * Contract for wrapping an input stream according to its expected size.
 */
package com.jalvelio.common.stream;

import java.io.InputStream;

public interface InputStreamWrapper {
	InputStream wrap(final long size, final InputStream inputStream);
}
