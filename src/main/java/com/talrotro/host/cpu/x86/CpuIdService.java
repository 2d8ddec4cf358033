/*
 * Contract for running CPUID by leaf and deriving AES support, hypervisor presence and name,
 * virtualisation, and a CPU info dump.
 */
package com.talrotro.host.cpu.x86;

public interface CpuIdService {

    CpuIdInfo cpuid(int infoType);

    boolean isAesSupported();

    boolean isHostVirtualised();

    boolean isHypervisorPresent();

    String getHypervisorProductName();

    String getCpuInfo();
}
