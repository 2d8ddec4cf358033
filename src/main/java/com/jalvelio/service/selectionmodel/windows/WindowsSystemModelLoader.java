package com.jalvelio.service.selectionmodel.windows;

import com.jalvelio.common.StringResource;
import com.jalvelio.config.NotWindowsCondition;
import com.jalvelio.config.WindowsCondition;
import com.jalvelio.registry.win32.WindowsRegistryRoot;
import com.jalvelio.registry.win32.WindowsRegistryService;
import com.jalvelio.service.selectionmodel.RegistryExclusion;
import com.jalvelio.service.selectionmodel.UserProfile;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;
import com.sun.jna.Platform;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Component;

/**
 * Service for creating a system model that is dependant on the Windows platform.
 */
public interface WindowsSystemModelLoader {
	
	final Logger LOGGER = LoggerFactory.getLogger(WindowsSystemModelLoader.class);
	
	/**
	 * Attempts to create a {@link WindowsSystemModel}.
	 * 
	 * @param stringResource Used to resolve localized log messages.
	 * @return Will return {@link Optional#empty()} if not provided by the platform.
	 */
	Optional<WindowsSystemModel> loadSystemModel(StringResource stringResource);
	
	/**
	 * Used when Windows elements are present.
	 */
	@Component
	@Conditional(WindowsCondition.class)
	public static class Impl implements WindowsSystemModelLoader {
		
		private static final String SYSTEM_USER_SID = "S-1-5-18";
		
		private final WindowsRegistryService windowsRegistryService;
		
		/**
		 * Create a new instance of {@link Impl}.
		 * 
		 * @param windowsRegistryService See {@link #windowsRegistryService}.
		 */
		public Impl(final WindowsRegistryService windowsRegistryService) {
			
			this.windowsRegistryService = windowsRegistryService;
		}
		
		/**
		 * Reads the profile list from the registry.
		 * 
		 * @return See {@link UserProfile}
		 */
		@VisibleForTesting
		public List<UserProfile> loadProfileList() {
			
			// Each subkey of ProfileList is named by a SID; the same base path is reused below
			// with the subkey name appended.
			String keyPath = "Software\\Microsoft\\Windows NT\\CurrentVersion\\ProfileList";
			
			// A missing ProfileList key yields an empty list rather than an error, so callers
			// never see null.
			if (!this.windowsRegistryService.keyExists(WindowsRegistryRoot.HKLM, keyPath)) {
				return Collections.emptyList();
			}
			
			final String[] keyNames = this.windowsRegistryService.getKeys(WindowsRegistryRoot.HKLM, keyPath);
			final List<UserProfile> profileInfoList = Lists.newArrayListWithExpectedSize(keyNames.length);
			
			for (String keyName : keyNames) {
				
				String valueName = "ProfileImagePath";
				keyPath = "Software\\Microsoft\\Windows NT\\CurrentVersion\\ProfileList\\"
				        + keyName;
				
				// Subkeys without a ProfileImagePath value are skipped, so the result can hold
				// fewer entries than there are subkeys.
				if (this.windowsRegistryService.valueExists(WindowsRegistryRoot.HKLM, keyPath,
				    valueName)) {
					
					final String path = this.windowsRegistryService.getStringValue(
					    WindowsRegistryRoot.HKLM, keyPath, valueName);
					final UserProfile info = new UserProfile();
					info.setSid(keyName);
					info.setProfileImagePath(path);
					
					// Must run after setSid, because the TEMP lookup is keyed on the SID.
					addProfileTempPath(info);
					
					profileInfoList.add(info);
				}
			}
			
			return profileInfoList;
		}
		
