/*
 * Maps each supported registry root to the JNA predefined handle that WindowsRegistryService
 * passes to its native calls.
 */
package com.jalvelio.registry.win32;

import com.sun.jna.platform.win32.WinReg;

/**
 * The roots of the Windows registry.
 */
public enum WindowsRegistryRoot {

    HKLM(WinReg.HKEY_LOCAL_MACHINE),

    HKUSR(WinReg.HKEY_USERS),

    HKCR(WinReg.HKEY_CLASSES_ROOT);

    private final WinReg.HKEY key;

    WindowsRegistryRoot(WinReg.HKEY key) {
        this.key = key;
    }

    WinReg.HKEY getKey() {
        return key;
    }
}
