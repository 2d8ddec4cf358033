package com.jalvelio.selection;

/**
 * A selection entry is either a {@link SelectionItem} or {@link SelectionNode}.
 *
 */
public interface SelectionEntry {
    /**
     * Accept the visitor to execute the correct method with it.
     */
    void accept(SelectionEntryVisitor visitor);
}
