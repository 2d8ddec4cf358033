package com.jalvelio.disk.win32;

/**
 * Definitions of {@code FILE_INFO_BY_HANDLE_CLASS} values, as passed to
 * GetFileInformationByHandleEx.
 */
enum Win32FileInformationClass {

  FileBasicInfo,
  FileStandardInfo,
  FileNameInfo,
  FileRenameInfo,
  FileDispositionInfo,
  FileAllocationInfo,
  FileEndOfFileInfo,
  FileStreamInfo,
  FileCompressionInfo,
  FileAttributeTagInfo,
  FileIdBothDirectoryInfo,
  FileIdBothDirectoryRestartInfo,
  FileIoPriorityHintInfo,
  FileRemoteProtocolInfo,
  FileFullDirectoryInfo,
  FileFullDirectoryRestartInfo,
  FileStorageInfo,
  FileAlignmentInfo,
  FileIdInfo,
  FileIdExtdDirectoryInfo,
  /**
   * New constants belong after this one. Inserting one earlier would shift the value of every
   * later constant, because getValue returns the ordinal.
   */
  FileIdExtdDirectoryRestartInfo;

  /**
   * Returns the value represented by this instance.
   * The native values start at zero, so the value is the ordinal.
   *
   * @return this instance's value.
   */
  public int getValue() {
    // The constants must keep their order: FileBasicInfo is 0, FileStreamInfo is 7 and
    // FileAttributeTagInfo is 9.
    return this.ordinal();
  }
}
