/*
 * Spring configuration that component-scans the telemetry package, registering its interceptor and
 * service beans.
 */
package com.jalvelio.service.telemetry;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan
public class ApplicationTelemetryConfig {

}
