package com.jalvelio.disk.win32;

import com.jalvelio.common.StringResource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link VolumeFilter} that returns {@code true} for volumes that
 * are Instant Data drives.
 */
public class InstantDataVolumeFilter implements VolumeFilter{
  private static final Logger LOGGER = LoggerFactory.getLogger(InstantDataVolumeFilter.class);
  
  private final InstantDataService instantDataService;
  private final StringResource stringResource;
  
  /**
   * Creates a new instance of this class.
   * 
   * @param instantDataService the {@link InstantDataService}; cannot be {@code null}.
   * @param stringResource the {@link StringResource}; cannot be {@code null}.
   */
  InstantDataVolumeFilter(
      InstantDataService instantDataService, StringResource stringResource) {
    this.instantDataService = instantDataService;
    this.stringResource = stringResource;
  }
  
  /**
   * Any failure while checking, including an unreadable serial number, counts as not an Instant
   * Data drive, so this filter never throws.
   */
  @Override
  public boolean filter(VolumeInformation information) {
    try {
      return instantDataService.isInstantDataDrive(information.getVolumeSerialNumber());
    } catch (Exception e) {
      // Logged at debug only, since a failed check just leaves the volume out of the filter.
      LOGGER.debug(stringResource.format(
          "could.not.determine.if.volume.0.is.an.instant.data.drive",
          information.getVolumeName()), e);
      return false;
    }
  }
}
