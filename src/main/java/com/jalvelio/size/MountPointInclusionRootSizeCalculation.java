/*
 * Sums up the size of what is selected under a single mount point into a SizeAccumulator. execute
 * connects the mount point through a network connection manager, locates its container entry, and
 * checks it against the selection filter. It counts that entry itself only when the mount point is
 * a root node, then walks its contents with a tree walker driven by sizeCountingFilter.
 * IOExceptions are recorded as a ScanError against the mount point instead of being thrown. The
 * cancellation token stops both the outer loop and the walk.
 */
package com.jalvelio.size;

import com.jalvelio.MountPointCalculation;
import com.jalvelio.backup.estimation.BackupEntryScanSettings;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.thread.NamedThreadScope;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.disk.NetworkConnectionManager;
import com.jalvelio.disk.NodePathNotFoundException;
import com.jalvelio.disk.TreeEntrySystem;
import com.jalvelio.disk.TreeWalker;
import com.jalvelio.disk.TreeWalkerFactory;
import com.jalvelio.indexio.IndexConventions;
import com.jalvelio.network.NetworkConnectionManagerFactory;
import com.jalvelio.scan.BooleanScanEntryVisitor;
import com.jalvelio.scan.ContainerInput;
import com.jalvelio.scan.ScanContainerEntry;
import com.jalvelio.scan.ScanEntry;
import com.jalvelio.scan.ScanEntryVisitor;
import com.jalvelio.scan.ScanError;
import com.jalvelio.scan.ScanItem;
import com.jalvelio.scan.ScanNode;
import com.jalvelio.scan.ScanNodeEnd;
import com.jalvelio.scan.ScanNodeLink;
import com.jalvelio.scan.ScanNodeListingEnd;
import com.jalvelio.scan.ScanNodeListingStart;
import com.jalvelio.selection.SelectionModel;
import com.google.common.base.Joiner;

import java.io.File;
import java.io.IOException;

public class MountPointInclusionRootSizeCalculation implements MountPointCalculation<SizeProgress, SizeResult> {

	private final TreePath mountPoint;
	private final TreeEntrySystem treeEntrySystem;
	private final BooleanScanEntryVisitor filter;
	private final BooleanScanEntryVisitor sizeCountingFilter;
	private final SizeAccumulator accumulator;
	private final CancellationToken cancellationToken;
	private final NetworkConnectionManagerFactory networkConnectionManagerFactory;
	private final TreeWalkerFactory treeWalkerFactory;

	public MountPointInclusionRootSizeCalculation(TreeWalkerFactory treeWalkerFactory, final TreePath mountPoint, TreeEntrySystem treeEntrySystem,
												  final SelectionModel selectionModel,
												  final SizeAccumulator accumulator,
												  final CancellationToken cancellationToken,
												  NetworkConnectionManagerFactory networkConnectionManagerFactory, BackupEntryScanSettings backupEntryScanSettings) {
		// Builds the selection filter from the model.
		// backupEntryScanSettings::logMissingProfiledInclusions decides whether MissingEntry
		// errors on profile inclusions are kept.
		this(treeWalkerFactory, mountPoint, treeEntrySystem, new SelectionModelScanEntryFilter(selectionModel, backupEntryScanSettings::logMissingProfiledInclusions),
				accumulator,
				cancellationToken, networkConnectionManagerFactory);
	}

	MountPointInclusionRootSizeCalculation(TreeWalkerFactory treeWalkerFactory, final TreePath mountPoint, TreeEntrySystem treeEntrySystem,
		final SelectionModelScanEntryFilter filter,
		final SizeAccumulator accumulator,
		final CancellationToken cancellationToken,
		NetworkConnectionManagerFactory networkConnectionManagerFactory) {
		this.mountPoint = mountPoint;
		this.treeEntrySystem = treeEntrySystem;
		this.filter = filter;
		this.networkConnectionManagerFactory = networkConnectionManagerFactory;
		// Combines the selection filter with the accumulator. The same instance is passed to the
		// tree walker and used by CountEntryVisitor, so both feed one accumulator.
		this.sizeCountingFilter = new SizeCountingScanEntryVisitor(filter, accumulator);
		this.accumulator = accumulator;
		this.cancellationToken = cancellationToken;
		this.treeWalkerFactory = treeWalkerFactory;
	}

