/*
 * Runs the x86 CPUID instruction through a native method in the a5native library, loaded once when
 * the class initialises, and wraps each result in a DefaultCpuIdInfo. The AES and hypervisor
 * checks read bits of leaf 1 ECX, and the hypervisor name comes from leaf 0x4000_0000. getCpuInfo
 * dumps leaves 0 and 1 and, when a hypervisor is flagged, every hypervisor leaf up to the reported
 * maximum.
 */
package com.talrotro.host.cpu.x86;

import com.jalvelio.common.NativeUtils;
import com.jalvelio.common.format.HexFormat;
import com.google.common.io.BaseEncoding;

public class DefaultCpuIdService implements CpuIdService {

    /**
     * Bit 25 of leaf 1 ECX.
     */
    private final static int CPU__AES_AVAILABLE = 0x0200_0000;
    /**
     * Bit 31 of leaf 1 ECX.
     */
    private final static int CPU__HYPERVISOR_PRESENT = 0x8000_0000;
    private final static int HYPERVISOR__VENDOR_ID = 0x4000_0000;
    private final static int HYPERVISOR__FEATURE_ID = 0x4000_0003;
    /**
     * Upper bound for the hypervisor leaf scan in getCpuInfo, so at most 255 leaves past the
     * vendor leaf are read.
     */
    private final static int HYPERVISOR__MAX_LEAF = 0x4000_00ff;
    /**
     * Bit 0 of EBX in the feature leaf; when it is set, the partition is treated as the root one.
     */
    private final static int HV_PARTITION_PRIVILEGE_MASK__HI__CREATE_PARTITIONS = 0x00000001;

    /**
     * The 16-byte array is expected to be filled as EAX, EBX, ECX, EDX; the caller treats any
     * nonzero return as failure.
     */
    private static native int cpuid0(byte[] registers, int infoType);

    public static final String HYPERVISOR_ID__MICROSOFT_HV = "Microsoft Hv";

    static {
        // Resolves through NativeUtils, for example to "a5native-win32-x64" on 64-bit Windows. An
        // unsupported OS or a missing library makes class initialisation fail.
        NativeUtils.loadCrossPlatformLibrary("a5native");
    }

    @Override
    public CpuIdInfo cpuid(int infoType) {
        // A fresh buffer per call, so no two results share bytes.
        byte[] registers = new byte[16];
        int error = cpuid0(registers, infoType);
        if (error != 0) {
            // Any nonzero status from the native call surfaces as OutOfMemoryError.
            throw new OutOfMemoryError();
        } else {
            return new DefaultCpuIdInfo(infoType, registers);
        }
    }

    @Override
    public boolean isAesSupported() {
        CpuIdInfo cpuId = cpuid(1);
        return (cpuId.getECX() & CPU__AES_AVAILABLE) != 0;
    }

    @Override
    public boolean isHostVirtualised() {
        // With no hypervisor bit the host is not virtualised. A hypervisor whose name differs from
        // HYPERVISOR_ID__MICROSOFT_HV always counts as virtualised.
        if (isHypervisorPresent()) {
            String hypervisorProductName = getHypervisorProductName();
            if (hypervisorProductName.equals(HYPERVISOR_ID__MICROSOFT_HV)) {
                CpuIdInfo id = cpuid(HYPERVISOR__FEATURE_ID);
                // Under that hypervisor the host may be the root partition, which holds the
                // create-partitions privilege; only a partition without it is reported as
                // virtualised.
                boolean isRootPartition = (id.getEBX() & HV_PARTITION_PRIVILEGE_MASK__HI__CREATE_PARTITIONS) != 0;
                return !isRootPartition;
            } else {
                return true;
            }
        } else {
            return false;
        }
    }

    @Override
    public boolean isHypervisorPresent() {
        CpuIdInfo cpuId = cpuid(1);
        return isHypervisorPresent(cpuId);
    }



    /**
     * Shared with getCpuInfo so that it reuses its leaf 1 result instead of issuing CPUID again.
     */
    private static boolean isHypervisorPresent(CpuIdInfo cpuId) {
        return (cpuId.getECX() & CPU__HYPERVISOR_PRESENT) != 0;
    }

    @Override
    public String getHypervisorProductName() {
        // The 12-byte signature sits in EBX, ECX, EDX order, each register read from its low byte
        // up.
        CpuIdInfo id = cpuid(HYPERVISOR__VENDOR_ID);
        int ebx = id.getEBX();
        int ecx = id.getECX();
        int edx = id.getEDX();
        char[] s = new char[12];
        // For example, ebx = 0x64636261 yields 'a','b','c','d' in s[0] to s[3].
        s[0] = (char)((ebx >>  0) & 0xFF);
        s[1] = (char)((ebx >>  8) & 0xFF);
        s[2] = (char)((ebx >> 16) & 0xFF);
        s[3] = (char)((ebx >> 24) & 0xFF);
        s[4] = (char)((ecx >>  0) & 0xFF);
        s[5] = (char)((ecx >>  8) & 0xFF);
        s[6] = (char)((ecx >> 16) & 0xFF);
        s[7] = (char)((ecx >> 24) & 0xFF);
        s[8] = (char)((edx >>  0) & 0xFF);
        s[9] = (char)((edx >>  8) & 0xFF);
        s[10] = (char)((edx >> 16) & 0xFF);
        s[11] = (char)((edx >> 24) & 0xFF);
        // All 12 chars are kept, including any zero bytes.
        return new String(s);
    }

    @Override
    public String getCpuInfo() {
        CpuIdInfo cpuId0 = cpuid(0);
        CpuIdInfo cpuId1 = cpuid(1);
        StringBuilder builder = new StringBuilder();
        // Entries are comma-separated "leaf=hex" pairs, each holding the 16 register bytes as 32
        // hex digits.
        builder.append("0=").append(BaseEncoding.base16().encode(cpuId0.toByteArray()))
                .append(",1=").append(BaseEncoding.base16().encode(cpuId1.toByteArray()));
        if (isHypervisorPresent(cpuId1)) {
            CpuIdInfo vendorId = cpuid(HYPERVISOR__VENDOR_ID);
            builder.append(',').append(HexFormat.toHexString(HYPERVISOR__VENDOR_ID))
                    .append('=').append(BaseEncoding.base16().encode(vendorId.toByteArray()));
            // EAX of the vendor leaf gives the highest hypervisor leaf.
            int maxHypervisorLeafId = vendorId.getEAX();
            // Values outside 0x4000_0000 to 0x4000_00ff skip the scan. With EAX = 0x4000_0006,
            // leaves 0x4000_0001 to 0x4000_0006 add six entries after the vendor one.
            if (maxHypervisorLeafId >= HYPERVISOR__VENDOR_ID && maxHypervisorLeafId <= HYPERVISOR__MAX_LEAF) {
                for ( int leafId = HYPERVISOR__VENDOR_ID + 1 ; leafId <= maxHypervisorLeafId ; leafId++) {
                    CpuIdInfo leaf = cpuid(leafId);
                    builder.append(',').append(HexFormat.toHexString(leafId))
                            .append('=').append(BaseEncoding.base16().encode(leaf.toByteArray()));
                }
            }
        }
        return builder.toString();
    }
}
