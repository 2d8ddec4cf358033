package com.jalvelio.vss;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * A general Spring configuration scanning the components of this package.
 *
 */
@Configuration
@ComponentScan
public class VssConfig {

}
