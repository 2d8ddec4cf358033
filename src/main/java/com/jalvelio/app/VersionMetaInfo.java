package com.jalvelio.app;

/**
 * Helper file with the version file name.
 */
public interface VersionMetaInfo {
  /**
   * File name of the version model, resolved against the config path and also used as the metadata
   * tree path key.
   */
  public static final String MODEL_NAME = "VersionModel.json";
}
