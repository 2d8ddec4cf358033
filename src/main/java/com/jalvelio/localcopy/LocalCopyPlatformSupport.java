/*
 * Decides whether local copies can live at a path; cleanup returns early otherwise.
 */
package com.jalvelio.localcopy;

import java.nio.file.Path;

public interface LocalCopyPlatformSupport {
	boolean isSupported(Path path);
}
