/*
 * Answers host queries for Linux from three sources: CPU facts from the injected cpuIdService,
 * total memory from a LinuxSysInfo snapshot taken through native code on first request and then
 * cached, and name and path checks from Unix character rules and java.nio paths.
 */
package com.jalvelio.host.linux;

import com.jalvelio.host.HostInfoService;
import com.jalvelio.host.IllegalFileChars;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.talrotro.host.cpu.x86.CpuIdService;

import java.nio.file.Paths;
import java.util.Optional;
import java.util.OptionalLong;

public class LinuxHostInfoService implements HostInfoService {

    private final CpuIdService cpuIdService;

    public LinuxHostInfoService(CpuIdService cpuIdService) {

        this.cpuIdService = cpuIdService;
    }

    //This gets initialized lazily on first use
    private LinuxSysInfo systemInfo;

    /**
     * Filled on the first call and reused afterwards, so total memory is read only once; if the
     * native call fails, IllegalStateException propagates and the field stays null, so the next
     * call tries again.
     */
    private LinuxSysInfo getSystemInfo() {
        if (systemInfo == null) {
            systemInfo = LinuxSysInfo.get();
        }
        return systemInfo;
    }

    @Override
    public String getName() {
        return "linux";
    }

    @Override
    public OptionalLong getTotalMemoryInBytes() {
        return OptionalLong.of(getSystemInfo().getTotalMemory());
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
        // Null or empty input returns false before Paths.get is reached; for example "/tmp" gives
        // true and "tmp/x" gives false.
        return !Strings.isNullOrEmpty(path) && Paths.get(path).isAbsolute();
    }

    @Override
    public boolean isSamePath(String thisPath, String thatPath) {
        // A null argument throws NullPointerException naming the argument, and an empty one throws
        // IllegalArgumentException, before either path is parsed.
        Preconditions.checkArgument(!Preconditions.checkNotNull(thisPath, "thisPath").isEmpty(), "thisPath empty");
        Preconditions.checkArgument(!Preconditions.checkNotNull(thatPath, "thatPath").isEmpty(), "thatPath empty");

        // The comparison is lexical and never resolves against the file system, so "a/../b" and
        // "b" are not equal.
        return Paths.get(thisPath).equals(Paths.get(thatPath));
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
