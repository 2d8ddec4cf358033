package com.jalvelio.disk.win32;

import com.jalvelio.common.NativeUtils;
import com.jalvelio.common.StringResource;
import com.jalvelio.disk.DriveType;
import com.sun.jna.platform.win32.WinError;
import com.sun.jna.ptr.IntByReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds information about a volume.
 */
class Win32VolumeInformation implements VolumeInformation
{
    private static final Logger LOGGER = LoggerFactory.getLogger(Win32VolumeInformation.class);
    private final String volumeName;
    private final DriveType driveType;
    private final StringResource stringResource;
    /**
     * Cached result of the first successful GetVolumeInformation call; it stays null after a
     * failure, so the next access tries again.
     */
    private Info info;

    /**
     * Constructor.
     * @param stringResource String resource.
     * @param volumeName Volume name.
     * @param driveType Drive type.
     */
    Win32VolumeInformation(StringResource stringResource, String volumeName, DriveType driveType)
    {
        this.volumeName = volumeName;
        this.driveType = driveType;
        this.stringResource = stringResource;
        this.info = null;
    }

    /**
     * Gets the volume name.
     * @return Volume name.
     */
    @Override
    public String getVolumeName()
    {
        return volumeName;
    }

    /**
     * Get drive type of volume.
     * @return Drive type of volume.
     */
    @Override
    public DriveType getDriveType()
    {
        return driveType;
    }

    /**
     * Gets a value indicating whether the file system is recognized.
     * @return <code>true</code> if the type of the file system is recognized; otherwise,
     * <code>false</code>.
     */
    @Override
    public boolean isFileSystemRecognized()
    {
        try
        {
            // The value is fetched only to test access; any known failure means "not recognized"
            // rather than an error passed to the caller.
            String fileSystemType = getInformation().getFileSystemType();
            LOGGER.debug("volume '{}' is of file-system type '{}'", volumeName, fileSystemType);
            return true;
        }
        catch (VolumeNotReadyException | UnhandledVolumeApiException | UnknownFileSystemException ex)
        {
            return false;
        }
    }

    /**
     * Gets the name of the file system (for example, "FAT" or "NTFS") for this volume.
     * @return A String that contains the name of the file system.
     * @throws com.jalvelio.disk.win32.VolumeNotReadyException Unable to access file system type.
     * @throws UnhandledVolumeApiException Failed to get information about the volume.
     * @throws UnknownFileSystemException Failed to get name of the file system.
     */
    @Override
    public String getFileSystemType() throws VolumeNotReadyException,
                                             UnhandledVolumeApiException,
                                             UnknownFileSystemException
    {
        return getInformation().getFileSystemType();
    }

    /**
     * Get volume serial number.
     * @return Volume serial number.
     * @throws com.jalvelio.disk.win32.VolumeNotReadyException Unable to access file system type.
     * @throws UnhandledVolumeApiException Failed to get information about the volume.
     * @throws UnknownFileSystemException Failed to get information because of unknown file system.
     */
    @Override
    public int getVolumeSerialNumber() throws VolumeNotReadyException,
                                              UnhandledVolumeApiException,
                                              UnknownFileSystemException
    {
        return getInformation().getVolumeSerialNumber();
    }

    /**
     * Get the file system flags.
     * @return File system flags.
     * @throws VolumeNotReadyException Volume not ready.
     * @throws UnhandledVolumeApiException Failed to get volume information.
     * @throws UnknownFileSystemException Failed to get volume information due to unknown file
     * system.
     */
    @Override
    public int getFileSystemFlags() throws VolumeNotReadyException,
                                           UnhandledVolumeApiException,
                                           UnknownFileSystemException
    {
        return getInformation().getFileSystemFlags();
    }

