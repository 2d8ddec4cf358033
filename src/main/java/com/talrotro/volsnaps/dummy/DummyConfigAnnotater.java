/*
 * Builds the merged view of the dummy provider's settings from three layers: a profiled optional
 * config, a stored optional config and the defaults. For each setting the profiled value wins if
 * present, then the stored value, then the default. Each setting is resolved on its own, so one
 * can come from the profile while another comes from the defaults. Every getter re-reads the
 * captured layers on each call. Each value getter has a matching annotation getter that reports
 * which layer won, along with all three candidate values.
 */
package com.talrotro.volsnaps.dummy;

import com.talrotro.volsnap.config.ConfigAnnotation;
import com.talrotro.volsnap.config.VolumeSnapshotConfig;
import com.talrotro.volsnap.spi.ProviderConfigAnnotater;
import com.talrotro.volsnap.spi.ProviderOptionalConfig;
import com.talrotro.volsnaps.dummy.config.DummyProviderAnnotatedConfig;
import com.talrotro.volsnaps.dummy.config.DummyProviderConfig;
import com.talrotro.volsnaps.dummy.config.DummyProviderOptionalConfig;

import java.util.Optional;
import java.util.Set;

class DummyConfigAnnotater implements
        ProviderConfigAnnotater<DummyProviderConfig, DummyProviderOptionalConfig, DummyProviderAnnotatedConfig> {
    @Override
    public DummyProviderAnnotatedConfig annotateConfiguration(VolumeSnapshotConfig parent,
                                                              Optional<DummyProviderOptionalConfig> profiled,
                                                              Optional<DummyProviderOptionalConfig> stored,
                                                              DummyProviderConfig defaults) {
        // The anonymous result captures the Optionals and the defaults rather than resolved
        // values, so each call resolves afresh. The parent config is not used.
        return new DummyProviderAnnotatedConfig() {
            @Override
            public boolean isAvailable() {
                // A layer counts only when it is present and its own Optional for this setting is
                // also present. For example, profiled present with isAvailable empty and stored
                // with isAvailable true returns true, taken from stored.
                if (profiled.isPresent() && profiled.get().isAvailable().isPresent()) {
                    return profiled.get().isAvailable().get();
                } else if (stored.isPresent() && stored.get().isAvailable().isPresent()) {
                    return stored.get().isAvailable().get();
                } else {
                    return defaults.isAvailable();
                }
            }

            @Override
            public ConfigAnnotation<Boolean> getAvailableAnnotation() {
                ConfigAnnotation.Source source;
                // This must test the layers in the same order as isAvailable, or the reported
                // source would not match the value returned. In the example above the source is
                // STORED.
                if (profiled.isPresent() && profiled.get().isAvailable().isPresent()) {
                    source = ConfigAnnotation.Source.PROFILED;
                } else if (stored.isPresent() && stored.get().isAvailable().isPresent()) {
                    source = ConfigAnnotation.Source.STORED;
                } else {
                    source = ConfigAnnotation.Source.DEFAULTED;
                }
                // Argument order is source, default, stored, profiled. The default is always
                // wrapped as present, while stored and profiled stay empty when the layer or its
                // setting is absent.
                return new ConfigAnnotation<>(source, Optional.of(defaults.isAvailable()),
                        stored.flatMap(DummyProviderOptionalConfig::isAvailable),
                        profiled.flatMap(DummyProviderOptionalConfig::isAvailable));
            }

            @Override
            public Set<String> getSupportedVolumes() {
                // A present but empty set still wins, since only presence is checked: a profiled
                // Optional.of(empty set) hides a stored set of volumes.
                if (profiled.isPresent() && profiled.get().getSupportedVolumes().isPresent()) {
                    return profiled.get().getSupportedVolumes().get();
                } else if (stored.isPresent() && stored.get().getSupportedVolumes().isPresent()) {
                    return stored.get().getSupportedVolumes().get();
                } else {
                    return defaults.getSupportedVolumes();
                }
            }

            @Override
            public ConfigAnnotation<Set<String>> getSupportedVolumesAnnotation() {
                ConfigAnnotation.Source source;
                if (profiled.isPresent() && profiled.get().getSupportedVolumes().isPresent()) {
                    source = ConfigAnnotation.Source.PROFILED;
                } else if (stored.isPresent() && stored.get().getSupportedVolumes().isPresent()) {
                    source = ConfigAnnotation.Source.STORED;
                } else {
                    source = ConfigAnnotation.Source.DEFAULTED;
                }
                return new ConfigAnnotation<>(source, Optional.of(defaults.getSupportedVolumes()),
                        stored.flatMap(DummyProviderOptionalConfig::getSupportedVolumes),
                        profiled.flatMap(DummyProviderOptionalConfig::getSupportedVolumes));
            }

            @Override
            public String getRedirectRootPath() {
                // Returned as a plain string; a builder parses it into a path when it builds a
                // snapshot set.
                if (profiled.isPresent() && profiled.get().getRedirectRootPath().isPresent()) {
                    return profiled.get().getRedirectRootPath().get();
                } else if (stored.isPresent() && stored.get().getRedirectRootPath().isPresent()) {
                    return stored.get().getRedirectRootPath().get();
                } else {
                    return defaults.getRedirectRootPath();
                }
            }

            @Override
            public ConfigAnnotation<String> getRedirectRootPathAnnotation() {
                ConfigAnnotation.Source source;
                if (profiled.isPresent() && profiled.get().getRedirectRootPath().isPresent()) {
                    source = ConfigAnnotation.Source.PROFILED;
                } else if (stored.isPresent() && stored.get().getRedirectRootPath().isPresent()) {
                    source = ConfigAnnotation.Source.STORED;
                } else {
                    source = ConfigAnnotation.Source.DEFAULTED;
                }
                return new ConfigAnnotation<>(source, Optional.of(defaults.getRedirectRootPath()),
                        stored.flatMap(DummyProviderOptionalConfig::getRedirectRootPath),
                        profiled.flatMap(DummyProviderOptionalConfig::getRedirectRootPath));
            }

            @Override
            public boolean isEnabled() {
                // Same precedence as the other settings; the enabled flag is resolved
                // independently of availability.
                if (profiled.isPresent() && profiled.get().isEnabled().isPresent()) {
                    return profiled.get().isEnabled().get();
                } else if (stored.isPresent() && stored.get().isEnabled().isPresent()) {
                    return stored.get().isEnabled().get();
                } else {
                    return defaults.isEnabled();
                }
            }

            @Override
            public ConfigAnnotation<Boolean> getEnabledAnnotation() {
                ConfigAnnotation.Source source;
                if (profiled.isPresent() && profiled.get().isEnabled().isPresent()) {
                    source = ConfigAnnotation.Source.PROFILED;
                } else if (stored.isPresent() && stored.get().isEnabled().isPresent()) {
                    source = ConfigAnnotation.Source.STORED;
                } else {
                    source = ConfigAnnotation.Source.DEFAULTED;
                }
                // isEnabled is referenced through ProviderOptionalConfig, the supertype it is
                // declared on, while the other settings use DummyProviderOptionalConfig.
                return new ConfigAnnotation<>(source, Optional.of(defaults.isEnabled()),
                        stored.flatMap(ProviderOptionalConfig::isEnabled),
                        profiled.flatMap(ProviderOptionalConfig::isEnabled));
            }
        };
    }
};
