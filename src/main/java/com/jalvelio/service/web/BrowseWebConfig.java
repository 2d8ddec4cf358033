package com.jalvelio.service.web;

import com.jalvelio.service.browse.FileBrowseService;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The file browsing service behind the browse routes.
 */
@Configuration
public class BrowseWebConfig {

    @Bean
    public FileBrowseService fileBrowseService() {
        // One instance serves every browse route, so concurrent requests share it.
        return new FileBrowseService();
    }
}
