/*
 * Value object describing a host: processor count, optional total memory, optional AES and
 * virtualisation flags, and optional CPU details. Fields are set once in the constructor and are
 * only read after that; the getters return the stored references.
 */
package com.jalvelio.host;

import com.google.common.base.Preconditions;

import java.util.Optional;
import java.util.OptionalLong;

public class HostInfo {

    private final int processorCount;
    private final OptionalLong totalMemory;
    private final Optional<Boolean> aesSupported;
    private final Optional<Boolean> virtualised;
    private final Optional<String> cpuInfo;

    public HostInfo(int processorCount,
                    OptionalLong totalMemory,
                    Optional<Boolean> aesSupported,
                    Optional<Boolean> virtualised,
                    Optional<String> cpuInfo) {

        // Only cpuInfo is null-checked, failing with NullPointerException. The other arguments are
        // stored as given.
        Preconditions.checkNotNull(cpuInfo);

        this.processorCount = processorCount;
        this.totalMemory = totalMemory;
        this.aesSupported = aesSupported;
        this.virtualised = virtualised;
        this.cpuInfo = cpuInfo;
    }

    public int getProcessorCount() {
        return processorCount;
    }

    public OptionalLong getTotalMemory() {
        return totalMemory;
    }

    public Optional<Boolean> isAesSupported() {
        return aesSupported;
    }

    public Optional<Boolean> isVirtualised() {
        return virtualised;
    }

    public Optional<String> getCpuInfo() {
        return cpuInfo;
    }

}
