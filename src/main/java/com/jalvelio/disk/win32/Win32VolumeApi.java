/*
 * Wraps Win32 volume calls made through Kernel32Ex. It lists volume GUID names, maps drive-type
 * codes to DriveType, finds the physical drive numbers behind a volume through a disk-extents
 * IOCTL, and lists DOS devices, volume path names, mount points and logical drive strings. Native
 * failures become UnhandledVolumeApiException, carrying the API name and the GetLastError code.
 * Native handles are closed in finally blocks, so they are released on error paths too. Several
 * methods share convertNullTerminatedCharArrayListToStringArray to split multi-string buffers. The
 * only instance state is strRes, which is used for messages; getVolumeInformation hands it to a
 * Win32VolumeInformation.
 */
package com.jalvelio.disk.win32;

import com.jalvelio.common.NativeUtils;
import com.jalvelio.common.StringResource;
import com.jalvelio.disk.DriveType;
import com.sun.jna.Memory;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.WinError;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.ptr.IntByReference;

import java.nio.file.AccessDeniedException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Win32 specific implementation of the volume api interface.
 */
public class Win32VolumeApi
{
    private static final Logger LOGGER = LoggerFactory.getLogger(Win32VolumeApi.class);
    /**
     * Control code that getPhysicalDrives passes to DeviceIoControl in both of its calls.
     */
    private static final int IOCTL_VOLUME_GET_VOLUME_DISK_EXTENTS = 0x00560000;
    /**
     * Size of the first output buffer in getPhysicalDrives: 8 header bytes plus one 24-byte extent
     * record, which is 8 + 24 = 32.
     */
    private static final int VOLUME_DISK_EXTENTS_STRUCTURE_SIZE = 32;
    /**
     * The extent records start at byte 8; the extent count is read as an int at byte 0.
     */
    private static final int VOLUME_DISK_EXTENTS_EXTENTS_FIELD_OFFSET = 8;
    /**
     * Stride between extent records; only the int at the start of each record is read, as the
     * drive number.
     */
    private static final int DISK_EXTENT_STRUCTURE_SIZE = 24;

    private final StringResource strRes;

    /**
     * Constructor.
     * @param strRes String resource.
     */
    public Win32VolumeApi(StringResource strRes)
    {
        this.strRes = strRes;
    }

    /**
     * Get volume names, e.g. "\\\\?\\Volume{e3a459eb-ad67-4b51-0000-100000000000}\\"
     * @return Array of volume names.
     * @throws UnhandledVolumeApiException Failed to list volumes.
     */
    public String[] getVolumeNames() throws UnhandledVolumeApiException
    {
        Kernel32Ex kernel = Kernel32Ex.INSTANCE;
        // One 260-char buffer is reused for every call; each name is converted to a String before
        // the next call overwrites it.
        char[] volumeName = new char[260];
        WinNT.HANDLE handle = kernel.FindFirstVolume(volumeName, volumeName.length);
        // An invalid handle with ERROR_NO_MORE_FILES means there are no volumes, so an empty array
        // is returned; any other error throws.
        if (Kernel32Ex.INVALID_HANDLE_VALUE.equals(handle))
        {
            int error = kernel.GetLastError();
            if (error == WinError.ERROR_NO_MORE_FILES)
                return new String[0];

            throw new UnhandledVolumeApiException(strRes, "FindFirstVolume", error);
        }

        List<String> volumeNames = new ArrayList<>();
        // The first name comes from FindFirstVolume, so it is added before the loop asks for more.
        volumeNames.add(NativeUtils.convertNullTerminatedCharArrayToString(volumeName));
        try
        {
            while (true)
            {
                // The loop ends only when FindNextVolume fails with ERROR_NO_MORE_FILES; any other
                // error throws, and the finally block still closes the handle.
                if (!kernel.FindNextVolume(handle, volumeName, volumeName.length))
                {
                    int error = kernel.GetLastError();
                    if (error == WinError.ERROR_NO_MORE_FILES)
                        break;

                    throw new UnhandledVolumeApiException(strRes, "FindNextVolume", error);
                }
                volumeNames.add(NativeUtils.convertNullTerminatedCharArrayToString(volumeName));
            }
        }
        finally
        {
            kernel.FindVolumeClose(handle);
        }
        return volumeNames.toArray(new String[volumeNames.size()]);
    }

