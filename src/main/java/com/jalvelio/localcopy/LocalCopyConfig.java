/*
 * Spring configuration that registers this package's components by scanning.
 */
package com.jalvelio.localcopy;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan
public class LocalCopyConfig {
}
