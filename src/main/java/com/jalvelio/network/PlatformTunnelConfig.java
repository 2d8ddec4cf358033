/*
 * Spring configuration that component-scans this package and imports
 * DefaultTunnelConnectionRegistry for the tunnel.
 */
package com.jalvelio.network;

import com.jalvelio.common.tunnel.DefaultTunnelConnectionRegistry;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@ComponentScan
@Import(DefaultTunnelConnectionRegistry.class)
public class PlatformTunnelConfig {

}
