/*
 * Stores the throttle schedule as JSON in one file and reads it back. A write first strips
 * zero-speed limits and then replaces the file. A read yields empty when the file is absent or
 * cannot be parsed.
 */
package com.jalvelio.service.throttle;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.file.FileService;
import com.jalvelio.dto.throttle.SpeedLimitDto;
import com.jalvelio.dto.throttle.ThrottleScheduleDto;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ThrottleScheduleIO {

	private static final Logger logger = LoggerFactory.getLogger(ThrottleScheduleIO.class);

	private final StringResource stringResource;
	private final ObjectMapper objectMapper;
	private final FileService fileService;
	private final Path throttleScheduleModelPath;

	ThrottleScheduleIO(
		StringResource stringResource,
		ObjectMapper objectMapper,
		FileService fileService,
		Path throttleScheduleModelPath
	) {
		this.stringResource = stringResource;
		this.objectMapper = objectMapper;
		this.fileService = fileService;
		this.throttleScheduleModelPath = throttleScheduleModelPath;
	}

	public void setModel(ThrottleScheduleDto model) throws IOException {
		List<SpeedLimitDto> limits = model.getSpeedLimits();
		// Walks backwards so that removing an index doesn't shift entries not yet visited; for
		// limits [0, 100, 0], i=2 and i=0 are removed, leaving [100]. The removal edits the
		// caller's list in place.
		for (int i = limits.size() - 1; i >= 0; i--) {
			SpeedLimitDto limit = limits.get(i);
			if (limit.getSpeedInBytesPerSecond() == 0L) {
				limits.remove(i);
			}
		}
		// The old file is deleted before the new bytes are written, so a write failing after the
		// delete can leave no file, which getModel treats as empty.
		fileService.deleteIfExists(throttleScheduleModelPath);

		fileService.write(throttleScheduleModelPath, objectMapper.writeValueAsBytes(model));
	}

	public Optional<ThrottleScheduleDto> getModel() {
		if (!fileService.exists(throttleScheduleModelPath)) {
			return Optional.empty();
		}

		try {
			byte[] bytes = fileService.readAllBytes(throttleScheduleModelPath);
			ThrottleScheduleDto throttleScheduleModel = objectMapper.readValue(bytes, ThrottleScheduleDto.class);
			return Optional.of(throttleScheduleModel);
		} catch (IOException e) {
			logger.error(stringResource.format("json.failed.read.0", ThrottleMetaInfo.MODEL_NAME), e);
			return Optional.empty();
		}
	}

	byte[] toBytes() throws IOException {
		return objectMapper.writeValueAsBytes(getModel());
	}
}
