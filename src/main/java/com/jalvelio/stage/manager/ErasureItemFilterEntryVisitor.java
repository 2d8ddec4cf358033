package com.jalvelio.stage.manager;

import com.jalvelio.deletions.DeletionItemChecker;
import com.jalvelio.index.IndexItemCommonEntry;

import java.util.function.BiFunction;

/**
 * Restore filter over the data erasures of a mount: the handler decides, with the mount's
 * deletion checker, whether an item entry is restored.
 */
public class ErasureItemFilterEntryVisitor extends ItemCheckFilterEntryVisitor<DeletionItemChecker> {

    public ErasureItemFilterEntryVisitor(BiFunction<DeletionItemChecker, IndexItemCommonEntry, Boolean> deletionItemHandler,
                                         DeletionItemChecker deletionItemChecker) {
        super(deletionItemHandler, deletionItemChecker);
    }
}
