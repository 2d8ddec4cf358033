/*
 * Bundles what is open for one local copy backup: its index reader, metadata, payload reader, path
 * and key, plus extra resources that must be released with it. Getters hand out the parts without
 * transferring ownership. close passes the index reader first, and then the extra closeables in
 * list order, to Closeables.close.
 */
package com.jalvelio.backup.snapshot;

import com.jalvelio.backup.BackupMetadata;
import com.jalvelio.common.Closeables;
import com.jalvelio.indexio.IndexSequentialReader;
import com.jalvelio.security.SecureKey;
import com.google.common.collect.Lists;

import java.io.Closeable;
import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

public class LocalCopyBackupTracker implements Closeable {
	private final IndexSequentialReader indexReader;
	/**
	 * Extra resources that are released together with the tracker. The list is stored as given and
	 * is not copied.
	 */
	private final List<Closeable> closeableList;
	private final BackupMetadata backupMetadata;
	private final LocalCopyPayloadReader localCopyPayloadReader;
	private final Path backupPath;
	private final SecureKey backupKey;

	public LocalCopyBackupTracker(IndexSequentialReader indexReader,
								  List<Closeable> closeableList,
								  BackupMetadata backupMetadata,
								  LocalCopyPayloadReader localCopyPayloadReader,
								  Path backupPath,
								  SecureKey backupKey) {
		this.indexReader = indexReader;
		this.closeableList = closeableList;
		this.backupMetadata = backupMetadata;
		this.localCopyPayloadReader = localCopyPayloadReader;
		this.backupPath = backupPath;
		this.backupKey = backupKey;
	}

	public IndexSequentialReader getIndexReader() {
		return indexReader;
	}

	public BackupMetadata getBackupMetadata() {
		return backupMetadata;
	}

	public LocalCopyPayloadReader getLocalCopyPayloadReader() {
		return localCopyPayloadReader;
	}

	public Path getBackupPath() {
		return backupPath;
	}

	public SecureKey getBackupKey() {
		return backupKey;
	}

	@Override
	public void close() throws IOException {
		// The cast makes the new list a List<Closeable> instead of a list of
		// IndexSequentialReader, so addAll can append the other closeables after the index reader.
		List<Closeable> closeables = Lists.newArrayList((Closeable) indexReader);
		closeables.addAll(closeableList);
		Closeables.close(closeables);
	}
}
