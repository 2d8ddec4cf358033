package com.jalvelio.common.dump;

/**
 * Double dispatch over the kinds of {@link DumpEntry}.
 */
public interface DumpEntryVisitor {

    /**
     * Called for a single file.
     */
    void visit(DumpItem item);

    /**
     * Called for a directory, which stands for its whole subtree.
     */
    void visit(DumpNode node);
}
