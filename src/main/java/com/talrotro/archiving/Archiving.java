package com.talrotro.archiving;

import com.sun.jna.Platform;

/**
 * Utility holding the platform check that gates the archiving feature; it has no instances.
 */
public class Archiving {
    private Archiving() {}
    public static boolean isSupported() {
        // Archiving is only available on 64-bit Windows.
        return Platform.isWindows() && Platform.is64Bit();
    }
}
