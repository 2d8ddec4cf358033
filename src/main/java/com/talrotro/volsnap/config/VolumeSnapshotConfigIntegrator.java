/*
 * Contract that turns an annotated snapshot configuration into its integrated form.
 */
package com.talrotro.volsnap.config;

public interface VolumeSnapshotConfigIntegrator {
  VolumeSnapshotIntegratedConfig integrateConfiguration(
      VolumeSnapshotAnnotatedConfig annotatedConfig
  );
}
