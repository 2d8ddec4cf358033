/*
 * Builds a cache reader over a mount reader, and may fail with IOException.
 */
package com.jalvelio.backup;

import com.jalvelio.cache.CacheReader;

import java.io.IOException;

public interface CacheReaderFactory {
	CacheReader create(BackupMountReader mountReader) throws IOException;
}
