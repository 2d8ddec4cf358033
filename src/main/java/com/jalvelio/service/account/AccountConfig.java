package com.jalvelio.service.account;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * See class description of parent package.
 *
 */
@Configuration
@ComponentScan
public class AccountConfig {
}
