package com.jalvelio.service.web;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.system.SystemService;
import com.jalvelio.host.HostInfo;
import com.jalvelio.service.host.HostPlatformChecks;

import java.util.Optional;
import java.util.OptionalLong;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Beans the backup task needs that no part provides.
 */
@Configuration
public class BackupWebConfig {

    /**
     * The processor count only: the CPU facts (AES, hypervisor) need the native cpuid, which this
     * build has no library for, and the checks log nothing for facts left unknown.
     */
    @Bean
    public HostPlatformChecks hostPlatformChecks(SystemService systemService, StringResource strRes) {
        HostInfo hostInfo = new HostInfo(Runtime.getRuntime().availableProcessors(), OptionalLong.empty(),
                Optional.empty(), Optional.empty(), Optional.empty());
        return new HostPlatformChecks(systemService, hostInfo, strRes);
    }
}
