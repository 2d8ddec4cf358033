/*
 * Describes one volume. Name and drive type are available directly, while file system type, serial
 * number and flags may fail with volume-not-ready, unhandled API or unknown file system
 * exceptions.
 */
package com.jalvelio.disk.win32;

import com.jalvelio.disk.DriveType;

public interface VolumeInformation {

    String getVolumeName();

    DriveType getDriveType();

    String getFileSystemType() throws VolumeNotReadyException, UnhandledVolumeApiException,
        UnknownFileSystemException;

    boolean isFileSystemRecognized();

    int getVolumeSerialNumber() throws VolumeNotReadyException, UnhandledVolumeApiException,
        UnknownFileSystemException;

    int getFileSystemFlags() throws VolumeNotReadyException, UnhandledVolumeApiException,
        UnknownFileSystemException;
}
