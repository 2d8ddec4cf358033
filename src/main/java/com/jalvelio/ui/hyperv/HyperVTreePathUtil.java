/*
 * Builds tree paths for Hyper-V entries. A server is a one-segment path of its name. Its host is
 * that path plus the fixed "Host Component" segment, and a virtual machine is that path plus the
 * machine id.
 */
package com.jalvelio.ui.hyperv;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.common.treepath.TreePathFactory;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class HyperVTreePathUtil {
    private static final String HOST_COMPONENT_ID = "Host Component";
    private final TreePathFactory treePathFactory;

    @Autowired
    HyperVTreePathUtil(TreePathFactory treePathFactory) {
        this.treePathFactory = treePathFactory;
    }

    TreePath getHyperVServerPath(String serverName) {
        return treePathFactory.create(new String[]{serverName});
    }

    TreePath getHyperVHostPath(String serverName) {
        return getHyperVServerPath(serverName).append(HOST_COMPONENT_ID);
    }

    TreePath getHyperVVirtualMachinePath(String serverName, String virtualMachineId) {
        return getHyperVServerPath(serverName).append(virtualMachineId);
    }
}
