/*
 * Spring configuration that component-scans this package for its Windows security beans.
 */
package com.talrotro.security.win32;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan
public class Win32SecurityConfig
{

}
