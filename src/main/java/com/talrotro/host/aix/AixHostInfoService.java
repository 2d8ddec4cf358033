/*
 * Answers host questions for AIX with JDK calls and short uname runs. Memory comes from the
 * platform MXBean, path checks from java.nio, and partition and CPU details from run. run turns
 * any start failure, timeout, interruption or non-zero exit into an empty Optional, so
 * isVirtualMachine then reports false and getCpuInfo reports nothing.
 */
package com.talrotro.host.aix;

import com.jalvelio.host.HostInfoService;
import com.jalvelio.host.IllegalFileChars;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * AIX implementation of HostInfoService. AIX runs on POWER, which has no x86 CPUID: the processor
 * is described by "uname -p", partitioning by "uname -L" (an LPAR number of -1 means the host is
 * not a logical partition), memory by the JVM.
 */
public class AixHostInfoService implements HostInfoService {
    private static final Logger LOGGER = LoggerFactory.getLogger(AixHostInfoService.class);
    private static final long COMMAND_TIMEOUT_SECONDS = 10;

    @Override
    public String getName() {
        return "aix";
    }

    @Override
    public OptionalLong getTotalMemoryInBytes() {
        // Only the com.sun.management flavour of the bean exposes total memory; a zero or negative
        // size is reported as unknown rather than as a value.
        if (ManagementFactory.getOperatingSystemMXBean() instanceof com.sun.management.OperatingSystemMXBean) {
            final long total = ((com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean())
                    .getTotalMemorySize();
            return total > 0 ? OptionalLong.of(total) : OptionalLong.empty();
        }
        return OptionalLong.empty();
    }

    @Override
    public boolean allCharsInFileNameLegal(String fileName) {
        return IllegalFileChars.ForFiles.ON_UNIX.NotFound.in(fileName);
    }

    @Override
    public boolean allCharsInFolderNameLegal(String folderName) {
        return IllegalFileChars.ForFolders.ON_UNIX.NotFound.in(folderName);
    }

    @Override
    public boolean isAbsolutePath(String path) {
        // Null and empty strings are ruled out before Paths.get, so null gives false rather than
        // an exception.
        return !Strings.isNullOrEmpty(path) && Paths.get(path).isAbsolute();
    }

    @Override
    public boolean isSamePath(String thisPath, String thatPath) {
        Preconditions.checkArgument(!Preconditions.checkNotNull(thisPath, "thisPath").isEmpty(), "thisPath empty");
        Preconditions.checkArgument(!Preconditions.checkNotNull(thatPath, "thatPath").isEmpty(), "thatPath empty");

        // Path equality does not touch the file system, so links are not followed and "a/../b"
        // does not equal "b"; a null or empty argument throws first.
        return Paths.get(thisPath).equals(Paths.get(thatPath));
    }

    /**
     * AES acceleration is detected through the x86 AES-NI CPUID flag, which POWER processors do
     * not have.
     */
    @Override
    public boolean isAesAccelerated() {
        return false;
    }

    /**
     * With output "3 lpar03" the first token is "3", so the host counts as a partition; "-1 NULL"
     * gives "-1" and false, and a failed run also gives false.
     */
    @Override
    public boolean isVirtualMachine() {
        // "uname -L" prints "<lpar number> <lpar name>", "-1 NULL" outside a partition.
        return run("uname", "-L")
                .map(output -> output.trim().split("\\s+")[0])
                .map(number -> !number.equals("-1"))
                .orElse(false);
    }

    @Override
    public Optional<String> getCpuInfo() {
        return run("uname", "-p").map(String::trim).filter(info -> !info.isEmpty());
    }

    private static Optional<String> run(String... command) {
        try {
            final Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            final String output;
            try (InputStream input = process.getInputStream()) {
                // All output is read before waiting, so the child cannot stall on a full pipe; the
                // timeout starts only once output has ended, and stderr is included through the
                // redirect.
                output = new String(input.readAllBytes(), StandardCharsets.UTF_8);
            }
            if (!process.waitFor(COMMAND_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                return Optional.empty();
            }
            // A non-zero exit discards whatever was printed, error text included.
            return process.exitValue() == 0 ? Optional.of(output) : Optional.empty();
        } catch (IOException e) {
            LOGGER.warn("Could not run {}", String.join(" ", command), e);
            return Optional.empty();
        } catch (InterruptedException e) {
            // The interrupt flag is restored so that callers further up can still see the
            // interruption.
            Thread.currentThread().interrupt();
            return Optional.empty();
        }
    }
}
