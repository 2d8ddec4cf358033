/*
 * Persists the per-volume VSS provider choices as a JSON list in VssModel.json inside the
 * configuration directory, and converts between the in-memory VssModel types and their transfer
 * objects. load and save read or write the file on every call, with no caching. Both turn IO
 * failures into unchecked exceptions that carry a localized message.
 */
package com.jalvelio.service.vss;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.config.ConfigPath;
import com.jalvelio.common.file.FileService;
import com.jalvelio.dto.vss.VssModelDto;
import com.jalvelio.dto.vss.VssProviderConfigurationDto;
import com.jalvelio.dto.vss.VssProviderModelDto;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class VssFeatureIO {

	private final FileService fileService;
	private final ObjectMapper objectMapper;
	private final StringResource stringResource;
	private final Path configPath;

	@Autowired
	public VssFeatureIO(
		ConfigPath configPath,
		FileService fileService,
		ObjectMapper objectMapper,
		StringResource stringResource
	) {
		this.fileService = fileService;
		this.objectMapper = objectMapper;
		this.stringResource = stringResource;
		// The configuration directory is read once here and reused by every load and save.
		this.configPath = configPath.get();
	}

	public List<VssModel.VssProviderConfiguration> load() {
		try {
			Path modelPath = configPath.resolve("VssModel.json");

			// A missing file means nothing is configured yet, so an empty list is returned instead
			// of an error.
			if (!fileService.exists(modelPath)) {
				return Collections.emptyList();
			}

			byte[] content = fileService.readAllBytes(modelPath);

			// The anonymous TypeReference keeps the generic element type, so Jackson builds
			// VssProviderConfigurationDto items rather than maps.
			List<VssProviderConfigurationDto> vssProviderConfigurationsDto = objectMapper.readValue(content, new TypeReference<List<VssProviderConfigurationDto>>() {
			});
			return vssProviderConfigurationsDto.stream()
				.map(this::convert)
				.collect(Collectors.toList());
		} catch (IOException e) {
			throw new RuntimeException(stringResource.getString("could.not.load.vss.model"), e);

		}
	}

	public void save(List<VssModel.VssProviderConfiguration> vssProviderConfigurations) {

		try {
			List<VssProviderConfigurationDto> vssProviderConfigurationsDto = vssProviderConfigurations.stream()
				.map(this::convert)
				.collect(Collectors.toList());

			// Asks for CREATE with TRUNCATE_EXISTING so each save replaces the whole file, and a
			// shorter list leaves no trailing bytes from the previous one.
			fileService.write(
				configPath.resolve("VssModel.json"),
				objectMapper.writeValueAsBytes(vssProviderConfigurationsDto),
				StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING
			);
		} catch (IOException e) {
			throw new RuntimeException(stringResource.getString("could.not.save.vss.model"), e);

		}
	}

	/**
	 * Copies the volume id and provider id field for field; the overload below does the reverse.
	 */
	public VssProviderConfigurationDto convert(VssModel.VssProviderConfiguration configuration) {
		return new VssProviderConfigurationDto(configuration.getVolumeId(), configuration.getProviderId());
	}

	public VssModel.VssProviderConfiguration convert(VssProviderConfigurationDto configuration) {
		return new VssModel.VssProviderConfiguration(configuration.getVolumeId(), configuration.getProviderId());
	}

	/**
	 * Builds the full transfer model: providers become VssProviderModelDto with id, name and
	 * version, and configurations reuse the per-entry conversion.
	 */
	public VssModelDto convert(VssModel vssModel) {
		return new VssModelDto(
			vssModel.getProviders().stream()
				.map(provider -> new VssProviderModelDto(provider.getId(), provider.getName(), provider.getVersion()))
				.collect(Collectors.toList()),
			vssModel.getProviderConfigurations().stream()
				.map(this::convert)
				.collect(Collectors.toList()));
	}

}
