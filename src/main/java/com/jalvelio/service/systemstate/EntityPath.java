/*
 * Common contract for writer and component paths: each maps to a selection tree path and
 * dispatches to its matching Visitor overload.
 */
package com.jalvelio.service.systemstate;

import com.jalvelio.common.treepath.TreePath;

public interface EntityPath {

    interface Visitor {
        void visit(WriterPath writerPath);
        void visit(ComponentPath componentPath);
    }


    TreePath toSelectionPath();

    void accept(Visitor visitor);
}
