package com.jalvelio.registry.win32;

import com.sun.jna.Native;
import com.sun.jna.platform.win32.Advapi32;
import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.W32Errors;
import com.sun.jna.platform.win32.Win32Exception;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.platform.win32.WinReg;
import com.sun.jna.win32.W32APIOptions;

/**
 * Adds registry hive operations that the base utility class lacks. Each one turns a non-success
 * return code into a Win32Exception.
 */
abstract class Advapi32UtilEx extends Advapi32Util {

    /**
     * Loads the specified registry hive into the specified subkey.
     *
     * @param hiveRoot the hive root
     * @param subKey   the sub-key String
     * @param file     the file to load
     */
    public static void registryLoadKey(WinReg.HKEY hiveRoot, String subKey, String file) {
        // The file path is handed to the native call as it is. WindowsRegistryService resolves it
        // to an absolute path before calling this.
        int rc = Advapi32Ex.INSTANCE.RegLoadKey(hiveRoot,
                subKey,
                file);

        if (rc != W32Errors.ERROR_SUCCESS) {
            throw new Win32Exception(rc);
        }
    }

    /**
     * Opens the specified registry key and writes all its attributes into the
     * registry.
     *
     * @param hiveRoot the hive root
     * @param key      the sub-key String
     */
    public static void registryFlushKey(WinReg.HKEY hiveRoot, String key) {
        // The key is opened with read access only, which is all that flushing needs.
        WinReg.HKEYByReference phkKey = new WinReg.HKEYByReference();
        int rc = Advapi32.INSTANCE.RegOpenKeyEx(hiveRoot, key, 0, WinNT.KEY_READ, phkKey);
        if (rc != W32Errors.ERROR_SUCCESS) {
            throw new Win32Exception(rc);
        }
        // The opened handle is closed in the finally block, so it is released whether or not the
        // flush succeeds.
        try {
            rc = Advapi32Ex.INSTANCE.RegFlushKey(phkKey.getValue());
            if (rc != W32Errors.ERROR_SUCCESS) {
                throw new Win32Exception(rc);
            }
        } finally {
            rc = Advapi32.INSTANCE.RegCloseKey(phkKey.getValue());
            if (rc != W32Errors.ERROR_SUCCESS) {
                throw new Win32Exception(rc);
            }
        }
    }

    /**
     * Unloads the specified registry key and its subkeys from the registry.
     *
     * @param hiveRoot the hive root
     * @param subKey   the subkey String
     */
    public static void registryUnloadKey(WinReg.HKEY hiveRoot, String subKey) {
        // This has to be called on the same root and subkey that registryLoadKey used.
        int rc = Advapi32Ex.INSTANCE.RegUnLoadKey(hiveRoot, subKey);
        if (rc != W32Errors.ERROR_SUCCESS) {
            throw new Win32Exception(rc);
        }
    }

    /**
     * Replaces the file backing a registry key and all its subkeys with another
     * file.
     *
     * @param hiveRoot the hive root
     * @param subKey   the sub-key String
     * @param newFile  the new file
     * @param oldFile  the old file
     */
    public static void registryReplaceKey(WinReg.HKEY hiveRoot, String subKey, String newFile, String oldFile) {
        int rc = Advapi32Ex.INSTANCE.RegReplaceKey(hiveRoot, subKey, newFile, oldFile);
        if (rc != W32Errors.ERROR_SUCCESS) {
            throw new Win32Exception(rc);
        }
    }

    /**
     * Loaded with the default W32 options, so the String parameters map to the wide-character
     * functions like the rest of JNA's Advapi32.
     */
    interface Advapi32Ex extends Advapi32 {
        Advapi32Ex INSTANCE = Native.load(
                "Advapi32",
                Advapi32Ex.class,
                W32APIOptions.DEFAULT_OPTIONS);

        int RegLoadKey(WinReg.HKEY root, String subKey, String filename);

        int RegFlushKey(WinReg.HKEY hKey);

        int RegUnLoadKey(WinReg.HKEY hKey,
                         String lpSubKey);

        int RegReplaceKey(WinReg.HKEY hKey,
                          String lpSubKey,
                          String lpNewFile,
                          String lpOldFile);
    }
}
