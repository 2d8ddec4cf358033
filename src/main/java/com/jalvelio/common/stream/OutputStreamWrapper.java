/*
 * Contract for wrapping an output stream according to its expected size.
 */
package com.jalvelio.common.stream;

import java.io.OutputStream;

public interface OutputStreamWrapper {
	OutputStream wrap(final long size, final OutputStream outputStream);
}
