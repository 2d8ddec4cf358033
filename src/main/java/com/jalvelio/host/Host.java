/*
 * Builds a HostInfo from the JVM's processor count and from HostInfoService values for memory, AES
 * support, virtualisation and CPU details.
 */
package com.jalvelio.host;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;

public class Host {

    private final HostInfoService service;

    @Autowired
    public Host(HostInfoService hostInfoService) {
        service = hostInfoService;
    }

    public HostInfo getHostInfo() {
        // The two booleans are boxed into Optional.of, so those fields are always present.
        // getCpuInfo must return a non-null Optional, or HostInfo rejects it.
        return new HostInfo(Runtime.getRuntime().availableProcessors(),
                            service.getTotalMemoryInBytes(),
                            Optional.of(service.isAesAccelerated()),
                            Optional.of(service.isVirtualMachine()),
                            service.getCpuInfo()
        );
    }
}