    /**
     * Get volume information for the specified volume.
     * @param volumeName Volume name.
     * @return Volume information for the specified volume.
     */
    public VolumeInformation getVolumeInformation(String volumeName)
    {
        DriveType driveType = getDriveType(volumeName);
        return new Win32VolumeInformation(strRes, volumeName, driveType);
    }

    /**
     * Get drive type of the specified volume.
     * @param volumeName Volume name.
     * @return Drive type of specified volume.
     */
    DriveType getDriveType(String volumeName)
    {
        Kernel32Ex kernel = Kernel32Ex.INSTANCE;
        // Codes not matched by a case fall to default and map to Unknown.
        int driveType = kernel.GetDriveType(volumeName);
        switch (driveType)
        {
            case Kernel32.DRIVE_REMOVABLE:
                return DriveType.Removable;

            case Kernel32.DRIVE_FIXED:
                return DriveType.Fixed;

            case Kernel32.DRIVE_REMOTE:
                return DriveType.Remote;

            case Kernel32.DRIVE_CDROM:
                return DriveType.CDROM;

            case Kernel32.DRIVE_RAMDISK:
                return DriveType.RamDisk;

            case Kernel32.DRIVE_UNKNOWN: // Fall-through
            case Kernel32.DRIVE_NO_ROOT_DIR: // Fall-through
            default:
                return DriveType.Unknown;
        }
    }

    /**
     * Get physical drive indexes for the specified volume.
     * @param volumeName Volume name.
     * @return Physical drive indexes.
     * @throws UnhandledVolumeApiException Failed to get extents.
     * @throws AccessDeniedException If access was denied to get physical drive index.
     */
    int[] getPhysicalDrives(String volumeName) throws UnhandledVolumeApiException,
                                                      AccessDeniedException
    {
        Kernel32Ex kernel = Kernel32Ex.INSTANCE;
        // Drops the trailing backslash so CreateFile opens the volume device itself, not its root
        // directory. For example, "\\?\Volume{...}\" becomes "\\?\Volume{...}". An empty name
        // would make substring throw.
        String fileName = volumeName.substring(0, volumeName.length() - 1);
        WinNT.HANDLE disk = kernel.CreateFile(fileName, WinNT.GENERIC_READ,
                                              WinNT.FILE_SHARE_READ | WinNT.FILE_SHARE_WRITE, null,
                                              WinNT.OPEN_EXISTING, 0, null);
        if (Kernel32Ex.INVALID_HANDLE_VALUE.equals(disk))
        {
            int error = kernel.GetLastError();
            // Access denied is raised as AccessDeniedException so that callers can tell it apart
            // from other open failures.
            if (error == WinError.ERROR_ACCESS_DENIED)
                throw new AccessDeniedException(fileName);

            throw new UnhandledVolumeApiException(strRes, "CreateFile", error);
        }

        try
        {
            Memory volumeDiskExtents = new Memory(VOLUME_DISK_EXTENTS_STRUCTURE_SIZE);
            if (!volumeDiskExtents.valid())
            {
                throw new OutOfMemoryError(strRes.getString(
                        "failed.to.allocate.memory.for.volume.disk.extents"));
            }
            // Zeroes the buffer so that the header reads as zero unless the IOCTL writes it.
            volumeDiskExtents.clear();

            IntByReference bytesReturned = new IntByReference(0);
            // When one extent fits, the drive number of that single extent, at offset 8, is
            // returned as a one-element array.
            if (kernel.DeviceIoControl(disk, IOCTL_VOLUME_GET_VOLUME_DISK_EXTENTS, Pointer.NULL, 0,
                                       volumeDiskExtents, (int) volumeDiskExtents.size(),
                                       bytesReturned, Pointer.NULL))
            {
                return new int[] { volumeDiskExtents.getInt(VOLUME_DISK_EXTENTS_EXTENTS_FIELD_OFFSET) };
            }

            int error = kernel.GetLastError();
            // ERROR_MORE_DATA means the volume has more extents than fit; the header at offset 0
            // still holds the extent count used to resize.
            if (error != WinError.ERROR_MORE_DATA)
            {
                throw new UnhandledVolumeApiException(strRes, "DeviceIoControl(IOCTL_VOLUME_GET_VOLUME_DISK_EXTENTS)", error);
            }

            int numberOfDiskExtents = volumeDiskExtents.getInt(0);
            // Sizes the buffer exactly for the reported count. For example, 3 extents need 8 + 24
            // * 3 = 80 bytes.
            volumeDiskExtents = new Memory(VOLUME_DISK_EXTENTS_EXTENTS_FIELD_OFFSET +
                                           (DISK_EXTENT_STRUCTURE_SIZE * numberOfDiskExtents));
            if (!kernel.DeviceIoControl(disk, IOCTL_VOLUME_GET_VOLUME_DISK_EXTENTS, Pointer.NULL, 0,
                                        volumeDiskExtents, (int) volumeDiskExtents.size(),
                                        bytesReturned, Pointer.NULL))
            {
                throw new UnhandledVolumeApiException(strRes, "DeviceIoControl(IOCTL_VOLUME_GET_VOLUME_DISK_EXTENTS)",  kernel.GetLastError());
            }

            // There is one entry per extent, read at offsets 8, 32, 56 and so on; a volume with
            // two extents on the same disk yields that drive number twice.
            int[] ids = new int[numberOfDiskExtents];
            for (int i = 0; i < numberOfDiskExtents; i++)
                ids[i] = volumeDiskExtents.getInt(VOLUME_DISK_EXTENTS_EXTENTS_FIELD_OFFSET + (i * DISK_EXTENT_STRUCTURE_SIZE));
            return ids;
        }
        finally
        {
            // Closes the volume handle on every path after a successful open, including the
            // exceptions above.
            kernel.CloseHandle(disk);
        }
    }

