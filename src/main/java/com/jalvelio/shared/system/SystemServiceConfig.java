/*
 * Registers operating-system specific Spring beans: each info supplier and system service carries
 * a Conditional, so only the beans for the detected platform are created, while the registry
 * service and the system loader service are registered on every platform. Each SystemService bean
 * receives its OsInfoSupplier by type from the context, so it relies on the conditions selecting
 * the matching platform's supplier; StringResource is expected from elsewhere in the context.
 */
package com.jalvelio.shared.system;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.system.OsInfoSupplier;
import com.jalvelio.common.system.SystemLoaderService;
import com.jalvelio.common.system.SystemService;
import com.jalvelio.config.AixCondition;
import com.jalvelio.config.LinuxCondition;
import com.jalvelio.config.OsxCondition;
import com.jalvelio.config.WindowsCondition;
import com.jalvelio.registry.win32.WindowsRegistryService;
import com.jalvelio.system.aix.AixInfoSupplier;
import com.jalvelio.system.aix.AixSystemService;
import com.jalvelio.system.linux.LinuxFsbSystemInfoSupplier;
import com.jalvelio.system.linux.LinuxInfoSupplier;
import com.jalvelio.system.linux.LinuxSystemService;
import com.jalvelio.system.linux.LinuxVersionSupplier;
import com.jalvelio.system.osx.OsxInfoSupplier;
import com.jalvelio.system.osx.OsxSystemService;
import com.jalvelio.system.win32.WindowsInfoSupplier;
import com.jalvelio.system.win32.WindowsSystemService;
import com.sun.jna.platform.win32.Kernel32;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;

@Configuration
public class SystemServiceConfig {
    
    /**
     * Unconditional, so it is created on every platform; it is needed as a parameter of the
     * Windows info supplier.
     */
    @Bean
    public WindowsRegistryService windowsRegistryService() {
        return new WindowsRegistryService();
    }

    @Bean
    @Conditional(WindowsCondition.class)
    public OsInfoSupplier windowsInfoSupplier(WindowsRegistryService windowsRegistryService, StringResource strRes) {
        // Uses the shared JNA Kernel32 binding for native Windows calls.
        return new WindowsInfoSupplier(Kernel32.INSTANCE, windowsRegistryService, strRes);
    }

    @Bean
    @Conditional(WindowsCondition.class)
    public SystemService windowsSystemService(OsInfoSupplier osInfoSupplier, StringResource strRes) {
        return new WindowsSystemService(osInfoSupplier, strRes);
    }
    
    @Bean
    @Conditional(LinuxCondition.class)
    public LinuxInfoSupplier.OsVersionSupplier osVersionSupplier() {
        return new LinuxVersionSupplier();
    }

    /**
     * Depends on a LinuxInfoSupplier bean, which linuxInfoSupplier is declared as.
     */
    @Bean
    @Conditional(LinuxCondition.class)
    public LinuxFsbSystemInfoSupplier linuxFsbSystemInfoSupplier(LinuxInfoSupplier osInfoSupplier) {
        return new LinuxFsbSystemInfoSupplier(osInfoSupplier);
    }

    @Bean
    @Conditional(LinuxCondition.class)
    public LinuxInfoSupplier linuxInfoSupplier(LinuxInfoSupplier.OsVersionSupplier osVersionSupplier, StringResource stringResource) {
        return new LinuxInfoSupplier(osVersionSupplier, stringResource);
    }

    @Bean
    @Conditional(LinuxCondition.class)
    public SystemService linuxSystemService(OsInfoSupplier osInfoSupplier) {
        return new LinuxSystemService(osInfoSupplier);
    }

    @Bean
    @Conditional(OsxCondition.class)
    public OsInfoSupplier osxInfoSupplier(StringResource stringResource) {
        return new OsxInfoSupplier(stringResource);
    }

    @Bean
    @Conditional(OsxCondition.class)
    public SystemService osxSystemService(OsInfoSupplier osInfoSupplier) {
        return new OsxSystemService(osInfoSupplier);
    }

    @Bean
    @Conditional(AixCondition.class)
    public OsInfoSupplier aixInfoSupplier(StringResource stringResource) {
        return new AixInfoSupplier(stringResource);
    }

    @Bean
    @Conditional(AixCondition.class)
    public SystemService aixSystemService(OsInfoSupplier osInfoSupplier) {
        return new AixSystemService(osInfoSupplier);
    }

    @Bean
    public SystemLoaderService systemLoaderService() {
        // Exposes the existing singleton instance instead of constructing a new one, so the
        // context and direct users share one object.
        return SystemLoaderService.INSTANCE;
    }

}
