package com.talrotro.volsnaps.lvm.backup;

import com.talrotro.volsnap.config.ConfigAnnotation;
import com.talrotro.volsnap.config.VolumeSnapshotConfig;
import com.talrotro.volsnap.spi.ProviderConfigAnnotater;
import com.talrotro.volsnap.spi.ProviderOptionalConfig;
import com.talrotro.volsnaps.lvm.config.LvmProviderAnnotatedConfig;
import com.talrotro.volsnaps.lvm.config.LvmProviderConfig;
import com.talrotro.volsnaps.lvm.config.LvmProviderOptionalConfig;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;

/**
 * Merges three config layers with priority profiled, then stored, then defaults, and records which
 * layer supplied each value.
 */
class LvmConfigAnnotater
        implements ProviderConfigAnnotater<LvmProviderConfig, LvmProviderOptionalConfig, LvmProviderAnnotatedConfig> {

    @Override
    public LvmProviderAnnotatedConfig annotateConfiguration(VolumeSnapshotConfig parent,
                                                            Optional<LvmProviderOptionalConfig> profiled,
                                                            Optional<LvmProviderOptionalConfig> stored,
                                                            LvmProviderConfig defaults) {
        return new LvmProviderAnnotatedConfig() {
			@Override
			public int getDefaultSnapshotSizePercent() {
				if (profiled.isPresent() && profiled.get().getDefaultSnapshotSizePercent().isPresent())
					return profiled.get().getDefaultSnapshotSizePercent().getAsInt();
				if (stored.isPresent() && stored.get().getDefaultSnapshotSizePercent().isPresent())
					return stored.get().getDefaultSnapshotSizePercent().getAsInt();
				return defaults.getDefaultSnapshotSizePercent();
			}
			@Override
			public ConfigAnnotation<Integer> getDefaultSnapshotSizePercentAnnotation() {
				// Must test layers in the same order as getDefaultSnapshotSizePercent, or the
				// reported source disagrees with the value used.
				final ConfigAnnotation.Source source =
						profiled.isPresent() && profiled.get().getDefaultSnapshotSizePercent().isPresent() ? ConfigAnnotation.Source.PROFILED
						: stored.isPresent() && stored.get().getDefaultSnapshotSizePercent().isPresent()  ? ConfigAnnotation.Source.STORED
						: ConfigAnnotation.Source.DEFAULTED;
				final OptionalInt storedSize   = stored  .map(LvmProviderOptionalConfig::getDefaultSnapshotSizePercent).orElse(OptionalInt.empty());
				final OptionalInt profiledSize = profiled.map(LvmProviderOptionalConfig::getDefaultSnapshotSizePercent).orElse(OptionalInt.empty());
				// The annotation carries every layer's value, not just the winner, so all three
				// can be shown side by side.
				return new ConfigAnnotation<>(source,
						Optional.of(defaults.getDefaultSnapshotSizePercent()),
						storedSize  .isPresent() ? Optional.of(storedSize  .getAsInt()) : Optional.empty(),
						profiledSize.isPresent() ? Optional.of(profiledSize.getAsInt()) : Optional.empty());
            }
			@Override
			public Path getSnapshotMountRoot() {
				if (profiled.isPresent() && profiled.get().getSnapshotMountRoot().isPresent())
					return profiled.get().getSnapshotMountRoot().get();
				if (stored.isPresent() && stored.get().getSnapshotMountRoot().isPresent())
					return stored.get().getSnapshotMountRoot().get();
				return defaults.getSnapshotMountRoot();
			}
			@Override
			public ConfigAnnotation<Path> getSnapshotMountRootAnnotation() {
				final ConfigAnnotation.Source source =
						profiled.isPresent() && profiled.get().getSnapshotMountRoot().isPresent() ? ConfigAnnotation.Source.PROFILED
						: stored.isPresent() && stored.get().getSnapshotMountRoot().isPresent()   ? ConfigAnnotation.Source.STORED
						: ConfigAnnotation.Source.DEFAULTED;
				return new ConfigAnnotation<Path>(source, Optional.of(defaults.getSnapshotMountRoot()),
						stored.flatMap(LvmProviderOptionalConfig::getSnapshotMountRoot), profiled.flatMap(LvmProviderOptionalConfig::getSnapshotMountRoot));
            }
			@Override
			public Map<String, ? extends LvmProviderConfig.VolumeConfig> getVolumeConfig() {
				return getAnnotatedVolumeConfig();
			}
			@Override
			public Map<String, VolumeAnnotatedConfig> getAnnotatedVolumeConfig() {
				// Every volume named in any layer, defaults included, gets an entry in the map.
				final Map<String, VolumeAnnotatedConfig> m = new HashMap<>();
				for (final String volumeName : getVolumeNames()) {
					final VolumeAnnotatedConfig cfg = getAnnotatedVolumeConfig(volumeName);
					if (cfg != null)
						m.put(volumeName, cfg);
				}
				return m;
            }
            // Union of volume names across all layers; duplicates collapse in the set.
            private Set<String> getVolumeNames() {
				final Set<String> volumeNames = new HashSet<>(defaults.getVolumeConfig().keySet());
				profiled.flatMap(LvmProviderOptionalConfig::getVolumeConfig).ifPresent(vc -> volumeNames.addAll(vc.keySet()));
				stored  .flatMap(LvmProviderOptionalConfig::getVolumeConfig).ifPresent(vc -> volumeNames.addAll(vc.keySet()));
				return volumeNames;
            }
			@Override
			public Optional<? extends LvmProviderConfig.VolumeConfig> getVolumeConfig(String volumeName) {
				return Optional.ofNullable(getAnnotatedVolumeConfig(volumeName));
            }
            // Returns null only when no layer, defaults included, has an entry for the volume.
            private VolumeAnnotatedConfig getAnnotatedVolumeConfig(String volumeName) {
                final boolean storedVolumeConfigPresent  = stored  .isPresent() && stored  .get().getVolumeConfig(volumeName).isPresent();
                final boolean profiledVolumeConfigPresent= profiled.isPresent() && profiled.get().getVolumeConfig(volumeName).isPresent();
                if (profiledVolumeConfigPresent) {
                    // The stored entry is kept beneath the profiled one so its fields still fill
                    // gaps the profiled entry leaves empty.
                    final Optional<? extends LvmProviderOptionalConfig.VolumeConfig> storedVolumeConfig =
                            storedVolumeConfigPresent ? stored.get().getVolumeConfig(volumeName) : Optional.empty();
                    return annotateVolumeConfig(
                            profiled.get().getVolumeConfig(volumeName),
                            storedVolumeConfig,
                            defaults.getVolumeConfig(volumeName));
                } else if (storedVolumeConfigPresent)
                    return annotateVolumeConfig(
                            Optional.empty(),
                            stored  .get().getVolumeConfig(volumeName),
                            defaults.getVolumeConfig(volumeName));
                else if (defaults.getVolumeConfig(volumeName).isPresent())
                    return annotateVolumeConfig(Optional.empty(), Optional.empty(), defaults.getVolumeConfig(volumeName));
                return null;
            }
			@Override
			public boolean isEnabled() {
				if (profiled.isPresent() && profiled.get().isEnabled().isPresent())
					return profiled.get().isEnabled().get();
				if (stored.isPresent() && stored.get().isEnabled().isPresent())
					return stored.get().isEnabled().get();
				return defaults.isEnabled();
            }
			@Override
			public ConfigAnnotation<Boolean> getEnabledAnnotation() {
				final ConfigAnnotation.Source source =
						profiled.isPresent() && profiled.get().isEnabled().isPresent() ? ConfigAnnotation.Source.PROFILED
						: stored.isPresent() && stored.get().isEnabled().isPresent()   ? ConfigAnnotation.Source.STORED
						: ConfigAnnotation.Source.DEFAULTED;
                return new ConfigAnnotation<Boolean>(source, Optional.of(defaults.isEnabled()),
                        stored.flatMap(ProviderOptionalConfig::isEnabled), profiled.flatMap(ProviderOptionalConfig::isEnabled));
            }
        };
    }
    /**
     * Per-volume merge; an absent layer is passed as empty and simply skipped.
     */
    private static LvmProviderAnnotatedConfig.VolumeAnnotatedConfig annotateVolumeConfig(
    		Optional<? extends LvmProviderOptionalConfig.VolumeConfig> profiled,
    		Optional<? extends LvmProviderOptionalConfig.VolumeConfig> stored,
    		Optional<? extends LvmProviderConfig.VolumeConfig> defaults) {
    	return new LvmProviderAnnotatedConfig.VolumeAnnotatedConfig() {
            @Override
            public OptionalInt getSnapshotSizePercent() {
                if (profiled.isPresent() && profiled.get().getSnapshotSizePercent().isPresent())
                    return profiled.get().getSnapshotSizePercent();
                if (stored.isPresent() && stored.get().getSnapshotSizePercent().isPresent())
                    return stored.get().getSnapshotSizePercent();
                if (defaults.isPresent() && defaults.get().getSnapshotSizePercent().isPresent())
                    return defaults.get().getSnapshotSizePercent();
                // Empty when no layer sets a percent; the integrator then falls back to the
                // provider-wide default.
                return OptionalInt.empty();
            }
            @Override
            public ConfigAnnotation<Integer> getSnapshotSizePercentAnnotation() {
                final ConfigAnnotation.Source source =
                        profiled.isPresent() && profiled.get().getSnapshotSizePercent().isPresent() ? ConfigAnnotation.Source.PROFILED
                        : stored.isPresent() && stored.get().getSnapshotSizePercent().isPresent()   ? ConfigAnnotation.Source.STORED
                        : ConfigAnnotation.Source.DEFAULTED;
                final OptionalInt storedSize   = stored  .map(LvmProviderOptionalConfig.VolumeConfig::getSnapshotSizePercent).orElse(OptionalInt.empty());
                final OptionalInt profiledSize = profiled.map(LvmProviderOptionalConfig.VolumeConfig::getSnapshotSizePercent).orElse(OptionalInt.empty());
                // The default value is empty when the defaults lack this volume or its percent;
                // getAsInt is reached only when present.
                return new ConfigAnnotation<>(source,
                        defaults.map(LvmProviderConfig.VolumeConfig::getSnapshotSizePercent).filter(OptionalInt::isPresent).map(OptionalInt::getAsInt),
                        storedSize  .isPresent() ? Optional.of(storedSize  .getAsInt()) : Optional.empty(),
                        profiledSize.isPresent() ? Optional.of(profiledSize.getAsInt()) : Optional.empty());
            }
        };
    }
}
