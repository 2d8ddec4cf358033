/*
 * Answers device questions on Windows for PhysicalDrive devices: whether the drive sits on a USB
 * bus and whether its layout has extended partitions. Every other device gets false. The USB check
 * opens the drive through Win32DiskApi and reads the bus type from the storage device descriptor.
 * The partition check opens the drive directly through JNA's Kernel32 and queries the extended
 * drive layout with a growing buffer. In both checks, I/O failures are logged and reported as
 * false, and try-with-resources closes each opened handle before the method returns.
 */
package com.jalvelio.disk.win32;

import com.jalvelio.common.StringResource;
import com.jalvelio.config.WindowsCondition;
import com.jalvelio.errors.win32.Win32Errors;
import com.jalvelio.scan.Device;
import com.jalvelio.scan.DeviceEvaluator;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.WinError;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.ptr.IntByReference;

import java.io.Closeable;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Component;

/**
 * Registered only when WindowsCondition holds, and preferred over other DeviceEvaluator beans.
 */
@Primary
@Component
@Conditional(WindowsCondition.class)
public class Win32DeviceEvaluator implements DeviceEvaluator {

    private static final Logger LOGGER = LoggerFactory.getLogger(Win32DeviceEvaluator.class);

    private final Win32DiskApi diskApi;
    private final StringResource stringResource;

    @Autowired
    public Win32DeviceEvaluator(Win32DiskApiProvider diskApiProvider, StringResource stringResource) {
        // The disk API is fetched once and reused for every call.
        this.diskApi = diskApiProvider.get();
        this.stringResource = stringResource;
    }

    @Override
    public boolean isUSB(Device device) {
        // A close failure after the bus type was read also lands in the catch and yields false. An
        // unknown bus code makes fromCode throw IllegalStateException, which this catch does not
        // handle.
        if (device instanceof PhysicalDrive) {
            String deviceName = device.getName();
            // share read and write, flags 0x0A100000
            try (SafeFileHandle safeFileHandle = diskApi.createFile(deviceName,
                    BasicFileAccess.ReadDataWithSystemSecurity.getDesiredAccess(), 3,
                    168820736)) {
                return diskApi.getStorageDevice(safeFileHandle).getBusType() == StorageBusType.USB;
            } catch (IOException e) {
                LOGGER.error(stringResource.format("could.not.get.system.bus.for.drive.0", deviceName), e);
                return false;
            }
        }
        return false;
    }

    @Override
    public boolean hasExtendedPartition(Device device) {
        if (device instanceof PhysicalDrive) {
            String deviceName = device.getName();
            // Failures to open the drive, query its layout or close the handle are all logged and
            // give false.
            try(ClosableHandle handle = createClosableHandle(deviceName)) {
                if (hasExtendedPartitions(handle)) {
                    return true;
                }
            } catch (IOException ex) {
                LOGGER.error(stringResource.format("win32.device.evaluate.error.could.not.check.extended.partition",
                    deviceName), ex);
            }
        } 
        return false;
    }

    /**
     * Owns a JNA handle. After a successful close the field is reset to INVALID_HANDLE_VALUE, so
     * later close calls do nothing, while a failed close leaves the field set.
     */
    static class ClosableHandle implements Closeable {

        private WinNT.HANDLE handle = WinNT.INVALID_HANDLE_VALUE;

        ClosableHandle(WinNT.HANDLE handle) {
            this.handle = handle;
        }

        @Override
        public void close() throws IOException {
            if (handle != WinNT.INVALID_HANDLE_VALUE) {
                if (!Kernel32.INSTANCE.CloseHandle(handle)) {
                    throw new IOException(
                            String.format("Win32 CloseHandle failed unexpectedly with error code '%#x'", Native.getLastError()));
                }
                handle = WinNT.INVALID_HANDLE_VALUE;
            }
        }

        public WinNT.HANDLE getHandle() {
            return handle;
        }
    }

    private boolean hasExtendedPartitions(ClosableHandle deviceHandle) throws IOException {
        IntByReference dwBytesReturned = new IntByReference(0);

        // Starts with room for 5 partition entries and doubles on ERROR_INSUFFICIENT_BUFFER (5,
        // 10, 20, 40 and so on) until the layout fits.
        int partitionEntryCount = 5;
        Win32DriveLayoutInformationEx driveLayoutInformationEx =new Win32DriveLayoutInformationEx(partitionEntryCount);
        // Grow the buffer while it is too small.
        while (!Kernel32.INSTANCE.DeviceIoControl(deviceHandle.getHandle(), Win32Kernel.IOCTL_DISK_GET_DRIVE_LAYOUT_EX, Pointer.NULL, 0, driveLayoutInformationEx.getPointer(),
                driveLayoutInformationEx.size(),  dwBytesReturned, Pointer.NULL)) {
            // Any other failure ends the loop with an IOException describing the last Win32 error.
            if (Native.getLastError() != WinError.ERROR_INSUFFICIENT_BUFFER) {
                throw new IOException(Win32Errors.interpretIoError(stringResource, Native.getLastError()));
            }
            partitionEntryCount *= 2;
            driveLayoutInformationEx = new Win32DriveLayoutInformationEx(partitionEntryCount);
        }
        // Runs only after the query succeeded, before hasExtendedPartitions examines the result.
        driveLayoutInformationEx.read();

        return driveLayoutInformationEx.hasExtendedPartitions();
    }

    /**
     * Opens the device for reading with read and write sharing. An invalid handle becomes an
     * IOException, so callers only receive valid handles.
     */
    private ClosableHandle createClosableHandle (String devicePath) throws IOException{
        WinNT.HANDLE handle = Kernel32.INSTANCE.CreateFile(
                devicePath,
                WinNT.GENERIC_READ,
                WinNT.FILE_SHARE_READ | WinNT.FILE_SHARE_WRITE,
                null,
                WinNT.OPEN_EXISTING,
                0,
                null);
        if (WinNT.INVALID_HANDLE_VALUE.equals(handle)) {
            throw new IOException(Win32Errors.interpretIoError(stringResource, Native.getLastError()));
        }
        return new ClosableHandle(handle);
    }

}
