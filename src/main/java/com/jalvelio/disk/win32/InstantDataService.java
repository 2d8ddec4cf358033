/*
 * Decides whether a volume, identified by its serial number, is registered for InstantData by
 * reading the VolumesNotToBackup key under HKLM. Each value named InstantData_<processId> holds a
 * string array whose first entry is the unsigned volume serial and whose second is a process path.
 * The serial counts only if the process service returns a path for that id that is a prefix of the
 * stored path. The set of serials is built on the first query and cached for the object's
 * lifetime.
 */
package com.jalvelio.disk.win32;

import com.jalvelio.common.StringResource;
import com.jalvelio.process.win32.WindowsProcessService;
import com.jalvelio.registry.win32.WindowsRegistryRoot;
import com.jalvelio.registry.win32.WindowsRegistryService;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class InstantDataService {

	private static final Logger LOGGER = LoggerFactory.getLogger(InstantDataService.class);

	private static final String INSTANT_DATA_REGISTRY_KEY = "SYSTEM\\CurrentControlSet\\Control\\BackupRestore\\VolumesNotToBackup";
	private static final String INSTANT_DATA_REGISTRY_KEY_PREFIX = "InstantData_";
	
	private final WindowsProcessService processService;
	private final WindowsRegistryService registry;
	private final StringResource stringResource;
	private Set<Integer> serialIds = null;

	InstantDataService(WindowsProcessService processService, WindowsRegistryService registry, StringResource stringResource) {
		this.processService = processService;
		this.registry = registry;
		this.stringResource = stringResource;
	}
	
	/**
	 * Any failure while building or checking the set is logged and answered with false; if
	 * building failed, serialIds stays null, so the next call tries again.
	 */
	boolean isInstantDataDrive(int volumeSerialId) {
		try {
			if (serialIds == null) {
				serialIds = getSerialIds();
			}
			boolean isInstantDataDrive =  serialIds.contains(volumeSerialId);
			if (isInstantDataDrive) {
				LOGGER.debug("Detected InstantData\u00e2\u201e\u00a2 drive with volume serial: " + volumeSerialId);
			}
			return isInstantDataDrive;
		} catch (Exception e) {
			LOGGER.error(stringResource.getString("could.not.determine.if.serial.0.is.an.instant.data.drive"), Integer.valueOf(volumeSerialId), e);
			return false;
		}
	}
	
	/**
	 * Get volume serial id's of all drives set up to use Instant Data. 
	 */
	private Set<Integer> getSerialIds() {
		Set<Integer> instantDataIds = Sets.newHashSet();
		// A missing key gives an empty set, which the caller still caches.
		if (!registry.keyExists(WindowsRegistryRoot.HKLM, INSTANT_DATA_REGISTRY_KEY)) {
			return Collections.emptySet();
		}
		Map<String, Object> registryValues = registry.getValues(WindowsRegistryRoot.HKLM, INSTANT_DATA_REGISTRY_KEY);
		
		registryValues.entrySet()
			.stream()
			.filter(entry -> entry.getKey().startsWith(INSTANT_DATA_REGISTRY_KEY_PREFIX))
			.forEach(entry -> {
				List<String> values = Lists.newArrayList();
				try {
					values.addAll(Arrays.asList((String[]) entry.getValue()));
					// parseUnsignedInt accepts serials above Integer.MAX_VALUE, e.g. "4294967295"
					// becomes -1, so the result compares with the signed int the caller passes.
					int volumeSerialId = Integer.parseUnsignedInt(values.get(0));
					String expectedProcessPath = values.get(1);
					// The process id is the key's text after the prefix, e.g. "InstantData_1234"
					// gives 1234.
					int processId = Integer.parseInt(entry.getKey().substring(INSTANT_DATA_REGISTRY_KEY_PREFIX.length()));
					Optional<String> resultProcessPath = processService.getProcessPath(processId);
					resultProcessPath.ifPresent(result -> {
						if (expectedProcessPath.startsWith(result)) {
							instantDataIds.add(volumeSerialId);
						}
					});
				} catch (Exception e) {
					// A malformed entry is logged with whatever strings were read and then
					// skipped, so the other entries are still processed.
					String valueResult = Joiner.on(", ").join(values);
					LOGGER.error(stringResource.getString("could.not.determine.instant.data.volume.serial.number.from.registry.0"), entry.getKey() + " - " + valueResult, e);
				}
			});
		return instantDataIds;
	}
	
}