		/**
		 * Sets the profile's TEMP path from the registry, using the system
		 * environment for the system user and the user's environment otherwise.
		 */
		private void addProfileTempPath(final UserProfile info) {
			
			// The per-user environment sits under HKUSR at "<sid>\Environment"; only loaded user
			// hives are likely to have it.
			String key = info.getSid() + "\\Environment";
			
			// The system user's TEMP comes from the machine-wide Session Manager environment
			// instead of a user hive.
			if (info.getSid().equals(SYSTEM_USER_SID)) {
				
				if (!this.windowsRegistryService.valueExists(WindowsRegistryRoot.HKLM, 
						"SYSTEM\\CurrentControlSet\\Control\\Session Manager\\Environment",
						"TEMP")) {
					// With no TEMP value the profile temp path is left unset rather than filled
					// with a default.
					return;
				}
				
				String tempPath = this.windowsRegistryService.getStringValue(WindowsRegistryRoot.HKLM, 
						"SYSTEM\\CurrentControlSet\\Control\\Session Manager\\Environment",
						"TEMP");
				info.setProfileTempPath(tempPath);
			} else {
				if (!this.windowsRegistryService.valueExists(WindowsRegistryRoot.HKUSR, key,
						"TEMP")) {
					return;
				}
				
				String tempPath = this.windowsRegistryService.getStringValue(WindowsRegistryRoot.HKUSR, key,
						"TEMP");
				info.setProfileTempPath(tempPath);	
			}
		}

		/**
		 * Loads the Windows file patterns that are excluded from backup.
		 */
		@VisibleForTesting
		public List<RegistryExclusion> loadFilesNotToBackup(final StringResource stringResource) {
			
			final List<RegistryExclusion> registryExclusionList = Lists.newArrayList();
			
			try {
				
				final Map<String, Object> systemExclusions = this.getSystemExclusions();
				
				for (Map.Entry<String, Object> entry : systemExclusions.entrySet()) {
					
					final String name = entry.getKey();
					final Object value = entry.getValue();
					
					// Only multi-string values (String[]) become exclusions; values of any other
					// type in the key are ignored.
					if (value instanceof String[]) {
						final RegistryExclusion rule = new RegistryExclusion();
						rule.setName(name);
						Collections.addAll(
							rule.getExclusions(),
							(String[]) value);
						registryExclusionList.add(rule);
					}
				}
			} catch (Exception e) {
				
				LOGGER.warn(
					stringResource.getString("could.not.load.registry.exclusions"),
					e);
			}
			
			return registryExclusionList;
		}
		
		/**
		 * Reads and returns a map of the registry string array exclusions.
		 */
		private Map<String, Object> getSystemExclusions() {
			
			String keyPath = "SYSTEM\\CurrentControlSet\\Control\\BackupRestore\\FilesNotToBackup";
			
			if (!this.windowsRegistryService.keyExists(WindowsRegistryRoot.HKLM, keyPath)) {
				// A missing FilesNotToBackup key means no exclusions, not an error.
				return Collections.emptyMap();
			}
			
			return this.windowsRegistryService.getValues(WindowsRegistryRoot.HKLM, keyPath);
		}
		
		@Override
		public Optional<WindowsSystemModel> loadSystemModel(final StringResource stringResource) {
			
			// Checked at run time as well as by the Spring condition, so a direct call on another
			// platform still returns empty.
			if (!Platform.isWindows()) {
				return Optional.empty();
			}
			
			final WindowsSystemModel windowsSystemModel = new WindowsSystemModel();
			windowsSystemModel.getProfileList().addAll(this.loadProfileList());
			// Profile loading is outside the exception handling, so a registry error there
			// propagates to the caller, unlike exclusion loading.
			windowsSystemModel.getRegistryExclusionList().addAll(this.loadFilesNotToBackup(stringResource));
			
			return Optional.of(windowsSystemModel);
		}
	}
	
	/**
	 * Use if there are no Windows elements found.
	 */
	@Component
	@Conditional(NotWindowsCondition.class)
	public static class Disabled implements WindowsSystemModelLoader {
		
		/**
		 * Registered when NotWindowsCondition holds, so callers always get a loader and just see
		 * an empty model.
		 */
		@Override
		public Optional<WindowsSystemModel> loadSystemModel(final StringResource stringResource) {
			
			return Optional.empty();
		}
	}
}
