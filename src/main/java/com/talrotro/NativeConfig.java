/*
 * Spring configuration that scans com.talrotro and its subpackages for components.
 */
package com.talrotro;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan
public class NativeConfig {

}
