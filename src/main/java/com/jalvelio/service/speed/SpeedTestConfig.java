/*
 * Spring configuration that component-scans this package so its annotated beans are registered.
 */
package com.jalvelio.service.speed;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan
public class SpeedTestConfig {}
