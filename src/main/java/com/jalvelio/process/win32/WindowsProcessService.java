package com.jalvelio.process.win32;

import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.Kernel32Util;
import com.sun.jna.platform.win32.Psapi;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinNT;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WindowsProcessService {

    private static final Logger LOGGER = LoggerFactory.getLogger(WindowsProcessService.class);

    // Flag to determine if the handle returned by OpenProcess can be inherited
    // by child processes.
    private static final boolean fInherit = false;

    // Access right to use when constructing a handle for a given process.
    // PROCESS_QUERY_INFORMATION is used to query the process to get the executable
    // Path
    // PROCESS_VM_READ is required to read the memory of a process to be able to
    // return the path
    private static final int fdwAccess = 0x0400 | 0x0010;

    private final Kernel32 kernel32;
    private final Psapi processApi;

    public WindowsProcessService(Kernel32 kernel32, Psapi processApi) {
        this.kernel32 = kernel32;
        this.processApi = processApi;
    }

    /**
     * Get path of the executable associated with the process from its processID.
     *
     * @param processId process identifier
     * @return the executable path, or empty if it could not be determined
     */
    public Optional<String> getProcessPath(int processId) {
        // Stays empty unless both the handle is opened and the path is read, so every failure path
        // returns Optional.empty().
        var processExe = Optional.<String>empty();
        // Get a handle to the process.
        WinNT.HANDLE processHandle = kernel32.OpenProcess(fdwAccess, fInherit, processId);
        // OpenProcess gives null when the process cannot be opened, for example when it has exited
        // or access is denied.
        if (processHandle == null) {
            LOGGER.debug("Could not get process handle for process ID: " + processId);
        } else {
            // The try sits inside the else, so CloseHandle runs only for a handle that was really
            // opened, and it runs even if reading the path throws.
            try {
                int bufferLength = WinDef.MAX_PATH;
                // The buffer holds wide characters, so it is sized in bytes per character
                Memory pathBuffer = new Memory((long) bufferLength * Native.WCHAR_SIZE);
                // A null module handle asks for the process's main executable. The length is given
                // in characters, not bytes, so 260 here matches the 520 bytes allocated.
                int retval = processApi.GetModuleFileNameEx(processHandle, null, pathBuffer, bufferLength);
                // Zero means failure; the reason is read straight away, before another call can
                // overwrite the last error.
                if (retval != 0) {
                    // Retrieve path of process executable
                    String processPath = pathBuffer.getWideString(0);
                    processExe = Optional.of(processPath);
                } else {
                    String errorMessage = Kernel32Util.getLastErrorMessage();
                    LOGGER.debug("Could not get process executable path: " + errorMessage);
                }
            } finally {
                // Close the process handle, handle only created if process path provider was able
                // to get the process handle
                kernel32.CloseHandle(processHandle);
            }
        }
        return processExe;
    }
}
