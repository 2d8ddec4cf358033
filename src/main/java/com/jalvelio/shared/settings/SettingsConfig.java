/*
 * Component-scans this package, making each @Component setting here a Spring bean.
 */
package com.jalvelio.shared.settings;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan
public class SettingsConfig {

}
