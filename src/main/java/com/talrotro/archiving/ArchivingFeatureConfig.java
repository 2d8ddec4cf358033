/*
 * Spring configuration that component-scans this package and imports the native and Win32 security
 * configurations.
 */
package com.talrotro.archiving;

import com.talrotro.NativeConfig;
import com.talrotro.security.win32.Win32SecurityConfig;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@ComponentScan
@Import({NativeConfig.class, Win32SecurityConfig.class})
public class ArchivingFeatureConfig {
}
