/*
 * Builds and parses Hyper-V paths in two shapes: VSS component paths, rooted at the VSS writer
 * class id, and domain paths, rooted at a server name. In both shapes, a second element equal to
 * the host component id, compared ignoring case, names the host component. Any other value in that
 * position names a virtual machine.
 */
package com.jalvelio.service.hyperv;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.common.treepath.TreePathFactory;
import com.google.common.base.Joiner;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class HyperVPathSupport {

    private static final String HOST_COMPONENT_ID = "Host Component";
    private final TreePathFactory treePathFactory;
    private final TreePath vssPath;

    @Autowired
    public HyperVPathSupport(TreePathFactory treePathFactory) {
        this.treePathFactory = treePathFactory;
        this.vssPath = this.treePathFactory.create(HyperVVssToolkit.WRITER_CLASS_ID.toString());
    }

    public TreePath getVssPath() {
        return vssPath;
    }

    public HyperVServerPath getServerPath() {
        return getServerPath("localhost");
    }

    public HyperVServerPath getServerPath(String name) {
        return new HyperVServerPath(this, treePathFactory.create(name));
    }

    /**
     * Paths outside the VSS root give empty. Inside it, only exactly two elements (writer id, then
     * component id) are accepted, and anything else throws. The server is always localhost; for
     * example, the writer id plus "host component" resolves to localhost's host component.
     */
    Optional<HyperVComponentPath> parseVssComponentPath(TreePath path) {
        if(!vssPath.isAncestorOf(path)) {
            return Optional.empty();
        }
        if(path.getElementCount() != 2) {
            throw new IllegalStateException("unsupported component path encountered: " + path.getFullPath(Joiner.on("\\")));
        }

        HyperVServerPath serverPath = getServerPath();
        if(isHostComponentId(path.getName())) {
            return Optional.of(resolveHostComponentPath(serverPath));
        }

        return Optional.of(resolveVirtualMachinePath(serverPath, path.getName()));
    }

    /**
     * One element is a server; two elements are a server plus a host component or a virtual
     * machine; zero, or three or more, elements throw.
     */
    HyperVPath parseDomainPath(TreePath path) {
        int count = path.getElementCount();
        switch (count) {
            case 1:
                return new HyperVServerPath(this, path);
            case 2:
                HyperVServerPath serverPath = new HyperVServerPath(this, path.getRoot());
                if(isHostComponentId(path.getName())) {
                    return resolveHostComponentPath(serverPath);
                }

                return resolveVirtualMachinePath(serverPath, path.getName());
            default:
                throw new IllegalStateException("invalid number of elements to describe hyper-v domain path");
        }
    }

    boolean isHostComponentId(String id) {
        return HOST_COMPONENT_ID.equalsIgnoreCase(id);
    }

    /**
     * Always appends the canonical id, so a parsed "HOST COMPONENT" still yields the same tree
     * path as one built here.
     */
    HyperVHostComponentPath resolveHostComponentPath(HyperVServerPath serverPath) {
        return new HyperVHostComponentPath(this, serverPath, serverPath.getTreePath().append(HOST_COMPONENT_ID));
    }

    HyperVVirtualMachinePath resolveVirtualMachinePath(HyperVServerPath serverPath, String virtualMachineId) {
        return new HyperVVirtualMachinePath(this, serverPath, serverPath.getTreePath().append(virtualMachineId));
    }

    TreePath getSelectionRoot() {
        return treePathFactory.create();
    }
}
