/*
 * Implements the BaseSystemExclusions settings by reading override lists from the setting store
 * and turning them into tree paths. Each getter merges the current setting with its deprecated
 * counterparts. It then keeps only absolute paths for the absolute list, or only relative paths
 * for the per-user and per-volume lists. Reading a non-empty deprecated setting logs a warning at
 * most once a day per setting, tracked in atomic timestamps held on the instance. The
 * include-volumes flag is also true when /Volumes appears, in any letter case, in the deprecated
 * absolute overrides.
 */
package com.jalvelio.service.selectionmodel.osx;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.config.OsxCondition;
import com.jalvelio.settings.Setting;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.shared.settings.DelimitedStringSetting;
import com.jalvelio.shared.settings.MacOsIncludeVolumesSetting;
import com.jalvelio.shared.settings.MacOsOverridePerUserSystemExclusionSetting;
import com.jalvelio.shared.settings.MacOsOverridePerVolumeSystemExclusionSetting;
import com.jalvelio.shared.settings.MacOsOverrideSystemExclusionContentsExcludedSetting;
import com.jalvelio.shared.settings.MacOsOverrideSystemExclusionFileContentsExcludedSetting;
import com.jalvelio.shared.settings.MacOsOverrideSystemExclusionPathsExcludedSetting;
import com.jalvelio.shared.settings.MacOsOverrideSystemExclusionSetting;
import com.jalvelio.shared.settings.MacOsOverrideSystemExclusionUserPathsExcludedSetting;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Component;

/**
 * Gets settings for the BaseSystemExclusions
 */
