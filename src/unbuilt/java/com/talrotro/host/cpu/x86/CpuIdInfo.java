/*
 * Read-only view of one CPUID result: the queried leaf and its four registers.
 */
package com.talrotro.host.cpu.x86;

public interface CpuIdInfo {
    int getInfoType();

    int getEAX();

    int getEBX();

    int getECX();

    int getEDX();

    byte[] toByteArray();
}
