/*
 * Customizes index reading by rewriting entry paths from a previous metadata path to the current
 * one, while leaving the header alone. The static create method picks this class only when a
 * previous path is present, and otherwise falls back to AbsentIndexCustomizer.
 */
package com.jalvelio.backup;

import com.jalvelio.common.IndexCustomizer;
import com.jalvelio.common.IndexHeaderCustomizer;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.index.IndexEntry;
import com.jalvelio.index.RewritePathFunction;
import com.jalvelio.indexio.IndexHeader;
import com.google.common.base.Function;

import java.util.Optional;

public class MetaDataIndexCustomizer implements IndexCustomizer {
    private final TreePath previousMetaPath;
    private final TreePath metaPath;

    public MetaDataIndexCustomizer(TreePath previousMetaPath, TreePath metaPath) {
        this.previousMetaPath = previousMetaPath;
        this.metaPath = metaPath;
    }

    @Override
    public Optional<IndexHeaderCustomizer> createIndexHeaderCustomizer(TreePath mountPoint, Optional<IndexHeader> previousIndexHeader) {
        // No header customizer is offered, whatever the mount point or previous header.
        return Optional.empty();
    }

    @Override
    public Optional<Function<IndexEntry, IndexEntry>> createRewriteFunction(IndexHeader header) {
        return Optional.of(new RewritePathFunction(previousMetaPath, metaPath));
    }

    public static IndexCustomizer create(Optional<TreePath> previousMetaPath, TreePath metaPath) {
        return previousMetaPath.isPresent() ? new MetaDataIndexCustomizer(previousMetaPath.get(), metaPath) : new AbsentIndexCustomizer();
    }
}
