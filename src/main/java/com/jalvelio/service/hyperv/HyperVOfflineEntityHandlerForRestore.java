/*
 * Restore-side handler that turns an offline Hyper-V writer into a fatal issue and ignores offline
 * host components and virtual machines.
 */
package com.jalvelio.service.hyperv;

import com.jalvelio.common.issue.Issue;

import java.util.List;

public class HyperVOfflineEntityHandlerForRestore implements HyperVOfflineEntityHandler {

    private final List<Issue> issues;

    HyperVOfflineEntityHandlerForRestore(List<Issue> issues) {
        this.issues = issues;
    }

    @Override
    public void offlineWriter(Iterable<HyperVComponentPath> paths) {

        // The paths are not inspected; each call adds one fatal issue identified by its message
        // key.
        issues.add(Issue.fatal("hyperv.vss.writer.is.offline"));
    }

    @Override
    public void offlineHostComponent(HyperVHostComponentPath path) {
        // don't care.
    }

    @Override
    public void offlineVirtualMachine(HyperVVirtualMachinePath path) {
        // don't care.
    }
}
