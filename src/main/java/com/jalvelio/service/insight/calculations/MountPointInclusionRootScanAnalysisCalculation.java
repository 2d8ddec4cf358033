/*
 * Runs one analysis pass over a single mount point. It connects to the mount point, records disk
 * space figures for network paths, then reads the mount point's direct entries and walks each
 * top-level container with a tree walker, handing every walked entry to the supplied visitor. The
 * accumulator brackets the pass: start() comes first, errors and mount info are recorded during
 * it, and stop() runs in the inner finally block. The cancellation token is checked both between
 * top-level entries and between walked entries.
 */
package com.jalvelio.service.insight.calculations;

import com.jalvelio.size.SingleContainerEntryContainerInput;
import com.jalvelio.MountPointCalculation;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.thread.NamedThreadScope;
import com.jalvelio.common.treepath.NetworkPath;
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

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Calculation that reads a storage system and guides analysis calculators.
 * This calculation is based on inclusion mount points: it walks the tree below the mount point
 * and passes every entry to the scan entry visitor.
 */
public class MountPointInclusionRootScanAnalysisCalculation
        implements MountPointCalculation<ScanAnalysisMountResult, ScanAnalysisMountResult> {

    private static final Logger LOGGER =
            LoggerFactory.getLogger(MountPointInclusionRootScanAnalysisCalculation.class);

    private final StringResource strRes;
    private final TreePath mountPoint;
    private final TreeEntrySystem treeEntrySystem;
    private final InsightScanAnalysisAccumulator accumulator;
    private final CancellationToken cancellationToken;
    private final TreeWalkerFactory treeWalkerFactory;
    private final ScanEntryVisitor scanEntryVisitor;
    private final NetworkConnectionManagerFactory networkConnectionManagerFactory;

    /**
     * Stores the collaborators as given; none is checked for null here, so a missing one surfaces
     * only when execute() or getName() uses it.
     */
    public MountPointInclusionRootScanAnalysisCalculation(
            TreeWalkerFactory treeWalkerFactory,
            StringResource strRes,
            TreePath mountPoint,
            TreeEntrySystem treeEntrySystem,
            InsightScanAnalysisAccumulator accumulator,
            CancellationToken cancellationToken,
            ScanEntryVisitor scanEntryVisitor,
            NetworkConnectionManagerFactory networkConnectionManagerFactory) {
        this.treeWalkerFactory = treeWalkerFactory;
        this.strRes = strRes;
        this.mountPoint = mountPoint;
        this.treeEntrySystem = treeEntrySystem;
        this.accumulator = accumulator;
        this.cancellationToken = cancellationToken;
        this.scanEntryVisitor = scanEntryVisitor;
        this.networkConnectionManagerFactory = networkConnectionManagerFactory;
    }

    /**
     * Built from the mount point's display name, so a mount point displayed as "data" yields "data
     * scan analysis".
     */
    public String getName() {
        return String.format("%s scan analysis", this.mountPoint.getDisplayName());
    }

    @Override
    public InsightScanAnalysisAccumulator getAccumulator() {
        return accumulator;
    }

    /**
     * Accepts the located entry only when it is a container; a non-container entry, or a null
     * lookup result, is reported as NodePathNotFoundException.
     */
    private ContainerInput createNodeInput(
            final TreePath nodePath) throws IOException {
        ScanEntry entry = this.treeEntrySystem.locate(nodePath);
        if (entry instanceof ScanContainerEntry sce) {
            return new SingleContainerEntryContainerInput(sce);
        } else {
            throw new NodePathNotFoundException(nodePath);
        }
    }

    public void execute() {
        this.accumulator.start();

        // Only for the root node are the top-level entries themselves handed to the visitor,
        // through the inner visitor below; for other mount points only what the tree walkers yield
        // is visited.
        final boolean includeNodeInSize = IndexConventions.isRootNode(this.mountPoint);

        String mountPointFullPath = mountPoint.getDisplayPath(File.separator);
        String threadName = "InsightScan: Scan Analysis Mount Point " + mountPointFullPath;
        // The thread name and network connection stay open for the whole pass and close only after
        // the inner finally has logged completion and stopped the accumulator.
        try (NamedThreadScope namedThreadScope = new NamedThreadScope(threadName);
             NetworkConnectionManager networkConnectionManager = networkConnectionManagerFactory.create(true)) {
            networkConnectionManager.connect(mountPoint);

            getNetworkSpaceInfo();

            LOGGER.info(strRes.format("scan.analysis.started.for.0", mountPointFullPath));

            // The catch also covers opening this input, so any IOException while resolving or
            // reading the mount point ends the pass as one ScanError for the mount point instead
            // of propagating.
            try (ContainerInput input = createNodeInput(mountPoint)) {
                ScanEntry entry;
                // The next entry is read before the cancel check, so after cancellation one more
                // entry is read and then dropped unvisited.
                while ((entry = input.readEntry()) != null
                        && !cancellationToken.isCancelled()) {
                    if (includeNodeInSize) {
                        entry.accept(new CountEntryVisitor());
                    }
                    if (entry instanceof ScanContainerEntry sce) {
                        // Walked entries go straight to scanEntryVisitor, not through the inner
                        // visitor, so the inner visitor's rejection of listing and end markers
                        // does not apply to them.
                        TreeWalker treeWalker =
                                treeWalkerFactory.create(
                                        sce,
                                        this.treeEntrySystem,
                                        this.cancellationToken,
                                        BooleanScanEntryVisitor.ALL,
                                        false
                                );
                        for (ScanEntry item : treeWalker) {
                            // Breaking leaves only this walk; the outer loop condition then sees
                            // the cancel and stops reading.
                            if (cancellationToken.isCancelled()) {
                                break;
                            }
                            item.accept(scanEntryVisitor);
                        }
                    }
                }
            } catch (IOException e) {
                ScanError error = ScanError.forException(this.mountPoint, e);
                this.accumulator.addError(error);
            } finally {
                // Runs on normal completion, on cancellation, after a recorded IOException and
                // when an unchecked exception escapes, so stop() follows start() for every pass
                // that reaches the inner try.
                LOGGER.info(strRes.format("scan.analysis.completed.for.0", mountPointFullPath));
                this.accumulator.stop();
            }
        }
    }

    /**
     * Used space is total minus free, e.g. 500 total and 200 free gives 300; mount points that are
     * not network paths leave the mount info unset.
     */
    private void getNetworkSpaceInfo() {
        if (NetworkPath.isNetworkPath(this.mountPoint)) {
            File file = mountPoint.toJavaPath().toFile();
            long total = file.getTotalSpace();
            accumulator.setMountInfo(
                    new ScanAnalysisMountInfo(
                            total,
                            file.getFreeSpace(),
                            file.getTotalSpace() - file.getFreeSpace()
                    )
            );
        }
    }

    /**
     * Forwards the top-level entries of the mount point to the scan entry visitor;
     * listing and node-end markers are not expected at this level.
     */
    private class CountEntryVisitor implements ScanEntryVisitor {
        @Override
        public void visit(ScanError entry) {
            entry.accept(scanEntryVisitor);
        }

        @Override
        public void visit(ScanItem entry) {
            entry.accept(scanEntryVisitor);
        }

        @Override
        public void visit(ScanNode entry) {
            entry.accept(scanEntryVisitor);
        }

        @Override
        public void visit(ScanNodeLink entry) {
            entry.accept(scanEntryVisitor);
        }

        /**
         * These throw IllegalStateException, which execute() does not catch, so such an entry
         * aborts the pass instead of being recorded as an error; the inner finally still stops the
         * accumulator.
         */
        @Override
        public void visit(ScanNodeListingStart listingStart) {
            throw new IllegalStateException("listing start");
        }

        @Override
        public void visit(ScanNodeListingEnd listingEnd) {
            throw new IllegalStateException("listing end");
        }

        @Override
        public void visit(ScanNodeEnd nodeEnd) {
            throw new IllegalStateException("node end");
        }
    }
}
