package com.jalvelio.mapper.throttle;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Imported by the service's and the UI's throttle configuration, so both map the schedule the same
 * way.
 */
@Configuration
public class ThrottleMapperConfig {

    @Bean
    public ThrottleScheduleMapper throttleScheduleMapper() {
        // The mapper keeps no fields, so one shared instance serves every caller.
        return new ThrottleScheduleMapper();
    }
}
