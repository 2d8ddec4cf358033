package com.jalvelio.shared.startup;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Platform;
import com.sun.jna.platform.win32.Kernel32;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Writing and removing its own PID-file.
 */
public class PidFile {

    /**
     * System property key naming the process identifier file.
     */
    public static final String PID_FILE_PROPERTY = "com.talrotro.pidFile";

    /**
     * Writes the current JVM process identifier to a file specified by the
     * system property {@link #PID_FILE_PROPERTY}.<br>
     * Not throwing an exception but writes to standard error in case the pid
     * file cannot be written.
     */
    public static void writePidFile() {
        // An unset or blank property means no pid file is written.
        String pidFile = System.getProperty(PID_FILE_PROPERTY);

        if (null == pidFile || pidFile.trim().isEmpty()) {
            return;
        }

        Path pidFilePath = Paths.get(pidFile.trim()).toAbsolutePath();

        // The message is switched after getPid succeeds, so the log shows which step failed.
        String errorMsg = "Cannot get pid. " + pidFilePath + " not written";
        
        try {
            final int pid = getPid();
            errorMsg = "Cannot write pid file " + pidFilePath;
            Files.write(pidFilePath, Integer.toString(pid).getBytes(StandardCharsets.US_ASCII));

            // The file is removed on normal JVM exit only; a killed process leaves it behind.
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                try {
                    Files.deleteIfExists(pidFilePath);
                } catch (IOException ex) {
                    System.err.println("Cannot remove pid file " + pidFilePath);
                    ex.printStackTrace(System.err);
                }
            }));
        } catch (Exception ex) {
            System.err.println(errorMsg);
            ex.printStackTrace(System.err);
            try {
                // Removes any partial or stale file so that no wrong pid is left.
                Files.deleteIfExists(pidFilePath);
            } catch (Exception ex2) {
                System.err.println("Cannot remove stale pid file " + pidFilePath);
                ex2.printStackTrace(System.err);
            }
        }

    }

    private PidFile() {
    }

    private static int getPid() {
        // Windows has no libc getpid through JNA's "c" library, so Kernel32 is used there instead.
        if (Platform.isWindows()) {
            return Kernel32.INSTANCE.GetCurrentProcessId();
        } else {
            return CLibrary.INSTANCE.getpid();
        }
    }

    private interface CLibrary extends Library {

        /**
         * Loaded lazily on first access of INSTANCE, so non-Windows platforms only.
         */
        CLibrary INSTANCE = Native.load("c", CLibrary.class);

        int getpid();
    }

}
