package com.jalvelio.service.web;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.system.SystemService;
import com.jalvelio.host.HostInfo;
import com.jalvelio.common.system.OsInfo;
import com.jalvelio.layout.Os;
import com.jalvelio.layout.OsDetailSupplier;
import com.jalvelio.security.SecurityServiceProvider;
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
        // availableProcessors counts the processors this JVM may use, which can be fewer than the
        // machine has.
        HostInfo hostInfo = new HostInfo(Runtime.getRuntime().availableProcessors(), OptionalLong.empty(),
                Optional.empty(), Optional.empty(), Optional.empty());
        return new HostPlatformChecks(systemService, hostInfo, strRes);
    }

    /**
     * Encryption for backup keys, layouts and payloads; each create() gives a new service.
     */
    @Bean
    public SecurityServiceProvider securityServiceProvider() {
        return new SecurityServiceProvider();
    }

    /**
     * The operating system recorded in each layout, read from the system service on every call.
     */
    @Bean
    public OsDetailSupplier osDetailSupplier(SystemService systemService) {
        return () -> {
            OsInfo info = systemService.getInfo();
            // A missing OS build is recorded as an empty string.
            return new Os(info.getName(), info.getDescription(), info.getOsVariant().getVariantName(),
                    info.getOsVersion().getVersion(), info.getOsVersion().getBuild().orElse(""), info.getArch());
        };
    }
}
