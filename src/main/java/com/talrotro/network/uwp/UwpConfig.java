package com.talrotro.network.uwp;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * A java configuration file for the UWP components
 */
@Configuration
@ComponentScan
public class UwpConfig {
}