    /**
     * List of available dos devices.
     * @return Array of dos device names.
     * @throws UnhandledVolumeApiException Failed to get dos devices.
     */
    String[] getDosDevices() throws UnhandledVolumeApiException
    {
        Kernel32Ex kernel = Kernel32Ex.INSTANCE;
        int iteration = 0;
        do
        {
            ++iteration;
            // The buffer grows by 65536 chars per attempt (65536, then 131072, and so on); only
            // ERROR_INSUFFICIENT_BUFFER causes a retry, and there is no upper bound on attempts.
            int bufferSize = iteration * 0x00010000;
            char[] dosDeviceNames = new char[bufferSize];
            // A null device name asks for all DOS device names, written as a null-separated list
            // that ends in an extra null.
            int returnValue = kernel.QueryDosDevice(null, dosDeviceNames, bufferSize);
            if (returnValue > 0)
                return convertNullTerminatedCharArrayListToStringArray(dosDeviceNames);

            int error = kernel.GetLastError();
            if (error != WinError.ERROR_INSUFFICIENT_BUFFER)
                throw new UnhandledVolumeApiException(strRes, "QueryDosDevice", error);

        } while (true);
    }

    /**
     * Convert list of null terminated char arrays into string array.
     * @param chars Char array.
     * @return Converted string array.
     */
    static String[] convertNullTerminatedCharArrayListToStringArray(char[] chars)
    {
        // A null buffer gives null; a zero-length array would make the next check throw
        // ArrayIndexOutOfBoundsException.
        if (chars == null)
            return null;

        // A leading null means the list is empty.
        if (chars[0] == '\0')
            return new String[0];

        List<String> paths = new ArrayList<>();
        int offset = 0;
        // Scanning starts at index 1 because index 0 is known to be non-null.
        for (int i = 1; i < chars.length; i++)
        {
            if (chars[i] == 0)
            {
                // Each null ends one string that starts at offset. For "C:\\0D:\\0\0", the string
                // ending at index 3 gives "C:\" and the one ending at index 7 gives "D:\".
                paths.add(new String(chars, offset, i - offset));
                offset = i + 1;
                // After this increment i equals offset, so both tests below check the first char
                // of the next string; a null there is the closing double null and ends the scan.
                i++;
                if (i + 1 < chars.length && chars[offset] == '\0' && chars[i] == '\0')
                    break;
            }
        }

        return paths.toArray(new String[paths.size()]);
    }

    /**
     * Get information about the volume path names for the specified volume.
     * @param volumeName Volume name.
     * @return List of volume path names.
     * @throws UnhandledVolumeApiException Failed to get volume path names for specified volume.
     */
    public String[] getVolumePathNames(String volumeName) throws UnhandledVolumeApiException
    {
        Kernel32Ex kernel = Kernel32Ex.INSTANCE;
        // The first attempt uses 261 chars; on ERROR_MORE_DATA, returnLength holds the required
        // size and a second call uses a buffer of exactly that size.
        char[] names = new char[261];
        IntByReference returnLength = new IntByReference();
        if (!kernel.GetVolumePathNamesForVolumeName(volumeName, names, names.length, returnLength))
        {
            int error = kernel.GetLastError();
            if (error == WinError.ERROR_MORE_DATA)
            {
                names = new char[returnLength.getValue()];
                if (!kernel.GetVolumePathNamesForVolumeName(volumeName, names, names.length, returnLength))
                    throw new UnhandledVolumeApiException(strRes, "GetVolumePathNamesForVolumeName", kernel.GetLastError());
            }
        }

        // The result is a multi-string list, so it is split on nulls into one path per entry.
        return convertNullTerminatedCharArrayListToStringArray(names);
    }

