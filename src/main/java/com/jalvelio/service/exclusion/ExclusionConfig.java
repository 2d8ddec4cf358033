/*
 * Spring configuration that component-scans this package for its beans.
 */
package com.jalvelio.service.exclusion;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan
public class ExclusionConfig {


}
