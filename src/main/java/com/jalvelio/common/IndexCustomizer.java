package com.jalvelio.common;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.index.IndexEntry;
import com.jalvelio.indexio.IndexHeader;
import com.google.common.base.Function;

import java.util.Optional;

/**
 * Lets a feature shape the index written for a mount point: extra header data, and a rewrite of
 * the entries of an index with a given header. Empty means the feature changes nothing.
 */
public interface IndexCustomizer {

    /**
     * The header customizer for the index of the mount point, given the header of its previous
     * index when there is one.
     */
    Optional<IndexHeaderCustomizer> createIndexHeaderCustomizer(TreePath mountPoint, Optional<IndexHeader> previousIndexHeader);

    /**
     * The function that rewrites the entries of an index with this header.
     */
    Optional<Function<IndexEntry, IndexEntry>> createRewriteFunction(IndexHeader header);
}
