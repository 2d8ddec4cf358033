/*
 * Spring configuration that component-scans this package, so its beans are registered only when
 * WindowsCondition matches.
 */
package com.jalvelio.service.bcd;

import com.jalvelio.config.WindowsCondition;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;

@Configuration
@Conditional(WindowsCondition.class)
@ComponentScan
public class BcdConfig
{

}
