/*
 * Wires the throttle schedule feature by building the file-backed store for the schedule model and
 * the service that reads, converts and exports it. The store's file sits in the configuration
 * directory under the name from ThrottleMetaInfo. The service receives that same store instance,
 * so both work on one file. Mapper beans come from the imported mapper configuration.
 */
package com.jalvelio.service.throttle;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.config.ConfigPath;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.mapper.throttle.ThrottleMapperConfig;
import com.jalvelio.mapper.throttle.ThrottleScheduleMapper;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.talrotro.meta.MetaDataUtils;

import java.nio.file.Path;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@ComponentScan
@Import(ThrottleMapperConfig.class)
public class ThrottleConfig {

	@Bean
	public ThrottleScheduleIO throttleScheduleIO(
		StringResource stringResource,
		ObjectMapper objectMapper,
		FileService fileService,
		ConfigPath configPath
	) {
		// The model file path is resolved once here and stays fixed for the bean's lifetime.
		Path modelPath = configPath.resolve(ThrottleMetaInfo.MODEL_NAME);
		return new ThrottleScheduleIO(stringResource, objectMapper, fileService, modelPath);
	}

	@Bean
	public ThrottleScheduleService throttleScheduleService(
		ThrottleScheduleIO throttleScheduleIO,
		ThrottleScheduleMapper throttleScheduleMapper,
		TreePathFactory treePathFactory,
		StringResource stringResource,
		MetaDataUtils metaDataUtils
	) {
		return new ThrottleScheduleService(throttleScheduleIO, throttleScheduleMapper, treePathFactory, stringResource, metaDataUtils);
	}
}
