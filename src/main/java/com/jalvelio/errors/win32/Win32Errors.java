package com.jalvelio.errors.win32;

import com.jalvelio.common.StringResource;
import com.jalvelio.disk.win32.NTSTATUS;
import com.sun.jna.LastErrorException;
import com.sun.jna.platform.win32.Kernel32Util;
import com.sun.jna.platform.win32.NtDll;
import com.sun.jna.platform.win32.WinError;

import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.NoSuchFileException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Turns Win32 error codes and NT status codes into readable text and into the exception that
 * matches the error: the java.nio.file exceptions for missing, existing or denied files, a
 * Win32IOException subclass for the errors that callers tell apart, and a plain Win32IOException
 * for every other code.
 */
public final class Win32Errors {

    private static final Logger LOGGER = LoggerFactory.getLogger(Win32Errors.class);

    /**
     * ERROR_NO_SUCH_DEVICE: a device which does not exist was specified.
     */
    private static final int ERROR_NO_SUCH_DEVICE = 433;

    private Win32Errors() {
    }

    /**
     * Text for a Win32 error code: the system message followed by the code. Where the system has
     * no message for it, the text of the "unknown.error.code" resource is used.
     */
    public static String interpretIoError(final StringResource strRes, final int error) {
        final String systemMessage = systemMessage(error);
        final String reason = systemMessage != null ? systemMessage : strRes.getString("unknown.error.code");
        // The code is always appended. For example, reason text R and code 32 give "R (32)".
        return reason + " (" + error + ")";
    }

    /**
     * The exception for a failed Win32 file call.
     *
     * @param strRes string resource for the error text
     * @param message what failed, such as "open file failed"
     * @param fileName the file the call was made on
     * @param error the Win32 error code
     */
    public static IOException interpretIoError(final StringResource strRes, final String message,
                                               final String fileName, final int error) {
        final String text = message + ": " + interpretIoError(strRes, error);
        // These codes are handled before toWin32IOException, so they always become java.nio
        // exceptions and never a Win32IOException. Callers catching Win32IOException will not see
        // them.
        switch (error) {
            case WinError.ERROR_ACCESS_DENIED:
                // No other file is involved, so the second argument is null and the full text
                // becomes the reason.
                return new AccessDeniedException(fileName, null, text);
            case WinError.ERROR_FILE_NOT_FOUND:
            case WinError.ERROR_PATH_NOT_FOUND:
                return new NoSuchFileException(fileName, null, text);
            case WinError.ERROR_FILE_EXISTS:
            case WinError.ERROR_ALREADY_EXISTS:
                return new FileAlreadyExistsException(fileName, null, text);
            default:
                return toWin32IOException(text, fileName, error);
        }
    }

    /**
     * The exception for a failed NT-layer call. The status is translated to its Win32 error code,
     * which picks the Win32IOException subclass.
     *
     * @param message what failed
     * @param fileName the file the call was made on
     * @param status the NT status of the call
     */
    public static Win32IOException interpretIoError(final String message, final String fileName,
                                                    final NTSTATUS status) {
        // This variant has no string resource. When the system has no message, the text holds only
        // the status and code, e.g. "open failed: (NTSTATUS 0x103, error 997)". The hex value is
        // lower case and not padded.
        final int error = toWin32Error(status);
        final String systemMessage = systemMessage(error);
        final String text = message + ": "
                + (systemMessage != null ? systemMessage + " " : "")
                + "(NTSTATUS 0x" + Integer.toHexString(status.getCode()) + ", error " + error + ")";
        // Unlike the Win32-code variant, access-denied and not-found codes also end up here as a
        // Win32IOException, not as java.nio exceptions.
        return toWin32IOException(text, fileName, error);
    }

    /**
     * The Win32 error code of an NT status, as RtlNtStatusToDosError maps it.
     */
    public static int toWin32Error(final NTSTATUS status) {
        return NtDll.INSTANCE.RtlNtStatusToDosError(status.getCode());
    }

    /**
     * Every code not listed falls through to a plain Win32IOException that still carries the code.
     */
    private static Win32IOException toWin32IOException(final String text, final String fileName, final int error) {
        switch (error) {
            case WinError.ERROR_SHARING_VIOLATION:
                return new SharingViolationException(text, fileName, error);
            case WinError.ERROR_LOCK_VIOLATION:
                return new LockViolationException(text, fileName, error);
            case WinError.ERROR_DISK_FULL:
            case WinError.ERROR_HANDLE_DISK_FULL:
                return new DiskFullException(text, fileName, error);
            case WinError.ERROR_BAD_NET_NAME:
            case WinError.ERROR_BAD_NETPATH:
                return new NetworkNameNotFoundException(text, fileName, error);
            case WinError.ERROR_NETNAME_DELETED:
                return new NetworkNameUnavailableException(text, fileName, error);
            case WinError.ERROR_DEV_NOT_EXIST:
            case ERROR_NO_SUCH_DEVICE:
                return new DeviceDoesNotExistException(text, fileName, error);
            case WinError.ERROR_INVALID_NAME:
                return new InvalidNameException(text, fileName, error);
            case WinError.ERROR_FILE_CORRUPT:
            case WinError.ERROR_DISK_CORRUPT:
                return new FileCorruptException(text, fileName, error);
            case WinError.ERROR_NOT_A_REPARSE_POINT:
                return new ReparsePointNotFoundException(text, fileName, error);
            case WinError.ERROR_PRIVILEGE_NOT_HELD:
                return new RequiredPrivilegeNotHeldException(text, fileName, error);
            case WinError.ERROR_USER_MAPPED_FILE:
                return new UserMappedFileException(text, fileName, error);
            default:
                return new Win32IOException(text, fileName, error);
        }
    }

    /**
     * The system text of an error code, without its trailing line break, or null when
     * FormatMessage has none.
     */
    private static String systemMessage(final int error) {
        // A missing message, or a platform without the native call, is an expected outcome here.
        // It is only logged at debug level and yields null.
        try {
            return Kernel32Util.formatMessage(error).trim();
        } catch (LastErrorException | UnsatisfiedLinkError ex) {
            LOGGER.debug("No system message for error code {}", error, ex);
            return null;
        }
    }
}
