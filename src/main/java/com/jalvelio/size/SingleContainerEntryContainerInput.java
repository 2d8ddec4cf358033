/*
 * Wraps a single container entry that has already been located as a ContainerInput. readEntry
 * returns that entry once and then null. There is no stream or meta, and closing does nothing.
 */
package com.jalvelio.size;

import com.jalvelio.scan.ContainerInput;
import com.jalvelio.scan.ItemStream;
import com.jalvelio.scan.MetaResult;
import com.jalvelio.scan.ScanContainerEntry;
import com.jalvelio.scan.ScanEntry;

import java.io.IOException;
import java.util.Optional;

public class SingleContainerEntryContainerInput implements ContainerInput {

	private final ScanContainerEntry entry;
	/**
	 * Set on the first read, so every later readEntry returns null and callers' read loops end.
	 */
	private boolean read = false;

	public SingleContainerEntryContainerInput(ScanContainerEntry entry) {
		this.entry = entry;
	}

	@Override
	public ScanEntry readEntry() throws IOException {
		if (read) return null;
		read = true;
		return entry;
	}

	@Override
	public Optional<ItemStream> readStream() throws IOException {
		return Optional.empty();
	}

	@Override
	public MetaResult readMeta() throws IOException {
		return MetaResult.EMPTY;
	}

	@Override
	public void close() throws IOException {
		return; // nothing to do
	}
}
