/*
 * Answers host questions for macOS. Memory is read with sysctlbyname, name checks use the macOS
 * illegal-character sets, and path comparison ignores case. The CpuIdService given at construction
 * answers the AES, virtualisation and CPU-text questions, and every call shares that one instance.
 */
package com.jalvelio.host.osx;

import com.jalvelio.host.HostInfoService;
import com.jalvelio.host.IllegalFileChars;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.sun.jna.Memory;
import com.sun.jna.platform.mac.SystemB;
import com.sun.jna.ptr.IntByReference;
import com.talrotro.host.cpu.x86.CpuIdService;

import java.nio.file.Paths;
import java.util.Optional;
import java.util.OptionalLong;

/**
 * macOS implementation of HostInfoService: the default (APFS/HFS+) file systems ignore case,
 * memory comes from sysctl "hw.memsize" and CPU facts from the given CpuIdService.
 */
public class OsxHostInfoService implements HostInfoService {

    private final CpuIdService cpuIdService;

    public OsxHostInfoService(CpuIdService cpuIdService) {
        this.cpuIdService = cpuIdService;
    }

    @Override
    public String getName() {
        return "osx";
    }

    @Override
    public OptionalLong getTotalMemoryInBytes() {
        final Memory value = new Memory(Long.BYTES);
        final IntByReference size = new IntByReference(Long.BYTES);
        // A non-zero return means the lookup failed, so the result is empty instead of whatever
        // the buffer holds. The 8-byte buffer and its size match the 64-bit count that hw.memsize
        // reports.
        if (SystemB.INSTANCE.sysctlbyname("hw.memsize", value, size, null, 0) != 0) {
            return OptionalLong.empty();
        }
        return OptionalLong.of(value.getLong(0));
    }

    @Override
    public boolean allCharsInFileNameLegal(String fileName) {
        return IllegalFileChars.ForFiles.ON_MAC.NotFound.in(fileName);
    }

    @Override
    public boolean allCharsInFolderNameLegal(String folderName) {
        return IllegalFileChars.ForFolders.ON_MAC.NotFound.in(folderName);
    }

    @Override
    public boolean isAbsolutePath(String path) {
        // The null-or-empty check comes first, so Paths.get never sees an empty or null string.
        return !Strings.isNullOrEmpty(path) && Paths.get(path).isAbsolute();
    }

    @Override
    public boolean isSamePath(String thisPath, String thatPath) {
        // A null path throws NullPointerException and an empty one throws
        // IllegalArgumentException, before any path is parsed.
        Preconditions.checkArgument(!Preconditions.checkNotNull(thisPath, "thisPath").isEmpty(), "thisPath empty");
        Preconditions.checkArgument(!Preconditions.checkNotNull(thatPath, "thatPath").isEmpty(), "thatPath empty");

        // Paths.get drops repeated and trailing slashes, so "/Users//a/" and "/users/a" become
        // "/Users/a" and "/users/a", which match without case. "." and ".." segments are not
        // resolved, so "/a/../b" does not match "/b".
        return Paths.get(thisPath).toString().equalsIgnoreCase(Paths.get(thatPath).toString());
    }

    @Override
    public boolean isAesAccelerated() {
        return cpuIdService.isAesSupported();
    }

    @Override
    public boolean isVirtualMachine() {
        return cpuIdService.isHostVirtualised();
    }

    @Override
    public Optional<String> getCpuInfo() {
        return Optional.of(cpuIdService.getCpuInfo());
    }
}
