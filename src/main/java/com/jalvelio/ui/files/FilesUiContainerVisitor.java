/*
 * Double-dispatch callback with one overload for each root container kind: computer and network.
 */
package com.jalvelio.ui.files;

interface FilesUiContainerVisitor {

    void visit(FilesUiComputer computer);

    void visit(FilesUiNetwork network);
}
