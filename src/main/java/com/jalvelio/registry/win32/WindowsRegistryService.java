/*
 * Wraps JNA's Advapi32Util and the Advapi32UtilEx helpers so callers address the registry by a
 * WindowsRegistryRoot and key path instead of raw handles; each call turns the root into its
 * handle with getKey and lets any Win32Exception propagate. openKey is the only method here that
 * leaves a handle open, returning a RegistryKeyResource the caller must close. A static pair of
 * converters rewrites GUIDs between the braced form and a compact form with reversed character
 * groups. findProductCodes uses both: it builds the installer key path from the compact upgrade
 * code, then turns each compact value name back into braced form.
 */
package com.jalvelio.registry.win32;

import com.google.common.base.CharMatcher;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.sun.jna.platform.win32.Advapi32;
import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.W32Errors;
import com.sun.jna.platform.win32.Win32Exception;
import com.sun.jna.platform.win32.WinReg;
import com.sun.jna.ptr.IntByReference;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class WindowsRegistryService {

    /**
     * Installer key under HKLM whose subkeys are named by compact upgrade codes; the trailing
     * backslash lets findProductCodes append the code directly.
     */
    private static final String WINDOWS_INSTALLER_UPGRADE_CODES = "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Installer\\UpgradeCodes\\";

    public static String tranformGuidCompact(String input) {
        return tranformGuid(input, GuidFormat.COMPACT);
    }

    public static String tranformGuidWithBraces(String input) {
        return tranformGuid(input, GuidFormat.BRACES);
    }

    /**
     * Braces and hyphens are stripped first, so braced, hyphenated and compact input all work;
     * each group is reversed in place, which makes the conversion its own inverse, e.g.
     * 12345678-ABCD-EF01-2345-6789ABCDEF01 becomes 87654321DCBA10FE32547698BADCFE10.
     */
    private static String tranformGuid(String input, GuidFormat format) {
        input = CharMatcher.anyOf("{}-")
                .removeFrom(input);
        // Exactly 32 characters must remain after stripping, or an IllegalStateException is
        // thrown; the characters are not checked for being hex digits.
        Preconditions.checkState(input.length() == 32, "input should be 32 characters");

        StringBuilder outputBuilder = new StringBuilder();
        // The first three groups (8, 4 and 4 characters) are reversed whole, while the fourth
        // group of 4 is reversed as two separate pairs, e.g. 2345 becomes 3254, not 5432.
        outputBuilder.append(format.prefix)
                .append(reverse(input.substring(0, 8)))
                .append(format.separator)
                .append(reverse(input.substring(8, 12)))
                .append(format.separator)
                .append(reverse(input.substring(12, 16)))
                .append(format.separator)
                .append(reverse(input.substring(16, 18)))
                .append(reverse(input.substring(18, 20)))
                .append(format.separator);

        // index takes 20, 22, ... 30, so six two-character pairs cover characters 20 to 31, each
        // reversed on its own.
        for (int index = 20; index <= 30; index += 2) {
            outputBuilder.append(reverse(input.substring(index, index + 2)));
        }

        return outputBuilder.append(format.suffix).toString();
    }

    /**
     * tranformGuid only passes substrings here, so the null branch is not reached from this class.
     */
    private static String reverse(String str) {
        if ((null == str)) {
            return null;
        } else {
            return new StringBuilder(str).reverse().toString();
        }
    }

    /**
     * RegCreateKeyEx opens the key or creates it when missing; the returned RegistryKey holds the
     * native handle and should be used in try-with-resources so it is closed.
     */
    public RegistryKey openKey(WindowsRegistryRoot root, String keyName, RegistryOpenOption... options) {
        WinReg.HKEYByReference phkKey = new WinReg.HKEYByReference();
        IntByReference disposition = new IntByReference();
        // Option flags are OR-ed together; with no options the empty reduce falls back to 0, the
        // same value as NON_VOLATILE, and BACKUP_RESTORE adds 4.
        int rc = Advapi32.INSTANCE.RegCreateKeyEx(root.getKey(),
                keyName,
                0,
                null,
                Arrays.stream(options)
                        .map(RegistryOpenOption::getOption)
                        .reduce((option1, option2) -> option1 | option2)
                        .orElse(0),
                0,
                null,
                phkKey,
                disposition);

        // On failure no handle was returned, so nothing needs closing before the exception is
        // thrown.
        if (rc != W32Errors.ERROR_SUCCESS) {
            throw new Win32Exception(rc);
        }

        return new RegistryKeyResource(phkKey.getValue());
    }

    public boolean createKey(WindowsRegistryRoot root, String parentPath, String keyName) {
        return Advapi32Util.registryCreateKey(root.getKey(), parentPath, keyName);
    }

    public int getIntValue(WindowsRegistryRoot root, String key, String valueName) {
        return Advapi32Util.registryGetIntValue(root.getKey(), key, valueName);
    }

    public void setIntValue(WindowsRegistryRoot root, String keyPath, String valueName, int value) {
        Advapi32Util.registrySetIntValue(root.getKey(), keyPath, valueName, value);
    }

    public String getStringValue(WindowsRegistryRoot root, String keyPath, String valueName) {
        return Advapi32Util.registryGetStringValue(root.getKey(), keyPath, valueName);
    }

    public void setStringValue(WindowsRegistryRoot root, String keyPath, String valueName, String value) {
        Advapi32Util.registrySetStringValue(root.getKey(), keyPath, valueName, value);
    }

    public String[] getStringArray(WindowsRegistryRoot root, String keyPath, String valueName) {
        return Advapi32Util.registryGetStringArray(root.getKey(), keyPath, valueName);
    }

    public String[] getKeys(WindowsRegistryRoot root, String keyPath) {
        return Advapi32Util.registryGetKeys(root.getKey(), keyPath);
    }

    public Map<String, Object> getValues(WindowsRegistryRoot root, String keyPath) {
        return Advapi32Util.registryGetValues(root.getKey(), keyPath);
    }

    public void setStringArray(WindowsRegistryRoot root, String keyPath, String valueName, String[] array) {
        Advapi32Util.registrySetStringArray(root.getKey(), keyPath, valueName, array);
    }

    public void deleteKey(WindowsRegistryRoot root, String keyPath, String keyName) {
        Advapi32Util.registryDeleteKey(root.getKey(), keyPath, keyName);
    }

    public boolean keyExists(WindowsRegistryRoot root, String key) {
        return Advapi32Util.registryKeyExists(root.getKey(), key);
    }

    public boolean valueExists(WindowsRegistryRoot root, String key, String valueName) {
        // The key check comes first, so the value lookup only runs when the key exists and a
        // missing key yields false.
        return keyExists(root, key) && Advapi32Util.registryValueExists(root.getKey(), key, valueName);
    }

    public void deleteValue(WindowsRegistryRoot root, String keyPath, String valueName) {
        Advapi32Util.registryDeleteValue(root.getKey(), keyPath, valueName);
    }

    public List<String> findProductCodes(String upgradeCode) {
        Map<String, Object> values = Maps.newHashMap();

        // The upgrade code may be given braced or compact, since tranformGuidCompact strips braces
        // and hyphens before validating the length.
        String upgradeCodeKey = WINDOWS_INSTALLER_UPGRADE_CODES + tranformGuidCompact(upgradeCode);
        // A missing upgrade-code key leaves the map empty, so the method returns an empty list
        // instead of failing.
        if (keyExists(WindowsRegistryRoot.HKLM, upgradeCodeKey)) {
            values.putAll(getValues(WindowsRegistryRoot.HKLM, upgradeCodeKey));
        }

        // Only value names of exactly 32 characters are kept, so names such as the empty default
        // value name are skipped before the braced conversion.
        return values.keySet().stream()
                .filter(key -> key.length() == 32)
                .map(WindowsRegistryService::tranformGuidWithBraces)
                .collect(Collectors.toList());
    }

    public void loadKey(WindowsRegistryRoot root, String key, Path path) {
        // The path is made absolute first, because the native call receives a plain string and a
        // relative one would depend on the process working directory.
        Advapi32UtilEx.registryLoadKey(root.getKey(), key, path.toFile().getAbsolutePath());
    }

    public void unloadKey(WindowsRegistryRoot root, String key) {
        Advapi32UtilEx.registryUnloadKey(root.getKey(), key);
    }

    public void flushKey(WindowsRegistryRoot root, String key) {
        Advapi32UtilEx.registryFlushKey(root.getKey(), key);
    }

    public void replaceKey(WindowsRegistryRoot root, String key, Path newFilePath, Path oldFilePath) {
        Advapi32UtilEx.registryReplaceKey(root.getKey(),
                key,
                newFilePath.toFile().getAbsolutePath(),
                oldFilePath.toFile().getAbsolutePath());
    }

    /**
     * Each format supplies the text placed before the GUID, between its groups and after it;
     * COMPACT uses empty strings throughout, giving 32 bare characters.
     */
    private enum GuidFormat {

        COMPACT("", "", ""),

        HYPHENS("", "-", ""),

        BRACES("{", "-", "}");

        private final String prefix;

        private final String separator;

        private final String suffix;

        GuidFormat(String prefix, String separator, String suffix) {
            this.prefix = prefix;
            this.separator = separator;
            this.suffix = suffix;
        }
    }

    private static class RegistryKeyResource implements RegistryKey {

        private final WinReg.HKEY key;

        public RegistryKeyResource(WinReg.HKEY key) {
            this.key = key;
        }

        @Override
        public void close() {
            // A failed close throws Win32Exception, so close() can raise an unchecked exception at
            // the end of a try-with-resources block.
            var rc = Advapi32.INSTANCE.RegCloseKey(key);
            if (rc != W32Errors.ERROR_SUCCESS) {
                throw new Win32Exception(rc);
            }
        }
    }
}
