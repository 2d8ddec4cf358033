/*
 * Decorates a TreeEntrySystem so that it refuses access to offline paths before delegating. locate
 * and traverse throw BackupEntryOfflineException when the offline model answers Yes. Any other
 * result, including Maybe, lets the call through to the wrapped system, and path joining is
 * forwarded unchanged.
 */
package com.jalvelio.backup;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.disk.TreeEntrySystem;
import com.jalvelio.scan.ContainerInput;
import com.jalvelio.scan.ScanContainerEntry;
import com.jalvelio.scan.ScanEntry;
import com.jalvelio.selection.InclusionModel;
import com.jalvelio.selection.InclusionResult;
import com.jalvelio.selection.SelectionItem;
import com.jalvelio.selection.SelectionNode;
import com.google.common.base.Joiner;

import java.io.IOException;

public class BackupOfflineTreeEntrySystem implements TreeEntrySystem {
    private final StringResource strRes;
    private final InclusionModel offlineModel;
    private final TreeEntrySystem entrySystem;

    public BackupOfflineTreeEntrySystem(StringResource strRes, InclusionModel offlineModel, TreeEntrySystem entrySystem) {
        this.strRes = strRes;
        this.offlineModel = offlineModel;
        this.entrySystem = entrySystem;
    }

    @Override
    public Joiner getPathJoiner() {
        return entrySystem.getPathJoiner();
    }

    @Override
    public void setPathJoiner(Joiner pathJoiner) {
        entrySystem.setPathJoiner(pathJoiner);
    }

    @Override
    public boolean isEmpty() {
        // Reports non-empty whatever the wrapped system holds.
        return false;
    }

    @Override
    public ScanEntry locate(TreePath path) throws IOException {
        // The node check comes first and also applies to the root.
        InclusionResult nodeIncluded = offlineModel.isIncluded(new SelectionNode(path));
        if (nodeIncluded == InclusionResult.Yes) {
            throw new BackupEntryOfflineException(strRes);
        }

        // The root is never tested as an item; any other path is also tested as an item, with
        // Long.MAX_VALUE as its last-modified time.
        if (!path.isRoot()) {
            InclusionResult itemIncluded = offlineModel.isIncluded(new SelectionItem(path, Long.MAX_VALUE));
            if (itemIncluded == InclusionResult.Yes) {
                throw new BackupEntryOfflineException(strRes);
            }
        }

        return entrySystem.locate(path);
    }

    @Override
    public ContainerInput traverse(ScanContainerEntry container) throws IOException {
        // Only the container's own path is tested, as a node, before its contents are listed.
        InclusionResult included = offlineModel.isIncluded(new SelectionNode(container.getPath()));
        if (included == InclusionResult.Yes) {
            throw new BackupEntryOfflineException(strRes);
        }

        return entrySystem.traverse(container);
    }
}
