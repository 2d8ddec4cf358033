package com.jalvelio.common.file;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * Offers the shared {@link FileService} to Spring, so injected and directly used instances are the
 * same, and picks up the file services of this package ({@link FileTesterService}).
 */
@Configuration
@ComponentScan
public class FileConfig {

    @Bean
    public FileService fileService() {
        return FileService.INSTANCE;
    }

}