	@Override
	public String getName() {
		return String.format("%s size", mountPoint.getDisplayName());
	}

	@Override
	public SizeAccumulator getAccumulator() {
		return accumulator;
	}

	/**
	 * Sends the top entry's four content kinds to sizeCountingFilter. Only entries read straight
	 * from the container input reach it, so listing and end markers are treated as impossible and
	 * throw.
	 */
	private class CountEntryVisitor implements ScanEntryVisitor {


		@Override
		public void visit(ScanError entry) {
			entry.accept(sizeCountingFilter);
		}

		@Override
		public void visit(ScanItem entry) {
			entry.accept(sizeCountingFilter);
		}

		@Override
		public void visit(ScanNode entry) {
			entry.accept(sizeCountingFilter);
		}

		@Override
		public void visit(ScanNodeLink entry) {
			entry.accept(sizeCountingFilter);
		}

		@Override public void visit(ScanNodeListingStart listingStart) { throw new IllegalStateException("listing start"); }
		@Override public void visit(ScanNodeListingEnd listingEnd) { throw new IllegalStateException("listing end"); }
		@Override public void visit(ScanNodeEnd nodeEnd) { throw new IllegalStateException("node end"); }

	}

	/**
	 * Locates the container entry at the given path.
	 * @param nodePath The path of the node
	 * @return a ContainerInput that yields the located container entry once
	 */
	private ContainerInput createNodeInput(final TreePath nodePath) throws IOException {
			// A located entry that is not a container cannot be walked, so it is reported as a
			// missing node path.
			ScanEntry entry = treeEntrySystem.locate(nodePath);
			if (entry instanceof ScanContainerEntry)
				return new SingleContainerEntryContainerInput((ScanContainerEntry)entry);
			throw new NodePathNotFoundException(nodePath);
	}

	@Override
	public void execute() {

		// The mount point's own container entry is counted only for a root node. Otherwise only
		// the contents found by the walk are counted.
		boolean includeNodeInSize = IndexConventions.isRootNode(mountPoint);
		String mountPointFullPath = mountPoint.getFullPath(Joiner.on(File.separatorChar));
		// The thread name and the network connection last only for this try block and are closed
		// when it exits, including on an IOException.
		try (NamedThreadScope ignored = new NamedThreadScope("Size Mount Point " + mountPointFullPath);
			NetworkConnectionManager networkConnectionManagerService = networkConnectionManagerFactory.create(false)) {
			networkConnectionManagerService.connect(mountPoint);
			try (ContainerInput input = createNodeInput(mountPoint)) {
				ScanEntry entry;
				// The input yields exactly one entry, so the loop body runs at most once and is
				// skipped if the run is already cancelled.
				while (((entry = input.readEntry()) != null) && !cancellationToken.isCancelled()) {
					// A top entry rejected by the selection filter is neither counted nor walked.
					if (!entry.accept(filter))
						continue;
					if (includeNodeInSize)
						entry.accept(new CountEntryVisitor());
					if (entry instanceof ScanContainerEntry)
						walkContainerEntries((ScanContainerEntry) entry);
				}
			}
		} catch (IOException ex) {
			skipVolume(ex);
		}
	}

	private void walkContainerEntries(ScanContainerEntry entry) {
		TreeWalker walker = treeWalkerFactory.create(entry, treeEntrySystem, cancellationToken, sizeCountingFilter, false);
		// Iterating drives the walk. Counting happens inside the walker's filter, and the loop
		// body only stops early on cancellation.
		for(ScanEntry ignored : walker) { if (cancellationToken.isCancelled()) break; }
	}

	private void skipVolume(Exception ex) {
		// Turns the failure into a ScanError for the mount point and records it in the
		// accumulator, so one unreachable mount point does not abort the whole size run.
		ScanError error = ScanError.forException(mountPoint, ex);
		accumulator.addError(error);
	}
}
