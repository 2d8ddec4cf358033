/*
 * Spring configuration that component-scans this package so its beans get registered.
 */
package com.jalvelio.service.remote;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan
public class RemoteTunnelConfig {}
