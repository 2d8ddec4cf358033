/*
 * Routes a VSS component to one of two issue resolvers. Names that the path support recognises as
 * host component ids go to the host resolver, and every other name goes to the virtual machine
 * resolver. Only the resolver chosen is called.
 */
package com.jalvelio.service.hyperv;

import com.jalvelio.common.issue.Issue;
import com.jalvelio.vss.VssComponentIssueResolver;
import com.jalvelio.vss.VssWriterComponentId;

import java.util.Optional;

class HyperVComponentIssueResolver implements VssComponentIssueResolver {

    private final HyperVPathSupport pathSupport;
    private final VssComponentIssueResolver hostComponentResolver;
    private final VssComponentIssueResolver vmComponentResolver;

    HyperVComponentIssueResolver(
            HyperVPathSupport pathSupport,
            VssComponentIssueResolver hostComponentResolver,
            VssComponentIssueResolver vmComponentResolver) {
        this.pathSupport = pathSupport;
        this.hostComponentResolver = hostComponentResolver;
        this.vmComponentResolver = vmComponentResolver;
    }

    @Override
    public Optional<Issue> resolve(VssWriterComponentId componentId) {
        return pathSupport.isHostComponentId(componentId.getName())
                ? hostComponentResolver.resolve(componentId)
                : vmComponentResolver.resolve(componentId);
    }

}
