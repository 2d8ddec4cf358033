package com.jalvelio.stage.manager;

import com.jalvelio.index.BooleanIndexEntryVisitor;
import com.jalvelio.index.IndexItemCommonEntry;
import com.jalvelio.index.IndexLinkCommonEntry;
import com.jalvelio.index.IndexNodeCommonEntry;
import com.jalvelio.index.IndexNodeEndMarkerEntry;
import com.jalvelio.index.IndexNodeListingEndMarkerEntry;
import com.jalvelio.index.IndexNodeListingStartMarkerEntry;
import com.google.common.base.Preconditions;

import java.util.function.BiFunction;

/**
 * Restore filter that asks a per-item check about every item entry: the handler gets the checker
 * of the mount and the item, and its answer decides whether the item passes. Links, nodes and
 * markers always pass.
 */
abstract class ItemCheckFilterEntryVisitor<CHECKER> implements BooleanIndexEntryVisitor {
    private final BiFunction<CHECKER, IndexItemCommonEntry, Boolean> itemHandler;
    private final CHECKER checker;

    ItemCheckFilterEntryVisitor(BiFunction<CHECKER, IndexItemCommonEntry, Boolean> itemHandler, CHECKER checker) {
        this.itemHandler = Preconditions.checkNotNull(itemHandler, "itemHandler");
        this.checker = Preconditions.checkNotNull(checker, "checker");
    }

    @Override
    public boolean visit(IndexItemCommonEntry indexItemEntry) {
        return Boolean.TRUE.equals(itemHandler.apply(checker, indexItemEntry));
    }

    @Override
    public boolean visit(IndexLinkCommonEntry indexLinkEntry) {
        return true;
    }

    @Override
    public boolean visit(IndexNodeCommonEntry indexNodeEntry) {
        return true;
    }

    @Override
    public boolean visit(IndexNodeListingStartMarkerEntry entry) {
        return true;
    }

    @Override
    public boolean visit(IndexNodeListingEndMarkerEntry entry) {
        return true;
    }

    @Override
    public boolean visit(IndexNodeEndMarkerEntry entry) {
        return true;
    }
}
