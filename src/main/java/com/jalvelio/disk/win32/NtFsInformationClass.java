package com.jalvelio.disk.win32;

/**
 * Definitions of {@code FILE_FS_INFORMATION_CLASS} values.
 */
enum NtFsInformationClass {

  FileFsVolumeInformation,
  FileFsLabelInformation,
  FileFsSizeInformation,
  FileFsDeviceInformation,
  FileFsAttributeInformation,
  FileFsControlInformation,
  FileFsFullSizeInformation,
  FileFsObjectIdInformation,
  FileFsDriverPathInformation,
  FileFsVolumeFlagsInformation,
  FileFsSectorSizeInformation;

  /**
   * Returns the value represented by this instance.
   * The native values start at one, so the value is the ordinal plus one.
   *
   * @return this instance's value.
   */
  public int getValue() {
    // Position gives the native value, so new constants must be appended only;
    // FileFsSizeInformation has ordinal 2 and value 3.
    return this.ordinal() + 1;
  }

}
