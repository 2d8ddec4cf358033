/*
 * Declares one factory method that builds the visitor walking a mount point's index entries. The
 * caller supplies every per-mount writer, reader, patcher, cache and missing-entry object, and an
 * implementation may fail with I/O or storage platform errors.
 */
package com.jalvelio.backup;

import com.jalvelio.backup.patching.Patcher;
import com.jalvelio.backup.payload.MountPointPayloadWriter;
import com.jalvelio.cache.CacheReader;
import com.jalvelio.cache.CacheWriter;
import com.jalvelio.cloud.StoragePlatformException;
import com.jalvelio.index.IndexEntryVisitor;
import com.jalvelio.indexio.IndexOutput;
import com.jalvelio.indexio.PreviousIndexIdLookupReader;

import java.io.IOException;

public interface IndexEntryVisitorFactory {

	IndexEntryVisitor createIndexPayloadProducer(MountPointPayloadWriter payloadWriter, BackupMountReader mountReader, IndexOutput indexWriter, CacheWriter cacheWriter,
			Patcher patcher, MissingEntryFactory missingEntryFactory, CacheReader cacheReader, PreviousIndexIdLookupReader listIndexIdReader) throws IOException, StoragePlatformException;

}
