/*
 * Answers host questions for Windows. Memory is read with GlobalMemoryStatusEx, and name checks
 * use the Windows illegal-character sets. A regex over drive and UNC prefixes decides whether a
 * path is absolute, and path comparison ignores case and slash direction. The CpuIdService passed
 * in at construction answers the AES, virtualisation and CPU-text questions.
 */
package com.jalvelio.host.win32;

import com.jalvelio.host.HostInfoService;
import com.jalvelio.host.IllegalFileChars;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.WinBase;
import com.talrotro.host.cpu.x86.CpuIdService;

import java.util.Optional;
import java.util.OptionalLong;
import java.util.regex.Pattern;

/**
 * Windows implementation of HostInfoService: paths are compared without case, memory comes from
 * GlobalMemoryStatusEx and CPU facts from the given CpuIdService.
 */
public class Win32HostInfoService implements HostInfoService {

    /** "C:\..." or "C:/...", or a UNC path "\\server\share". */
    private static final Pattern ABSOLUTE_PATH = Pattern.compile("^([A-Za-z]:[\\\\/]|\\\\\\\\|//).*");

    private final CpuIdService cpuIdService;

    public Win32HostInfoService(CpuIdService cpuIdService) {
        this.cpuIdService = cpuIdService;
    }

    @Override
    public String getName() {
        return "windows";
    }

    @Override
    public OptionalLong getTotalMemoryInBytes() {
        final WinBase.MEMORYSTATUSEX status = new WinBase.MEMORYSTATUSEX();
        // A false return means the structure was not filled in, so the result is empty rather than
        // a zero total.
        if (!Kernel32.INSTANCE.GlobalMemoryStatusEx(status)) {
            return OptionalLong.empty();
        }
        return OptionalLong.of(status.ullTotalPhys.longValue());
    }

    @Override
    public boolean allCharsInFileNameLegal(String fileName) {
        return IllegalFileChars.ForFiles.ON_WINDOWS.NotFound.in(fileName);
    }

    @Override
    public boolean allCharsInFolderNameLegal(String folderName) {
        return IllegalFileChars.ForFolders.ON_WINDOWS.NotFound.in(folderName);
    }

    @Override
    public boolean isAbsolutePath(String path) {
        // "C:\data", "C:/data", "\\srv\share" and "//srv/share" match. "C:data" (relative to the
        // drive's current folder) and "\data" (root of the current drive) do not, so both count as
        // relative.
        return !Strings.isNullOrEmpty(path) && ABSOLUTE_PATH.matcher(path).matches();
    }

    @Override
    public boolean isSamePath(String thisPath, String thatPath) {
        // A null path throws NullPointerException and an empty one throws
        // IllegalArgumentException. For example, "C:/Data" and "c:\data" become "C:\Data" and
        // "c:\data" and match, but "C:\data\" does not match "C:\data", because a trailing
        // separator is kept.
        Preconditions.checkArgument(!Preconditions.checkNotNull(thisPath, "thisPath").isEmpty(), "thisPath empty");
        Preconditions.checkArgument(!Preconditions.checkNotNull(thatPath, "thatPath").isEmpty(), "thatPath empty");

        // Windows file systems ignore case, and accept '/' for '\'.
        return thisPath.replace('/', '\\').equalsIgnoreCase(thatPath.replace('/', '\\'));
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
