/*
 * Finds the Windows PowerShell executable from the SystemRoot environment variable and builds
 * argument arrays that run either an inline command or a script file through it. The path is
 * worked out on first use and cached in powershellLocation, and exists() and getVersion() both go
 * through that cache. getVersion starts PowerShell, has it print its major version, and reads one
 * output character as the result.
 */
package com.jalvelio.service.script;

import com.jalvelio.common.file.FileService;
import com.jalvelio.common.system.SystemService;
import com.google.common.base.Preconditions;

import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class Powershell {
    private static final Logger LOGGER = LoggerFactory.getLogger(Powershell.class);

    private final SystemService systemService;
    private final FileService fileService;

    /**
     * Null until the first lookup; after that the same path is reused for every command.
     */
    private String powershellLocation = null;

    @Autowired
    public Powershell(SystemService systemService, FileService fileService) {
        this.systemService = systemService;
        this.fileService = fileService;
    }

    public boolean exists() {
        try {
            // Any failure becomes false, including the precondition failure when SystemRoot is not
            // set.
            return fileService.exists(fileService.toPath(getPowershellLocation()));
        } catch (Exception ignored) {
            return false;
        }
    }

    private String getPowershellLocation() {
        if (powershellLocation == null) {
            String windowsRootPath = systemService.getEnvironmentVariable("SystemRoot");

            Preconditions.checkNotNull(windowsRootPath, "windowsRootPath");

            // For example, SystemRoot C:\Windows gives
            // C:\Windows\system32\WindowsPowerShell\v1.0\powershell.exe.
            powershellLocation = String.format("%s\\%s", windowsRootPath, "system32\\WindowsPowerShell\\v1.0\\powershell.exe");
        }
        return powershellLocation;
    }

    public String[] getPowershellCommand(String command) {
        return new String[]{getPowershellLocation(), "-Command", command};
    }

    /**
     * The call operator & runs the script path as one quoted argument, so spaces do not split it;
     * for example, C:\it's.ps1 becomes 'C:\it''s.ps1'.
     */
    public String[] getPowershellScriptCommand(String command) {
        // single quotes inside a single-quoted PowerShell string are escaped by doubling them
        return new String[]{getPowershellLocation(), "&", "'" + command.replace("'", "''") + "'"};
    }

    public Optional<Integer> getVersion() {
        LOGGER.debug("Determining powershell version");

        if (!exists()) {
            return Optional.empty();
        }

        try {
            Process process = new ProcessBuilder(getPowershellCommand("$PSversionTable.PsVersion.Major")).start();
            // Closing standard input at once gives PowerShell end of input, so it has nothing to
            // wait for there.
            process.getOutputStream().close();

            try (InputStream inputStream = process.getInputStream()) {
                // Waits at most five seconds; on timeout the process is destroyed and the version
                // is reported as unknown.
                if (!process.waitFor(5000, TimeUnit.MILLISECONDS)) {
                    process.destroy();
                    LOGGER.debug("Determining powershell version timed out");

                    return Optional.empty();
                }

                int exitCode = process.exitValue();
                if (exitCode != 0) {
                    LOGGER.debug(MessageFormat.format("Determining powershell version failed ({0})", exitCode));
                    return Optional.empty();
                }

                // A zero exit with no output counts as version 1.
                if (inputStream.available() <= 0) {
                    return Optional.of(1);
                }

                // Only the first output character is read and converted with
                // Character.getNumericValue, so output 5 gives 5.
                return Optional.of(Character.getNumericValue(inputStream.read()));
            }
        } catch (Exception ex) {
            // Any other exception also ends in an empty result.
            LOGGER.debug("Could not determine powershell version", ex);
        }
        return Optional.empty();
    }
}
