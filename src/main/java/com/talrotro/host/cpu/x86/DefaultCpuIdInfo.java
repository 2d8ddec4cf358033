/*
 * Immutable holder of one CPUID result: the leaf number and 16 register bytes, read back as four
 * little-endian ints. The constructor and toByteArray both copy the array, so callers cannot
 * change the stored bytes.
 */
package com.talrotro.host.cpu.x86;

import com.google.common.base.Preconditions;
import com.google.common.io.BaseEncoding;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class DefaultCpuIdInfo implements CpuIdInfo {

    private final int leaf;
    private final byte[] registers;

    public DefaultCpuIdInfo(int leaf, byte[] registers) {
        Preconditions.checkNotNull(registers, "registers");
        // Null throws NullPointerException; any length other than exactly 16 throws
        // IllegalArgumentException.
        Preconditions.checkArgument(registers.length == 16, "registers length must be 16");

        this.leaf = leaf;
        this.registers = Arrays.copyOf(registers, registers.length);
    }

    @Override
    public int getLeaf() {
        return this.leaf;
    }

    @Override
    public int getEAX() {
        // EAX is bytes 0 to 3, low byte first, so 01 00 00 00 gives 1. EBX, ECX and EDX follow at
        // offsets 4, 8 and 12.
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
        // Guava's base16 gives 32 uppercase hex digits in register order, inside brackets.
        return "[" + BaseEncoding.base16().encode(registers) + "]";
    }
}
