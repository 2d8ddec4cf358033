/*
 * Lists the three container kinds, each bound to a fixed 64-bit magic value that is exposed only
 * inside the package through getMagic.
 */
package com.jalvelio.snapshot;

public enum ContainerType
{
    A5PD(0x413550440D0A1A0AL),
    A5PI(0x413550490D0A1A0AL),
    A5PC(0x413550430D0A1A0AL),
    ;

    private final long magic;

    ContainerType(long magic) {
        this.magic = magic;
    }

    long getMagic() {
        return magic;
    }
}
