/*
 * Enables Spring component scanning from this package so its services become beans.
 */
package com.jalvelio.service.cbtvss;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration

@ComponentScan
public class CbtVssConfig {}
