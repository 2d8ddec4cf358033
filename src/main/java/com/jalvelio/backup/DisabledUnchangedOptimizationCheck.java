/*
 * Predicate over scan items that answers true when the unchanged-file optimization must not apply
 * to the item. Factories adapt an open-file check, a selection model and an exclusive write-access
 * check into predicates, and or/and chain them. When a source is EMPTY, the factory returns EMPTY
 * rather than a wrapping lambda.
 */
package com.jalvelio.backup;

import com.jalvelio.disk.ExclusiveWriteAccessCheck;
import com.jalvelio.disk.OpenFileHandles;
import com.jalvelio.scan.ScanItem;
import com.jalvelio.selection.InclusionResult;
import com.jalvelio.selection.SelectionItem;
import com.jalvelio.selection.SelectionModel;

/**
 * Decides whether the unchanged-file optimization is disabled for a {@link ScanItem}.
 */
public interface DisabledUnchangedOptimizationCheck {
    /**
     * Always answers false. Its or override returns the other operand itself, so EMPTY.or(x) is x.
     */
    DisabledUnchangedOptimizationCheck EMPTY = new DisabledUnchangedOptimizationCheck() {
        @Override
        public boolean check(ScanItem scanItem) {
            return false;
        }
        @Override
        public DisabledUnchangedOptimizationCheck or(
                DisabledUnchangedOptimizationCheck other) {
            return other;
        }
    };

    static DisabledUnchangedOptimizationCheck fromOpenFileCheck(OpenFileHandles.OpenFileCheck openFileCheck) {
        return openFileCheck == OpenFileHandles.OpenFileCheck.EMPTY ? EMPTY : openFileCheck::isOpen;
    }

    static DisabledUnchangedOptimizationCheck fromSelectionModel(SelectionModel selectionModel) {
        // The optimization is disabled only when the model answers exactly InclusionResult.Yes for
        // the item's path and last-modified time. Any other result leaves it enabled.
        return selectionModel == SelectionModel.EMPTY ? EMPTY : scanItem ->
                selectionModel.isIncluded(new SelectionItem(scanItem.getPath(), scanItem.getLastModified())) == InclusionResult.Yes;
    }

    static DisabledUnchangedOptimizationCheck fromWriteAccessCheck(ExclusiveWriteAccessCheck exclusiveWriteAccessCheck) {
        // Negated: the item is disabled when exclusive write access to its path is not confirmed.
        // There is no EMPTY shortcut here.
        return scanItem -> !exclusiveWriteAccessCheck.check(scanItem.getPath());
    }

    boolean check(ScanItem scanItem);

    default DisabledUnchangedOptimizationCheck or(DisabledUnchangedOptimizationCheck other) {
        // Reference check: x.or(EMPTY) returns x itself. Otherwise a short-circuit OR asks other
        // only when this answers false.
        if (other == EMPTY) {
            return this;
        }
        return scanItem -> DisabledUnchangedOptimizationCheck.this.check(scanItem) || other.check(scanItem);
    }

    default DisabledUnchangedOptimizationCheck and(DisabledUnchangedOptimizationCheck other) {
        // x.and(EMPTY) likewise returns x unchanged. Otherwise both must answer true, and other is
        // asked only when this answers true.
        if (other == EMPTY) {
            return this;
        }
        return scanItem -> DisabledUnchangedOptimizationCheck.this.check(scanItem) && other.check(scanItem);
    }
}
