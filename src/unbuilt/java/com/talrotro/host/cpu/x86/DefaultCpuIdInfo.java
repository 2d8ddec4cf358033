/*
 * Immutable CpuIdInfo backed by the 16 raw register bytes written by a native CPUID call, with
 * each register decoded on demand.
 */
package com.talrotro.host.cpu.x86;

import com.google.common.base.Preconditions;
import com.google.common.io.BaseEncoding;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class DefaultCpuIdInfo implements CpuIdInfo {
    private final int infoType;
    /**
     * Holds EAX, EBX, ECX and EDX in that order, four little-endian bytes each.
     */
    private final byte[] registers;

    public DefaultCpuIdInfo(final int infoType, final byte[] registers) {
        Preconditions.checkNotNull(registers, "registers");
        Preconditions.checkArgument(registers.length == 16, "registers length must be 16");

        this.infoType = infoType;
        // Copied so later changes to the caller's array cannot alter this instance; toByteArray
        // copies again for the same reason.
        this.registers = Arrays.copyOf(registers, registers.length);
    }

    @Override
    public int getInfoType() {
        return infoType;
    }

    @Override
    public int getEAX() {
        // Bytes 01 00 00 00 at offset 0 read as EAX = 1 under little-endian order.
        return ByteBuffer.wrap(registers).order(ByteOrder.LITTLE_ENDIAN).getInt(0);
    }

    @Override
    public int getEBX() {
        return ByteBuffer.wrap(registers).order(ByteOrder.LITTLE_ENDIAN).getInt(4);
    }

    @Override
    public int getECX() {
        return ByteBuffer.wrap(registers).order(ByteOrder.LITTLE_ENDIAN).getInt(8);
    }

    @Override
    public int getEDX() {
        return ByteBuffer.wrap(registers).order(ByteOrder.LITTLE_ENDIAN).getInt(12);
    }

    @Override
    public byte[] toByteArray() {
        return Arrays.copyOf(registers, registers.length);
    }

    @Override
    public String toString() {
        // Guava's base16 encoding gives 32 uppercase hex digits, with EAX's bytes first.
        return "[" +
                BaseEncoding.base16().encode(registers) +
                ']';
    }
}