@Component
@Conditional( OsxCondition.class )
@SuppressFBWarnings( "DMI_HARDCODED_ABSOLUTE_FILENAME" )
public class BaseSystemExclusionsSettingsImpl
	implements BaseSystemExclusions.Settings
{
	private static final Logger log = LoggerFactory.getLogger( BaseSystemExclusionsSettingsImpl.class );
	
	/**
	 * Millisecond time of the last deprecation warning for each deprecated setting. It starts at
	 * zero, so the first non-empty read always warns.
	 */
	private final AtomicLong lastWarnedPathsExcludedSetting = new AtomicLong();
	private final AtomicLong lastWarnedContentsExcludedSetting = new AtomicLong();
	private final AtomicLong lastWarnedFileContentsExcludedSetting = new AtomicLong();
	private final AtomicLong lastWarnedUserPathsExcludedSetting = new AtomicLong();

	private final MacOsOverrideSystemExclusionSetting overrideExclusionSetting;
	private final MacOsOverridePerUserSystemExclusionSetting overridePerUserExclusionSetting;
	private final MacOsOverridePerVolumeSystemExclusionSetting overridePerVolumeExclusionSetting;

	// Deprecated settings
	private final MacOsOverrideSystemExclusionPathsExcludedSetting overrideSystemExclusionPathsExcludedSetting;
	private final MacOsOverrideSystemExclusionContentsExcludedSetting overrideSystemExclusionContentsExcludedSetting;
	private final MacOsOverrideSystemExclusionFileContentsExcludedSetting overrideSystemExclusionFileContentsExcludedSetting;
	private final MacOsOverrideSystemExclusionUserPathsExcludedSetting overrideSystemExclusionUserPathsExcludedSetting;

	private final MacOsIncludeVolumesSetting includeVolumesSetting;

	private final TreePathFactory treePathFactory;
	private final SettingStore settingStore;
	
	/**
	 * Spring supplies every setting through this constructor. Nothing is read from the store until
	 * a getter is called.
	 */
	public BaseSystemExclusionsSettingsImpl( 
		MacOsOverrideSystemExclusionSetting overrideExclusionSetting,
		MacOsOverridePerUserSystemExclusionSetting overridePerUserExclusionSetting,
		MacOsOverridePerVolumeSystemExclusionSetting overridePerVolumeExclusionSetting,

		MacOsOverrideSystemExclusionPathsExcludedSetting overrideSystemExclusionPathsExcludedSetting,
		MacOsOverrideSystemExclusionContentsExcludedSetting overrideSystemExclusionContentsExcludedSetting,
		MacOsOverrideSystemExclusionFileContentsExcludedSetting overrideSystemExclusionFileContentsExcludedSetting,
		MacOsOverrideSystemExclusionUserPathsExcludedSetting overrideSystemExclusionUserPathsExcludedSetting,
		MacOsIncludeVolumesSetting includeVolumesSetting,
		TreePathFactory treePathFactory, SettingStore settingStore )
	{
		this.overrideExclusionSetting = overrideExclusionSetting;
		this.overridePerUserExclusionSetting = overridePerUserExclusionSetting;
		this.overridePerVolumeExclusionSetting = overridePerVolumeExclusionSetting;

		this.overrideSystemExclusionPathsExcludedSetting = overrideSystemExclusionPathsExcludedSetting;
		this.overrideSystemExclusionContentsExcludedSetting = overrideSystemExclusionContentsExcludedSetting;
		this.overrideSystemExclusionFileContentsExcludedSetting = overrideSystemExclusionFileContentsExcludedSetting;
		this.overrideSystemExclusionUserPathsExcludedSetting = overrideSystemExclusionUserPathsExcludedSetting;
		this.includeVolumesSetting = includeVolumesSetting;

		this.treePathFactory = treePathFactory;
		this.settingStore = settingStore;
	}
	
	@Override
	public Set<TreePath> getOverrideAbsolutePaths()
	{
		Set<String> values = overrideExclusionSetting.getValuesSet( settingStore );
		
		// Three deprecated settings feed the absolute list, and reading them may log deprecation
		// warnings.
		values.addAll( getDeprecatedAbsolutePaths() );
		
		// Remove any non-absolute paths
		values.removeIf( p -> !p.startsWith( "/" ) );
		
		// Strings that parse to equal tree paths collapse into one entry in the resulting set.
		return values.stream().map( treePathFactory::parse ).collect( Collectors.toSet() );
	}

	private Set<String> getDeprecatedAbsolutePaths() {
		Set<String> values = getDeprecatedValues(overrideSystemExclusionPathsExcludedSetting, overrideExclusionSetting, lastWarnedPathsExcludedSetting);
		values.addAll( getDeprecatedValues(overrideSystemExclusionContentsExcludedSetting, overrideExclusionSetting, lastWarnedContentsExcludedSetting) );
		values.addAll( getDeprecatedValues(overrideSystemExclusionFileContentsExcludedSetting, overrideExclusionSetting, lastWarnedFileContentsExcludedSetting) );
		return values;
	}

	@Override
	public Set<TreePath> getOverridePerUserPaths()
	{
		Set<String> values = overridePerUserExclusionSetting.getValuesSet( settingStore );
		// Only one deprecated setting maps onto the per-user list.
		values.addAll( getDeprecatedValues(overrideSystemExclusionUserPathsExcludedSetting, overridePerUserExclusionSetting, lastWarnedUserPathsExcludedSetting) );
		
		// Remove any absolute paths
		values.removeIf( p -> p.startsWith( "/" ) );

		return values.stream().map( treePathFactory::parse ).collect( Collectors.toSet() );
	}

	@Override
	public Set<TreePath> getOverridePerVolumePaths()
	{
		// No deprecated setting feeds the per-volume list.
		Set<String> values = overridePerVolumeExclusionSetting.getValuesSet( settingStore );
		// Remove any absolute paths
		values.removeIf( p -> p.startsWith( "/" ) );

		return values.stream().map( treePathFactory::parse ).collect( Collectors.toSet() );
	}

	@Override
	public boolean isIncludeVolumes()
	{
		// The || short-circuits, so the deprecated settings, and any warning they trigger, are
		// read only when the new setting is false.
		return includeVolumesSetting.getValue(settingStore) || isDeprecatedIncludeVolumes();
	}

	/**
	 * Lowercasing makes the match case-insensitive, so a deprecated entry of /VOLUMES becomes
	 * /volumes and matches.
	 */
	private boolean isDeprecatedIncludeVolumes() {
		return getDeprecatedAbsolutePaths().stream()
				.map(String::toLowerCase)
				.anyMatch(p -> p.equals("/volumes"));
	}

	/**
	 * Returns the deprecated values unchanged. The warning fires when more than 86,400,000 ms (24
	 * hours) have passed since the last one. compareAndSet lets only one of several concurrent
	 * callers log and advance the stored time.
	 */
	private Set<String> getDeprecatedValues( DelimitedStringSetting deprecatedSetting, Setting newSetting, AtomicLong lastWarned ) {
		Set<String> values = deprecatedSetting.getValuesSet( settingStore );

		if (!values.isEmpty()) {
			long now = System.currentTimeMillis();
			long last = lastWarned.get();
			if (now - last > 24 * 60 * 60 * 1000 && lastWarned.compareAndSet( last, now )) {
				log.warn( "Setting '{}' is deprecated, use '{}' instead", deprecatedSetting.getKey(), newSetting.getKey() );
			}
		}

		return values;
	}

}
