/*
 * Double-dispatch callback with one method for each component path kind.
 */
package com.jalvelio.service.hyperv;

public interface HyperVComponentPathVisitor {

    void visit(HyperVHostComponentPath path);

    void visit(HyperVVirtualMachinePath path);

}
