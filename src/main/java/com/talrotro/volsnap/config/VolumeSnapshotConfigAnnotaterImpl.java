/*
 * Merges three layers of snapshot configuration (profiled, stored and defaults) into one view,
 * where each getter returns the first value present in that order. The view reads the three inputs
 * each time a getter is called and stores no merged copy. Each annotation getter reports which
 * layer won and also returns the candidate value from every layer. Volume entries are built by
 * annotateVolumeConfig for the union of volume names across the layers. Provider sections are
 * found through the registry and passed to that provider's own annotater, with the merged view as
 * their parent.
 */
package com.talrotro.volsnap.config;

import com.talrotro.volsnap.service.VolumeSnapshotProviderRegistry;
import com.talrotro.volsnap.spi.ProviderAnnotatedConfig;
import com.talrotro.volsnap.spi.ProviderConfig;
import com.talrotro.volsnap.spi.ProviderConfigAnnotater;
import com.talrotro.volsnap.spi.ProviderOptionalConfig;
import com.talrotro.volsnap.spi.VolumeSnapshotProvider;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class VolumeSnapshotConfigAnnotaterImpl implements VolumeSnapshotConfigAnnotater {
  /**
   * Used only by the two provider-section getters, to resolve a provider name to its provider and
   * that provider's config classes.
   */
  private final VolumeSnapshotProviderRegistry registry;

  @Autowired
  public VolumeSnapshotConfigAnnotaterImpl(final VolumeSnapshotProviderRegistry registry) {
    this.registry = registry;
  }

  @Override
  public VolumeSnapshotAnnotatedConfig annotateConfiguration(
      final VolumeSnapshotOptionalConfig profiled,
      final VolumeSnapshotOptionalConfig stored,
      final VolumeSnapshotConfig defaults
  ) {
    // Anonymous view that captures the three inputs. Every getter re-resolves precedence when it
    // is called, so it reflects the inputs as they are at that moment.
    return new VolumeSnapshotAnnotatedConfig() {
      // Profiled values take precedence over stored values, which take precedence over defaults.
      @Override
      public boolean isEnabled() {
        // Example: profiled empty, stored false and defaults true resolve to false. orElse
        // evaluates its argument eagerly, so stored and defaults are read even when profiled
        // decides.
        return profiled.isEnabled().orElse(stored.isEnabled().orElse(defaults.isEnabled()));
      }

      @Override
      public ConfigAnnotation<Boolean> getEnabledAnnotation() {
        // The source is the first layer holding a value; DEFAULTED means neither the profiled nor
        // the stored layer set the flag.
        ConfigAnnotation.Source source =
            profiled.isEnabled().isPresent() ? ConfigAnnotation.Source.PROFILED
            : stored.isEnabled().isPresent() ? ConfigAnnotation.Source.STORED
            : ConfigAnnotation.Source.DEFAULTED;
        // The defaults' flag is a plain boolean, so here the default slot is always present,
        // unlike the optional default slot in the provider annotation.
        return new ConfigAnnotation<>(
            source,
            Optional.of(defaults.isEnabled()),
            stored.isEnabled(),
            profiled.isEnabled()
        );
      }

      @Override
      public Optional<String> getDefaultProvider() {
        if (profiled.getDefaultProvider().isPresent()) {
          return profiled.getDefaultProvider();
        }
        if (stored.getDefaultProvider().isPresent()) {
          return stored.getDefaultProvider();
        }
        // Can be empty when no layer names a default provider. Volumes then rely on their own
        // provider setting.
        return defaults.getDefaultProvider();
      }

      @Override
      public ConfigAnnotation<String> getDefaultProviderAnnotation() {
        ConfigAnnotation.Source source =
            profiled.getDefaultProvider().isPresent() ? ConfigAnnotation.Source.PROFILED
            : stored.getDefaultProvider().isPresent() ? ConfigAnnotation.Source.STORED
            : ConfigAnnotation.Source.DEFAULTED;
        return new ConfigAnnotation<>(
            source,
            defaults.getDefaultProvider(),
            stored.getDefaultProvider(),
            profiled.getDefaultProvider()
        );
      }

      @Override
      public Map<String, AnnotatedVolumeConfig> getVolumeConfig() {
        // A new map is built on each call, keyed by volume name. A volume is left out only when
        // annotateVolumeConfig returns empty for it.
        Map<String, AnnotatedVolumeConfig> m = new HashMap<>();
        for (String volumeName : getVolumeNames()) {
          // Passing this view as the parent lets each volume fall back to the merged global flag
          // and the merged default provider.
          annotateVolumeConfig(
              this,
              profiled.getVolumeConfig(volumeName),
              stored.getVolumeConfig(volumeName),
              defaults.getVolumeConfig(volumeName)
          ).ifPresent(
              vc -> m.put(volumeName, vc)
          );
        }
        return m;
      }

      private Set<String> getVolumeNames() {
        // The HashSet removes names that appear in more than one layer, so each volume is
        // annotated once.
        Set<String> volumes = new HashSet<>(defaults.getVolumeConfig().keySet());
        volumes.addAll(profiled.getVolumeConfig().keySet());
        volumes.addAll(stored.getVolumeConfig().keySet());
        return volumes;
      }

      @Override
      public Optional<AnnotatedVolumeConfig> getVolumeConfig(final String volumeName) {
        // Looks up a single volume. The result is empty only when none of the three layers returns
        // a config for the name.
        return annotateVolumeConfig(
            this,
            profiled.getVolumeConfig(volumeName),
            stored.getVolumeConfig(volumeName),
            defaults.getVolumeConfig(volumeName)
        );
      }

      @Override
      @SuppressWarnings({"unchecked", "rawtypes"})
      public <
          PROVIDER_CONFIG extends ProviderConfig
      > PROVIDER_CONFIG getProviderConfig(
          final String providerName,
          final Class<PROVIDER_CONFIG> providerConfigClass
      ) {
        // The registry's raw provider type lets it be used with the base config types of the
        // provider interface.
        VolumeSnapshotProvider<
            ProviderConfig,
            ProviderOptionalConfig,
            ProviderAnnotatedConfig,
            ?,
            ?,
            ?,
            ?,
            ?
        > provider
            = registry.getProvider(providerName)
            .orElseThrow(() -> new IllegalArgumentException(String.format("providerName '%s'", providerName)));
        // The requested class must be a supertype of, or equal to, the provider's declared config
        // class. Otherwise the request fails before any lookup.
        if (!providerConfigClass.isAssignableFrom(provider.getConfigClass())) {
          throw new IllegalArgumentException(
              String.format(
                  "providerConfigClass %s not assignable from %s",
                  providerConfigClass.getName(),
                  provider.getConfigClass().getName()
              ));
        }

        // The provider's own default config is the bottom layer. The profiled and stored sections
        // are looked up by provider name, are typed with the provider's optional config class, and
        // either can be empty.
        ProviderConfig defaultProviderConfig = provider.getDefaultConfig();
        Optional<ProviderOptionalConfig> profiledProviderConfig = profiled.getProviderConfig(
            providerName,
            provider.getOptionalConfigClass()
        );
        Optional<ProviderOptionalConfig> storedProviderConfig = stored.getProviderConfig(
            providerName,
            provider.getOptionalConfigClass()
        );
        ProviderConfigAnnotater<
            ProviderConfig,
            ProviderOptionalConfig,
            ProviderAnnotatedConfig
        > configAnnotater = provider.getConfigAnnotater();
        // The provider's annotater merges the three sections with this view as parent. Its result
        // is cast to the caller's requested type.
        PROVIDER_CONFIG config = (PROVIDER_CONFIG) configAnnotater.annotateConfiguration(
            this,
            profiledProviderConfig,
            storedProviderConfig,
            defaultProviderConfig
        );
        return config;
      }

      // Follows the same steps as getProviderConfig, but checks the requested class against the
      // provider's annotated config class.
      @Override
      @SuppressWarnings({"unchecked", "rawtypes"})
      public <
          ANNOTATED_PROVIDER_CONFIG extends ProviderAnnotatedConfig
      > ANNOTATED_PROVIDER_CONFIG getAnnotatedProviderConfig(
          final String providerName,
          final Class<ANNOTATED_PROVIDER_CONFIG> providerAnnotatedConfigClass
      ) {
        VolumeSnapshotProvider<
            ProviderConfig,
            ProviderOptionalConfig,
            ProviderAnnotatedConfig,
            ?,
            ?,
            ?,
            ?,
            ?
        > provider
            = registry.getProvider(providerName)
            .orElseThrow(() -> new IllegalArgumentException(String.format("providerName '%s'", providerName)));
        if (!providerAnnotatedConfigClass.isAssignableFrom(provider.getAnnotatedConfigClass())) {
          throw new IllegalArgumentException(
              String.format(
                  "providerAnnotatedConfigClass %s not assignable from %s",
                  providerAnnotatedConfigClass.getName(),
                  provider.getAnnotatedConfigClass().getName()
              ));
        }

        ProviderConfig defaultProviderConfig = provider.getDefaultConfig();
        Optional<ProviderOptionalConfig> profiledProviderConfig = profiled.getProviderConfig(
            providerName,
            provider.getOptionalConfigClass()
        );
        Optional<ProviderOptionalConfig> storedProviderConfig = stored.getProviderConfig(
            providerName,
            provider.getOptionalConfigClass()
        );
        ProviderConfigAnnotater<
            ProviderConfig,
            ProviderOptionalConfig,
            ProviderAnnotatedConfig
        > configAnnotater = provider.getConfigAnnotater();
        ANNOTATED_PROVIDER_CONFIG config = (ANNOTATED_PROVIDER_CONFIG) configAnnotater.annotateConfiguration(
            this,
            profiledProviderConfig,
            storedProviderConfig,
            defaultProviderConfig
        );
        return config;
      }
    };
  }

  /**
   * Returns empty only when all three layers lack the volume. Otherwise it returns a view that
   * resolves each field per call, with the layers in the same order as the top level.
   */
  private Optional<VolumeSnapshotAnnotatedConfig.AnnotatedVolumeConfig> annotateVolumeConfig(
      final VolumeSnapshotConfig parent,
      final Optional<VolumeSnapshotOptionalConfig.OptionalVolumeConfig> profiled,
      final Optional<VolumeSnapshotOptionalConfig.OptionalVolumeConfig> stored,
      final Optional<? extends VolumeSnapshotConfig.VolumeConfig> defaults
  ) {
    if (!profiled.isPresent() && !stored.isPresent() && !defaults.isPresent()) {
      return Optional.empty();
    }

    return Optional.of(new VolumeSnapshotAnnotatedConfig.AnnotatedVolumeConfig() {
      @Override
      public boolean isEnabled() {
        // A layer counts only if the volume is present in it and sets this field. A present volume
        // entry without a flag falls through to the next layer.
        if (profiled.isPresent() && profiled.get().isEnabled().isPresent()) {
          return profiled.get().isEnabled().get();
        }
        if (stored.isPresent() && stored.get().isEnabled().isPresent()) {
          return stored.get().isEnabled().get();
        }
        // A volume-level default decides the flag whenever present, whether true or false.
        if (defaults.isPresent()) {
          return defaults.get().isEnabled();
        }
        // When volume-level defaults are absent, the volume falls back to the global switch, and
        // only counts as enabled when its own provider or a default provider exists to serve it.
        return parent.isEnabled() && (getProvider().isPresent() || parent.getDefaultProvider().isPresent());
      }

      @Override
      public ConfigAnnotation<Boolean> getEnabledAnnotation() {
        // DEFAULTED covers both a volume-level default and the fallback to the global switch. In
        // the fallback case the default slot of the annotation is empty.
        ConfigAnnotation.Source source =
            (profiled.isPresent() && profiled.get().isEnabled().isPresent()) ? ConfigAnnotation.Source.PROFILED
            : (stored.isPresent() && stored.get().isEnabled().isPresent()) ? ConfigAnnotation.Source.STORED
            : ConfigAnnotation.Source.DEFAULTED;
        return new ConfigAnnotation<>(
            source,
            defaults.map(VolumeSnapshotConfig.VolumeConfig::isEnabled),
            stored.flatMap(VolumeSnapshotOptionalConfig.OptionalVolumeConfig::isEnabled),
            profiled.flatMap(VolumeSnapshotOptionalConfig.OptionalVolumeConfig::isEnabled)
        );
      }

      @Override
      public Optional<String> getProvider() {
        if (profiled.isPresent() && profiled.get().getProvider().isPresent()) {
          return profiled.get().getProvider();
        }
        if (stored.isPresent() && stored.get().getProvider().isPresent()) {
          return stored.get().getProvider();
        }
        if (defaults.isPresent() && defaults.get().getProvider().isPresent()) {
          return defaults.get().getProvider();
        }
        // The volume level does not fall back to the parent's default provider; the integrator
        // applies that fallback.
        return Optional.empty();
      }

      @Override
      public ConfigAnnotation<String> getProviderAnnotation() {
        ConfigAnnotation.Source source =
            (profiled.isPresent() && profiled.get().getProvider().isPresent()) ? ConfigAnnotation.Source.PROFILED
            : (stored.isPresent() && stored.get().getProvider().isPresent()) ? ConfigAnnotation.Source.STORED
            : ConfigAnnotation.Source.DEFAULTED;
        // Each slot is empty when its layer lacks the volume or leaves the provider unset.
        return new ConfigAnnotation<>(
            source,
            defaults.flatMap(VolumeSnapshotConfig.VolumeConfig::getProvider),
            stored.flatMap(VolumeSnapshotOptionalConfig.OptionalVolumeConfig::getProvider),
            profiled.flatMap(VolumeSnapshotOptionalConfig.OptionalVolumeConfig::getProvider)
        );
      }
    });
  }
}
