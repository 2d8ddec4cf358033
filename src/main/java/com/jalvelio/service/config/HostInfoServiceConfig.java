/*
 * Registers a HostInfoService bean for each supported operating system, each guarded by its own
 * condition class, so a bean is created only when that condition matches. The Windows, Linux and
 * OSX variants need a CpuIdService bean from the context; the AIX variant is built without
 * dependencies.
 */
package com.jalvelio.service.config;

import com.jalvelio.config.AixCondition;
import com.jalvelio.config.LinuxCondition;
import com.jalvelio.config.OsxCondition;
import com.jalvelio.config.WindowsCondition;
import com.jalvelio.host.HostInfoService;
import com.jalvelio.host.linux.LinuxHostInfoService;
import com.jalvelio.host.osx.OsxHostInfoService;
import com.jalvelio.host.win32.Win32HostInfoService;
import com.talrotro.host.aix.AixHostInfoService;
import com.talrotro.host.cpu.x86.CpuIdService;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;

@Configuration
public class HostInfoServiceConfig {

    @Bean
    @Conditional(WindowsCondition.class)
    public HostInfoService windowsHostInfoService(CpuIdService cpuIdService) {
        return new Win32HostInfoService(cpuIdService);
    }

    @Bean
    @Conditional(LinuxCondition.class)
    public HostInfoService linuxHostInfoService(CpuIdService cpuIdService) {
        return new LinuxHostInfoService(cpuIdService);
    }

    @Bean
    @Conditional(AixCondition.class)
    public HostInfoService aixHostInfoService() {
        return new AixHostInfoService();
    }

    @Bean
    @Conditional(OsxCondition.class)
    public HostInfoService osxHostInfoService(CpuIdService cpuIdService) {
        return new OsxHostInfoService(cpuIdService);
    }
}
