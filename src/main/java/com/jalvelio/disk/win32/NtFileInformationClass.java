/*
 * Lists the native file information classes in numeric order, so each constant can be turned into
 * the number the native calls expect. getValue derives that number from position alone, as ordinal
 * plus one.
 */
package com.jalvelio.disk.win32;

/**
 * Definitions of {@code FILE_INFORMATION_CLASS} values.
 */
enum NtFileInformationClass {

  /**
   * Position is the value: this first constant maps to 1. Inserting, removing or reordering any
   * constant shifts the value of every constant after it.
   */
  FileDirectoryInformation,
  FileFullDirectoryInformation,
  FileBothDirectoryInformation,
  /**
   * Ordinal 3, so getValue returns 4.
   */
  FileBasicInformation,
  FileStandardInformation,
  FileInternalInformation,
  FileEaInformation,
  FileAccessInformation,
  FileNameInformation,
  FileRenameInformation,
  FileLinkInformation,
  FileNamesInformation,
  FileDispositionInformation,
  FilePositionInformation,
  FileFullEaInformation,
  FileModeInformation,
  FileAlignmentInformation,
  FileAllInformation,
  FileAllocationInformation,
  FileEndOfFileInformation,
  FileAlternateNameInformation,
  /**
   * Ordinal 21, value 22.
   */
  FileStreamInformation,
  FilePipeInformation,
  FilePipeLocalInformation,
  FilePipeRemoteInformation,
  FileMailslotQueryInformation,
  FileMailslotSetInformation,
  FileCompressionInformation,
  FileObjectIdInformation,
  FileCompletionInformation,
  FileMoveClusterInformation,
  FileQuotaInformation,
  FileReparsePointInformation,
  FileNetworkOpenInformation,
  /**
   * Ordinal 34, value 35.
   */
  FileAttributeTagInformation,
  FileTrackingInformation,
  FileIdBothDirectoryInformation,
  FileIdFullDirectoryInformation,
  FileValidDataLengthInformation,
  FileShortNameInformation,
  FileIoCompletionNotificationInformation,
  FileIoStatusBlockRangeInformation,
  FileIoPriorityHintInformation,
  FileSfioReserveInformation,
  FileSfioVolumeInformation,
  FileHardLinkInformation,
  FileProcessIdsUsingFileInformation,
  FileNormalizedNameInformation,
  FileNetworkPhysicalNameInformation,
  FileIdGlobalTxDirectoryInformation,
  FileIsRemoteDeviceInformation,
  FileUnusedInformation,
  FileNumaNodeInformation,
  FileStandardLinkInformation,
  FileRemoteProtocolInformation,
  FileRenameInformationBypassAccessCheck,
  FileLinkInformationBypassAccessCheck,
  FileVolumeNameInformation,
  FileIdInformation,
  FileIdExtdDirectoryInformation,
  FileReplaceCompletionInformation,
  FileHardLinkFullIdInformation,
  FileIdExtdBothDirectoryInformation,
  /**
   * Last constant: ordinal 63, value 64.
   */
  FileMaximumInformation;

  /**
   * Returns the value represented by this instance.
   * The native values start at one, so the value is the ordinal plus one.
   *
   * @return this instance's value.
   */
  public int getValue() {
    // For example, FileNameInformation has ordinal 8, so this returns 9.
    return this.ordinal() + 1;
  }
}
