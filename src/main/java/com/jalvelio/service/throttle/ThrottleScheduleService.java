/*
 * Exposes the stored throttle schedule to the rest of the program as a configurable feature and as
 * a metadata source. Reads go through ThrottleScheduleIO and are converted by the mapper into the
 * domain ThrottleSchedule, while writes pass the transfer object straight to the store. The
 * feature counts as enabled only when a stored schedule exists and reports itself enabled. reset
 * overwrites the file with an empty schedule.
 */
package com.jalvelio.service.throttle;

import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.meta.MetaDataItem;
import com.jalvelio.common.meta.MetaDataService;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.dto.throttle.ThrottleScheduleDto;
import com.jalvelio.mapper.throttle.ThrottleScheduleMapper;
import com.jalvelio.service.features.ConfigurableFeature;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.shared.throttle.ThrottleSchedule;
import com.talrotro.meta.MetaDataUtils;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ThrottleScheduleService implements MetaDataService, ConfigurableFeature {

	private static final Logger LOGGER = LoggerFactory.getLogger(ThrottleScheduleService.class);

	private final ThrottleScheduleIO throttleScheduleIO;
	private final ThrottleScheduleMapper throttleScheduleMapper;
	private final TreePathFactory treePathFactory;
	private final StringResource stringResource;
	private final MetaDataUtils metaDataUtils;

	ThrottleScheduleService(
		ThrottleScheduleIO throttleScheduleIO,
		ThrottleScheduleMapper throttleScheduleMapper,
		TreePathFactory treePathFactory,
		StringResource stringResource,
		MetaDataUtils metaDataUtils
	) {
		this.throttleScheduleIO = throttleScheduleIO;
		this.throttleScheduleMapper = throttleScheduleMapper;
		this.treePathFactory = treePathFactory;
		this.stringResource = stringResource;
		this.metaDataUtils = metaDataUtils;
	}

	/**
	 * Round-trips through the domain model, importing and then exporting, so the caller gets the
	 * mapper's form of the data; with no stored file it returns a fresh empty transfer object.
	 */
	public ThrottleScheduleDto getTransferModel() {
		return getModel()
			.map(throttleScheduleMapper::exportTransferModel)
			.orElse(new ThrottleScheduleDto());
	}

	public void setTransferModel(ThrottleScheduleDto throttleScheduleModel) throws IOException {
		throttleScheduleIO.setModel(throttleScheduleModel);
	}

	@Override
	public boolean isSupported() {
		return true;
	}

	@Override
	public boolean isEnabled(SettingStore store) {
		// The setting store is not consulted; the answer comes entirely from the schedule file.
		return getModelOnlyIfEnabled().isPresent();
	}

	private Optional<ThrottleSchedule> getModel() {
		Optional<ThrottleScheduleDto> model = throttleScheduleIO.getModel();
		return model.map(throttleScheduleMapper::importTransferModel);
	}

	public Optional<ThrottleSchedule> getModelOnlyIfEnabled() {
		return getModel().filter(ThrottleSchedule::isEnabled);
	}

	@Override
	public List<MetaDataItem> metaData(CancellationToken cancellationToken) {
		String modelName = ThrottleMetaInfo.MODEL_NAME;
		try {
			return Collections.singletonList(
				new MetaDataItem(treePathFactory.create(modelName), toBytes())
			);
		} catch (IOException e) {
			LOGGER.error(stringResource.format("json.failed.read.0", modelName), e);
			return Collections.emptyList();
		}
	}

	@Override
	public void restoreMetaData(Map<TreePath, byte[]> metaData) {
		// Restoration is delegated to MetaDataUtils under the same tree path that metaData uses,
		// so a saved entry and its restore match by that name.
		metaDataUtils.restoreMeta(metaData, treePathFactory.create(ThrottleMetaInfo.MODEL_NAME));
	}

	private byte[] toBytes() throws IOException {
		return throttleScheduleIO.toBytes();
	}

	@Override
	public void reset() {
		// Failures are logged, not propagated, so reset never passes an IOException to its caller.
		try {
			throttleScheduleIO.setModel(new ThrottleScheduleDto());
		} catch (IOException ex) {
			LOGGER.error(stringResource.format("json.failed.write.0", ThrottleMetaInfo.MODEL_NAME), ex);
		}
	}
}
