/*
 * Supplies items from the local disk: each file is opened as a new DiskItemInput sharing this
 * mount's DecoupledStreamProvider, and each link as a DiskLinkInput that carries no data. Stubbing
 * and rehydration are not supported: getStub reports unsupported, stub and
 * openItemRehydrationInput throw UnsupportedOperationException, and isItemRehydrated always
 * returns false. connectPath needs no connection and does nothing.
 */
package com.jalvelio.disk;

import com.jalvelio.common.Thumbprint;
import com.jalvelio.common.stream.DecoupledStreamProvider;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.scan.ItemInput;
import com.jalvelio.scan.ItemRehydrationInput;
import com.jalvelio.scan.LinkInput;
import com.jalvelio.scan.MountInput;
import com.jalvelio.scan.ScanItem;
import com.jalvelio.scan.ScanNodeLink;
import com.google.common.base.Joiner;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The <tt>MountInput</tt> implementation reading items from the local disk.
 *
 */
public class DiskMountInput implements MountInput {

	protected static final Logger LOGGER = LoggerFactory.getLogger(DiskMountInput.class);
	protected final DecoupledStreamProvider decoupledStreamProvider;

	/**
	 * Protected, so instances come from DiskMountInputFactory or subclasses, each with its own
	 * stream provider.
	 */
	protected DiskMountInput(DecoupledStreamProvider decoupledStreamProvider) {
		this.decoupledStreamProvider = decoupledStreamProvider;
	}

	@Override
	public ItemInput openItem(ScanItem item) throws IOException {
		// The check avoids joining the path into a string when debug logging is off.
		if(LOGGER.isDebugEnabled()) {
			LOGGER.debug("Opening file input for {} from {}", item.getPath().getFullPath(Joiner.on(File.separatorChar)), item.getPhysicalPath());
		}
		// A new input is created for each call, so each item has its own read-once flag.
		return new DiskItemInput(item, decoupledStreamProvider);
	}

	@Override
	public LinkInput openLink(ScanNodeLink scanLink) throws IOException {
		return new DiskLinkInput();
	}

	@Override
	public void connectPath(MountInput.ConnectionManager connectionManager) {
		// do nothing
	}

	@Override
	public StubResult getStub(ScanItem item) {
		return StubResult.unsupported();
	}

	@Override
	public long stub(TreePath logicalPath, TreePath physicalPath, UUID accountId, long lastModified, Thumbprint thumbprint) throws IOException {
		throw new UnsupportedOperationException();
	}

	@Override
	public ItemRehydrationInput openItemRehydrationInput(TreePath logicalPath, TreePath physicalPath) throws IOException {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isItemRehydrated(TreePath logicalPath, TreePath physicalPath) throws IOException {
		return false;
	}
}