    /**
     * Get list of mount points on the specified volume.
     * @param volumeName Volume name.
     * @return List of mount points.
     * @throws UnhandledVolumeApiException Failed to enumerate mount points on the specified volume.
     */
    String[] getVolumeMountPoints(String volumeName) throws UnhandledVolumeApiException
    {
        Kernel32Ex kernel = Kernel32Ex.INSTANCE;

        // A single buffer is reused for each mount point, as in getVolumeNames.
        char[] volumeMountPoint = new char[260];

        WinNT.HANDLE handle = kernel.FindFirstVolumeMountPoint(volumeName, volumeMountPoint, volumeMountPoint.length);
        if (Kernel32Ex.INVALID_HANDLE_VALUE.equals(handle))
        {
            int error = kernel.GetLastError();
            if (error == WinError.ERROR_NO_MORE_FILES)
                return new String[0];

            UnhandledVolumeApiException errorException = new UnhandledVolumeApiException(strRes, "FindFirstVolumeMountPoint", error);
            // An access-denied volume logs a warning and returns an empty array instead of
            // throwing; the exception is attached to the log only when debug logging is enabled.
            if (error == WinError.ERROR_ACCESS_DENIED)
            {
                // Volume not accessible.
                if (LOGGER.isDebugEnabled())
                    LOGGER.warn(MessageFormat.format(strRes.getString("could.not.list.mount.points.on.volume.0"), volumeName), errorException);
                else
                    LOGGER.warn(MessageFormat.format(strRes.getString("could.not.list.mount.points.on.volume.0"), volumeName));
                return new String[0];
            }
            throw errorException;
        }

        List<String> mountPoints = new ArrayList<>();
        // The first mount point comes from FindFirstVolumeMountPoint, so it is added before the
        // loop.
        mountPoints.add(NativeUtils.convertNullTerminatedCharArrayToString(volumeMountPoint));

        try
        {
            while (true)
            {
                // Only ERROR_NO_MORE_FILES ends the loop normally; other errors throw after the
                // finally block closes the handle.
                if (!kernel.FindNextVolumeMountPoint(handle, volumeMountPoint, volumeMountPoint.length))
                {
                    int error = kernel.GetLastError();
                    if (error == WinError.ERROR_NO_MORE_FILES)
                        break;

                    throw new UnhandledVolumeApiException(strRes, "FindNextVolumeMountPoint", error);
                }
                mountPoints.add(NativeUtils.convertNullTerminatedCharArrayToString(volumeMountPoint));
            }
        }
        finally
        {
            // Closes the search handle whether the loop completes or throws.
            kernel.FindVolumeMountPointClose(handle);
        }

        return mountPoints.toArray(new String[mountPoints.size()]);
    }

    /**
     * Get logical drive strings.
     * @return Logical drive strings.
     * @throws UnhandledVolumeApiException Failed to get logical drive strings.
     */
    String[] getLogicalDrives() throws UnhandledVolumeApiException
    {
        Kernel32Ex kernel = Kernel32Ex.INSTANCE;
        // Initial buffer of 105 chars; a larger need is handled below.
        char[] drives = new char[105];
        int result = kernel.GetLogicalDriveStrings(drives.length, drives);
        if (result == 0)
        {
            int error = kernel.GetLastError();
            throw new UnhandledVolumeApiException(strRes, "GetLogicalDriveStrings", error);
        }

        // A return value larger than the buffer is the size required, so the buffer is reallocated
        // with one extra char and the call retried.
        if (result > drives.length)
        {
            // expand space and try again
            drives = new char[result + 1];
            result = kernel.GetLogicalDriveStrings(drives.length, drives);

            // The second call fails if it returns zero or still reports a size larger than the new
            // buffer.
            if (result == 0 || result > drives.length)
            {
                int error = kernel.GetLastError();
                throw new UnhandledVolumeApiException(strRes, "GetLogicalDriveStrings", error);
            }
        }
        // Drive strings come back as a null-separated list, so the shared splitter turns them into
        // one entry per drive root.
        return convertNullTerminatedCharArrayListToStringArray(drives);
    }
}
