/*
 * Runs the x86 CPUID instruction through a JNI method from the a5native library and derives
 * feature and hypervisor facts from the register bits. Every query goes through cpuid, which
 * allocates a fresh 16-byte buffer, lets the native code fill it and wraps it as a
 * DefaultCpuIdInfo. The library is loaded once when the class initialises, before any native call
 * can run.
 */
package com.talrotro.host.cpu.x86;

import com.jalvelio.common.NativeUtils;
import com.google.common.io.BaseEncoding;

public class DefaultCpuIdService implements CpuIdService {

    static {
        // If this throws, for example on an unsupported OS, class initialisation fails and the
        // class cannot be used.
        NativeUtils.loadCrossPlatformLibrary("a5native");
    }

    private static native int cpuid0(byte[] buf, int ax);

    @Override
    public CpuIdInfo cpuid(int ax) {
        byte[] registers = new byte[16];
        final int result = cpuid0(registers, ax);

        // Any non-zero status from the native side is surfaced as an OutOfMemoryError.
        if (result != 0) {
            throw new OutOfMemoryError();
        }
        return new DefaultCpuIdInfo(ax, registers);
    }

    @Override
    public boolean isAesSupported() {
        CpuIdInfo cpuId = cpuid(1);
        // Tests bit 25 of ECX from leaf 1.
        return (cpuId.getECX() & 0x02000000) != 0;
    }

    @Override
    public boolean isHostVirtualised() {
        // The signature is read only when the leaf 1 hypervisor bit is set. For the one signature
        // compared here, a clear EBX bit 0 in leaf 0x40000003 reports the host as not virtualised;
        // any other hypervisor counts as virtualised.
        if (isHypervisorPresent()) {
            final String productName = getHypervisorProductName();
            if (productName.equals("Microsoft Hv")) {
                CpuIdInfo id = cpuid(0x40000003);
                if ((id.getEBX() & 1) == 0) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean isHypervisorPresent() {
        CpuIdInfo cpuId = cpuid(1);
        // Tests bit 31 of ECX from leaf 1, the hypervisor-present flag.
        return (cpuId.getECX() >> 31 & 1) != 0;
    }

    @Override
    public String getHypervisorProductName() {
        CpuIdInfo id = cpuid(0x40000000);

        final int ebx = id.getEBX(), ecx = id.getECX(), edx = id.getEDX();

        final char[] s = new char[12];
        // Each register gives four characters, lowest byte first, in the order EBX, ECX, EDX, so a
        // register value 0x64636261 contributes 'a','b','c','d'. NUL bytes are kept, not trimmed.
        s[0] = (char) (ebx & 0xff);
        s[1] = (char) ((ebx >> 8) & 0xff);
        s[2] = (char) ((ebx >> 16) & 0xff);
        s[3] = (char) ((ebx >> 24) & 0xff);
        s[4] = (char) (ecx & 0xff);
        s[5] = (char) ((ecx >> 8) & 0xff);
        s[6] = (char) ((ecx >> 16) & 0xff);
        s[7] = (char) ((ecx >> 24) & 0xff);
        s[8] = (char) (edx & 0xff);
        s[9] = (char) ((edx >> 8) & 0xff);
        s[10] = (char) ((edx >> 16) & 0xff);
        s[11] = (char) ((edx >> 24) & 0xff);

        return new String(s);
    }

    @Override
    public String getCpuInfo() {
        // The result has the form "0=<32 hex digits>,1=<32 hex digits>", taken from leaves 0 and
        // 1.
        CpuIdInfo cpuId0 = cpuid(0);
        StringBuilder cpuInfoBuilder = new StringBuilder();
        cpuInfoBuilder.append('0').append('=').append(BaseEncoding.base16().encode(cpuId0.toByteArray()));

        CpuIdInfo cpuId1 = cpuid(1);
        cpuInfoBuilder.append(',').append('1').append('=').append(BaseEncoding.base16().encode(cpuId1.toByteArray()));

        return cpuInfoBuilder.toString();
    }
}
