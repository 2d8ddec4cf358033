/*
 * Returns fixed answers without calling native code: no AES, no hypervisor, no virtualisation, and
 * an empty CPU info string.
 */
package com.talrotro.host.cpu.x86;

public class MacCpuIdService implements CpuIdService {

    @Override
    public CpuIdInfo cpuid(int infoType) {
        // Callers get null here and from getHypervisorProductName, so they must not dereference
        // these results.
        return null;
    }

    @Override
    public boolean isAesSupported() {
        return false;
    }

    @Override
    public boolean isHostVirtualised() {
        return false;
    }

    @Override
    public boolean isHypervisorPresent() {
        return false;
    }

    @Override
    public String getHypervisorProductName() {
        return null;
    }

    @Override
    public String getCpuInfo() {
        return "";
    }
}
