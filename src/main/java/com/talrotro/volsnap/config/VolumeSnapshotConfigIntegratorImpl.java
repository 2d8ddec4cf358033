/*
 * Wraps an annotated configuration in an integrated view that resolves the final settings for each
 * volume and each provider. Any volume name gets a result: a name the annotated config knows uses
 * its merged settings, with the default provider filling in when the volume names none. An unknown
 * name is enabled only when the global switch is on and a default provider exists. Provider
 * sections come from asking the annotated config for the provider's annotated section, then
 * handing that section and the whole annotated config to the provider's integrator. Nothing is
 * cached; every getter delegates at call time.
 */
package com.talrotro.volsnap.config;

import com.talrotro.volsnap.service.VolumeSnapshotProviderRegistry;
import com.talrotro.volsnap.spi.ProviderAnnotatedConfig;
import com.talrotro.volsnap.spi.ProviderConfig;
import com.talrotro.volsnap.spi.ProviderConfigIntegrator;
import com.talrotro.volsnap.spi.ProviderIntegratedConfig;
import com.talrotro.volsnap.spi.ProviderOptionalConfig;
import com.talrotro.volsnap.spi.VolumeSnapshotProvider;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class VolumeSnapshotConfigIntegratorImpl implements VolumeSnapshotConfigIntegrator {
  private final VolumeSnapshotProviderRegistry registry;

  @Autowired
  public VolumeSnapshotConfigIntegratorImpl(final VolumeSnapshotProviderRegistry registry) {
    this.registry = registry;
  }

  @Override
  public VolumeSnapshotIntegratedConfig integrateConfiguration(
      final VolumeSnapshotAnnotatedConfig annotatedConfig
  ) {
    return new VolumeSnapshotIntegratedConfig() {
      @Override
      public boolean isEnabled() {
        // The global switch passes through unchanged from the annotated configuration.
        return annotatedConfig.isEnabled();
      }

      @Override
      public VolumeConfig getVolumeConfig(final String volumeName) {
        // The returned VolumeConfig holds the annotated volume found here, and its getters re-read
        // that object on each call.
        Optional<VolumeSnapshotAnnotatedConfig.AnnotatedVolumeConfig> volumeConfig = annotatedConfig.getVolumeConfig(volumeName);
        if (volumeConfig.isPresent()) {
          return new VolumeConfig() {
            @Override
            public boolean isEnabled() {
              return volumeConfig.get().isEnabled();
            }

            // Falls back to the default provider when the volume names none.
            @Override
            public Optional<String> getProvider() {
              // Example: the volume names no provider and the default provider is present, so that
              // default is returned; if both are empty, the result is empty. orElse reads the
              // default provider even when the volume has its own.
              return volumeConfig.get().getProvider().map(Optional::of)
                  .orElse(annotatedConfig.getDefaultProvider());
            }
          };
        } else {
          return new VolumeConfig() {
            @Override
            public boolean isEnabled() {
              // Mirrors the annotater's last-resort rule for a volume with no layer settings. Here
              // the provider side can only be the default provider.
              return annotatedConfig.isEnabled() && annotatedConfig.getDefaultProvider()
                  .isPresent();
            }

            @Override
            public Optional<String> getProvider() {
              return annotatedConfig.getDefaultProvider();
            }
          };
        }
      }

      @Override
      @SuppressWarnings({"unchecked", "rawtypes"})
      public <
          PROVIDER_INTEGRATED_CONFIG extends ProviderIntegratedConfig
      > PROVIDER_INTEGRATED_CONFIG getProviderConfig(
          final String providerName,
          final Class<PROVIDER_INTEGRATED_CONFIG> providerIntegratedConfigClass
      ) {
        VolumeSnapshotProvider<
            ProviderConfig,
            ProviderOptionalConfig,
            ProviderAnnotatedConfig,
            ProviderIntegratedConfig,
            ?,
            ?,
            ?,
            ?
            > provider
            = registry.getProvider(providerName)
            .orElseThrow(() -> new IllegalArgumentException(String.format("providerName '%s'", providerName)));
        // Rejects a requested class that is not a supertype of, or equal to, the provider's
        // integrated config class.
        if (!providerIntegratedConfigClass.isAssignableFrom(provider.getIntegratedConfigClass())) {
          throw new IllegalArgumentException(
              String.format(
                  "providerIntegratedConfigClass %s not assignable from %s",
                  providerIntegratedConfigClass.getName(),
                  provider.getIntegratedConfigClass().getName()
              ));
        }

        ProviderConfigIntegrator<
            ProviderAnnotatedConfig,
            ProviderIntegratedConfig
            > configIntegrator = provider.getConfigIntegrator();
        // Asks for the provider's exact annotated config class. Against the annotater's view, that
        // assignability check compares the class with itself and passes.
        ProviderAnnotatedConfig providerConfig = annotatedConfig.getAnnotatedProviderConfig(
            providerName,
            provider.getAnnotatedConfigClass()
        );
        // The integrator gets both the whole annotated config and the provider's section, and its
        // result is cast to the caller's requested type.
        PROVIDER_INTEGRATED_CONFIG config = (PROVIDER_INTEGRATED_CONFIG) configIntegrator.integrateConfiguration(
            annotatedConfig,
            providerConfig
        );
        return config;
      }
    };
  }
}
