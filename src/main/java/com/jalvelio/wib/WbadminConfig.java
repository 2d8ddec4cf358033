/*
 * Spring configuration whose component scan covers this package, so annotated beans here are
 * registered.
 */
package com.jalvelio.wib;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan
public class WbadminConfig
{
}
