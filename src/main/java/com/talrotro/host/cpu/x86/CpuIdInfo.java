/*
 * Contract for one CPUID result: the leaf queried, the four registers and their raw bytes.
 */
package com.talrotro.host.cpu.x86;

public interface CpuIdInfo {

    int getLeaf();

    int getEAX();

    int getEBX();

    int getECX();

    int getEDX();

    byte[] toByteArray();
}