    /**
     * Get information about this volume. Method throws exceptions if unable to access the file
     * system.
     * @return Information structure for this volume.
     * @throws VolumeNotReadyException Unable to access file system type.
     * @throws UnhandledVolumeApiException Failed to get information about this volume.
     * @throws UnknownFileSystemException Unable to get information due to unknown file system.
     */
    private Info getInformation() throws VolumeNotReadyException, UnhandledVolumeApiException, UnknownFileSystemException
    {
        // Lazy, unsynchronized load: concurrent first calls may each query the OS, and the last
        // write wins.
        if (info == null)
        {
            Kernel32Ex kernel = Kernel32Ex.INSTANCE;
            IntByReference volumeSerialNumber = new IntByReference();
            IntByReference maximumComponentLength = new IntByReference();
            IntByReference fileSystemFlags = new IntByReference();
            // 261 chars gives room for a maximum-length name plus its null terminator.
            char[] fileSystemName = new char[261];
            getVolumeInformation(volumeName, kernel, volumeSerialNumber, maximumComponentLength,
                                 fileSystemFlags, fileSystemName);
            info = new Info(fileSystemFlags.getValue(), volumeSerialNumber.getValue(),
                            NativeUtils.convertNullTerminatedCharArrayToString(fileSystemName));
        }
        return info;
    }

    /**
     * Get information about the volume.
     * @param volumeName Volume name.
     * @param kernel Kernel interface.
     * @param volumeSerialNumber Returned volume serial number.
     * @param maximumComponentLength Returned maximum file path component length.
     * @param fileSystemFlags Returned file system flags.
     * @param fileSystemName Returned file system name.
     * @throws VolumeNotReadyException Volume is not ready.
     * @throws UnknownFileSystemException Unknown file system.
     * @throws UnhandledVolumeApiException Failed to get volume information.
     */
    private void getVolumeInformation(String volumeName, Kernel32Ex kernel,
                                      IntByReference volumeSerialNumber,
                                      IntByReference maximumComponentLength,
                                      IntByReference fileSystemFlags,
                                      char[] fileSystemName) throws VolumeNotReadyException,
                                                                    UnknownFileSystemException,
                                                                    UnhandledVolumeApiException
    {
        // Passing null with size 0 skips the volume label, which is not needed.
        if (!kernel.GetVolumeInformation(volumeName, null, 0, volumeSerialNumber,
                                         maximumComponentLength, fileSystemFlags, fileSystemName,
                                         fileSystemName.length))
        {
            int error = kernel.GetLastError();
            // ERROR_NOT_READY is typical of empty removable or CD drives and gets its own
            // exception, apart from unrecognized file systems.
            if (error == WinError.ERROR_NOT_READY)
                throw new VolumeNotReadyException();
            if (error == WinError.ERROR_UNRECOGNIZED_VOLUME)
                throw new UnknownFileSystemException(stringResource);

            throw new UnhandledVolumeApiException(stringResource, "GetVolumeInformation", error);
        }
    }


    /**
     * Information about the volume.
     */
    private static class Info
    {
        private final int fileSystemFlags;
        private final int volumeSerialNumber;
        private final String fileSystemType;

        /**
         * Constructor.
         * @param fileSystemFlags File system flags.
         * @param volumeSerialNumber Volume serial number.
         * @param fileSystemType File system type.
         */
        Info(int fileSystemFlags, int volumeSerialNumber, String fileSystemType)
        {
            this.fileSystemFlags = fileSystemFlags;
            this.volumeSerialNumber = volumeSerialNumber;
            this.fileSystemType = fileSystemType;
        }

        /**
         * Gets the file system flags.
         * @return File system flags.
         */
        int getFileSystemFlags()
        {
            return fileSystemFlags;
        }

        /**
         * Gets the volume serial number.
         * @return Volume serial number.
         */
        int getVolumeSerialNumber()
        {
            return volumeSerialNumber;
        }

        /**
         * Gets the file system type.
         * @return File system type.
         */
        String getFileSystemType()
        {
            return fileSystemType;
        }
    }
}
