/*
 * Routes a VSS component to one of two message resolvers. Names that the path support recognises
 * as host component ids go to the host resolver, and every other name goes to the virtual machine
 * resolver. The chosen resolver's Optional is returned as it is.
 */
package com.jalvelio.service.hyperv;

import com.jalvelio.vss.VssComponentMessageResolver;
import com.jalvelio.vss.VssWriterComponentId;

import java.util.Optional;

class HyperVComponentMessageResolver implements VssComponentMessageResolver {

    private final HyperVPathSupport pathSupport;
    private final VssComponentMessageResolver hostComponentResolver;
    private final VssComponentMessageResolver vmComponentResolver;

    HyperVComponentMessageResolver(
            HyperVPathSupport pathSupport,
            VssComponentMessageResolver hostComponentResolver,
            VssComponentMessageResolver vmComponentResolver) {
        this.pathSupport = pathSupport;
        this.hostComponentResolver = hostComponentResolver;
        this.vmComponentResolver = vmComponentResolver;
    }

    @Override
    public Optional<String> resolve(VssWriterComponentId componentId) {
        return pathSupport.isHostComponentId(componentId.getName())
                ? hostComponentResolver.resolve(componentId)
                : vmComponentResolver.resolve(componentId);
    }

}
