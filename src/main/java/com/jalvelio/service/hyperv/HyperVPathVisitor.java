/*
 * Double-dispatch callback with one visit method for each of the three Hyper-V path kinds.
 */
package com.jalvelio.service.hyperv;

public interface HyperVPathVisitor {
    void visit(HyperVServerPath path);
    void visit(HyperVHostComponentPath path);
    void visit(HyperVVirtualMachinePath path);
}
